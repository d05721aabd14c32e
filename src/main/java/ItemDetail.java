/**
 * Plain record of one item's fields; ItemType.getDetail finds it by id.
 */
public class ItemDetail
{
	public ItemDetail()
	{
	}

	int id;
	String name;
	String intro;
	int red;
	int green;
	int blue;
	int duanCount;
	int att[];
	boolean isStone;
	BattleItem magic;
	int useCount;
	int price;
	int imageId;
	boolean isShow;
}
