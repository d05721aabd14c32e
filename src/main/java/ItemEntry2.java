public class ItemEntry2
	extends Token
{
	int x;
	int y;
	int count;
	boolean locked = false;
	
	ItemEntry2(int g, int x, int y, int Id, boolean index)
	{
		super(g);
		this.x = x;
		this.y = y;
		count = Id;
		locked = index;
	}
}
