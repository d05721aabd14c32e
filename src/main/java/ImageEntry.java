/*
 * Holds an image with its name and tileset id, initially empty.
 */
import javax.microedition.lcdui.Image;

public final class ImageEntry
{
	public ImageEntry()
	{
		tilesetId = 0;
		name = null;
		image = null;
	}

	public byte tilesetId;
	public String name;
	public Image image;
}
