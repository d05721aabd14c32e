/*
 * Finds a route between two tiles of the current map with an A* search over four orthogonal moves.
 * The constructor builds one node per map tile. findPath reuses those nodes and both lists on each
 * call, clearing the lists and resetting a node's costs when it is first reached. A tile is
 * enterable only if the mover's current frame box fits there, as judged by GameScreen.canPlaceAt.
 * The result is an array of {x, y} pairs, or null.
 */
import java.util.Vector;

public class PathFinder {
    GameScreen game;
    Unit mover;
    /**
     * Indexed [column][row] and sized from the map at construction.
     */
    PathNode[][] grid;
    Vector openList;
    Vector closedList;

    public PathFinder(GameScreen screen, Unit goal) {
        this.openList = new Vector();
        this.closedList = new Vector();
        this.game = screen;
        this.mover = goal;
        this.grid = new PathNode[this.game.map.columns][this.game.map.rows];
        for (int col = 0; col < this.game.map.columns; ++col) {
            for (int row = 0; row < this.game.map.rows; ++row) {
                this.grid[col][row] = new PathNode(col, row);
            }
        }
    }

    public int[][] findPath(int startX, int startY, int targetX, int targetY) {
        // Only the start is checked against the grid. An unreachable or off-grid target runs the
        // search until the open list empties and yields null.
        if (startX < 0) {
            return null;
        }
        if (startX >= this.grid.length) {
            return null;
        }
        if (startY < 0) {
            return null;
        }
        if (startY >= this.grid[0].length) {
            return null;
        }
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        PathNode start = this.grid[startX][startY];
        start.costFromStart = 0;
        start.heuristic = (Math.abs(start.x - targetX) + Math.abs(start.y - targetY));
        start.totalCost = (start.costFromStart + start.heuristic);
        // A node that is its own parent marks the start, which ends the walk back.
        start.parent = start;
        this.openList.addElement(start);
        int[][] path = null;
        // Up, left, right, down; none is diagonal.
        int[][] directions = new int[][]{{0, -1}, {-1, 0}, {1, 0}, {0, 1}};
        try {
            do {
                PathNode current = this.findLowestNode(this.openList);
                this.openList.removeElement(current);
                this.closedList.addElement(current);
                for (int dir = 0; dir < directions.length; ++dir) {
                    // Tiles on the outer ring (column or row 0, or the last one) are never
                    // entered, nor are nodes already closed.
                    if (current.y + directions[dir][1] < 1 || current.y + directions[dir][1] > this.game.map.rows - 2 || (current.x + directions[dir][0] < 1 || current.x + directions[dir][0] > this.game.map.columns - 2) || this.closedList.contains(this.grid[current.x + directions[dir][0]][current.y + directions[dir][1]])) continue;
                    PathNode neighbor = this.grid[current.x + directions[dir][0]][current.y + directions[dir][1]];
                    // The box is the mover's current frame bounds. Its left and top offsets place
                    // it inside the candidate tile before the collision test.
                    MoveStats box = Animation.getFrameBox(this.game.getUnitAnimation(this.mover), this.mover.lastIndex, this.mover.matchCount);
                    int px = neighbor.x * TileMap.tileWidth + box.left;
                    int py = neighbor.y * TileMap.tileHeight + box.top;
                    // A nonzero result from canPlaceAt means the tile is blocked.
                    if (this.game.canPlaceAt(px, py, box.width, box.height, this.mover) != 0) continue;
                    Object first = null;
                    Object second = null;
                    int cost = current.costFromStart;
                    if (directions[dir][0] != 0 && directions[dir][1] != 0) {
                        cost += 32;
                    } else {
                        // Every step costs 16 while the heuristic counts 1 per tile, so cost so
                        // far outweighs the distance estimate when ordering the open list.
                        cost += 16;
                    }
                    if (!this.openList.contains(neighbor)) {
                        this.openList.addElement(neighbor);
                        neighbor.parent = current;
                        neighbor.costFromStart = cost;
                        neighbor.heuristic = (Math.abs(neighbor.x - targetX) + Math.abs(neighbor.y - targetY));
                        neighbor.totalCost = (neighbor.costFromStart + neighbor.heuristic);
                        continue;
                    }
                    // An already open node is updated only when this route is strictly cheaper.
                    if (cost >= neighbor.costFromStart) continue;
                    neighbor.parent = current;
                    neighbor.costFromStart = cost;
                    neighbor.heuristic = (Math.abs(neighbor.x - targetX) + Math.abs(neighbor.y - targetY));
                    neighbor.totalCost = (neighbor.costFromStart + neighbor.heuristic);
                }
                // The target is recognized when it is taken from the open list, not when it is
                // first seen as a neighbor.
                if (current.x == targetX && current.y == targetY) {
                    Vector xs = new Vector();
                    Vector ys = new Vector();
                    // Walk back through the parents until the start node is reached.
                    for (; (current.x != startX || current.y != startY) && current.parent != current; current = current.parent) {
                        xs.addElement(new Integer(current.x));
                        ys.addElement(new Integer(current.y));
                    }
                    // The path runs from the target back toward the start and leaves the start
                    // out. From (2,2) to (4,2) in a straight line it is {{4,2},{3,2}}.
                    path = new int[xs.size()][2];
                    for (int i = 0; i < xs.size(); ++i) {
                        path[i][0] = (Integer) xs.elementAt(i);
                        path[i][1] = (Integer) ys.elementAt(i);
                    }
                    if (xs != null) {
                        Object released = null;
                    }
                    if (ys != null) {
                        Object released = null;
                    }
                    return path;
                }

            } while (!this.openList.isEmpty());
        } catch (Exception e) {
            // After an exception is printed the method returns null, since path is set only on
            // success.
            e.printStackTrace();
        }
        return path;
    }

    public PathNode findLowestNode(Vector nodes) {
        int lowest = Integer.MAX_VALUE;
        PathNode best = null;
        for (int i = 0; i < nodes.size(); ++i) {
            int cost = ((PathNode) nodes.elementAt(i)).totalCost;
            // The strict comparison keeps the earliest node among equal totals. An empty Vector
            // gives null.
            if (lowest <= cost) continue;
            best = (PathNode) nodes.elementAt(i);
            lowest = cost;
        }
        return best;
    }

    public void scanLowest(Vector nodes) {
        int lowest = Integer.MAX_VALUE;
        PathNode best = null;
        for (int i = 0; i < nodes.size(); ++i) {
            int cost = ((PathNode) nodes.elementAt(i)).totalCost;
            if (lowest <= cost) continue;
            best = (PathNode) nodes.elementAt(i);
            lowest = cost;
        }
    }

    class PathNode {
        public int x;
        public int y;
        public PathNode parent;
        public int costFromStart;
        public int heuristic;
        public int totalCost;

        public PathNode(int x, int y) {
            this.costFromStart = 0;
            this.heuristic = 0;
            this.totalCost = 0;
            this.x = x;
            this.y = y;
        }
    }

}
