/**
 * A ButtonGroup subclass that adds no members of its own.
 */
public class StatBuff extends ButtonGroup
{
	public StatBuff()
	{
	}
}
