import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stateless. paint only forwards to Util.drawRegion with transform 0.
 */
public class MenuPanel
{
	public MenuPanel()
	{
	}

	// draws the region (sx, sy, w, h) of the title image at (x, y)
	void paint(Graphics g, Image image, boolean flag, int i, int sx, int sy, int w, int h, int x, int y, int anchor)
	{
		Util.drawRegion(g, image, sx, sy, w, h, 0, x, y, anchor);
	}
}
