/**
 * A bare pair of an id and a group number.
 */
public class ItemInfo
{
	public ItemInfo()
	{
	}

	int id;
	int group;
}
