/**
 * A chest on the map at pixel x, y: type picks its frame in the box image, item is what it gives,
 * and boxId is stored once it is opened.
 */
public class Box
{
	public Box(GameScreen gamescreen, int i, int j, int k, ItemConfig itemconfig, int l, int i1)
	{
		game = gamescreen;
		x = i;
		y = j;
		type = k;
		item = itemconfig;
		extra = l;
		boxId = i1;
	}

	GameScreen game;
	int x;
	int y;
	int type;
	ItemConfig item;
	int extra;
	int boxId;
}
