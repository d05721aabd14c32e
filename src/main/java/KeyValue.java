/**
 * Links an image id and path to an Animation target.
 */
public class KeyValue
{
	public KeyValue()
	{
	}

	int imageId;
	String path;
	Animation target;
}
