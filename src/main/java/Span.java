/**
 * Token subtype adding stage id, direction and x/y position.
 */
public class Span extends Token
{
	Span(int i, int stageId, int dir, int x, int y)
	{
		super(i);
		this.stageId = stageId;
		this.dir = dir;
		this.x = x;
		this.y = y;
	}

	int stageId;
	int dir;
	int x;
	int y;
}
