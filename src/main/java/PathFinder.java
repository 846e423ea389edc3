/*
 * Finds a route between two grid cells with A*, using one preallocated Node per cell stored as
 * nodes[y][x]. findPath clears both lists, repeatedly expands the open node with the lowest fCost
 * over four orthogonal neighbours, skips impassable cells, and follows parent links back once the
 * end cell is taken.
 */
import java.util.Vector;

/** Class for A* pathfinding on a tile grid */
public final class PathFinder {

	Vector openList = new Vector();
	Vector closedList = new Vector();

	/**
	 * The constructor passes (j, i), so each node's x is its column index and its y is its row
	 * index.
	 */
	Node[][] nodes;
	BattleCanvas passability;
	TileMap map;

	/** Grid cell with its path costs */
	static class Node {
		public byte x;
		public byte y;
		public Node parent;
		public int gCost = 0;
		public int hCost = 0;
		public int fCost = 0;

		Node(byte x, byte y) {
			this.x = x;
			this.y = y;
		}
	}

	public PathFinder(TileMap map, BattleCanvas passability) {
		nodes = new Node[map.getWidth(1)][map.getHeight(1)];
		for (byte i = 0; i < nodes.length; i++) {
			for (byte j = 0; j < nodes[i].length; j++) {
				nodes[i][j] = new Node(j,i);
			}
		}

		this.passability = passability;
		this.map = map;
	}

	/** find path; returns {x, y} pairs from the end back towards the start,
	 * or null if no path was found */
	public final byte[][] findPath(short startX, short startY, short endX,
			short endY) {
		openList.removeAllElements();
		closedList.removeAllElements();

		// The start node is made its own parent, and the path walk stops at this self-link.
		Node startNode = nodes[startY][startX];

		startNode.gCost = 0;
		startNode.hCost = (Math.abs(startNode.x - endX) + Math
				.abs(startNode.y - endY));
		startNode.fCost = (startNode.gCost + startNode.hCost);

		startNode.parent = startNode;

		openList.addElement(startNode);

		byte[][] way = null;
		int[][] deltas =  { 
				{ 0,  -1 },
				{ -1, 0 },
				{ 1,  0 },
				{ 0,  1 } };

		try {
			do {
				Node currentNode = lowestCostNode(openList);

				openList.removeElement(currentNode);
				closedList.addElement(currentNode);

				for (int i = 0; i < deltas.length; i++) {

					// The array's first dimension is map width and its second is map height, so y
					// is checked against width and x against height.
					if (currentNode.y + deltas[i][1] < 0 ||
							currentNode.y + deltas[i][1] > map.getWidth(1) - 1 ||
							currentNode.x + deltas[i][0] < 0 ||
							currentNode.x + deltas[i][0] > map.getHeight(1) - 1) {
						continue;
					}

					Node checkNode = nodes[currentNode.y + deltas[i][1]][currentNode.x
							+ deltas[i][0]];
					if (closedList.contains(checkNode))
						continue;

					// 20 marks an impassable cell
					if (passability.getMoveCost(checkNode.y, checkNode.x, (byte) 0) == 20)
						continue;

					// Each step adds 10 to gCost, while hCost is the Manhattan distance in cells.
					int g = currentNode.gCost;
					if (deltas[i][0] != 0 && deltas[i][1] != 0) {
						g += 14;
					} else {
						g += 10;
					}

					if (!openList.contains(checkNode)) {

						openList.addElement(checkNode);

						checkNode.parent = currentNode;
						checkNode.gCost = g;
						checkNode.hCost = (Math.abs(checkNode.x
								- endX) + Math.abs(checkNode.y - endY));
						checkNode.fCost = (checkNode.gCost + checkNode.hCost);

					} else {
						// A neighbour that is already open is re-parented only when this route is
						// strictly cheaper.
						if (g < checkNode.gCost) {
							checkNode.parent = currentNode;
							checkNode.gCost = g;
							checkNode.hCost = (Math.abs(checkNode.x
									- endX) + Math.abs(checkNode.y - endY));
							checkNode.fCost = (checkNode.gCost + checkNode.hCost);
						}
					}
				}

				if (currentNode.x == endX && currentNode.y == endY) {
					Vector ys = new Vector();
					Vector xs = new Vector();
					int steps = 0;

					// Walks parents from the end, leaving out the start, for at most width times
					// height steps. Example: start (0,0) and end (2,0) via (1,0) give
					// {{2,0},{1,0}}; a start equal to the end gives an empty array.
					for (; steps < map.getHeight(1) * map.getWidth(1)
							&& (currentNode.x != startX || currentNode.y != startY)
							&& currentNode.parent != currentNode;
							currentNode = currentNode.parent, steps++) {
						xs.addElement(new Integer(currentNode.x));
						ys.addElement(new Integer(currentNode.y));
					}

					way = new byte[xs.size()][2];
					for (int i = 0; i < xs.size(); i++) {
						way[i][0] = ((Integer) xs.elementAt(i)).byteValue();
						way[i][1] = ((Integer) ys.elementAt(i)).byteValue();
					}

					return way;
				}

			} while (!openList.isEmpty());
		} catch (Exception e) {
			// After any exception, way is still null, so the caller gets null.
			e.printStackTrace();
		}

		return way;
	}

	private static Node lowestCostNode(Vector openList) {
		int minF = Integer.MAX_VALUE;
		Node lowestFNode = null;

		for (int i = 0; i < openList.size(); i++) {
			int f = ((Node) openList.elementAt(i)).fCost;
			// On ties, the strict comparison keeps the node added earliest.
			if (minF > f) {
				lowestFNode = (Node) openList.elementAt(i);
				minF = f;
			}
		}

		return lowestFNode;
	}
}
