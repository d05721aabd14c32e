public class WorldPoint
{
	public WorldPoint()
	{
	}

	String name;
	int id;
	int x;
	int y;
	int spriteId;
	int dx;
	int dy;
	int direction;
}
