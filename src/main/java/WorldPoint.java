/**
 * A named, numbered point on a map, with x, y, dx, dy and a direction.
 */
public class WorldPoint
{
	public WorldPoint()
	{
	}

	String name;
	int id;
	int x;
	int y;
	int mapId;
	int dx;
	int dy;
	int direction;
}
