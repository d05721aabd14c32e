/*
 * MIDlet entry point that builds the display and one canvas held statically, shows it on start,
 * and shuts it down on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
	static GameCanvas gameCanvas;
	public Display display;
	public boolean musicOn;

	public GameMidlet()
	{
		musicOn = true;
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas(this);
	}

	protected void startApp() throws MIDletStateChangeException
	{
		display.setCurrent(gameCanvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean flag) throws MIDletStateChangeException
	{
		try
		{
			// Exceptions from shutdown are swallowed so destroy still returns.
			gameCanvas.shutdown();
		}
		catch(Exception exception) { }
	}
}
