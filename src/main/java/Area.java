/**
 * A rectangle of areaWidth by areaHeight pixels at the unit's position; when dir is set, the hero
 * must face that direction for the area to trigger.
 */
public class Area extends Unit
{
	public Area(GameScreen gamescreen, int i, int j, int k, int l, int i1, int j1, int k1, String s)
	{
		super(gamescreen, i, j, i1, j1, null, k1);
		areaWidth = k;
		areaHeight = l;
		dir = s;
	}

	int areaWidth;
	int areaHeight;
	String dir;
}
