/**
 * A rectangle stored as left, top, width and height.
 */
public class MoveStats
{
	public MoveStats(int i, int j, int k, int l)
	{
		left = i;
		top = j;
		width = k;
		height = l;
	}

	int left;
	int top;
	int width;
	int height;
}
