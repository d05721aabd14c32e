/**
 * A Token holding a target point, the unit to move, and the waitForArrival and cameraFollows
 * flags.
 */
public class MoveEvent extends Token
{
	MoveEvent(int i, int j, int k, Unit unit, boolean flag, boolean flag1)
	{
		super(i);
		x = j;
		y = k;
		mover = unit;
		waitForArrival = flag;
		cameraFollows = flag1;
	}

	int x;
	int y;
	Unit mover;
	boolean waitForArrival;
	boolean cameraFollows;
}
