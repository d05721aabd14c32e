// Stand-in for the operator's SMS billing, which the game asks to charge the player by text
// message (PayScreen). It sends nothing and answers every request unpaid. Only a test may set
// it paid, through its own call of setPaid: no key, setting or start of the game does.
public class SmsBilling
{
	private static boolean paid = false;
	static int requests;

	static boolean request(String item, int messages)
	{
		requests++;
		return paid;
	}

	static void setPaid(boolean flag)
	{
		paid = flag;
	}
}
