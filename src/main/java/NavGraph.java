/*
 * Loads a navigation graph of axis-aligned boxes into two flat arrays and answers point and path
 * queries on it. Each node takes five shorts in nodes: centre x and y, packed half-sizes, packed
 * flags and link count, and the start of its run in links, which holds neighbours as node offsets.
 * Queries return an int with one node offset in the high 16 bits and the chosen node in the low
 * 16. stepToward's search shares the static depth field and briefly sets VISITED bits inside
 * nodes.
 */
import java.io.DataInputStream;

public final class NavGraph {

	public static final int UNREACHABLE = 0xFFFF;
	private static final int VISITED = 0x8000;
	private static final int FORCE = 0x100;

	public static short[] nodes;
	public static short[] links;
	public static int depth;

	public static void load(DataInputStream is) {
		try {
			short nodeCount = is.readShort();
			short linkCount = is.readShort();

			nodes = new short[nodeCount * 5];
			links = new short[linkCount];

			int i = 0;
			for (int n = 0; n < nodes.length; n += 5) {
				// Coordinates and half-sizes are scaled by Camera.tileShift and divided by 16 to match
				// world units.
				nodes[n + 0] = (short) ((is.readShort() << Camera.tileShift) >> 4);
				nodes[n + 1] = (short) ((is.readShort() << Camera.tileShift) >> 4);

				int bb = (is.readByte() << Camera.tileShift) >> 4;
				int b = (is.readByte() << Camera.tileShift) >> 4;
				// Half-width goes in the high byte and half-height in the low byte, so each must
				// fit in eight bits after scaling.
				nodes[n + 2] = (short) ((bb << 8) | b);

				bb = is.readByte();
				b = is.readByte();
				nodes[n + 3] = (short) ((bb << 8) | b);

				nodes[n + 4] = (short) i;

				for (int j = 0; j < b; j++, i++) {
					// Neighbour indices are multiplied by 5 so each entry is a ready offset into
					// nodes.
					links[i] = (short) (is.readShort() * 5);
				}
			}
		} catch (Exception e) {
		}
	}

	public static boolean contains(int x, int y, int node) {
		if ((node &= 0xFFFF) == UNREACHABLE)
			return false;

		int nodeX = nodes[node + 0];
		int nodeY = nodes[node + 1];

		int halfW = nodes[node + 2];
		int halfH = halfW & 0xFF;
		halfW >>= 8;

		if (x < nodeX - halfW || x >= nodeX + halfW || y < nodeY - halfH || y >= nodeY + halfH)
			return false;

		return true;
	}

	public static int findNearest(int x, int y, int type) {

		int min = (GameController.screenWidth + GameController.screenHeight) >> 1;
		int node = -1;
		// a non-zero type is matched with the 0xC00 flag bits included in the mask
		int mask = type != 0 ? type | 0xC00 : 0;

		int t, a, b;
		for (t = 0; t < nodes.length; t += 5) {
			// Type 0 matches every node; type 0x100 gives mask 0xD00, so a node with flags 0x500
			// is rejected because 0x400 survives the mask.
			if ((nodes[t + 3] & mask) != type)
				continue;

			if (contains(x, y, t))
				return t;

			a = GameData.distance(x, nodes[t + 0]);
			b = GameData.distance(y, nodes[t + 1]);

			if ((a + b) >= min)
				continue;

			node = t;
			min = a + b;
		}

		// With no match, -1 becomes 0xFFFFFFFF, whose low half is UNREACHABLE.
		return node << 16 | node;
	}

	public static int findNearestLinked(int x, int y, int node0) {
		int node = node0 &= 0xFFFF;
		int min = GameData.distance(x, nodes[node + 0]) + GameData.distance(y, nodes[node + 1]);

		int max = nodes[node + 3] & 0xFF;
		int pos = nodes[node + 4];
		int i, n;

		for (i = 0; i < max; i++) {
			n = links[pos++];

			if (contains(x, y, n)) {
				node = n;
				break;
			}

			int dx = GameData.distance(x, nodes[n + 0]);
			int dy = GameData.distance(y, nodes[n + 1]);

			if (dx + dy >= min)
				continue;

			node = n;
			min = dx + dy;
		}

		return node << 16 | node;
	}

	public static int pickNeighbor(int enode) {
		int t = enode >> 16;
		int node = enode & 0xFFFF;
		int max = nodes[node + 3] & 0xFF;
		int pos = nodes[node + 4];
		int i, n;

		enode = node;

		for (i = 0; i < max; i++) {
			n = links[pos++];

			if (n == t || (nodes[n + 3] & FORCE) == 0)
				continue;

			// The first eligible neighbour is always taken; each later one replaces it only when
			// nextInt() is positive, roughly half the time.
			if (enode != node && GameController.random.nextInt() <= 0)
				continue;

			enode = n;
		}

		return (node << 16) | enode;
	}

	public static int stepToward(int enode, int dest) {
		int start = enode & 0xFFFF;
		int node;
		if ((node = dest & 0xFFFF) == start)
			return enode;

		depth = 0;
		// The search runs outward from the destination looking for a node linked to start, so the
		// result is start's neighbour on the shortest path found within 10 levels.
		int next = searchPath(start, node, 10);
		// depth becomes the step count: a destination linked directly to start leaves 10, giving
		// 1; no path leaves 0, giving 11.
		depth = 10 - depth + 1;

		return next >= 0 ? ((start << 16) | next) : enode;
	}

	private static int searchPath(int dest, int node, int j) {
		int next = -1;

		// depth holds the budget left at the best match so far, so branches that cannot find a
		// shorter path are cut.
		if (j <= depth)
			return next;

		int i;
		int pos = nodes[node + 4];
		int max = pos + (nodes[node + 3] & 0xFF);

		for (i = pos; i < max; i++) {
			if (links[i] == dest) {
				depth = j;
				return node;
			}
		}

		// The mark stops cycles back through this node; clearing it on exit leaves nodes as
		// loaded.
		nodes[node + 3] |= VISITED;
		int n, result;

		for (i = pos; i < max; i++) {
			n = links[i];
			if ((nodes[n + 3] & VISITED) != 0)
				continue;

			if ((result = searchPath(dest, n, j - 1)) >= 0)
				next = result;
			// Once depth reaches j - 1, no later child can do better, since children search with
			// budget j - 1 and direct links were checked above.
			if (depth >= j - 1)
				break;
		}

		nodes[node + 3] &= ~VISITED;

		return next;
	}
}
