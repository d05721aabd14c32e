public class Token
{
	public Token(int i)
	{
		id = 0;
		waiting = false;
		id = i;
		waiting = false;
	}

	int id;
	boolean waiting;
}
