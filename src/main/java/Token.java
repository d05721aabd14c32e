/**
 * Holds an integer id and an enabled flag that starts false.
 */
public class Token
{
	public Token(int i)
	{
		id = 0;
		enabled = false;
		id = i;
		enabled = false;
	}

	int id;
	boolean enabled;
}
