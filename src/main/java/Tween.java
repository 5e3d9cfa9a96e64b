/**
 * Moves a value through a chain of segments of given lengths, keeping all state in an int[2][]:
 * state[0] holds twelve counters indexed by the constants below and state[1] the lengths array.
 * setup sums the lengths and restarts at the start, or at the end when direction is not 1. step
 * moves CURRENT by direction * speed * delta and crosses segment boundaries; updateValue then sets
 * DELTA, the offset from the current segment's lower bound, and STEP, that segment's length.
 */
public final class Tween {

	 // Layout of state[0]; state[1] holds the segment lengths.
	 private static final int SPEED = 0;

	 private static final int LOOP = 1;

	 private static final int TAG = 2;

	 private static final int DIRECTION = 3;

	 private static final int CURRENT = 4;

	 private static final int SEGMENT = 5;
	 private static final int SEGMENT_END = 6;
	 private static final int SEGMENT_COUNT = 7;
	 private static final int SEGMENT_INDEX = 8;

	 private static final int DELTA = 9;
	 private static final int STEP = 10;

	 private static final int TOTAL_RANGE = 11;

	 public static int[][] newState() {
		  int[][] tweenState = new int[2][];
		  tweenState[0] = new int[12];
		  return tweenState;
	 }

	 public static int[][] setup(int[][] state, int[] segmentLengths, int speed,
			 int direction, boolean loop, int tag) {
		  int[] segData = state[0];
		  // The caller's array is stored by reference and needs at least one entry, since
		  // setSegment reads its first or last element.
		  state[1] = segmentLengths;

		  segData[SEGMENT_COUNT] = segmentLengths.length;

		  segData[TOTAL_RANGE] = 0;
		  for (int i = 0; i < segData[SEGMENT_COUNT]; i++) {
			   segData[TOTAL_RANGE] += segmentLengths[i];
		  }

		  segData[LOOP] = loop ? 1 : 0;
		  segData[SPEED] = speed;
		  segData[TAG] = tag;

		  restart(state, direction);
		  return state;
	 }

	 private static int[][] restart(int[][] state, int direction) {
		  int[] segData = state[0];
		  setSegment(state, direction);
		  segData[CURRENT] = segData[SEGMENT];
		  segData[DIRECTION] = direction;
		  updateValue(state);
		  return state;
	 }

	 public static void step(int[][] state, int delta) {
		  int[] segData = state[0];
		  int dir = segData[DIRECTION];
		  int move = dir * segData[SPEED];
		  move *= delta;
		  if (move == 0) {
			   return;
		  }
		  segData[CURRENT] += move;

		  // Example: lengths {10, 20}, forward, CURRENT moves from 0 to 15, passing 10, so segment
		  // 1 spans 10 to 30, DELTA is 5 and STEP 20.
		  while ((((dir > 0) && (segData[CURRENT] >= segData[SEGMENT_END])) || (dir < 0 && segData[CURRENT] <= segData[SEGMENT_END]))) {
			   boolean segEnd = (segData[SEGMENT_INDEX] == (dir > 0 ? segData[SEGMENT_COUNT] - 1 : 0));
			   if (!segEnd) {
					segData[SEGMENT_INDEX] += dir;
					segData[SEGMENT] = segData[SEGMENT_END];
					segData[SEGMENT_END] += dir * state[1][segData[SEGMENT_INDEX]];
			   } else if (segData[LOOP] != 1) {
					// Without looping the value clamps to the end and SPEED becomes 0, so later
					// calls return early.
					segData[CURRENT] = dir > 0 ? segData[TOTAL_RANGE] : 0;
					segData[SPEED] = 0;
					break;
			   } else {
					// Looping subtracts one full range, e.g. 35 with total 30 becomes 5; the while
					// loop handles jumps across several segments.
					segData[CURRENT] -= dir * segData[TOTAL_RANGE];
					setSegment(state, dir);
			   }
		  }
		  updateValue(state);
	 }

	 private static void setSegment(int[][] state, int direction) {
		  int[] segData = state[0];
		  if (direction == 1) {
			   segData[SEGMENT_INDEX] = 0;
			   segData[SEGMENT] = 0;
			   segData[SEGMENT_END] = state[1][0];
		  } else {
			   segData[SEGMENT_INDEX] = segData[SEGMENT_COUNT] - 1;
			   segData[SEGMENT] = segData[TOTAL_RANGE];

			   segData[SEGMENT_END] = segData[TOTAL_RANGE] - state[1][segData[SEGMENT_COUNT] - 1];
		  }
	 }

	 private static void updateValue(int[][] state) {
		  int[] segData = state[0];
		  // Backwards, SEGMENT is the upper bound and SEGMENT_END the lower, so DELTA is measured
		  // from the lower bound in both directions.
		  segData[DELTA] = segData[DIRECTION] > 0 ? segData[CURRENT] - segData[SEGMENT]
				  : segData[CURRENT] - segData[SEGMENT_END];
		  segData[STEP] = state[1][segData[SEGMENT_INDEX]];
	 }
}
