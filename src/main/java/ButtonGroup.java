/**
 * Holds only a kind number and has no behaviour of its own.
 */
public class ButtonGroup
{
	public ButtonGroup()
	{
	}

	int kind;
}
