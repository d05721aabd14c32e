/**
 * Token carrying a position, a speed and a flag named waits.
 */
public class ItemEntry2
	extends Token
{
	int x;
	int y;
	int speed;
	boolean waits = false;
	
	ItemEntry2(int id, int x, int y, int speed, boolean waits)
	{
		super(id);
		this.x = x;
		this.y = y;
		this.speed = speed;
		this.waits = waits;
	}
}
