/*
 * An item category: flags, image and the details of its items, searched by id.
 */
import javax.microedition.lcdui.Image;

public class ItemType
{
	public ItemType()
	{
		shopShow = true;
	}

	/**
	 * Returns the first detail with id i, or null when none matches.
	 */
	ItemDetail getDetail(int i)
	{
		for(int j = 0; j < details.length; j++)
			if(details[j].id == i)
				return details[j];

		return null;
	}

	int id;
	String name;
	String imagePath;
	Image image;
	int imageId;
	boolean isEquippable;
	boolean isWeapon;
	boolean isUsable;
	boolean isDroppable;
	boolean shopShow;
	ItemDetail details[];
}
