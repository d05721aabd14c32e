import javax.microedition.lcdui.Image;

public final class ImageEntry
{
	public ImageEntry()
	{
		kind = 0;
		name = null;
		image = null;
	}

	public byte kind;
	public String name;
	public Image image;
}
