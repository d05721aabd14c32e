/*
 * Runs the game loop on its own thread: each tick applies pending phase and form requests, drains
 * queued key events to the current phase's screen, advances that phase, then draws a frame off
 * screen and shows it. The state field selects the phase: the logo slideshow, the menu, play, or
 * the codes 0, 1 and 10 that set up the next phase within one tick. Key callbacks only append to
 * keyEvents, so handling always happens on the loop thread. While screenMode is non-zero an lcdui
 * form is shown and the loop does nothing else.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The canvas of the game: owns the loop thread, the top-level phases (logos and
// loading, menus, play) and the lcdui forms; frames are drawn off screen by the loop.
public class GameCanvas extends Canvas implements Runnable
{
	static final int LOGO = -1;
	static final int MENU = 2;
	static final int PLAY = 3;
	/**
	 * Target length of a tick in milliseconds; run sleeps for whatever is left of it.
	 */
	static final int TICK = 50;

	static Font font;
	static String storePrefix = "monsterRpg";
	static String moreGamesUrl = "";
	static boolean wideLayout = false;
	/**
	 * When set, paintMap crosses each blocked tile with a red line.
	 */
	static boolean debugBounds = false;

	GameMidlet midlet;
	Screen screen;
	int state;
	int sceneId;
	/**
	 * nextPhase and nextMode are requests that tick applies at its start and clears to 0, so 0
	 * means no request.
	 */
	int nextPhase;
	int phaseTimer;
	int screenMode;
	int nextMode;
	String imagePaths[];
	int scoreA;
	int scoreB;
	int scoreC;
	int scoreD;

	// key currently held down (0 = none), for moves that repeat while a key is held
	int heldKey;
	/**
	 * Pairs {key code, 1 pressed or 0 released}, appended by the key callbacks and drained in
	 * order by tick.
	 */
	Vector keyEvents;
	boolean logosLoaded;
	boolean running;
	Thread thread;
	Image buffer;

	public GameCanvas(GameMidlet gamemidlet)
	{
		midlet = gamemidlet;
		setFullScreenMode(true);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		state = LOGO;
		keyEvents = new Vector();
		imagePaths = new String[] { "logo.png" };
		GameScreen.canvas = this;
		GameScreen.random = new Random();
		GameScreen.soundPlayer = MusicPlayer.getInstance(this);
		GameScreen.instance = new GameScreen(this);
		screen = GameScreen.instance;
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void run()
	{
		while(running)
		{
			long start = System.currentTimeMillis();
			try
			{
				tick();
				refresh();
			}
			catch(Throwable throwable)
			{
				throwable.printStackTrace();
			}
			// Sleeps out the rest of the 50 ms tick but never less than 5 ms: a 42 ms tick sleeps
			// 8 ms, a 60 ms tick sleeps 5.
			long wait = TICK - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 5 ? wait : 5);
			}
			catch(InterruptedException interruptedexception) { }
		}
	}

	// one step of the game: forms, phase changes, keys, then the current phase
	void tick()
	{
		// A form request shows MenuScreen's form in place of the canvas; while screenMode is
		// non-zero, queued keys wait and no phase runs.
		if(nextMode != 0)
		{
			screenMode = nextMode;
			nextMode = 0;
			MenuScreen menuscreen = MenuScreen.getInstance(this);
			menuscreen.buildScreen();
			midlet.display.setCurrent(menuscreen.form);
		}
		if(screenMode != 0)
			return;
		// A phase change restarts phaseTimer and releases the slideshow, whatever phase comes
		// next.
		if(nextPhase != 0)
		{
			state = nextPhase;
			nextPhase = 0;
			phaseTimer = 0;
			ImageSlideshow.getInstance(this).release();
		}
		phaseTimer++;
		while(keyEvents.size() > 0)
		{
			int event[] = (int[])keyEvents.elementAt(0);
			keyEvents.removeElementAt(0);
			if(event[1] == 1)
				dispatchKey(event[0]);
			else
				dispatchRelease(event[0]);
			// Draining stops when a handler asked for a form or moved to a transitional phase, so
			// the remaining keys reach the screen that phase sets up on a later tick.
			if(nextMode != 0 || state != MENU && state != PLAY && state != LOGO)
				break;
		}
		switch(state)
		{
		case LOGO:
			ImageSlideshow slideshow = ImageSlideshow.getInstance(this);
			// The first logo tick only loads the frames; advancing starts on the next tick.
			if(!logosLoaded)
			{
				logosLoaded = true;
				slideshow.loadFrames();
			}
			else
			{
				slideshow.advance();
			}
			break;

		// sceneId 21, set by GameScreen.gameOver, opens the main menu; any other value goes
		// through openSoundPrompt first. sceneId is then cleared.
		case 1: // go to the menu at sceneId
			MenuScreen2 menu = MenuScreen2.getInstance(this);
			state = MENU;
			if(sceneId == 21)
				menu.openMainMenu();
			else
				menu.openSoundPrompt();
			sceneId = 0;
			break;

		// The menu is released before play starts.
		case 0: // the intro is over: a new game
			if(MenuScreen2.instance != null)
				MenuScreen2.instance.release();
			state = PLAY;
			GameScreen.instance.newGame();
			break;

		case 10: // continue the saved game
			state = PLAY;
			GameScreen.instance.continueGame();
			break;

		case MENU:
			MenuScreen2.getInstance(this).update();
			break;

		case PLAY:
			GameScreen.instance.update();
			break;
		}
	}

	/**
	 * Presses go to the phase's screen; transitional phases ignore them.
	 */
	void dispatchKey(int i)
	{
		switch(state)
		{
		case LOGO:
			ImageSlideshow.getInstance(this).skipToEnd(i);
			break;

		case MENU:
			MenuScreen2.getInstance(this).keyPressed(i);
			break;

		case PLAY:
			GameScreen.instance.keyPressed(i);
			break;
		}
	}

	/**
	 * Releases reach only the slideshow and the menu; GameScreen reads heldKey instead.
	 */
	void dispatchRelease(int i)
	{
		switch(state)
		{
		case LOGO:
			ImageSlideshow.getInstance(this).onKey(i);
			break;

		case MENU:
			MenuScreen2.getInstance(this).onKeyReleased(i);
			break;
		}
	}

	// draws the current phase into g
	void draw(Graphics g)
	{
		g.setFont(font);
		g.setClip(0, 0, getWidth(), getHeight());
		switch(state)
		{
		case LOGO:
			if(ImageSlideshow.instance != null)
				ImageSlideshow.instance.paint(g);
			break;

		// Phase 1 can be seen here when play ended within this tick; the menu is drawn if one
		// exists.
		case 1:
		case MENU:
			if(MenuScreen2.instance != null)
				MenuScreen2.instance.paint(g);
			break;

		case PLAY:
			GameScreen.instance.paint(g);
			break;
		}
	}

	// draws a frame off screen and shows it at once
	void refresh()
	{
		int w = getWidth();
		int h = getHeight();
		// The buffer is remade only when the canvas size differs from it; otherwise the same image
		// is drawn into each frame.
		if(buffer == null || buffer.getWidth() != w || buffer.getHeight() != h)
			buffer = Image.createImage(w, h);
		draw(buffer.getGraphics());
		// serviceRepaints returns only after paint has copied the buffer, so the next tick does
		// not draw into it while it is being shown.
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g)
	{
		g.setFont(font);
		if(buffer != null)
			g.drawImage(buffer, 0, 0, 0);
	}

	protected void keyPressed(int i)
	{
		// heldKey tracks only the last key pressed; releasing a different key leaves it set.
		heldKey = i;
		keyEvents.addElement(new int[] { i, 1 });
	}

	protected void keyReleased(int i)
	{
		if(heldKey == i)
			heldKey = 0;
		keyEvents.addElement(new int[] { i, 0 });
	}

	protected void showNotify()
	{
		if(screen != null)
			screen.onShow();
	}

	protected void hideNotify()
	{
		// Hiding clears the held key, so a key held while the canvas goes away does not keep
		// acting.
		heldKey = 0;
		if(screen != null)
			screen.onHide();
	}

	void shutdown()
	{
		// Stops the loop and the sound; the thread ends after finishing its current tick.
		running = false;
		GameScreen.soundPlayer.stop();
	}

	void exit()
	{
		try
		{
			midlet.destroyApp(true);
		}
		catch(Exception exception) { }
		midlet.notifyDestroyed();
	}

	// the whole resource decoded from UTF-8, or null when it is missing
	String readText(String s)
	{
		// A path without a leading slash is made absolute for getResourceAsStream; a read or
		// decoding error also gives null.
		if(!s.startsWith("/"))
			s = "/" + s;
		try
		{
			InputStream inputstream = getClass().getResourceAsStream(s);
			if(inputstream == null)
				return null;
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			byte data[] = new byte[1024];
			int i;
			while((i = inputstream.read(data)) > 0)
				bytearrayoutputstream.write(data, 0, i);
			inputstream.close();
			return new String(bytearrayoutputstream.toByteArray(), "UTF-8");
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	void releaseImages()
	{
		if(MenuScreen2.instance != null)
			MenuScreen2.instance.release();
		// The references are dropped before gc is asked to run.
		ImageSlideshow.instance = null;
		System.gc();
	}
}
