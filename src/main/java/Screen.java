/*
 * Contract a screen meets: painting, releasing, and show and hide hooks.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{
	public void paint(Graphics g);

	public void release();

	public void onShow();

	public void onHide();
}
