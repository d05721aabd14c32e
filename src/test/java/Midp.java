import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Headless MicroEmulator (240x320, record stores in memory) and the game driven tick by tick. */
final class Midp {
	/**
	 * Negative raw key codes, passed straight to keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static Vector platformRequests = new Vector();
	static int destroyed;
	static RecordStoreManager rms;

	/**
	 * DeviceFactory and MIDletBridge are static, so the emulator is set up once per JVM and later
	 * calls return at once.
	 */
	static synchronized void init() throws Exception {
		if (DeviceFactory.getDevice() != null) {
			return;
		}
		EmulatorContext ctx = new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();
			private final NoUiDisplayComponent component = new NoUiDisplayComponent();
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return Midp.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		DeviceImpl device = DeviceImpl.create(ctx, Midp.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) device.getDeviceDisplay();
		// 240x320 matches the image size that frame() and samePixels() assume.
		display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
		display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
		DeviceFactory.setDevice(device);
		// Record stores live in memory for the whole JVM. Anything saved in one test can still be
		// read by a later one.
		rms = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return rms; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return null; }
			public InputStream getResourceAsStream(String name) { return Midp.class.getResourceAsStream(name); }
			// Counted rather than acted on, so a test can check that the game asked to quit.
			public void notifyDestroyed(MIDletContext c) { destroyed++; }
			public void destroyMIDletContext(MIDletContext c) { }
			// 1 grants every permission the game asks for.
			public int checkPermission(String permission) { return 1; }
			// URLs are recorded and refused, so nothing is opened.
			public boolean platformRequest(String url) { platformRequests.addElement(url); return false; }
		});
	}

	/** A new GameMidlet whose loop thread is stopped: the test drives its canvas. */
	static GameCanvas start() throws Exception {
		init();
		// Static singletons are cleared so each test builds its screens from scratch.
		ImageSlideshow.instance = null;
		MenuScreen2.instance = null;
		MusicPlayer.instance = null;
		MenuScreen.instance = null;
		WorldMapView.instance = null;
		// the loop thread loads images through the current MIDlet before the new one is set
		MIDletBridge.setCurrentMIDlet(new javax.microedition.midlet.MIDlet() {
			protected void startApp() { }
			protected void pauseApp() { }
			protected void destroyApp(boolean unconditional) { }
		});
		GameMidlet midlet = new GameMidlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		GameCanvas canvas = GameMidlet.gameCanvas;
		// The loop thread is stopped and joined, leaving only the test thread to tick the canvas.
		canvas.running = false;
		canvas.thread.join();
		return canvas;
	}

	/** one turn of the game loop: a tick, then the frame drawn */
	static void tick(GameCanvas canvas) {
		canvas.tick();
		canvas.refresh();
	}

	static void ticks(GameCanvas canvas, int n) {
		for (int i = 0; i < n; i++) {
			tick(canvas);
		}
	}

	/** a key pressed and released, then one tick */
	static void key(GameCanvas canvas, int k) {
		// Pressed and released before the tick. To hold a key, call keyPressed and keyReleased
		// directly, as MapTest.step does.
		canvas.keyPressed(k);
		canvas.keyReleased(k);
		tick(canvas);
	}

	static void keys(GameCanvas canvas, int[] ks) {
		for (int i = 0; i < ks.length; i++) {
			key(canvas, ks[i]);
		}
	}

	/** ticks until the condition holds, at most n ticks */
	static boolean until(GameCanvas canvas, int n, Condition c) {
		// The condition is checked before each tick, and once more after the last. The result is
		// false if it never held.
		for (int i = 0; i < n; i++) {
			if (c.holds()) {
				return true;
			}
			tick(canvas);
		}
		return c.holds();
	}

	interface Condition {
		boolean holds();
	}

	/** the game started and gone through the logos and the loading to the music prompt */
	static GameCanvas toMusicPrompt() throws Exception {
		final GameCanvas canvas = start();
		until(canvas, 400, new Condition() {
			public boolean holds() { return canvas.state == GameCanvas.MENU && GameScreen.state == 0; }
		});
		return canvas;
	}

	/** on to the main menu, its opening animation over */
	static GameCanvas toMainMenu() throws Exception {
		GameCanvas canvas = toMusicPrompt();
		key(canvas, RIGHT_SOFT);
		key(canvas, FIRE);
		return canvas;
	}

	/** a new game: intro skipped, the first map entered */
	static GameCanvas newGame() throws Exception {
		final GameCanvas canvas = toMainMenu();
		key(canvas, FIRE);
		ticks(canvas, 12);
		key(canvas, FIRE);
		ticks(canvas, 2);
		return canvas;
	}

	/** a new game with the start record played through: the first monster, the task, the gold */
	static GameCanvas newGamePlayed() throws Exception {
		final GameCanvas canvas = newGame();
		until(canvas, 200, new Condition() {
			public boolean holds() {
				// Each check that fails presses FIRE, so dialogues are clicked through until the
				// map shows with no script running or queued.
				if (GameScreen.state == GameScreen.STATE_MAP && GameScreen.instance.runner == null && GameScreen.instance.autoQueue.size() == 0) {
					return true;
				}
				key(canvas, FIRE);
				return false;
			}
		});
		return canvas;
	}

	/** the frame the canvas draws now */
	static Image frame(GameCanvas canvas) {
		// A fresh 240x320 image is drawn into without a tick.
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		canvas.draw(g);
		return image;
	}

	static boolean samePixels(Image one, Image other) {
		for (int y = 0; y < 320; y++) {
			for (int x = 0; x < 240; x++) {
				if (pixel(one, x, y) != pixel(other, x, y)) {
					return false;
				}
			}
		}
		return true;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off, so only the RGB values are compared.
		return rgb[0] & 0xffffff;
	}
}
