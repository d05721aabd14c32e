public class KeyValue
{
	public KeyValue()
	{
	}

	int count;
	String label;
	Animation target;
}
