/*
 * Keeps the best time and best score for each of nine levels and the highest unlocked level. They
 * are stored as one byte, then a short time and an int score per level; load and save must use
 * this same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordTable {

	public static void reset() {
		level = 1;
		for(int i = 0; i < 9; i++) {
			// -1 means no time recorded yet.
			bestTimes[i]  = -1;
			bestScores[i] = 0;
		}
	}

	public static void load(DataInputStream io) throws IOException {
		level = io.readByte();

		for(int i = 0; i < 9; i++) {
			bestTimes[i]  = io.readShort();
			bestScores[i] = io.readInt();
		}
	}

	public static void save(DataOutputStream io) throws IOException {
		io.writeByte(level);

		for(int i = 0; i < 9; i++) {
			io.writeShort(bestTimes[i]);
			io.writeInt(bestScores[i]);
		}
	}

	public static void recordResult(int index, int time, int score) {
		if(bestTimes[index] == -1 || time  < bestTimes[index]) bestTimes[index] = time;
		bestScores[index] = Math.max(bestScores[index], score);
		// Finishing index 0 unlocks at least level 2.
		level = Math.max(level, index + 2);
	}

	public static int level;
	public static int[] bestTimes = new int[9];
	public static int[] bestScores = new int[9];
}
