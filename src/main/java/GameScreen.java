/*
 * Runs the whole play phase as one state machine: the static state picks what update, keyPressed
 * and paintState do, and screens opened over others remember where to go back, in messageReturn,
 * confirmReturn or a "state@0" entry on stateStack that clearDialog pops. On the map, keys, steps
 * and auto flags start records, vectors of steps of tokens that runSteps executes; a token that
 * must wait holds its step until releaseToken hands it back. Battles are set up here and driven
 * through BattleScreen, and their result is applied at the start of the next update. The team,
 * bag, gold, done events, tasks and flags also live here.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game: the map, the script runner, the battles, the item, house, status and
// world map screens, as GameCanvas drives them in the play phase.
public class GameScreen implements Screen
{
	// ===== Global state, dialogs and drawing helpers =====

	static final int STATE_MAP = 2;
	/**
	 * States with no name here (17 to 19, 34, 35, 78 to 80, 88, 104) are routed by number in
	 * update, keyPressed and paintState.
	 */
	static final int STATE_SCRIPT = 3;
	static final int STATE_MESSAGE = 7;
	static final int STATE_TIMED_MESSAGE = 8;
	static final int STATE_CONFIRM = 9;
	static final int STATE_GAME_MENU = 12;
	static final int STATE_LOADING = 15;
	static final int STATE_BATTLE = 16;
	static final int STATE_STATUS = 20;
	static final int STATE_ITEMS = 40;
	static final int STATE_PICK_MEMBER = 41;
	static final int STATE_HOUSE = 42;
	static final int STATE_WORLD = 72;
	static final int STATE_PAY = 83;
	static final int STATE_EVOLVE = 105;

	static GameScreen instance;
	static GameCanvas canvas;
	static Random random;
	/**
	 * animTick2 counts play ticks and wraps to 0 after 1000; the menu cursor and the hint icons
	 * blink from it.
	 */
	static int animTick2;
	static int state;
	/**
	 * Entries are "state@0" strings; clearDialog parses the number before '@' back into state, so
	 * every pushState needs a matching clearDialog.
	 */
	static Vector stateStack = new Vector();
	static int returnState;
	static String dialogText;
	static boolean confirmPending;
	static boolean refreshNeeded;
	static MusicPlayer soundPlayer;
	/**
	 * pending takes the music setting on Continue and is copied into both sound flags when a
	 * record saves the game.
	 */
	static boolean pending;

	static Image cursorImage2;
	static Image pageArrow;
	static Image scrollArrow;
	static Image moneyImage;
	static Image cursorImage;
	static Image downArrowImage;
	static Image letterImage;
	static Image digitImage;
	static Image strongImage;
	static Image weakImage;

	// message boxes (states 7 and 8)
	static Vector messageQueue = new Vector();
	static String messageText;
	static int messageReturn;
	/**
	 * A timed box shows each text for 30 ticks, about 1.5 seconds at 50 ms a tick.
	 */
	static int messageTimer;
	// the yes/no box (state 9)
	static String confirmText;
	static int confirmReturn;
	// the loading bar (state 15)
	static int loadProgress;
	static String hints[];
	static int hintIndex;

	Image itemFrameImage;
	Image keypressImage;
	Image hintImage;

	public GameScreen(GameCanvas gamecanvas)
	{
		// The canvas is not kept here: GameCanvas sets the static canvas before constructing this
		// screen.
		initGameData();
	}

	public void onShow()
	{
	}

	public void onHide()
	{
	}

	public void release()
	{
		clearCache();
	}

	static void showMessage(String s, Object obj)
	{
		// A box already open queues the new text, so messages show one after another; otherwise
		// the current state is kept in messageReturn and restored when the queue is empty.
		if(state == STATE_MESSAGE || state == STATE_TIMED_MESSAGE)
		{
			messageQueue.addElement(s);
			return;
		}
		messageText = s;
		messageReturn = state;
		messageTimer = 30;
		// in a battle the message shows for a while and the battle goes on under it
		if(state == STATE_BATTLE || state == 34)
			state = STATE_TIMED_MESSAGE;
		else
			state = STATE_MESSAGE;
	}

	/**
	 * Any key advances to the next text; the key code is not looked at.
	 */
	static void messageKey(int i)
	{
		nextMessage();
	}

	static void nextMessage()
	{
		// Each queued text gets a fresh 30-tick timer; when none is left, state returns to
		// messageReturn, which endRecord may have turned from the script state into the map.
		if(messageQueue.size() > 0)
		{
			messageText = (String)messageQueue.elementAt(0);
			messageQueue.removeElementAt(0);
			messageTimer = 30;
		}
		else
		{
			messageText = null;
			state = messageReturn;
		}
	}

	// the box waits for a key
	static void tickMessage()
	{
	}

	/**
	 * Returns true on the tick the current text is dismissed.
	 */
	static boolean tickTimedMessage()
	{
		messageTimer--;
		if(messageTimer <= 0)
		{
			nextMessage();
			return true;
		}
		return false;
	}

	static void paintMessage(Graphics g)
	{
		// The state beneath is painted by briefly setting state to messageReturn for canvas.draw,
		// then restoring it, so the box sits over a live frame.
		int i = state;
		state = messageReturn;
		canvas.draw(g);
		state = i;
		drawTextBox(g, messageText, (canvas.getHeight() * 2) / 3);
	}

	// a framed box of wrapped text centred at y
	static void drawTextBox(Graphics g, String s, int y)
	{
		if(s == null)
			return;
		// The text wraps to the box width less 20 pixels of margin; a null wrap result becomes one
		// empty line.
		int w = canvas.getWidth() - 20;
		String lines[] = Util.wrapText(s, w - 20, canvas);
		if(lines == null)
			lines = new String[] { "" };
		int lineHeight = GameCanvas.font.getHeight();
		// Height is the line count times the font height plus 16 pixels of padding: 3 lines of 16
		// pixels give 64, so the box top is at y - 32.
		int h = lines.length * lineHeight + 16;
		int top = y - h / 2;
		drawPanel(g, 10, top, w, h, 0, 0, 100, -1, -1, 200, 3, 2, true, false, 0);
		for(int j = 0; j < lines.length; j++)
			Util.drawColoredText(canvas, g, lines[j], 20, top + 8 + j * lineHeight, 0);
	}

	static void showConfirm(String s)
	{
		// The state underneath goes to confirmReturn; confirmKey restores it on either answer.
		confirmText = s;
		confirmReturn = state;
		state = STATE_CONFIRM;
	}

	void confirmKey(int i)
	{
		switch(i)
		{
		// Yes: in the house the action of the house's current mode runs at once; elsewhere the key
		// is replayed into the restored state with confirmPending set, so that state's handler can
		// tell the press was confirmed.
		case -6:
		case -5:
		case 53:
			state = confirmReturn;
			if(state == STATE_HOUSE)
			{
				switch(HouseMenu.currentMode)
				{
				case HouseMenu.MODE_BROWSE_ITEMS:
					house.withdrawItem();
					break;

				case HouseMenu.MODE_TEAM_VIEW:
					house.stashPet();
					break;

				case HouseMenu.MODE_STORAGE_VIEW:
					house.retrievePet();
					break;
				}
				return;
			}
			confirmPending = true;
			keyPressed(i);
			confirmPending = false;
			break;

		// No returns without acting; in the result state 35 the key still reaches battleKey, which
		// leaves the result screen.
		case -7:
			state = confirmReturn;
			confirmPending = false;
			if(state == 35)
				battleKey(i);
			break;
		}
	}

	void paintConfirm(Graphics g)
	{
		// The state beneath is painted through paintState, then the question and the yes and no
		// labels at the two soft keys.
		paintState(g, confirmReturn);
		drawTextBox(g, confirmText, canvas.getHeight() / 2);
		int h = GameCanvas.font.getHeight();
		g.setColor(255, 255, 255);
		g.drawString("是", 2, canvas.getHeight() - h, 0);
		g.drawString("否", canvas.getWidth() - GameCanvas.font.stringWidth("否") - 2, canvas.getHeight() - h, 0);
	}

	static void clearDialog()
	{
		// An empty stack leaves state as it is; otherwise the latest pushed state comes back.
		if(stateStack.size() <= 0)
			return;
		String s = (String)stateStack.elementAt(stateStack.size() - 1);
		stateStack.removeElementAt(stateStack.size() - 1);
		state = Integer.parseInt(s.substring(0, s.indexOf("@")));
	}

	static void pushState()
	{
		stateStack.addElement(String.valueOf(state) + "@0");
	}

	// a filled, framed panel: fill colour r1,g1,b1; frame colour r2,g2,b2 (-1 = 255);
	// corner a, frame width b; c: a second inner frame; e > 0: row lines every e pixels
	static void drawPanel(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2,
		int a, int b, boolean c, boolean d, int e)
	{
		// The caller's colour is saved here and restored at the end.
		int color = g.getColor();
		g.setColor(r1 & 0xff, g1 & 0xff, b1 & 0xff);
		g.fillRect(x, y, w, h);
		g.setColor(r2 & 0xff, g2 & 0xff, b2 & 0xff);
		// Frame rings are drawn inward one pixel apart, stopping early on tiny panels; b = 2 on a
		// 100 by 40 panel outlines 100 by 40 and 98 by 38.
		for(int i = 0; i < b && i * 2 < w && i * 2 < h; i++)
			g.drawRect(x + i, y + i, w - 1 - i * 2, h - 1 - i * 2);
		if(c && w > 2 * b + 4 && h > 2 * b + 4)
		{
			// The inner line is a lighter shade of the fill: half of each channel plus 64, so fill
			// 0, 0, 100 gives 64, 64, 114.
			g.setColor((r1 & 0xff) / 2 + 64, (g1 & 0xff) / 2 + 64, (b1 & 0xff) / 2 + 64);
			g.drawRect(x + b + 1, y + b + 1, w - 2 * b - 3, h - 2 * b - 3);
		}
		// Row lines start e pixels below the top and stop before the bottom edge.
		if(e > 0)
			for(int j = y + e; j < y + h - 1; j += e)
				g.drawLine(x + b, j, x + w - b - 1, j);
		g.setColor(color);
	}

	// the soft key labels over a finished frame
	static void drawOverlay(Graphics g, boolean left, boolean right)
	{
		int color = g.getColor();
		int h = GameCanvas.font.getHeight();
		if(left)
			Util.drawOutlinedString(g, "确定", 2, canvas.getHeight() - h, 0xffffff, 0x393939, 0);
		if(right)
			Util.drawOutlinedString(g, "返回", canvas.getWidth() - GameCanvas.font.stringWidth("返回") - 2, canvas.getHeight() - h, 0xffffff, 0x393939, 0);
		g.setColor(color);
	}

	// digits from the 9 pixel high image font (0-9, '/', '-'); returns the width drawn
	static int drawNumber(Graphics g, long l, int x, int y)
	{
		String s = String.valueOf(l);
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// '-' uses frame 11 and digits frames 0 to 9, each 6 pixels wide, so 120 draws 18
			// pixels wide.
			int frame = c == '-' ? 11 : c - '0';
			Util.drawTiled(canvas, g, digitImage, x + i * 6, y, 6, 9, frame);
		}
		return s.length() * 6;
	}

	static void drawRegion(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h)
	{
		Util.drawRegion(g, image, sx, sy, w, h, 0, x, y, 0);
	}

	// a framed list with a cursor; at most five rows show and the list scrolls
	void drawMenuBox(Graphics g, String items[], int x, int y, int w, int h, int selected, String right[])
	{
		// The cursor image, scroll arrows and colours come from the shared images loaded by
		// loadArrowImages.
		drawPanel(g, x, y, w, h, 0, 0, 100, -1, -1, 255, 5, 2, true, false, 0);
		int color = g.getColor();
		int lineHeight = GameCanvas.font.getHeight();
		int rows = (h - 16) / lineHeight;
		if(rows > 5)
			rows = 5;
		if(rows < 1)
			rows = 1;
		// The window scrolls only as far as needed to keep the selection on its last row: with 5
		// rows and selected 7, rows 3 to 7 show.
		int first = selected - rows + 1;
		if(first < 0)
			first = 0;
		for(int i = first; i < items.length && i < first + rows; i++)
		{
			int rowY = y + 8 + (i - first) * lineHeight;
			Util.drawColoredText(canvas, g, items[i], x + 24, rowY, 0);
			if(right != null && i < right.length && right[i] != null)
				Util.drawColoredText(canvas, g, right[i], x + w - 8 - GameCanvas.font.stringWidth(right[i]), rowY, 0);
			// The cursor shifts 2 pixels every 6 ticks, so it nudges sideways.
			if(i == selected)
				g.drawImage(cursorImage2, x + 6 + (animTick2 / 6) % 2 * 2, rowY + (lineHeight - cursorImage2.getHeight()) / 2, 0);
		}
		// The arrows above and below show rows out of view, using frames 0 and 1 of the arrow
		// strip.
		if(first > 0)
			Util.drawTiled(canvas, g, scrollArrow, x + (w - 14) / 2, y - 4, 14, 8, 0);
		if(first + rows < items.length)
			Util.drawTiled(canvas, g, scrollArrow, x + (w - 14) / 2, y + h - 4, 14, 8, 1);
		g.setColor(color);
	}

	// name, level, HP and MP of a unit in a box: side -1 at the bottom left, 1 at the top right
	void drawUnitInfo(Graphics g, MonsterUnit monsterunit, int side, String s)
	{
		int lineHeight = GameCanvas.font.getHeight();
		int w = 130;
		// A third line is added only when an extra text s is given.
		int h = lineHeight * (s == null ? 2 : 3) + 8;
		int x = side == 1 ? canvas.getWidth() - w - 2 : 2;
		// The bottom box sits above the battle's bottom bar of bottomBarHeight pixels.
		int y = side == 1 ? 20 : canvas.getHeight() - h - bottomBarHeight - 2;
		drawPanel(g, x, y, w, h, 0, 0, 0, 200, 200, 200, 2, 1, false, false, 0);
		Util.drawColoredText(canvas, g, getUnitName(monsterunit, true) + " LV:" + monsterunit.level, x + 4, y + 4, 0);
		// HP bar on the first info row, MP bar 6 pixels lower; the HP value is drawn beside them
		// in the digit font.
		paintStatBar(g, x + 4, y + 4 + lineHeight, monsterunit.hp, monsterunit.hpMax);
		paintStatBar(g, x + 4, y + 4 + lineHeight + 6, monsterunit.mp, monsterunit.mpMax);
		drawNumber(g, monsterunit.hp, x + 70, y + 4 + lineHeight);
		if(s != null)
			Util.drawColoredText(canvas, g, s, x + 4, y + 4 + lineHeight * 2, 0);
	}

	void drawBackground(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	void paintStatBar(Graphics g, int x, int y, int value, int max)
	{
		// A 60-pixel bar filled in proportion and capped at full: 45 of 90 fills 30 pixels, and
		// max 0 leaves it empty.
		int color = g.getColor();
		g.setColor(60, 60, 60);
		g.fillRect(x, y, 60, 5);
		g.setColor(0, 200, 0);
		if(max > 0)
			g.fillRect(x, y, (value < max ? value : max) * 60 / max, 5);
		g.setColor(color);
	}

	String getUnitName(MonsterUnit monsterunit, boolean flag)
	{
		// A non-empty displayName wins; otherwise the template name of monsterId is used.
		if(monsterunit.displayName != null && !monsterunit.displayName.equals(""))
			return monsterunit.displayName;
		return MonsterUnit.getName(monsterunit.monsterId, this);
	}

	// ===== Loading =====

	static void advanceLoading(int i, boolean flag)
	{
		// Adds i to the progress, switches to the loading state and draws a frame at once through
		// canvas.refresh, so the bar moves during a long load on the loop thread; flag resets the
		// count after that frame.
		loadProgress += i;
		state = STATE_LOADING;
		canvas.refresh();
		if(flag)
			loadProgress = 0;
	}

	static void paintLoading(Graphics g)
	{
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);
		g.setColor(255, 255, 255);
		String s = "载入中...";
		g.drawString(s, (w - GameCanvas.font.stringWidth(s)) / 2, h / 2 - 20, 0);
		g.drawRect(20, h / 2, w - 40, 8);
		// Progress above 100 is drawn as a full bar.
		int p = loadProgress > 100 ? 100 : loadProgress;
		g.fillRect(20, h / 2, ((w - 40) * p) / 100, 8);
		// The hint index is reduced modulo the table size: 57 with 10 hints shows hint 7.
		if(hints != null && hints.length > 0)
			drawTextBox(g, hints[hintIndex % hints.length], (h * 3) / 4);
	}

	static void loadArrowImages()
	{
		// instance must exist already, because the last five images are stored on it.
		cursorImage2 = Util.loadImage(cursorImage2, "/ui/cursor.png");
		pageArrow = Util.loadImage(pageArrow, "/ui/pagearrow.png");
		scrollArrow = Util.loadImage(scrollArrow, "/ui/scrollarrow.png");
		moneyImage = Util.loadImage(moneyImage, "/ui/money.png");
		cursorImage = Util.loadImage(cursorImage, "/ui/up.png");
		downArrowImage = Util.loadImage(downArrowImage, "/ui/down.png");
		letterImage = Util.loadImage(letterImage, "/ui/letter.png");
		digitImage = Util.loadImage(digitImage, "/ui/digit.png");
		strongImage = Util.loadImage(strongImage, "/ui/strong.png");
		weakImage = Util.loadImage(weakImage, "/ui/weak.png");
		instance.itemFrameImage = Util.loadImage(instance.itemFrameImage, "/ui/itemframe.png");
		instance.keypressImage = Util.loadImage(instance.keypressImage, "/ui/keypress.png");
		instance.hintImage = Util.loadImage(instance.hintImage, "/ui/hint.png");
		instance.highlightIcons = Util.loadImage(instance.highlightIcons, "/ui/typeon.png");
		instance.normalIcons = Util.loadImage(instance.normalIcons, "/ui/type.png");
	}

	// the loading bar starts empty
	static void resetLoadProgress()
	{
		loadProgress = 0;
	}

	// map sprite (.ani) of each @objID
	static void loadMapManTable()
	{
		mapManPaths = readTable("/option/mapman.txt", "@man|", "@src=");
	}

	// speaker name and portrait of each @objID
	static void loadManTable()
	{
		manNames = readTable("/option/man.txt", "@man|", "@name=");
		manHeads = readTable("/option/man.txt", "@man|", "@head=");
	}

	// reads "@count=N" and N lines "<marker>@id=<n>|...<key><value>" (the value ends at '|' or the line end)
	static Hashtable readTable(String path, String marker, String key)
	{
		Hashtable hashtable = new Hashtable();
		String s = canvas.readText(path);
		// As in CreditsScreen.load, the header's count ends at CRLF, and j moves past each line so
		// every record is searched for after the previous one.
		int i = s.indexOf("=", s.indexOf("@count"));
		int j = s.indexOf("\r\n", i);
		int count = Integer.parseInt(s.substring(i + 1, j));
		for(int k = 0; k < count; k++)
		{
			int line = s.indexOf(marker, j);
			j = s.indexOf("\r\n", line);
			i = s.indexOf("=", s.indexOf("@id=", line));
			String id = s.substring(i + 1, s.indexOf("|", i));
			// The value starts right after key, not after an '=', so key must include its own '='.
			i = s.indexOf(key, line) + key.length();
			int end = s.indexOf("|", i);
			// A value with no '|' before the line end runs to the CRLF, so the last field of a
			// line is read whole.
			if(end == -1 || end > j)
				end = j;
			// Keys are the id as text, so lookups use String.valueOf of the number; a repeated id
			// keeps the later line's value.
			hashtable.put(id, s.substring(i, end));
		}
		return hashtable;
	}

	// tips shown on the loading screen
	static void loadHints(GameCanvas gamecanvas)
	{
		String s = gamecanvas.readText("/option/hint.txt");
		int i = s.indexOf("=", s.indexOf("@count"));
		int j = s.indexOf("\r\n", i);
		hints = new String[Integer.parseInt(s.substring(i + 1, j))];
		for(int k = 0; k < hints.length; k++)
		{
			i = s.indexOf("=", s.indexOf("@hint=", j));
			j = s.indexOf("\r\n", i);
			hints[k] = s.substring(i + 1, j);
		}
		// A random start for the hints, reduced modulo their count when drawn.
		hintIndex = Util.randomInt(random, 100);
	}

	// before a saved game is loaded: drop the cached sprites and the map
	void clearCache()
	{
		if(map != null)
			map.release();
		map = null;
		mapSprites.clear();
		releaseMonsterImages();
	}

	// leaving the house: free the pets' monster sprites
	static void releaseMonsterImages()
	{
		if(MonsterImageTable.monsterImages != null)
			MonsterUnit.releaseAllImages();
		System.gc();
	}

	// ===== New game, map, camera and collision =====

	static Hashtable mapManPaths;
	static Hashtable manNames;
	static Hashtable manHeads;
	Hashtable mapSprites = new Hashtable();

	TileMap map;
	MapScriptLoader scriptLoader;
	String mapName = "";
	int stageId;
	int mapNameTimer;
	Actor currentSkill;
	Unit actors[];
	Unit spriteActors[];
	Vector areas = new Vector();
	Vector boxes = new Vector();
	Vector openedBoxIds = new Vector();
	Vector followers = new Vector();
	Unit facedRole;
	Animation flashAnimation;
	int npcSpeed = 2;
	int lastStepX;
	int lastStepY;
	int worldPointIndex;
	int pendingMapState = STATE_MAP;
	boolean noEncounters;
	boolean attackEnabled;
	boolean encountersOn = true;
	boolean shadowScreen;
	String customBgPath;
	boolean active2 = true;
	int maxEnemies;
	Vector encounterTable = new Vector();
	int minEnemyLevel;
	int maxEnemyLevel;
	// the camera follows this point (scroll*), and is clamped to the map when drawn
	int focusX;
	int focusY;
	// the hero's step in progress (pixels left) and the steps counted towards an encounter
	int stepLeft;
	int encounterSteps;
	int encounterAt;
	// areas the hero stands in
	Vector insideAreas = new Vector();
	int gameMenuIndex;
	int productionTimer;

	static int toPixelX(int i)
	{
		// Tile coordinates to pixels; with 16-pixel tiles, column 3 is x 48.
		return i * TileMap.tileWidth;
	}

	static int toPixelY(int i)
	{
		return i * TileMap.tileHeight;
	}

	// every table a game needs, allocated empty
	void initGameData()
	{
		activeUnits = new Vector();
		reserveMonsters = new Vector();
		partners = new Vector();
		tasks = new Vector();
		allItems = new Vector();
		doneEvents = new Vector();
		headChanges = new Vector();
		removedRoleKeys = new Vector();
		openedBoxIds = new Vector();
		followers = new Vector();
		heads = new Hashtable();
		removedRoles = new Vector();
		pendingEvolutions = new Vector();
		gold = 0L;
		// The bag lists are emptied in place; while itemsByType is still null this step is
		// skipped.
		if(itemsByType != null)
			for(int i = 0; i < itemsByType.length; i++)
				itemsByType[i].removeAllElements();
		// sceneVisited gets one flag per world point once the points exist.
		if(WorldMapView.points != null)
			sceneVisited = new boolean[WorldMapView.points.length];
		settingInts = new int[4];
		flagString = "";
		swValue = 0;
		// Serials restart at 0; together with monsterId they identify a deputy link in masterOf.
		MonsterUnit.nextSerial = 0;
		// currentSkill is the hero's map actor, made anew for each game with scrolling on.
		currentSkill = new Actor(this, 0, 0, 0, 4, 0, 1, 1);
		currentSkill.scrolling = true;
		stepLeft = 0;
		encounterSteps = 0;
		encounterAt = 0;
		movieMode = false;
		shadowOn = false;
		flying = false;
		runner = null;
		stateStack.removeAllElements();
		messageQueue.removeAllElements();
	}

	// the intro is over: a new game starts at the first world point
	void newGame()
	{
		initGameData();
		worldPointIndex = 0;
		// World point 0 gives the start map, the tile position and the facing.
		WorldPoint worldpoint = WorldMapView.points[0];
		loadMap(worldpoint.mapId, toPixelX(worldpoint.dx), toPixelY(worldpoint.dy), worldpoint.direction);
		enterMap(STATE_MAP);
	}

	// clears the previous map, reads the binary map and the map's scripts
	void loadMap(int i, int x, int y, int dir)
	{
		// Everything of the previous map that could run or draw goes first: the running record,
		// dialog, actors, areas, boxes, encounter list and queued auto records.
		runner = null;
		dialog = null;
		facedRole = null;
		actors = null;
		spriteActors = null;
		areas.removeAllElements();
		boxes.removeAllElements();
		encounterTable.removeAllElements();
		insideAreas.removeAllElements();
		autoQueue.removeAllElements();
		shadowScreen = false;
		active2 = true;
		customBgPath = null;
		maxEnemies = 0;
		minEnemyLevel = 0;
		maxEnemyLevel = 0;
		encounterSteps = 0;
		// stepDone counts steps up to encounterAt, which is drawn again after each random fight.
		encounterAt = 8 + Util.randomInt(random, 12);
		// The hero keeps no records, current record, stage or token from the previous map.
		currentSkill.records = null;
		currentSkill.items = null;
		currentSkill.stage = 0;
		currentSkill.token = null;
		if(map != null)
			map.release();
		map = new TileMap(this, "/maps/" + i + ".map", true);
		stageId = i;
		savedMapId = i;
		currentSkill.x = x;
		currentSkill.y = y;
		currentSkill.facing = dir;
		Actor.chooseDownFrame(currentSkill);
		lastStepX = x;
		lastStepY = y;
		stepLeft = 0;
		// Followers are put on the hero's spot at stage 0 and fan out behind him through
		// followHero as he walks.
		for(int j = 0; j < followers.size(); j++)
		{
			Actor actor = (Actor)followers.elementAt(j);
			actor.x = x;
			actor.y = y;
			actor.stage = 0;
		}
		// state is STATE_MAP while the three scripts load and the removed roles apply, then the
		// caller's value comes back.
		int s = state;
		state = STATE_MAP;
		if(scriptLoader == null)
			scriptLoader = new MapScriptLoader(this);
		scriptLoader.loadRsScript(i);
		scriptLoader.loadSsScript(i);
		scriptLoader.loadEsScript(i);
		applyRemovedRoles();
		state = s;
		// Areas the hero starts inside count as entered, so stepDone does not trigger them until
		// he leaves and comes back.
		for(int j = 0; j < areas.size(); j++)
			if(inArea((Area)areas.elementAt(j)))
				insideAreas.addElement(areas.elementAt(j));
		pendingMapState = STATE_MAP;
	}

	// finishes entering a map: the camera, the map's name, then its auto records
	void enterMap(int i)
	{
		state = i;
		refreshView();
		mapNameTimer = 40;
		Unit unit = currentSkill;
		// Records flagged auto on the hero and on each actor are queued; updateMap starts one per
		// tick while no record runs.
		if(unit.items != null && isAuto(unit.items))
			autoQueue.addElement(unit);
		if(actors != null)
			for(int j = 0; j < actors.length; j++)
				if(actors[j].items != null && isAuto(actors[j].items))
					autoQueue.addElement(actors[j]);
	}

	static void refreshView()
	{
		// Centres the focus on the hero's tile: the hero at 64, 32 with 16-pixel tiles gives 72,
		// 40.
		instance.focusX = instance.currentSkill.x + TileMap.tileWidth / 2;
		instance.focusY = instance.currentSkill.y + TileMap.tileHeight / 2;
	}

	int cameraX()
	{
		int w = canvas.getWidth();
		// A map narrower than the screen gives a negative offset that centres it, 200 pixels on
		// 240 gives -20; otherwise the focus is centred and clamped so no space shows past an
		// edge.
		if(map.pixelWidth <= w)
			return (map.pixelWidth - w) / 2;
		int x = focusX - w / 2;
		if(x < 0)
			x = 0;
		if(x > map.pixelWidth - w)
			x = map.pixelWidth - w;
		return x;
	}

	int cameraY()
	{
		int h = canvas.getHeight();
		if(map.pixelHeight <= h)
			return (map.pixelHeight - h) / 2;
		int y = focusY - h / 2;
		if(y < 0)
			y = 0;
		if(y > map.pixelHeight - h)
			y = map.pixelHeight - h;
		return y;
	}

	void scrollLeft(int i)
	{
		// The scroll methods move only the focus; cameraX and cameraY clamp it when the map is
		// drawn.
		focusX -= i;
	}

	void scrollUp(int i)
	{
		focusY -= i;
	}

	void scrollRight(int i)
	{
		focusX += i;
	}

	void scrollDown(int i)
	{
		focusY += i;
	}

	Unit[] appendUnit(Unit aunit[], Unit unit, boolean flag)
	{
		// Returns a new array one longer with unit last; a null array counts as empty.
		int i = aunit == null ? 0 : aunit.length;
		Unit result[] = new Unit[i + 1];
		for(int j = 0; j < i; j++)
			result[j] = aunit[j];

		result[i] = unit;
		return result;
	}

	// the map sprite of an actor: its @objID in the map sprite table
	Animation getAnimation(Actor actor)
	{
		String key = String.valueOf(actor.objId);
		Animation animation = (Animation)mapSprites.get(key);
		// Sprites are cached per objID in mapSprites; an objID missing from the table uses the
		// path of id 0.
		if(animation == null)
		{
			String path = (String)mapManPaths.get(key);
			if(path == null)
				path = (String)mapManPaths.get("0");
			animation = new Animation(path);
			mapSprites.put(key, animation);
		}
		return animation;
	}

	Animation getUnitAnimation(Unit unit)
	{
		// Kind 3 units, such as followers made by addStep, draw as monster sprites; the rest use
		// the map sprite table.
		if(unit.kind == 3)
			return MonsterUnit.createSprite(unit.monsterId, this);
		return getAnimation((Actor)unit);
	}

	// the flash of a shining actor, until Actor.finishState clears it
	Animation getShanguangAni()
	{
		if(flashAnimation == null)
			flashAnimation = new Animation("/role/shanguang.ani");
		return flashAnimation;
	}

	boolean isAreaValid(int x, int y)
	{
		// True when a whole tile at x, y lies inside the map; a flying hero is checked with this
		// alone.
		return map != null && x >= 0 && y >= 0 && x + TileMap.tileWidth <= map.pixelWidth && y + TileMap.tileHeight <= map.pixelHeight;
	}

	// 0 when the mover can go speed pixels in dir from (x, y)
	int canStep(int dir, int speed, int x, int y, Unit unit)
	{
		// Directions: -1 left, 0 up, 1 right, 2 down; any other value tests the spot as it is.
		switch(dir)
		{
		case -1:
			x -= speed;
			break;

		case 0:
			y -= speed;
			break;

		case 1:
			x += speed;
			break;

		case 2:
			y += speed;
			break;
		}
		// The test uses the collision box of the unit's current frame, offset from its position,
		// not the whole tile.
		MoveStats movestats = Animation.getFrameBox(getUnitAnimation(unit), unit.lastIndex, unit.matchCount);
		return canPlaceAt(x + movestats.left, y + movestats.top, movestats.width, movestats.height, unit);
	}

	// 0 when the rectangle is free for the mover: 1 = a blocked tile or the map's edge, 2 = another unit
	int canPlaceAt(int x, int y, int w, int h, Unit unit)
	{
		// A flying hero ignores tiles, units and boxes and only has to stay inside the map.
		if(flying && unit == currentSkill)
			return isAreaValid(x, y) ? 0 : 1;
		if(x < 0 || y < 0 || x + w > map.pixelWidth || y + h > map.pixelHeight)
			return 1;
		// Every tile the rectangle touches is checked: x 10 with width 20 on 16-pixel tiles spans
		// columns 0 and 1.
		for(int col = x / TileMap.tileWidth; col <= (x + w - 1) / TileMap.tileWidth; col++)
			for(int row = y / TileMap.tileHeight; row <= (y + h - 1) / TileMap.tileHeight; row++)
				if(isBlocked(col, row))
					return 1;

		// Followers pass through the hero, roles and boxes, and are stopped only by walls and the
		// edge.
		if(followers.indexOf(unit) != -1)
			return 0;
		if(unit != currentSkill && overlaps(currentSkill, x, y, w, h))
			return 2;
		if(actors != null)
			for(int i = 0; i < actors.length; i++)
				if(actors[i] != unit && actors[i].active && overlaps(actors[i], x, y, w, h))
					return 2;

		// A box blocks the full tile it stands on.
		for(int i = 0; i < boxes.size(); i++)
		{
			Box box = (Box)boxes.elementAt(i);
			if(x < box.x + TileMap.tileWidth && box.x < x + w && y < box.y + TileMap.tileHeight && box.y < y + h)
				return 2;
		}
		return 0;
	}

	// a tile is blocked when a layer holds a tile whose mapValue.txt value is 1
	boolean isBlocked(int col, int row)
	{
		for(int i = 0; i < map.tileLayers.length; i++)
			if(map.getTileValue(map.tileLayers[i][col][row]) == 1)
				return true;

		return false;
	}

	boolean overlaps(Unit unit, int x, int y, int w, int h)
	{
		MoveStats movestats = Animation.getFrameBox(getUnitAnimation(unit), unit.lastIndex, unit.matchCount);
		int ux = unit.x + movestats.left;
		int uy = unit.y + movestats.top;
		// Rectangles that only touch at an edge do not overlap.
		return x < ux + movestats.width && ux < x + w && y < uy + movestats.height && uy < y + h;
	}

	boolean inArea(Area area)
	{
		// Only the centre of the hero's tile counts; an area's right and bottom edges lie outside
		// it.
		int x = currentSkill.x + TileMap.tileWidth / 2;
		int y = currentSkill.y + TileMap.tileHeight / 2;
		return x >= area.x && x < area.x + area.areaWidth && y >= area.y && y < area.y + area.areaHeight;
	}

	boolean facesArea(Area area)
	{
		// An area with no dir fires from any facing; otherwise dir must equal the facing's number
		// as text, e.g. "2" for down.
		return area.dir == null || area.dir.equals("") || area.dir.equals(String.valueOf(currentSkill.facing));
	}

	static int keyDirection(int i)
	{
		// Arrow codes and keypad 2, 8, 4 and 6 map to the direction numbers; 9 means no direction.
		switch(i)
		{
		case -1:
		case 50: // '2'
			return 0;

		case -2:
		case 56: // '8'
			return 2;

		case -3:
		case 52: // '4'
			return -1;

		case -4:
		case 54: // '6'
			return 1;
		}
		return 9;
	}

	// one tick on the map: the hero's step, the characters, the runner and the triggers
	void updateMap()
	{
		if(mapNameTimer > 0)
			mapNameTimer--;
		// A queued auto record goes first: one starts and the tick ends, so nothing else moves
		// that tick.
		if(state == STATE_MAP && runner == null && autoQueue.size() > 0)
		{
			Unit unit = (Unit)autoQueue.elementAt(0);
			autoQueue.removeElementAt(0);
			if(unit.items != null)
				startRecord(unit, unit.items);
			return;
		}
		if(state == STATE_MAP)
			walkHero();
		// The hero, active roles, sprite actors and followers animate every tick, even while a
		// record runs.
		Actor.update(currentSkill);
		if(actors != null)
			for(int i = 0; i < actors.length; i++)
				if(actors[i].active)
					Actor.update((Actor)actors[i]);

		if(spriteActors != null)
			for(int i = 0; i < spriteActors.length; i++)
				Actor.update((Actor)spriteActors[i]);

		for(int i = 0; i < followers.size(); i++)
			Actor.update((Actor)followers.elementAt(i));

		updateScript();
		// Only when the map is free: the camera snaps back to the hero, a queued evolution may
		// start, and the house counter runs.
		if(state == STATE_MAP && runner == null)
		{
			refreshView();
			if(!isEvolving())
				flushPendingEvolutions();
			tickHouse();
		}
	}

	// the hero walks one tile a step while an arrow is held
	void walkHero()
	{
		Actor actor = currentSkill;
		// A step in progress goes on until its tile is covered; a blocked tryStep just waits, and
		// keys are not read until the step ends.
		if(stepLeft > 0)
		{
			if(Actor.tryStep(actor, actor.speed))
			{
				stepLeft -= actor.speed;
				if(stepLeft <= 0)
				{
					stepLeft = 0;
					stepDone();
				}
			}
			return;
		}
		int dir = keyDirection(canvas.heldKey);
		if(dir == 9)
		{
			// a role the hero faces stands still, so that he can talk to it
			facedRole = roleInFront();
			Actor.chooseDownFrame(actor);
			return;
		}
		facedRole = null;
		actor.facing = dir;
		// The whole tile ahead is tested once, at the start; the step is tileWidth pixels in every
		// direction and takes tileWidth / speed ticks, 16 / 4 = 4.
		if(canStep(dir, TileMap.tileWidth, actor.x, actor.y, actor) == 0)
		{
			int x = actor.x;
			int y = actor.y;
			Actor.applyDirectionFrame(actor);
			// Followers are sent off before the hero's position changes, with his old spot as the
			// first target.
			followHero(x, y);
			stepLeft = TileMap.tileWidth;
		}
		else
		{
			Actor.chooseDownFrame(actor);
		}
	}

	// the followers step into the place of the one before them
	void followHero(int x, int y)
	{
		for(int i = 0; i < followers.size(); i++)
		{
			Actor actor = (Actor)followers.elementAt(i);
			int px = actor.x;
			int py = actor.y;
			// A follower already on the spot stays; each passes its own old spot to the next, so
			// the chain moves up one place.
			if(px != x || py != y)
			{
				Actor.enterMove(actor, x, y);
				actor.speed = currentSkill.speed;
			}
			x = px;
			y = py;
		}
	}

	// a step is over: areas entered, and the steps towards a random encounter
	void stepDone()
	{
		lastStepX = currentSkill.x;
		lastStepY = currentSkill.y;
		// Entering an area may start its auto record, which ends this step's handling, so no
		// encounter step is counted then.
		for(int i = 0; i < areas.size(); i++)
		{
			Area area = (Area)areas.elementAt(i);
			boolean inside = inArea(area);
			if(!inside)
			{
				insideAreas.removeElement(area);
			}
			else if(insideAreas.indexOf(area) == -1)
			{
				insideAreas.addElement(area);
				if(runner == null && area.items != null && isAuto(area.items) && facesArea(area))
				{
					startRecord(area, area.items);
					return;
				}
			}
		}
		// Steps count towards a fight only when attacks are enabled, encounters are not switched
		// off and the map has monsters.
		if(!noEncounters && attackEnabled && encounterTable.size() > 0)
		{
			encounterSteps++;
			if(encounterSteps >= encounterAt)
			{
				encounterSteps = 0;
				encounterAt = 8 + Util.randomInt(random, 12);
				startRandomBattle();
			}
		}
	}

	// the tile in front of the hero
	int frontX()
	{
		// Facing -1 or 1 shifts x by a tile and up or down leaves it; frontY does the same for y.
		return currentSkill.x + (currentSkill.facing == -1 ? -TileMap.tileWidth : currentSkill.facing == 1 ? TileMap.tileWidth : 0);
	}

	int frontY()
	{
		return currentSkill.y + (currentSkill.facing == 0 ? -TileMap.tileHeight : currentSkill.facing == 2 ? TileMap.tileHeight : 0);
	}

	// the role with a record that stands in front of the hero
	Actor roleInFront()
	{
		if(actors != null)
			for(int i = 0; i < actors.length; i++)
			{
				Actor actor = (Actor)actors[i];
				// The tested box is the front tile shrunk by 2 pixels on each side, so a role only
				// touching its edge is not picked.
				if(actor.active && actor.items != null && overlaps(actor, frontX() + 2, frontY() + 2, TileMap.tileWidth - 4, TileMap.tileHeight - 4))
					return actor;
			}

		return null;
	}

	// select on the map: the role or box in front of the hero, else the area he stands in
	void actionKey()
	{
		Actor actor = roleInFront();
		if(actor != null)
		{
			// The role turns to face the hero before its record starts.
			actor.facing = facing(currentSkill.facing);
			Actor.chooseDownFrame(actor);
			startRecord(actor, actor.items);
			return;
		}
		for(int i = 0; i < boxes.size(); i++)
		{
			Box box = (Box)boxes.elementAt(i);
			// A box is opened only when it sits exactly on the front tile's position.
			if(box.x == frontX() && box.y == frontY())
			{
				openBox(box);
				return;
			}
		}
		for(int i = 0; i < areas.size(); i++)
		{
			Area area = (Area)areas.elementAt(i);
			if(area.items != null && inArea(area) && facesArea(area))
			{
				startRecord(area, area.items);
				return;
			}
		}
	}

	// the direction that faces dir
	static int facing(int dir)
	{
		switch(dir)
		{
		case -1:
			return 1;

		case 0:
			return 2;

		case 1:
			return -1;
		}
		// Down, and any value not listed, give 0, which is up.
		return 0;
	}

	// a chest: its item goes into the bag and it is not made again
	void openBox(Box box)
	{
		boxes.removeElement(box);
		// The id is kept as text in openedBoxIds.
		openedBoxIds.addElement(String.valueOf(box.boxId));
		if(box.item != null)
		{
			addItemReward(box.item);
			showMessage("得到 " + ItemConfig.getItemTitle(box.item, box.item.itemId, this), null);
		}
	}

	void mapKey(int i)
	{
		switch(i)
		{
		case -5:
		case 53: // '5'
			// The action and the game menu open only between steps.
			if(stepLeft == 0)
				actionKey();
			break;

		case -6:
			if(stepLeft == 0)
			{
				gameMenuIndex = 0;
				state = STATE_GAME_MENU;
			}
			break;
		}
	}

	// the menu on the map's left soft key
	static final String gameMenuItems[] = { "状态", "物品", "家宅", "地图", "音乐", "帮助" };

	void gameMenuKey(int i)
	{
		switch(i)
		{
		case -1:
		case 50: // '2'
			// Up wraps from the first entry to the last.
			gameMenuIndex = (gameMenuIndex + gameMenuItems.length - 1) % gameMenuItems.length;
			break;

		case -2:
		case 56: // '8'
			gameMenuIndex = (gameMenuIndex + 1) % gameMenuItems.length;
			break;

		case -7:
			state = STATE_MAP;
			break;

		case -6:
		case -5:
		case 53: // '5'
			// The map state is set first, so whatever the entry opens pushes the map as the state
			// to return to.
			state = STATE_MAP;
			switch(gameMenuIndex)
			{
			case 0:
				openPartyStatus();
				break;

			case 1:
				openBag(STATE_MAP);
				break;

			case 2:
				setHouseMode(true);
				break;

			case 3:
				WorldMapView.open(this, worldPointIndex, 0, 0, 0, STATE_MAP);
				break;

			case 4:
				MenuScreen2.openMusicMenu(STATE_MAP);
				break;

			case 5:
				MenuScreen2.openHelp(canvas);
				break;
			}
			break;
		}
	}

	// base layers, tile marks, characters, boxes, followers and the hero, then the top layer
	void paintMap(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		if(map == null || map.tileLayers == null)
			return;
		// While quake is on the view shifts sideways by a random amount each frame.
		int camX = cameraX() + quakeOffset();
		int camY = cameraY();
		int tw = TileMap.tileWidth;
		int th = TileMap.tileHeight;
		// Only tiles on screen are drawn; a negative camera, for a map smaller than the screen,
		// starts at column or row 0.
		int col0 = camX < 0 ? 0 : camX / tw;
		int row0 = camY < 0 ? 0 : camY / th;
		int col1 = (camX + canvas.getWidth()) / tw;
		int row1 = (camY + canvas.getHeight()) / th;
		if(col1 >= map.columns)
			col1 = map.columns - 1;
		if(row1 >= map.rows)
			row1 = map.rows - 1;
		for(int col = col0; col <= col1; col++)
			for(int row = row0; row <= row1; row++)
			{
				map.drawBaseLayers(g, col * tw - camX, row * th - camY, col, row);
				if(GameCanvas.debugBounds && isBlocked(col, row))
				{
					g.setColor(255, 0, 0);
					g.drawLine(col * tw - camX, row * th - camY, (col + 1) * tw - camX - 1, (row + 1) * th - camY - 1);
				}
			}

		// Drawing order sets the overlap: sprite actors, roles, boxes, followers from the last to
		// the first, the hero, then the top layer over them all.
		if(spriteActors != null)
			for(int i = 0; i < spriteActors.length; i++)
				paintActor(g, (Actor)spriteActors[i], camX, camY);

		if(actors != null)
			for(int i = 0; i < actors.length; i++)
				if(actors[i].active)
					paintActor(g, (Actor)actors[i], camX, camY);

		for(int i = 0; i < boxes.size(); i++)
		{
			Box box = (Box)boxes.elementAt(i);
			Util.drawTiled(canvas, g, boxImage(), box.x - camX, box.y - camY, tw, th, box.type);
		}
		for(int i = followers.size() - 1; i >= 0; i--)
			paintActor(g, (Actor)followers.elementAt(i), camX, camY);

		paintActor(g, currentSkill, camX, camY);
		for(int col = col0; col <= col1; col++)
			for(int row = row0; row <= row1; row++)
				map.drawTopLayer(g, col * tw - camX, row * th - camY, col, row);

		// Hint icons and screen effects go above the top layer; the map name shows while
		// mapNameTimer runs, 40 ticks after entering.
		if(actors != null)
			for(int i = 0; i < actors.length; i++)
				paintHint(g, actors[i], camX, camY);

		for(int i = 0; i < areas.size(); i++)
			paintHint(g, (Unit)areas.elementAt(i), camX, camY);

		paintScreenEffects(g);
		if(mapNameTimer > 0 && mapName != null)
			drawTextBox(g, mapName, 20);
	}

	Image boxImage;

	Image boxImage()
	{
		boxImage = Util.loadImage(boxImage, "/role/box.png");
		return boxImage;
	}

	void paintActor(Graphics g, Actor actor, int camX, int camY)
	{
		if(!actor.active)
			return;
		// x is shifted by half a tile, so the sprite is placed by the middle of its tile.
		Animation.paint(getUnitAnimation(actor), g, actor.x + TileMap.tileWidth / 2 - camX, actor.y - camY, actor.lastIndex, actor.matchCount, Util.isNone(actor.facing));
		// At stage 10 the shared flash animation is drawn over the actor at frame flashFrame, or 0
		// while that is negative.
		if(actor.stage == 10 && flashAnimation != null)
			Animation.paint(flashAnimation, g, actor.x - camX, actor.y - camY, 0, actor.flashFrame < 0 ? 0 : actor.flashFrame, false);
	}

	// the @imgHint icon over an object that has a record
	void paintHint(Graphics g, Unit unit, int camX, int camY)
	{
		// The fourth record element holds the icon number: 0 or less draws nothing, and icon n
		// uses frame n - 1 of the 12-pixel strip, bobbing 2 pixels.
		if(!unit.active || unit.items == null || unit.items.size() < 4)
			return;
		int i = Integer.parseInt((String)unit.items.elementAt(3));
		if(i <= 0)
			return;
		Util.drawTiled(canvas, g, hintImage, unit.x - camX + 2, unit.y - camY - 22 - (animTick2 / 4) % 2 * 2, 12, 12, i - 1);
	}

	void paintGameMenu(Graphics g)
	{
		paintMap(g);
		int lineHeight = GameCanvas.font.getHeight();
		drawMenuBox(g, gameMenuItems, 10, 30, 100, lineHeight * 5 + 16, gameMenuIndex, null);
		drawOverlay(g, true, true);
	}

	// ===== Script runner =====

	Vector autoQueue = new Vector();
	// the record that runs, its object, the next step and the tokens it waits for
	Vector runner;
	Unit runUnit;
	int runStep;
	/**
	 * runWaiting counts the started tokens not handed back yet; runNext asks updateScript to run
	 * more steps on its next call.
	 */
	int runWaiting;
	boolean runNext;
	// the dialog of the running step (SPEAK, AUTOHINT, BLACKSCREEN, SEL, EFFECT_POET)
	Token dialog;
	int dialogCursor;
	int dialogTimer;
	String dialogLines[];
	// camera pan (FocusMoveEvent)
	ItemEntry2 focusMove;
	// screen effects
	boolean movieMode;
	boolean shadowOn;
	boolean quake;
	boolean flying;
	int flashTimer;
	/**
	 * A transition runs for 12 ticks while paintScreenEffects draws its growing cover.
	 */
	LevelData transition;
	int transitionTimer;
	Animation effectAni;
	int effectX;
	int effectY;
	int effectSeq;
	int effectTick;
	int effectTimes;
	Token effectToken;
	Image poetImage;
	int poetY;
	// persisted: finished event ids (doneEvents), portraits (headChanges), removed roles (removedRoleKeys)
	Vector doneEvents;
	Vector headChanges;
	Vector removedRoleKeys;
	Hashtable heads;
	Vector removedRoles;
	Vector tasks;
	Vector allItems;
	static int defaultMode;
	static Token shopToken;
	String flagString = "";
	/**
	 * cellValues[0] is the counter that ADD_SW_EVENT raises and IS_HAVE_ENOUGH_SW checks.
	 */
	int cellValues[] = new int[4];
	int swValue;

	static boolean isAuto(Vector vector)
	{
		// Element 1 of a record is its auto flag as text; only "1" lets a record start without a
		// key.
		return "1".equals(vector.elementAt(1));
	}

	// the record an object runs when triggered: the first one still kept
	Vector records(Vector vector)
	{
		if(vector == null || vector.size() == 0)
			return null;
		return (Vector)vector.elementAt(0);
	}

	boolean isEventDone(int i)
	{
		// Done events are stored as text ids.
		return doneEvents.indexOf(String.valueOf(i)) != -1;
	}

	void startRecord(Unit unit, Vector vector)
	{
		runUnit = unit;
		runner = vector;
		// Steps start at index 4: the elements before hold the record's header, with element 1 the
		// auto flag and element 3 the hint icon. The first steps run at once, within this call.
		runStep = 4;
		runWaiting = 0;
		runNext = false;
		facedRole = null;
		state = STATE_SCRIPT;
		runSteps();
	}

	// starts the tokens of each step together until one of them holds the step
	// a message box or another screen that a token opens holds the record until it is closed
	void runSteps()
	{
		// The loop also stops when a token leaves STATE_SCRIPT, e.g. by opening a message box or a
		// battle.
		while(runner != null && runWaiting <= 0 && state == STATE_SCRIPT)
		{
			// Past the last step the record ends and the state goes back to the map.
			if(runStep >= runner.size())
			{
				endRecord();
				return;
			}
			Vector record = runner;
			Vector step = (Vector)runner.elementAt(runStep);
			runStep++;
			// Every token of a step starts in the same tick; each one that must wait is marked
			// enabled and counted, and the next step runs only when the count is back at 0.
			runWaiting = 0;
			for(int i = 0; i < step.size(); i++)
			{
				Token token = (Token)step.elementAt(i);
				if(runToken(token))
				{
					token.enabled = true;
					runWaiting++;
				}
				// A token that jumps or ends the record replaces runner, and the step's remaining
				// tokens are skipped.
				if(runner != record)
					break;
			}
		}
	}

	void endRecord()
	{
		runner = null;
		runUnit = null;
		runWaiting = 0;
		dialog = null;
		focusMove = null;
		if(state == STATE_SCRIPT)
			state = STATE_MAP;
		// A message box opened by the record would go back to the script state; it is pointed to
		// the map, since no record is left.
		if(messageReturn == STATE_SCRIPT)
			messageReturn = STATE_MAP;
	}

	// goes on with record i of the object
	void jump(int i, Unit unit)
	{
		if(unit == null)
			unit = runUnit;
		// An unknown record id ends the running record.
		Vector vector = unit == null ? null : unit.findRecord(i);
		if(vector == null)
		{
			endRecord();
			return;
		}
		runUnit = unit;
		runner = vector;
		// Called from a running step, the loop in runSteps picks the new record up at once;
		// otherwise runNext starts it on the next updateScript.
		runStep = 4;
		runWaiting = 0;
		runNext = true;
		// Other states are left as they are.
		if(state == STATE_MAP)
			state = STATE_SCRIPT;
	}

	void releaseToken(Token token)
	{
		// The enabled flag makes each token count once, so a second release does not lower
		// runWaiting again.
		if(token != null && token.enabled)
		{
			token.enabled = false;
			runWaiting--;
		}
	}

	void continueScript()
	{
		// More steps are asked for only when no token is still out.
		if(runner != null && runWaiting <= 0)
			runNext = true;
	}

	// a shop opened by a script is closed: its step is over and the script goes on
	void closeScriptShop()
	{
		shopToken = null;
		clearDialog();
		continueScript();
	}

	void updateScript()
	{
		// A pan moves the focus up to speed pixels per axis a tick, 4 when none is set: 10 pixels
		// away at speed 4 is covered in 3 ticks, and the token is handed back on the next tick,
		// when the distance measures 0.
		if(focusMove != null)
		{
			int dx = focusMove.x + TileMap.tileWidth / 2 - focusX;
			int dy = focusMove.y + TileMap.tileHeight / 2 - focusY;
			int speed = focusMove.speed > 0 ? focusMove.speed : 4;
			focusX += dx > speed ? speed : dx < -speed ? -speed : dx;
			focusY += dy > speed ? speed : dy < -speed ? -speed : dy;
			if(dx == 0 && dy == 0)
			{
				Token token = focusMove;
				focusMove = null;
				releaseToken(token);
				continueScript();
			}
		}
		// A transition hands its token back after 12 ticks.
		if(transition != null && --transitionTimer <= 0)
		{
			Token token = transition;
			transition = null;
			releaseToken(token);
			continueScript();
		}
		if(flashTimer > 0)
			flashTimer--;
		// A played animation lasts its frame count times 3 ticks per loop, for effectTimes loops:
		// 5 frames played twice take 30 ticks.
		if(effectAni != null && ++effectTick >= Animation.getFrameCount(effectAni, effectSeq) * 3)
		{
			effectTick = 0;
			if(--effectTimes <= 0)
			{
				effectAni = null;
				Token token = effectToken;
				effectToken = null;
				releaseToken(token);
				continueScript();
			}
		}
		// The poem scrolls up by amount pixels a tick, at least 1, and closes once its last line
		// has left the top.
		if(dialog != null && dialog.id == 69)
		{
			poetY -= ((MessageEntry)dialog).amount > 0 ? ((MessageEntry)dialog).amount : 1;
			if(poetY < -dialogLines.length * GameCanvas.font.getHeight())
				closeDialog();
		}
		// An auto hint closes by itself when its 60 ticks run out.
		if(dialog != null && dialog.id == 5 && --dialogTimer <= 0)
			closeDialog();
		if(runNext || runner != null && runWaiting <= 0)
		{
			runNext = false;
			runSteps();
		}
		// With no record left the script state falls back to the map.
		if(state == STATE_SCRIPT && runner == null)
			state = STATE_MAP;
	}

	// starts one token; true when the step must wait until the token is handed back
	boolean runToken(Token token)
	{
		// LevelData tokens carry their arguments in typeId, width, height and unit; for other
		// tokens leveldata is null, and their cases cast the token instead.
		LevelData leveldata = token instanceof LevelData ? (LevelData)token : null;
		switch(token.id)
		{
		case 0: // SPEAK_EVENT
			MessageEntry speech = (MessageEntry)token;
			// A speaker with turnToHero faces the hero first, unless it is the hero's own actor.
			if(speech.turnToHero && speech.speaker instanceof Actor && speech.speaker != currentSkill)
			{
				speech.speaker.facing = facing(currentSkill.facing);
				Actor.chooseDownFrame((Actor)speech.speaker);
			}
			openDialog(token, speech.text);
			// Speech holds the step until closeDialog hands it back on a key.
			return true;

		case 1: // MOVIE_ON
			movieMode = true;
			return false;

		case 2: // MOVIE_OFF
			movieMode = false;
			return false;

		case 3: // NPCMOVE_EVENT
			MoveEvent moveevent = (MoveEvent)token;
			// Only a move that waits for arrival passes its token to moveTo, and only then does
			// the step wait.
			moveTo((Actor)moveevent.mover, moveevent.x, moveevent.y, moveevent.waitForArrival ? token : null, moveevent.cameraFollows);
			return moveevent.waitForArrival;

		case 4: // STAGECHANGE_EVENT
			Span span = (Span)token;
			// loadMap drops the running record, so a stage change ends it.
			changeStage(span.stageId, span.x, span.y, span.dir);
			return false;

		case 5: // AUTOHINT_EVENT
			// An auto hint holds the step for 60 ticks or until a key.
			dialogTimer = 60;
			openDialog(token, ((MessageEntry)token).text);
			return true;

		case 6: // FocusMoveEvent
			ItemEntry2 itementry2 = (ItemEntry2)token;
			focusMove = itementry2;
			// A pan holds the step only when its waits flag is set; either way updateScript moves
			// the camera.
			return itementry2.waits;

		case 8: // STARTQUAKE_EVENT
			quake = true;
			return false;

		case 9: // STOPQUAKE_EVENT
			quake = false;
			return false;

		case 10: // FLASH_SCREEN_EVENT
			// 8 ticks of flashing, the colour alternating each tick.
			flashTimer = 8;
			return false;

		case 11: // DEL_EVENT_EVENT
			// Marks the event done and removes that record from the hero, the roles and the areas.
			deleteEvent(leveldata.typeId);
			return false;

		case 12: // SEL_EVENT
			dialogCursor = 0;
			openDialog(token, ((OptionItem)token).name);
			return true;

		case 13: // MOTION_EVENT
			leveldata.unit.updateIndex(leveldata.typeId, getUnitAnimation(leveldata.unit));
			return false;

		case 14: // MAN_TURN_EVENT
			leveldata.unit.facing = leveldata.typeId;
			Actor.chooseDownFrame((Actor)leveldata.unit);
			return false;

		case 15: // MAN_WAITING_EVENT
			// The token goes with the pause so that the pause can hand it back.
			Actor.enterPause((Actor)leveldata.unit, leveldata.typeId, token);
			return true;

		case 20: // GET_ITEM_EVENT
			// Each reward shows its own message; several in one step queue up.
			ItemConfig itemconfig = createItem(leveldata.typeId);
			addItemReward(itemconfig);
			showMessage("得到 " + ItemConfig.getItemTitle(itemconfig, itemconfig.itemId, this), null);
			return false;

		case 21: // GET_TASK_EVENT
			// A task already held is not added again.
			if(findTask(leveldata.typeId) == null)
				tasks.addElement(new ItemEntry(this, leveldata.typeId));
			return false;

		case 26: // ALL_FINISH_TASK_EVENT
			ItemEntry done = findTask(leveldata.typeId);
			if(done != null)
			{
				done.finished = true;
				done.allDone = true;
			}
			return false;

		case 44: // FINISH_TASK_EVENT
			ItemEntry finished = findTask(leveldata.typeId);
			if(finished != null)
				finished.finished = true;
			return false;

		case 45: // DEL_TASK_EVENT
			ItemEntry task = findTask(leveldata.typeId);
			// The task leaves both lists; with an unknown id neither list changes.
			tasks.removeElement(task);
			allItems.removeElement(task);
			return false;

		case 22: // SET_MAN_POS_EVENT
			leveldata.unit.x = leveldata.width;
			leveldata.unit.y = leveldata.height;
			leveldata.unit.facing = leveldata.typeId;
			Actor.chooseDownFrame((Actor)leveldata.unit);
			// The camera is recentred only when the hero's actor is placed.
			if(leveldata.unit == currentSkill)
				refreshView();
			return false;

		case 24: // MAP_GOTO_EVENT
			// The record ends before the world map opens.
			endRecord();
			WorldMapView.open(this, worldPointIndex, 0, 1, 0, STATE_MAP);
			return false;

		case 25: // LOST_ITEM_EVENT
		case 55: // LOSE_ITEM
			removeItems(leveldata.typeId, 1);
			return false;

		case 30: // LOST_ITEM_ALL_EVENT
			// countItem gives how many to remove, so every copy goes.
			removeItems(leveldata.typeId, countItem(leveldata.typeId));
			return false;

		case 28: // GOTO_ITEMSHOP_EVENT
			// The shop is pushed over the script state; shopToken keeps the token that holds the
			// step.
			pushState();
			currentScreen = new ItemMenu(this, canvas, 0);
			shopToken = token;
			state = STATE_ITEMS;
			return true;

		case 31: // GET_MONEY_EVENT
			gold += leveldata.typeId;
			return false;

		case 48: // LOSE_MONEY_EVENT
			gold -= leveldata.typeId;
			// Gold never drops below 0.
			if(gold < 0L)
				gold = 0L;
			return false;

		case 32: // LIFE_COME_EVENT
			// Living members are refilled; fallen ones stay down, unlike ALL_ALIVE, which revives
			// them too.
			for(int i = 0; i < activeUnits.size(); i++)
			{
				MonsterUnit unit = (MonsterUnit)activeUnits.elementAt(i);
				if(unit.alive)
				{
					unit.hp = unit.hpMax;
					unit.mp = unit.mpMax;
				}
			}
			return false;

		case 40: // ALL_ALIVE_EVENT
			healParty();
			return false;

		case 33: // GAME_WIN_EVENT
			endRecord();
			// Winning leaves play for the menu phase and its credits.
			canvas.state = GameCanvas.MENU;
			MenuScreen2.getInstance(canvas).openCredits();
			return false;

		case 34: // GAME_OVER_EVENT
			endRecord();
			gameOver();
			return false;

		case 35: // SEND_SMS_EVENT
			// The pay screen gets the token, the default mode and both arguments, and holds the
			// step.
			PayScreen.open(this, token, defaultMode, leveldata.width, leveldata.height);
			return true;

		case 36: // GET_MONSTER_EVENT
			addMonster(leveldata.source);
			showMessage("得到 " + getUnitName(leveldata.source, true), null);
			return false;

		case 37: // GOTO_EVENT
			jump(leveldata.typeId, runUnit);
			return false;

		case 38: // GOTO_FIGHT_EVENT
			startBattle(leveldata.items, true);
			// fightToken is set after startBattle, which clears it, so winBattle and loseBattle
			// can jump to its width or height record.
			fightToken = leveldata;
			return true;

		case 39: // GOTO_STATE_EVENT
			// Sets the play state to whatever number the script gives.
			state = leveldata.typeId;
			return false;

		case 41: // REINIT_SENCE_EVENT
			// Reloads the current map with the hero where he stands, which also ends the record.
			changeStage(stageId, currentSkill.x, currentSkill.y, currentSkill.facing);
			return false;

		case 42: // IS_HAVE_MONSTER
			// Checks like this jump through branch to the yes record in width or the no record in
			// height.
			branch(leveldata, findMonster(activeUnits, leveldata.typeId) != null);
			return false;

		case 43: // LOSE_MONSTER_EVENT
			MonsterUnit lost = findMonster(activeUnits, leveldata.typeId);
			if(lost != null)
				removeMonster(lost);
			return false;

		case 46: // IS_HAVE_LEVEL_MONSTER
			// True when any team member has at least the given level.
			boolean reached = false;
			for(int i = 0; i < activeUnits.size(); i++)
				if(((MonsterUnit)activeUnits.elementAt(i)).level >= leveldata.typeId)
					reached = true;

			branch(leveldata, reached);
			return false;

		case 47: // IS_HAVE_ENOUGH_MONEY
			branch(leveldata, gold >= leveldata.typeId);
			return false;

		case 49: // DEL_ALL_MONSTER_EVENT
			// Members go one by one so that each one's follower is dropped too.
			while(activeUnits.size() > 0)
				removeMonster((MonsterUnit)activeUnits.elementAt(0));
			return false;

		case 50: // INIT_MONSTER_VIEW
			for(int i = 0; i < monsterSeen.length; i++)
				monsterSeen[i] = false;

			return false;

		case 51: // GAME_START
			movieMode = false;
			return false;

		case 52: // IS_HAVE_PERCENT_VIEW
			// viewPercent gives the seen templates as a whole percentage.
			branch(leveldata, viewPercent() >= leveldata.typeId);
			return false;

		case 53: // IS_HAVE_ENOUGH_SW
			branch(leveldata, cellValues[0] >= leveldata.typeId);
			return false;

		case 54: // IS_HAVE_ITEM
			branch(leveldata, countItem(leveldata.typeId) > 0);
			return false;

		case 56: // BLACKSCREEN_EVENT
			openDialog(token, ((MessageEntry)token).text);
			return true;

		case 57: // IS_HAVE_ENOUGH_MONSTER_COUNT
			branch(leveldata, activeUnits.size() >= leveldata.typeId);
			return false;

		case 58: // REGAME_INIT_DATA
			resetData();
			return false;

		case 59: // SHINE_EVENT
			Actor.enterFlash((Actor)leveldata.unit, token);
			return true;

		case 60: // SET_MANISCANSEE_EVENT
			// typeId 1 shows the role and any other value hides it.
			leveldata.unit.active = leveldata.typeId == 1;
			return false;

		case 61: // DAOGUANG_EVENT
			// Effects started here pass no token, so they do not hold the step.
			playEffect(new Animation("/daoguang.ani"), canvas.getWidth() / 2, canvas.getHeight() / 2, 0, 1, null);
			return false;

		case 62: // EFFECT_EVENT
			transition = leveldata;
			transitionTimer = 12;
			return true;

		case 65: // BAOZHOGN_EVENT
			playEffect(new Animation(((MessageEntry)token).text), canvas.getWidth() / 2, canvas.getHeight() / 2, 0, 1, null);
			return false;

		case 66: // CHANGEMAPMAN_EVENT
			leveldata.unit.objId = leveldata.typeId;
			return false;

		case 67: // CHANGEHEAD_EVENT
			MessageEntry head = (MessageEntry)token;
			setHead(head.speaker.objId, head.text);
			return false;

		case 68: // SET_MONSTER_ITEM_ARRAY
			MessageEntry drops = (MessageEntry)token;
			// amount picks the monster template and text is its drop list, pairs parsed by
			// parsePairs.
			MonsterUnit.monsterTemplates[drops.amount].dropTable = parsePairs(drops.text);
			return false;

		case 69: // EFFECT_POET_EVENT
			MessageEntry poem = (MessageEntry)token;
			// The image path is in subtext; the text starts just below the screen.
			poetImage = Util.loadImage(null, poem.subtext);
			poetY = canvas.getHeight();
			openDialog(token, poem.text);
			return true;

		case 70: // DEL_ROLL_EVENT
			// Removes or restores a role of this map; the map variants take the map id in height
			// and the role in width.
			setRoleRemoved(stageId, leveldata.typeId, true);
			return false;

		case 71: // RECOVER_ROLL_EVENT
			setRoleRemoved(stageId, leveldata.typeId, false);
			return false;

		case 72: // SET_FLY_EVENT
			flying = leveldata.typeId == 1;
			return false;

		case 73: // REMOVE_MONSTER_EVENT
			MonsterUnit removed = findMonster(activeUnits, leveldata.typeId);
			if(removed != null)
			{
				removeMonster(removed);
				// A removed monster goes to reserveMonsters, so RECOVER_MONSTER can bring it back.
				reserveMonsters.addElement(removed);
			}
			return false;

		case 74: // RECOVER_MONSTER_EVENT
			MonsterUnit kept = findMonster(reserveMonsters, leveldata.typeId);
			if(kept != null)
			{
				reserveMonsters.removeElement(kept);
				addMonster(kept);
			}
			return false;

		case 75: // IS_ALLLEVEL_FINE
			// An empty team never passes.
			boolean fine = activeUnits.size() > 0;
			for(int i = 0; i < activeUnits.size(); i++)
				if(((MonsterUnit)activeUnits.elementAt(i)).level < leveldata.typeId)
					fine = false;

			branch(leveldata, fine);
			return false;

		case 76: // IS_HAVE_COUNT_ITEM
			// This check carries its own yes and no record ids rather than width and height.
			if(countItem(leveldata.width) >= leveldata.height)
				jump(leveldata.yesEvent, runUnit);
			else
				jump(leveldata.noEvent, runUnit);
			return false;

		case 77: // DEL_MAP_ROLE_EVENT
			setRoleRemoved(leveldata.height, leveldata.width, true);
			return false;

		case 78: // RECOVER_MAP_ROLE_EVENT
			setRoleRemoved(leveldata.height, leveldata.width, false);
			return false;

		case 79: // IS_HAVE_DIF_ITEM
			boolean all = true;
			// Every listed item must be held in at least its count.
			for(int i = 0; i < leveldata.tileIndices.length; i++)
				if(countItem(leveldata.tileIndices[i]) < leveldata.tileCounts[i])
					all = false;

			branch(leveldata, all);
			return false;

		case 80: // DEL_DIF_ITEM
			for(int i = 0; i < leveldata.tileIndices.length; i++)
				removeItems(leveldata.tileIndices[i], leveldata.tileCounts[i]);

			return false;

		case 82: // ADD_SW_EVENT
			cellValues[0] += leveldata.typeId;
			return false;

		case 84: // ADD_BACKMAN_EVENT
			// A level 1 monster of the template, with no skill and growth class 0, is kept in the
			// reserve.
			reserveMonsters.addElement(createMonster(leveldata.typeId, 1, null, -1, 0));
			return false;

		case 85: // DEL_BACKMAN_EVENT
			reserveMonsters.removeElement(findMonster(reserveMonsters, leveldata.typeId));
			return false;

		case 86: // ADD_EXP_EVENT
			for(int i = 0; i < activeUnits.size(); i++)
				addExp((MonsterUnit)activeUnits.elementAt(i), leveldata.typeId);

			return false;

		case 87: // ADD_FOLLOW_NPC
			addStep(leveldata.typeId, currentSkill.x, currentSkill.y, currentSkill.facing, 0, 3, -1);
			return false;

		case 88: // DEL_FOLLOW_NPC
			for(int i = 0; i < followers.size(); i++)
				if(((Actor)followers.elementAt(i)).monsterId == leveldata.typeId)
				{
					followers.removeElementAt(i);
					break;
				}

			return false;

		case 89: // SET_ANI_PLAY
			// The animation's file is in label; it holds the step for repeatCount loops.
			playEffect(new Animation(leveldata.label), leveldata.width, leveldata.height, leveldata.typeId, leveldata.repeatCount, token);
			return true;

		case 90: // SET_SHADOW_SCREEN
			// typeId 0 turns the dark lines on and any other value off.
			shadowScreen = leveldata.typeId == 0;
			return false;

		case 91: // SAVE_GAME_EVENT
			// The save runs with both sound flags set from pending, and the state is put back
			// afterwards.
			int s = state;
			musicOn = pending;
			soundOn = pending;
			new SaveManager(this, canvas).save(true);
			state = s;
			showMessage("游戏已经保存", null);
			return false;

		case 92: // OPEN_MAPPOINT_EVENT
			sceneVisited[leveldata.typeId] = true;
			return false;

		case 93: // SHOW_MONSTER_EVENT
			monsterSeen[leveldata.typeId] = true;
			return false;
		}
		// Unknown ids do nothing and do not hold the step.
		return false;
	}

	// a scripted walk to (x, y): round the walls by the path PathFinder finds, else straight there
	void moveTo(Actor actor, int x, int y, Token token, boolean flag)
	{
		// Pixel positions become tiles for the search; with a path the slide starts from the
		// actor's own spot and follows it.
		int path[][] = new PathFinder(this, actor).findPath(actor.x / TileMap.tileWidth, actor.y / TileMap.tileHeight, x / TileMap.tileWidth, y / TileMap.tileHeight);
		if(path != null && path.length > 0)
		{
			Actor.setPath(actor, path);
			Actor.enterSlide(actor, actor.x, actor.y, token, flag);
		}
		else
		{
			Actor.enterSlide(actor, x, y, token, flag);
		}
	}

	// the yes (width) or no (height) record of a check
	void branch(LevelData leveldata, boolean flag)
	{
		jump(flag ? leveldata.width : leveldata.height, runUnit);
	}

	void openDialog(Token token, String s)
	{
		dialog = token;
		// Wrapped to the screen width less 30 pixels; a null result becomes one empty line, so
		// painting never meets null.
		dialogLines = Util.wrapText(s, canvas.getWidth() - 30, canvas);
		if(dialogLines == null)
			dialogLines = new String[] { "" };
	}

	void closeDialog()
	{
		Token token = dialog;
		// The dialog is cleared before its token is released, so the next step may open a new one.
		dialog = null;
		poetImage = null;
		releaseToken(token);
		continueScript();
	}

	void scriptKey(int i)
	{
		if(dialog == null)
			return;
		// A choice moves with up and down and wraps; select jumps to the chosen option's record of
		// the option's handler, and jump resets the wait count instead of a release.
		if(dialog.id == 12)
		{
			OptionItem optionitem = (OptionItem)dialog;
			switch(i)
			{
			case -1:
			case 50: // '2'
				dialogCursor = (dialogCursor + optionitem.optionLabels.length - 1) % optionitem.optionLabels.length;
				break;

			case -2:
			case 56: // '8'
				dialogCursor = (dialogCursor + 1) % optionitem.optionLabels.length;
				break;

			case -6:
			case -5:
			case 53: // '5'
				dialog = null;
				optionitem.enabled = false;
				jump(optionitem.optionValues[dialogCursor], optionitem.handler);
				break;
			}
			return;
		}
		// Other dialogs close on select, 5, or either soft key.
		switch(i)
		{
		case -7:
		case -6:
		case -5:
		case 53: // '5'
			closeDialog();
			break;
		}
	}

	void paintScript(Graphics g)
	{
		paintMap(g);
		if(dialog == null)
			return;
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		int lineHeight = GameCanvas.font.getHeight();
		switch(dialog.id)
		{
		case 0:
			MessageEntry speech = (MessageEntry)dialog;
			// The speech box is four lines tall; text after the fourth line is not drawn.
			int boxH = lineHeight * 4 + 12;
			if(speech.blackScreen)
			{
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, w, h);
			}
			drawPanel(g, 0, h - boxH, w, boxH, 0, 0, 100, -1, -1, 200, 3, 2, true, false, 0);
			int x = 8;
			if(speech.speaker != null)
			{
				String key = String.valueOf(speech.speaker.objId);
				// A portrait set by CHANGEHEAD wins over the one in man.txt; the speaker's name is
				// drawn just above the box.
				String path = (String)heads.get(key);
				if(path == null)
					path = (String)manHeads.get(key);
				Image head = path == null || path.equals("") ? null : Util.loadImage(null, path);
				if(head != null)
				{
					g.drawImage(head, 6, h - boxH - head.getHeight(), 0);
					x += head.getWidth();
				}
				String name = (String)manNames.get(key);
				if(name != null)
					Util.drawOutlinedString(g, name, 8, h - boxH - lineHeight - 2, 0xffff80, 0x393939, 0);
			}
			for(int i = 0; i < dialogLines.length && i < 4; i++)
				Util.drawColoredText(canvas, g, dialogLines[i], 8, h - boxH + 6 + i * lineHeight, 0);
			break;

		case 5:
			drawTextBox(g, dialogLines.length > 0 ? ((MessageEntry)dialog).text : "", 40);
			break;

		case 56:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, w, h);
			for(int i = 0; i < dialogLines.length; i++)
				Util.drawColoredText(canvas, g, dialogLines[i], 15, (h - dialogLines.length * lineHeight) / 2 + i * lineHeight, 0);
			break;

		case 12:
			OptionItem optionitem = (OptionItem)dialog;
			drawTextBox(g, optionitem.name, h / 4);
			drawMenuBox(g, optionitem.optionLabels, 30, h / 2, w - 60, optionitem.optionLabels.length * lineHeight + 16, dialogCursor, null);
			break;

		case 69:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, w, h);
			for(int i = 0; i < dialogLines.length; i++)
				Util.drawColoredText(canvas, g, dialogLines[i], 15, poetY + i * lineHeight, 0);
			if(poetImage != null)
				g.drawImage(poetImage, (w - poetImage.getWidth()) / 2, 0, 0);
			break;
		}
	}

	// movie bars, darkness, flashes, transitions and played animations over the map
	void paintScreenEffects(Graphics g)
	{
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// Darkness: every other row of the screen is drawn black.
		if(shadowScreen)
		{
			g.setColor(0, 0, 0);
			for(int y = 0; y < h; y += 2)
				g.drawLine(0, y, w, y);
		}
		if(movieMode)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, w, 24);
			g.fillRect(0, h - 24, w, 24);
		}
		if(effectAni != null)
			Animation.paint(effectAni, g, effectX, effectY, effectSeq, effectTick / 3, false);
		if(flashTimer > 0)
		{
			// Even ticks flash white, odd ones black.
			g.setColor(flashTimer % 2 == 0 ? 0xffffff : 0);
			g.fillRect(0, 0, w, h);
		}
		if(transition != null)
		{
			// p runs from 0 to 100 over the 12 ticks, 6 ticks left giving 50; typeId modulo 4
			// picks stripes, side curtains, top and bottom curtains, or a centred box.
			int p = ((12 - transitionTimer) * 100) / 12;
			g.setColor(0, 0, 0);
			switch(transition.typeId % 4)
			{
			case 0:
				for(int y = 0; y < h; y += 4)
					g.fillRect(0, y, w, (4 * p) / 100);
				break;

			case 1:
				g.fillRect(0, 0, (w * p) / 200, h);
				g.fillRect(w - (w * p) / 200, 0, (w * p) / 200, h);
				break;

			case 2:
				g.fillRect(0, 0, w, (h * p) / 200);
				g.fillRect(0, h - (h * p) / 200, w, (h * p) / 200);
				break;

			case 3:
				g.fillRect((w - (w * p) / 100) / 2, (h - (h * p) / 100) / 2, (w * p) / 100, (h * p) / 100);
				break;
			}
		}
	}

	int quakeOffset()
	{
		return quake ? Util.randomInt(random, 7) - 3 : 0;
	}

	void playEffect(Animation animation, int x, int y, int seq, int times, Token token)
	{
		// Only one animation plays at a time; a new call replaces the one playing.
		effectAni = animation;
		effectX = x;
		effectY = y;
		effectSeq = seq;
		effectTick = 0;
		effectTimes = times;
		effectToken = token;
	}

	// STAGECHANGE: another map, the hero at (x, y) facing dir
	void changeStage(int i, int x, int y, int dir)
	{
		// The world point is the last one whose map matches; an unmatched map keeps the old index.
		for(int j = 0; j < WorldMapView.points.length; j++)
			if(WorldMapView.points[j].mapId == i)
				worldPointIndex = j;

		loadMap(i, x, y, dir);
		enterMap(STATE_MAP);
	}

	void deleteEvent(int i)
	{
		String s = String.valueOf(i);
		// Each done id is stored once.
		if(doneEvents.indexOf(s) == -1)
			doneEvents.addElement(s);
		forgetRecord(currentSkill, i);
		if(actors != null)
			for(int j = 0; j < actors.length; j++)
				forgetRecord(actors[j], i);

		for(int j = 0; j < areas.size(); j++)
			forgetRecord((Unit)areas.elementAt(j), i);
	}

	void forgetRecord(Unit unit, int i)
	{
		// Removes the record from the unit's list, and clears items too when it was the current
		// record.
		Vector vector = unit.findRecord(i);
		if(vector == null)
			return;
		unit.records.removeElement(vector);
		if(unit.items == vector)
			unit.items = null;
	}

	ItemEntry findTask(int i)
	{
		// Active tasks are searched before allItems.
		for(int j = 0; j < tasks.size(); j++)
			if(((ItemEntry)tasks.elementAt(j)).phaseId == i)
				return (ItemEntry)tasks.elementAt(j);

		for(int j = 0; j < allItems.size(); j++)
			if(((ItemEntry)allItems.elementAt(j)).phaseId == i)
				return (ItemEntry)allItems.elementAt(j);

		return null;
	}

	// roles taken off a map are kept as "map*role" in removedRoleKeys
	void setRoleRemoved(int mapId, int role, boolean flag)
	{
		// A key is listed at most once: any old copy is removed first.
		String s = mapId + "*" + role;
		removedRoleKeys.removeElement(s);
		if(flag)
			removedRoleKeys.addElement(s);
		// A change for the current map applies to its roles at once; the others apply when their
		// map loads.
		if(mapId == stageId)
			applyRemovedRoles();
	}

	void applyRemovedRoles()
	{
		if(actors == null)
			return;
		for(int i = 0; i < actors.length; i++)
			actors[i].active = removedRoleKeys.indexOf(stageId + "*" + actors[i].id) == -1;
	}

	// a role's portrait, kept as "objID*path" in headChanges
	void setHead(int i, String s)
	{
		// An earlier portrait for the same objID is dropped, so one entry per role remains.
		for(int j = headChanges.size() - 1; j >= 0; j--)
			if(((String)headChanges.elementAt(j)).startsWith(i + "*"))
				headChanges.removeElementAt(j);

		headChanges.addElement(i + "*" + s);
		putHead(i, s);
	}

	void putHead(int i, String s)
	{
		heads.put(String.valueOf(i), s);
	}

	static int[][] parsePairs(String s)
	{
		// Parses "a&b,c&d" into {{a, b}, {c, d}}; null or empty text gives null.
		if(s == null || s.equals(""))
			return null;
		Vector vector = new Vector();
		int i = 0;
		// i moves past each comma; after the last pair it is length + 1 and the loop ends.
		while(i <= s.length())
		{
			int j = s.indexOf(",", i);
			if(j == -1)
				j = s.length();
			String s1 = s.substring(i, j);
			int k = s1.indexOf("&");
			vector.addElement(new int[] { Integer.parseInt(s1.substring(0, k)), Integer.parseInt(s1.substring(k + 1)) });
			i = j + 1;
		}
		int result[][] = new int[vector.size()][];
		vector.copyInto(result);
		return result;
	}

	int viewPercent()
	{
		int seen = 0;
		int count = MonsterUnit.monsterTemplates.length;
		for(int i = 0; i < count && i < monsterSeen.length; i++)
			if(monsterSeen[i])
				seen++;

		// Rounded down: 13 seen of 40 templates gives 32.
		return (seen * 100) / count;
	}

	// back to the main menu
	void gameOver()
	{
		endBattle();
		soundPlayer.playMusic(1);
		// sceneId 21 makes GameCanvas open the main menu when it handles phase 1 on its next tick.
		canvas.sceneId = 21;
		canvas.state = 1;
	}

	// ===== Battle =====

	static final int STATE_LOST = 106;
	/**
	 * Up to 3 units of a side fight at once, out of at most 6 team members taken into the battle.
	 */
	static int attackMaxMan = 3;
	static int allAttackMaxMan = 6;
	static long gold;
	static ItemMenu currentScreen;
	static int actionCursor;

	BattleScreen battleScreen;
	Image bgImage;
	int phase;
	int returnPhase;
	int slideOffset;
	int bottomBarHeight = 40;
	int barOffset = 50;
	boolean flashing;
	int actionCount;
	/**
	 * allySlots and buildings hold the units on the field for each side; counts and
	 * hpBarWidthsEnemy hold their sprite offsets, slot by slot.
	 */
	MonsterUnit allySlots[] = new MonsterUnit[attackMaxMan];
	MonsterUnit buildings[];
	MonsterUnit attacker;
	MonsterUnit currentUnit2;
	int hpBarWidthsEnemy[] = new int[attackMaxMan];
	int counts[] = new int[attackMaxMan];
	int colBuffer[] = new int[attackMaxMan];
	int initiativeRolls[] = new int[attackMaxMan];
	int currentX;
	int currentY;
	int attackerX;
	int attackerY;
	int partnerSlideOffset;
	Vector mapObjects = new Vector();
	Vector enemyUnits = new Vector();
	Vector itemLog = new Vector();
	int actionDelay = 15;
	MonsterUnit battlerSlots[];
	MonsterUnit allyReplacement;
	MonsterUnit enemyReplacement;
	int exitCode;
	boolean playerTurn;
	boolean commandMenuOpen;
	String commandLabels[];
	int menuCursor;
	boolean targetAllies;
	int targetIndex;
	int targetMode;
	int tameTimer;
	boolean controlSuccess;
	boolean fixedBattle;
	int selectedIndex;
	String subMenuLabels[];
	int evolveTimer;
	Vector expLedger = new Vector();
	boolean autoMode;
	boolean shaking;
	// the fight of a script (GOTO_FIGHT_EVENT) and the state the battle returns to
	LevelData fightToken;
	int battleReturn;
	Vector pendingEvolutions;

	Image diwoImage;
	Image ballImage;
	Image readyImage;
	Image ringImage;
	Image selImageAlt;
	Image selImage;
	Image shadowImage;
	Image doneImage;
	Image castImage;
	int frameRects[][] = { { 0, 0, 8, 8 }, { 8, 0, 12, 12 }, { 20, 0, 16, 16 }, { 36, 0, 20, 20 }, { 56, 0, 16, 16 }, { 72, 0, 8, 8 } };
	Animation aAnim;
	Animation bAnim;
	Animation blinkAnimation;
	Animation sparkAnimation;
	Animation bloodAnim;
	Image itemIconImage;
	Image highlightIcons;
	Image normalIcons;

	void loadBattleImages()
	{
		diwoImage = Util.loadImage(diwoImage, "/battle/diwo.png");
		ballImage = Util.loadImage(ballImage, "/battle/ball.png");
		readyImage = Util.loadImage(readyImage, "/battle/ready.png");
		ringImage = Util.loadImage(ringImage, "/battle/ring.png");
		selImageAlt = Util.loadImage(selImageAlt, "/battle/sel.png");
		selImage = Util.loadImage(selImage, "/battle/selon.png");
		shadowImage = Util.loadImage(shadowImage, "/battle/shadow.png");
		doneImage = Util.loadImage(doneImage, "/battle/done.png");
		castImage = Util.loadImage(castImage, "/battle/cast.png");
		// The five animations are made once and kept across battles.
		if(aAnim == null)
		{
			aAnim = new Animation("/battle/a.ani");
			bAnim = new Animation("/battle/b.ani");
			blinkAnimation = new Animation("/battle/blink.ani");
			sparkAnimation = new Animation("/battle/spark.ani");
			bloodAnim = new Animation("/battle/blood.ani");
		}
	}

	// a monster of the template at the level; magic ids null = none, grate = growth class
	Monster createMonster(int i, int level, int magic[], int attackId, int grate)
	{
		Monster monster = new Monster(this, i, grate, -1);
		MonsterUnit.rollStats(monster, level);
		// Only the first magic id is learned, at level 1.
		if(magic != null && magic.length > 0)
			MonsterUnit.learnSkill(monster, magic[0], 1);
		return monster;
	}

	// a fight with the map's monsters after the counted steps
	void startRandomBattle()
	{
		// No fight starts while every team member is down.
		if(!hasLivingUnitIn(activeUnits))
			return;
		int count = 1 + Util.randomInt(random, maxEnemies > 0 ? maxEnemies : 1);
		Vector vector = new Vector();
		for(int i = 0; i < count; i++)
		{
			// Each enemy is an entry picked at random from the map's encounter list.
			MagicSpec magicspec = (MagicSpec)encounterTable.elementAt(Util.randomInt(random, encounterTable.size()));
			int level = magicspec.level;
			// The map's level range, when set, replaces the entry's own level.
			if(maxEnemyLevel >= minEnemyLevel && minEnemyLevel > 0)
				level = minEnemyLevel + Util.randomInt(random, (maxEnemyLevel - minEnemyLevel) + 1);
			vector.addElement(createMonster(magicspec.monsterId, level, magicspec.magicIds, magicspec.attackId, magicspec.grate));
		}
		startBattle(vector, false);
	}

	// sets up both sides and slides the units in (phase 0)
	void startBattle(Vector vector, boolean fixed)
	{
		loadBattleImages();
		battleScreen = new BattleScreen(this, canvas);
		fixedBattle = fixed;
		fightToken = null;
		// A fight started by a record returns to the script state, any other to the map.
		battleReturn = state == STATE_SCRIPT ? STATE_SCRIPT : STATE_MAP;
		bgImage = Util.loadImage(null, customBgPath != null ? customBgPath : "/bg/battle.png");
		allySlots = new MonsterUnit[attackMaxMan];
		buildings = new MonsterUnit[attackMaxMan];
		counts = new int[attackMaxMan];
		hpBarWidthsEnemy = new int[attackMaxMan];
		colBuffer = new int[attackMaxMan];
		initiativeRolls = new int[attackMaxMan];
		mapObjects.removeAllElements();
		// Only the first six team members join; fillSide puts the first three living ones on the
		// field.
		for(int i = 0; i < activeUnits.size() && i < allAttackMaxMan; i++)
			mapObjects.addElement(activeUnits.elementAt(i));

		enemyUnits.removeAllElements();
		for(int i = 0; i < vector.size(); i++)
		{
			// a script's fight may be fought again: its monsters start afresh
			MonsterUnit enemy = (MonsterUnit)vector.elementAt(i);
			enemy.alive = true;
			enemy.statusEffect = null;
			enemy.hp = 0;
			enemy.mp = 0;
			enemyUnits.addElement(enemy);
		}

		fillSide(mapObjects, allySlots, counts);
		fillSide(enemyUnits, buildings, hpBarWidthsEnemy);
		itemLog.removeAllElements();
		expLedger.removeAllElements();
		// stateStack is emptied, so nothing pushed before the battle is restored by clearDialog
		// later.
		stateStack.removeAllElements();
		battleLog.removeAllElements();
		battlerSlots = null;
		attacker = null;
		currentUnit2 = null;
		allyReplacement = null;
		enemyReplacement = null;
		BattleScreen.pendingTarget = null;
		BattleScreen.pendingCaster = null;
		exitCode = 0;
		playerTurn = true;
		commandMenuOpen = false;
		phase = 0;
		slideOffset = 0;
		selectedIndex = 0;
		partnerSlideOffset = 0;
		actionDelay = 15;
		shaking = false;
		battleEnd = 0;
		state = STATE_BATTLE;
		soundPlayer.playMusic(2);
	}

	void fillSide(Vector vector, MonsterUnit slots[], int offsets[])
	{
		// Every unit is reset; living ones take slots in order until the slots are full, each
		// offset being its sprite's first bound plus 30.
		int j = 0;
		for(int i = 0; i < vector.size(); i++)
		{
			MonsterUnit unit = (MonsterUnit)vector.elementAt(i);
			MonsterUnit.resetAction(unit);
			unit.hasActed = false;
			unit.buffEffect = null;
			MonsterUnit.refreshStats(unit);
			if(unit.alive && j < slots.length)
			{
				slots[j] = unit;
				offsets[j] = Animation.getBounds(MonsterUnit.createSprite(unit.monsterId, this), 0, 0)[0] + 30;
				j++;
			}
		}
	}

	// the battle is over: back to the map or to the script that started it
	void endBattle()
	{
		// buildings is null outside a battle, so a second call does nothing.
		if(buildings == null)
			return;
		state = battleReturn;
		bgImage = null;
		buildings = null;
		// The team loses its statuses and buffs; the enemy list is just emptied.
		for(int i = 0; i < mapObjects.size(); i++)
		{
			MonsterUnit unit = (MonsterUnit)mapObjects.elementAt(i);
			MonsterUnit.resetAction(unit);
			unit.hasActed = false;
			unit.buffEffect = null;
			unit.statusEffect = null;
			MonsterUnit.refreshStats(unit);
		}
		mapObjects.removeAllElements();
		enemyUnits.removeAllElements();
		itemLog.removeAllElements();
		stateStack.removeAllElements();
		attacker = null;
		currentUnit2 = null;
		battlerSlots = null;
		currentScreen = null;
		BattleScreen.pendingTarget = null;
		BattleScreen.pendingCaster = null;
		soundPlayer.playMusic(1);
	}

	// the battle is won or lost: it ends at the next tick, once the battle's own update is over
	int battleEnd;

	void finishBattleWin()
	{
		// The first result wins; later calls do nothing until update has applied it.
		if(battleEnd == 0)
			battleEnd = 1;
	}

	void finishBattleLose()
	{
		if(battleEnd == 0)
			battleEnd = -1;
	}

	void winBattle()
	{
		if(buildings == null)
			return;
		// The enemies and the experience ledger are copied before endBattle clears their lists.
		Vector defeated = new Vector();
		for(int i = 0; i < enemyUnits.size(); i++)
			defeated.addElement(enemyUnits.elementAt(i));

		Vector ledger = new Vector();
		for(int i = 0; i < expLedger.size(); i++)
		{
			int pair[] = (int[])expLedger.elementAt(i);
			// Ledger entries are {index in mapObjects, experience}; an index outside the list is
			// dropped.
			if(pair[0] >= 0 && pair[0] < mapObjects.size())
				ledger.addElement(new Object[] { mapObjects.elementAt(pair[0]), new Integer(pair[1]) });
		}
		LevelData leveldata = fightToken;
		endBattle();
		// The victory, gold and drop messages queue one after another behind the first.
		showMessage("战斗胜利！", null);
		long reward = 0L;
		for(int i = 0; i < defeated.size(); i++)
		{
			MonsterUnit enemy = (MonsterUnit)defeated.elementAt(i);
			// Gold is 10 per enemy level: levels 3 and 5 give 80.
			reward += enemy.level * 10;
			dropItems(enemy);
		}
		gold += reward;
		showMessage("获得金币 " + reward, null);
		for(int i = 0; i < ledger.size(); i++)
		{
			Object pair[] = (Object[])ledger.elementAt(i);
			MonsterUnit unit = (MonsterUnit)pair[0];
			// Fallen members earn nothing.
			if(unit.alive)
				addExp(unit, ((Integer)pair[1]).intValue());
		}
		// A record's fight goes on with its win record, the token's width.
		if(leveldata != null)
			jump(leveldata.width, runUnit);
	}

	// drops: each {item type, chance %} of the monster's table gives an item of that type from StatCalculator's pools
	void dropItems(MonsterUnit monsterunit)
	{
		int table[][] = MonsterUnit.getDropTable(monsterunit.monsterId, this);
		if(table == null)
			return;
		for(int i = 0; i < table.length; i++)
		{
			// Each row of the table rolls its own chance.
			if(Util.randomInt(random, 100) >= table[i][1])
				continue;
			// The pool bucket is the level in tens, capped at 4: level 27 uses bucket 2, level 60
			// bucket 4; an empty bucket falls back to 0.
			int bucket = monsterunit.level / 10;
			if(bucket > 4)
				bucket = 4;
			if(ItemConfig.getDropPool(table[i][0], bucket, this).length == 0)
				bucket = 0;
			ItemConfig itemconfig = createItem(ItemConfig.pickRandomItem(table[i][0], bucket, random, this));
			addItemReward(itemconfig);
			showMessage("得到 " + ItemConfig.getItemTitle(itemconfig, itemconfig.itemId, this), null);
		}
	}

	void loseBattle()
	{
		if(buildings == null)
			return;
		LevelData leveldata = fightToken;
		endBattle();
		// Losing a record's fight revives fallen members with 1 HP and goes on with the lose
		// record in height; losing any other fight shows the message, and afterwards update's
		// STATE_LOST case calls gameOver.
		if(leveldata != null)
		{
			for(int i = 0; i < activeUnits.size(); i++)
			{
				MonsterUnit unit = (MonsterUnit)activeUnits.elementAt(i);
				if(!unit.alive)
				{
					unit.alive = true;
					unit.hp = 1;
				}
			}
			showMessage("战斗失败", null);
			jump(leveldata.height, runUnit);
		}
		else
		{
			state = STATE_LOST;
			showMessage("战斗失败，游戏结束", null);
		}
	}

	// experience; each level reached may queue an evolution
	void addExp(MonsterUnit monsterunit, int i)
	{
		monsterunit.exp += i;
		// Levels are gained in a loop, so a big award can give several; it stops when
		// expToNextLevel is 0 or above exp.
		while(monsterunit.expToNextLevel > 0 && monsterunit.exp >= monsterunit.expToNextLevel)
		{
			MonsterUnit.levelUp(monsterunit, false);
			showMessage(getUnitName(monsterunit, true) + " 升到了 LV" + monsterunit.level, null);
			MonsterTemplate template = MonsterUnit.monsterTemplates[monsterunit.monsterId];
			// The next template id must exist, and a monster already queued is not queued again.
			if(template.evolveLevel > 0 && monsterunit.level >= template.evolveLevel && monsterunit.monsterId + 1 < MonsterUnit.monsterTemplates.length && pendingEvolutions.indexOf(monsterunit) == -1)
				pendingEvolutions.addElement(monsterunit);
		}
	}

	// experience earned by an action
	int actionExp(MonsterUnit monsterunit, int i, MonsterUnit target)
	{
		// A quarter of the amount's size plus three per target level: 40 damage on a level 5
		// target gives 10 + 15 = 25.
		return (i >= 0 ? i : -i) / 4 + target.level * 3;
	}

	boolean hasLivingUnit(boolean flag)
	{
		return hasLivingUnitIn(flag ? mapObjects : enemyUnits);
	}

	boolean hasLivingUnitIn(Vector vector)
	{
		for(int i = 0; i < vector.size(); i++)
			if(((MonsterUnit)vector.elementAt(i)).alive)
				return true;

		return false;
	}

	MonsterUnit pickNextUnit(Vector vector, MonsterUnit slots[], Vector queue)
	{
		// The first living unit that is neither on the field nor already queued to enter by a kind
		// 7 record.
		for(int i = 0; i < vector.size(); i++)
		{
			MonsterUnit unit = (MonsterUnit)vector.elementAt(i);
			if(unit.alive && !onField(unit, slots) && !queued(unit, queue))
				return unit;
		}
		return null;
	}

	boolean onField(MonsterUnit monsterunit, MonsterUnit slots[])
	{
		for(int i = 0; i < slots.length; i++)
			if(slots[i] == monsterunit)
				return true;

		return false;
	}

	boolean queued(MonsterUnit monsterunit, Vector vector)
	{
		for(int i = 0; i < vector.size(); i++)
		{
			ActionRecord actionrecord = (ActionRecord)vector.elementAt(i);
			if(actionrecord.kind == 7 && actionrecord.target == monsterunit)
				return true;
		}
		return false;
	}

	// a party member that may be sent into the battle
	boolean canSendIn(MonsterUnit monsterunit)
	{
		return monsterunit.alive && !onField(monsterunit, allySlots) && !queued(monsterunit, itemLog);
	}

	int findUnitSlot(MonsterUnit monsterunit, boolean flag)
	{
		MonsterUnit slots[] = flag ? allySlots : buildings;
		for(int i = 0; i < slots.length; i++)
			if(slots[i] == monsterunit)
				return i;

		return -1;
	}

	// the taming roll: with no talisman the formula has no item bonus
	boolean rollSuccess(ItemConfig itemconfig, MonsterUnit monsterunit)
	{
		return battleScreen.rollTame(itemconfig != null ? itemconfig : new ItemConfig(this, -1, 0), monsterunit);
	}

	BattleScreen getBattleScreen()
	{
		return battleScreen;
	}

	Vector findTargets(int i)
	{
		return activeUnits;
	}

	int getSkillLevel(MonsterUnit monsterunit, int i)
	{
		return monsterunit.actionSlots[0][1];
	}

	// wears an equipped item by one use; true when it is worn out
	boolean wearItem(ItemConfig itemconfig)
	{
		// An item already at 0 stays there and counts as worn out.
		if(itemconfig.useCount > 0)
			itemconfig.useCount--;
		return itemconfig.useCount <= 0;
	}

	// a worn out item goes back into the bag, to be repaired
	void unequipItem(MonsterUnit monsterunit, int i)
	{
		ItemConfig itemconfig;
		if(ItemConfig.itemTypes[i].isWeapon)
		{
			itemconfig = monsterunit.weapon;
			monsterunit.weapon = null;
		}
		else
		{
			int j = MonsterUnit.indexOfEquipSlot(monsterunit, i);
			itemconfig = monsterunit.equipment[j];
			monsterunit.equipment[j] = null;
		}
		if(itemconfig != null)
			getItems(i).addElement(itemconfig);
		MonsterUnit.refreshStats(monsterunit);
		addLog(getUnitName(monsterunit, true) + " 的 " + ItemConfig.getItemTitle(itemconfig, itemconfig.itemId, this) + " 坏了");
	}

	// the battle log: the last lines show over the battle
	Vector battleLog = new Vector();

	void addLog(String s)
	{
		// Only the last 3 lines are kept, and each new line shows them for 60 ticks.
		battleLog.addElement(s);
		if(battleLog.size() > 3)
			battleLog.removeElementAt(0);
		logTimer = 60;
	}

	int logTimer;

	void paintBattleLog(Graphics g)
	{
		if(logTimer <= 0 || battleLog.size() == 0)
			return;
		int lineHeight = GameCanvas.font.getHeight();
		// Lines stack upward from the bottom bar, the newest lowest.
		int top = canvas.getHeight() - bottomBarHeight - battleLog.size() * lineHeight - 4;
		for(int i = 0; i < battleLog.size(); i++)
			Util.drawColoredText(canvas, g, (String)battleLog.elementAt(i), 4, top + i * lineHeight, 0);
	}

	void openItemBag()
	{
		if(buildings != null)
		{
			// In a battle the first filled enemy slot becomes the current target, the last slot if
			// all are empty; then the bag opens.
			targetIndex = 0;
			while(targetIndex < buildings.length - 1 && buildings[targetIndex] == null)
				targetIndex++;
			currentUnit2 = buildings[targetIndex];
		}
		openBag(state);
	}

	// the evolution that runs (state 105), or the next one queued
	boolean isEvolving()
	{
		return state == STATE_EVOLVE;
	}

	void flushPendingEvolutions()
	{
		// Nothing starts while an evolution is on screen; the next one waits in the queue.
		if(pendingEvolutions.size() == 0 || state == STATE_EVOLVE)
			return;
		MonsterUnit monsterunit = (MonsterUnit)pendingEvolutions.elementAt(0);
		pendingEvolutions.removeElementAt(0);
		if(battleScreen == null)
			battleScreen = new BattleScreen(this, canvas);
		attacker = monsterunit;
		evolveTimer = 0;
		// The current state is pushed, so the evolution can go back to it.
		pushState();
		state = STATE_EVOLVE;
	}

	// the monster obtained or evolved into goes into the catalogue
	void markMonsterSeen(int i)
	{
		monsterSeen[i] = true;
	}

	void paintEvolution(Graphics g)
	{
		drawBackground(g);
		if(attacker == null)
			return;
		// The sprite blinks, shown for 3 ticks out of every 6, until tick 80, after which it
		// stays.
		if(evolveTimer / 3 % 2 == 0 || evolveTimer > 80)
			Animation.paint(MonsterUnit.createSprite(attacker.monsterId, this), g, canvas.getWidth() / 2, canvas.getHeight() / 2, 0, 0, false);
		drawTextBox(g, getUnitName(attacker, true) + " 正在进化...", (canvas.getHeight() * 3) / 4);
	}

	void battleKey(int i)
	{
		switch(state)
		{
		case STATE_BATTLE:
			battleScreen.handleBattleKey(i);
			break;

		case 17:
			battleScreen.handleUnitKey(i);
			break;

		case 18:
			battleScreen.handleCommandKey(i);
			break;

		case 19:
			if(SkillInfoPanel.scrollLines == null)
				SkillInfoPanel.wrap(this, battleScreen);
			battleScreen.handleSkillKey(i);
			break;

		// After the result key the battle state returns and a replacement is picked.
		case 35:
			battleScreen.handleResultKey(i);
			state = STATE_BATTLE;
			battleScreen.pickReplacement();
			break;

		case 88:
			battleScreen.moveCursor(i);
			break;
		}
	}

	void paintBattle(Graphics g, int i)
	{
		// While shaking, the battle frame is shifted sideways by a random offset and shifted back
		// before the log is drawn.
		int dx = shaking ? Util.randomInt(random, 5) - 2 : 0;
		g.translate(dx, 0);
		switch(i)
		{
		case STATE_BATTLE:
		case 35:
			battleScreen.drawBattle(g);
			break;

		case 17:
			battleScreen.drawBattle(g);
			battleScreen.drawUnitList(g);
			break;

		case 18:
			battleScreen.drawBattle(g);
			battleScreen.drawUnitList(g);
			battleScreen.drawUnitCommandMenu(g);
			break;

		case 19:
			SkillInfoPanel.paint(g, this, battleScreen);
			break;

		case 34:
			battleScreen.drawTaming(g);
			break;

		case 88:
			battleScreen.drawTargetPrompt(g);
			break;

		case 104:
			battleScreen.drawEffect(g);
			break;
		}
		g.translate(-dx, 0);
		if(i == STATE_BATTLE)
		{
			paintBattleLog(g);
			if(phase == 1 && commandMenuOpen && commandLabels != null)
			{
				// the label of the ring command under the cursor, over the ring
				String s = commandLabels[menuCursor];
				int w = GameCanvas.font.stringWidth(s) + 12;
				int y = (canvas.getHeight() - bottomBarHeight - ringImage.getHeight()) / 2 + ringImage.getHeight() - 16 - GameCanvas.font.getHeight() - 8;
				drawPanel(g, (canvas.getWidth() - w) / 2, y, w, GameCanvas.font.getHeight() + 4, 0, 0, 0, 200, 200, 200, 2, 1, false, false, 0);
				Util.drawColoredText(canvas, g, s, (canvas.getWidth() - w) / 2 + 6, y + 2, 0);
			}
		}
	}

	// ===== Items, shop and house =====

	static Vector itemsByType[];
	HouseMenu house;
	// the party list that picks a member: 0 status, 1 equip the bag's item, 2 use it
	int pickPurpose;
	int pickCursor;
	int pickerUnder;

	Vector getItems(int i)
	{
		return itemsByType[i];
	}

	ItemConfig createItem(int i)
	{
		return new ItemConfig(this, i, ItemConfig.getMaxUseCount(i, this));
	}

	// into the bag: usable items and materials stack on an item of the same id
	void addItemReward(ItemConfig itemconfig)
	{
		int i = ItemConfig.getTypeIndex(itemconfig.itemId, this);
		Vector vector = itemsByType[i];
		// A stack's count is its useCount, so the new item's count joins the first stack with the
		// same id.
		if(stacks(itemconfig.itemId))
		{
			for(int j = 0; j < vector.size(); j++)
			{
				ItemConfig stored = (ItemConfig)vector.elementAt(j);
				if(stored.itemId == itemconfig.itemId)
				{
					stored.useCount += itemconfig.useCount;
					return;
				}
			}
		}
		vector.addElement(itemconfig);
	}

	boolean stacks(int i)
	{
		// An item stacks when ItemConfig says so, or when its type's name holds the material
		// marker text.
		return ItemConfig.isStackable(i, this) || ItemConfig.getTypeName(ItemConfig.getTypeIndex(i, this)).indexOf("生产原料") != -1;
	}

	int countItem(int i)
	{
		// Stacks count by useCount, other items one each.
		Vector vector = itemsByType[ItemConfig.getTypeIndex(i, this)];
		int count = 0;
		for(int j = 0; j < vector.size(); j++)
		{
			ItemConfig itemconfig = (ItemConfig)vector.elementAt(j);
			if(itemconfig.itemId == i)
				count += stacks(i) ? itemconfig.useCount : 1;
		}
		return count;
	}

	void removeItems(int i, int n)
	{
		Vector vector = itemsByType[ItemConfig.getTypeIndex(i, this)];
		// Removes from the end of the list: a larger stack is reduced, a smaller one taken whole;
		// removing 5 from stacks of 3 and then 4 leaves the first with 2.
		for(int j = vector.size() - 1; j >= 0 && n > 0; j--)
		{
			ItemConfig itemconfig = (ItemConfig)vector.elementAt(j);
			if(itemconfig.itemId != i)
				continue;
			if(stacks(i) && itemconfig.useCount > n)
			{
				itemconfig.useCount -= n;
				n = 0;
			}
			else
			{
				n -= stacks(i) ? itemconfig.useCount : 1;
				vector.removeElementAt(j);
			}
		}
	}

	// the bag, or the shop; the state it was opened from comes back when it closes
	void openBag(int i)
	{
		// The current state is pushed for clearDialog to restore when the bag closes.
		pushState();
		currentScreen = new ItemMenu(this, canvas, 0);
		currentScreen.openItemList(false);
		state = STATE_ITEMS;
	}

	void openDepositMenu()
	{
		pushState();
		currentScreen = new ItemMenu(this, canvas, 0);
		currentScreen.openItemList(true);
		state = STATE_ITEMS;
	}

	void pickMemberToEquip()
	{
		openPicker(1);
	}

	void useSelectedItem()
	{
		openPicker(2);
	}

	void openPartyStatus()
	{
		openPicker(0);
	}

	void openPicker(int i)
	{
		// An empty team shows a message instead. pickerUnder keeps the screen drawn beneath the
		// list; reopening from the list itself keeps the first one.
		if(activeUnits.size() == 0)
		{
			showMessage("队伍中没有战士", null);
			return;
		}
		pickPurpose = i;
		pickCursor = 0;
		if(state != STATE_PICK_MEMBER)
			pickerUnder = state;
		pushState();
		state = STATE_PICK_MEMBER;
	}

	void pickKey(int i)
	{
		int size = activeUnits.size();
		switch(i)
		{
		case -1:
		case 50: // '2'
			// size is at least 1 here, since the list opens only with members.
			pickCursor = (pickCursor + size - 1) % size;
			break;

		case -2:
		case 56: // '8'
			pickCursor = (pickCursor + 1) % size;
			break;

		case -7:
			clearDialog();
			break;

		case -6:
		case -5:
		case 53: // '5'
			MonsterUnit monsterunit = (MonsterUnit)activeUnits.elementAt(pickCursor);
			// Purpose 0 opens the member menu, 3 makes the picked member this one's deputy, 1
			// equips and 2 uses the bag's selected item.
			if(pickPurpose == 0)
			{
				openMemberMenu(monsterunit);
				return;
			}
			clearDialog();
			if(pickPurpose == 3)
			{
				addDeputy(monsterunit, pickedMember);
				return;
			}
			ItemConfig itemconfig = currentScreen.selectedItem;
			if(pickPurpose == 1)
			{
				equip(monsterunit, itemconfig);
			}
			else
			{
				ItemConfig.useItemOn(itemconfig, this, monsterunit);
				consumeBattleItem(itemconfig);
				// In a battle, using an item spends the acting unit's turn and closes the bag.
				if(buildings != null && attacker != null)
				{
					attacker.hasActed = true;
					currentScreen.exitMenu();
					battleScreen.setMode(2, -1);
					return;
				}
			}
			// Back in the bag, the list cursor is kept inside the shrunken list and the
			// description lines are cleared.
			currentScreen.cancelMenu();
			int count = getItems(currentScreen.typeIds[currentScreen.itemCursor]).size();
			if(count == 0)
			{
				currentScreen.subState = 0;
				currentScreen.listIndex = 0;
			}
			else if(currentScreen.listIndex >= count)
			{
				currentScreen.listIndex = count - 1;
			}
			currentScreen.descLines = null;
			break;
		}
	}

	void paintPicker(Graphics g)
	{
		String names[] = new String[activeUnits.size()];
		for(int i = 0; i < names.length; i++)
		{
			MonsterUnit monsterunit = (MonsterUnit)activeUnits.elementAt(i);
			names[i] = getUnitName(monsterunit, true) + " LV:" + monsterunit.level;
		}
		int lineHeight = GameCanvas.font.getHeight();
		// The list is at most five rows tall; drawMenuBox scrolls the rest.
		int h = (names.length < 5 ? names.length : 5) * lineHeight + 16;
		drawMenuBox(g, names, 20, (canvas.getHeight() - h) / 2, canvas.getWidth() - 40, h, pickCursor, null);
		MonsterUnit monsterunit = (MonsterUnit)activeUnits.elementAt(pickCursor);
		MonsterUnit master = masterOf(monsterunit);
		drawUnitInfo(g, monsterunit, -1, master == null ? null : "副将：" + getUnitName(master, true));
		if(pickPurpose == 3)
			drawTextBox(g, "选择“" + getUnitName(pickedMember, true) + "”的主将", 30);
		drawOverlay(g, true, true);
	}

	// the menu of a member of the party list: its status, and making it a deputy (副将) or not
	static final int STATE_MEMBER_MENU = 43;
	String memberMenu[];
	int memberCursor;
	MonsterUnit pickedMember;

	void openMemberMenu(MonsterUnit monsterunit)
	{
		pickedMember = monsterunit;
		// The second entry depends on whether the monster is already someone's deputy.
		memberMenu = new String[] { "状态属性", masterOf(monsterunit) == null ? "设为副将" : "解除副将", "取消" };
		memberCursor = 0;
		pushState();
		state = STATE_MEMBER_MENU;
	}

	void memberMenuKey(int i)
	{
		switch(i)
		{
		case -1:
		case 50: // '2'
			memberCursor = (memberCursor + memberMenu.length - 1) % memberMenu.length;
			break;

		case -2:
		case 56: // '8'
			memberCursor = (memberCursor + 1) % memberMenu.length;
			break;

		case -7:
			clearDialog();
			break;

		case -6:
		case -5:
		case 53: // '5'
			clearDialog();
			switch(memberCursor)
			{
			case 0:
				showUnitStatus(pickedMember);
				break;

			case 1:
				// Making a deputy opens the list again to pick the master.
				if(masterOf(pickedMember) == null)
					openPicker(3);
				else
					removeDeputy(pickedMember);
				break;
			}
			break;
		}
	}

	void paintMemberMenu(Graphics g)
	{
		paintState(g, STATE_PICK_MEMBER);
		int lineHeight = GameCanvas.font.getHeight();
		drawMenuBox(g, memberMenu, 60, 40, canvas.getWidth() - 120, memberMenu.length * lineHeight + 16, memberCursor, null);
	}

	// the team member whose deputy the monster is
	MonsterUnit masterOf(MonsterUnit monsterunit)
	{
		for(int i = 0; i < activeUnits.size(); i++)
		{
			MonsterUnit master = (MonsterUnit)activeUnits.elementAt(i);
			for(int j = 0; j < master.deputies.size(); j++)
			{
				int link[] = (int[])master.deputies.elementAt(j);
				// Links are {monsterId, serial}, so two monsters of one template stay apart.
				if(link[0] == monsterunit.monsterId && link[1] == monsterunit.serial)
					return master;
			}
		}
		return null;
	}

	void addDeputy(MonsterUnit master, MonsterUnit deputy)
	{
		// Refused for the member itself, for a master that is already a deputy and for a deputy
		// that leads deputies, so links stay one level deep.
		if(master == deputy)
		{
			showMessage("不能成为自己的副将", null);
			return;
		}
		if(masterOf(master) != null || deputy.deputies.size() > 0)
		{
			showMessage("副将不能再带副将", null);
			return;
		}
		master.deputies.addElement(new int[] { deputy.monsterId, deputy.serial });
		syncPartners();
		showMessage("“" + getUnitName(deputy, true) + "”成为“" + getUnitName(master, true) + "”的副将", null);
	}

	void removeDeputy(MonsterUnit deputy)
	{
		MonsterUnit master = masterOf(deputy);
		for(int j = 0; j < master.deputies.size(); j++)
		{
			int link[] = (int[])master.deputies.elementAt(j);
			if(link[0] == deputy.monsterId && link[1] == deputy.serial)
				master.deputies.removeElementAt(j);
		}
		syncPartners();
		showMessage("“" + getUnitName(deputy, true) + "”不再是副将", null);
	}

	// each deputy of the team gives the team the card of its strongest stat (applyPartnerBonus)
	static final int cardOfStat[] = { 4, 3, 6, 1, 0, 2, 5, 7 };

	void syncPartners()
	{
		partners.removeAllElements();
		for(int i = 0; i < activeUnits.size(); i++)
		{
			MonsterUnit master = (MonsterUnit)activeUnits.elementAt(i);
			for(int j = 0; j < master.deputies.size(); j++)
			{
				int link[] = (int[])master.deputies.elementAt(j);
				// The deputy's strongest stat, the first of equal maxima, picks its card through
				// cardOfStat: stat 2 gives card 6.
				int stats[] = MonsterUnit.getStats(link[0], this);
				int best = 0;
				for(int k = 1; k < stats.length; k++)
					if(stats[k] > stats[best])
						best = k;

				partners.addElement(new PartnerRecord(cardOfStat[best], link[1]));
			}
		}
		// Every member's stats are refreshed so the new partners take effect.
		for(int i = 0; i < activeUnits.size(); i++)
			MonsterUnit.refreshStats((MonsterUnit)activeUnits.elementAt(i));
	}

	// 给予装备: a weapon goes in its own slot, other equipment in the slot of its type
	void equip(MonsterUnit monsterunit, ItemConfig itemconfig)
	{
		int i = ItemConfig.getTypeIndex(itemconfig.itemId, this);
		ItemConfig old;
		if(ItemConfig.isWeapon(itemconfig.itemId, this))
		{
			old = monsterunit.weapon;
			monsterunit.weapon = itemconfig;
		}
		else
		{
			int j = MonsterUnit.indexOfEquipSlot(monsterunit, i);
			old = monsterunit.equipment[j];
			monsterunit.equipment[j] = itemconfig;
		}
		// The new item leaves the bag, and any item it replaces goes into the list of the new
		// item's type.
		getItems(i).removeElement(itemconfig);
		if(old != null)
			getItems(i).addElement(old);
		MonsterUnit.refreshStats(monsterunit);
		showMessage(getUnitName(monsterunit, true) + " 装备了 " + ItemConfig.getItemTitle(itemconfig, itemconfig.itemId, this), null);
	}

	// uses up one charge of the item
	boolean consumeBattleItem(ItemConfig itemconfig)
	{
		// Always returns true; the item leaves the bag when its count reaches 0.
		itemconfig.useCount--;
		if(itemconfig.useCount <= 0)
			getItems(ItemConfig.getTypeIndex(itemconfig.itemId, this)).removeElement(itemconfig);
		return true;
	}

	void healParty()
	{
		for(int i = 0; i < activeUnits.size(); i++)
		{
			MonsterUnit monsterunit = (MonsterUnit)activeUnits.elementAt(i);
			monsterunit.alive = true;
			monsterunit.statusEffect = null;
			monsterunit.hp = monsterunit.hpMax;
			monsterunit.mp = monsterunit.mpMax;
		}
	}

	// every 200 ticks on the map or in the house: the pets' production goes on, and training pets gain experience
	void tickHouse()
	{
		// The counter is shared by map and house ticks, so both count towards the same 200.
		if(++productionTimer < 200)
			return;
		productionTimer = 0;
		HouseMenu.tickProduction();
		for(int i = 0; i < HouseMenu.petStorage.size(); i++)
		{
			MonsterUnit monsterunit = (MonsterUnit)HouseMenu.petStorage.elementAt(i);
			if(monsterunit.training)
				addExp(monsterunit, 10);
		}
	}

	// the house view: true enters it, false goes back to the map
	void setHouseMode(boolean flag)
	{
		if(flag)
		{
			HouseMenu.currentMode = HouseMenu.MODE_HOME;
			house = new HouseMenu(this);
			house.pendingCount = currentSkill.pendingCount;
			pushState();
			state = STATE_HOUSE;
		}
		else
		{
			house = null;
			clearDialog();
			// Leaving pops the state and rebuilds the partners.
			syncPartners();
		}
	}

	// ===== Monsters, party and the status screen =====

	Vector activeUnits;
	Vector reserveMonsters;
	Vector partners;
	MenuView menuView;

	int countValidSkills(MonsterUnit monsterunit)
	{
		int count = 0;
		// Slots whose first value is -1 are empty.
		for(int i = 0; i < monsterunit.actionSlots.length; i++)
			if(monsterunit.actionSlots[i][0] != -1)
				count++;

		return count;
	}

	// experience needed at a level
	int expForLevel(MonsterUnit monsterunit, int i)
	{
		// The template's factor times the level, over 10: factor 25 at level 8 gives 20.
		return (MonsterUnit.getExpFactor(monsterunit.monsterId, this) * i) / 10;
	}

	// a monster joins the team; the first three follow the hero on the map
	void addMonster(MonsterUnit monsterunit)
	{
		activeUnits.addElement(monsterunit);
		monsterSeen[monsterunit.monsterId] = true;
		if(activeUnits.size() <= 3)
			addStep(monsterunit.monsterId, currentSkill.x, currentSkill.y, currentSkill.facing, 0, 3, -1);
	}

	void removeMonster(MonsterUnit monsterunit)
	{
		activeUnits.removeElement(monsterunit);
		// The first follower with the same template id is removed.
		for(int i = 0; i < followers.size(); i++)
			if(((Actor)followers.elementAt(i)).monsterId == monsterunit.monsterId)
			{
				followers.removeElementAt(i);
				break;
			}
	}

	MonsterUnit findMonster(Vector vector, int i)
	{
		for(int j = 0; j < vector.size(); j++)
			if(((MonsterUnit)vector.elementAt(j)).monsterId == i)
				return (MonsterUnit)vector.elementAt(j);

		return null;
	}

	void showUnitStatus(MonsterUnit monsterunit)
	{
		if(menuView == null)
			menuView = new MenuView(this);
		menuView.hero = monsterunit;
		menuView.portrait = MonsterUnit.createSprite(monsterunit.monsterId, this);
		menuView.mode = 0;
		menuView.cursor = 0;
		menuView.detailOpen = false;
		menuView.compareHero = null;
		pushState();
		state = STATE_STATUS;
	}

	// leaves the status screen; the portrait freed there is dropped from the sprite cache too
	void closeUnitStatus()
	{
		// The id is read before clearSelection; outside a battle the monster's image is released.
		int i = menuView.hero.monsterId;
		menuView.clearSelection();
		if(buildings == null)
			MonsterUnit.releaseImage(i);
		clearDialog();
	}

	// ===== Save and load =====

	static int settingInts[] = new int[4];
	static boolean sceneVisited[] = new boolean[0];
	static boolean busy;
	static int multiplier;
	static int moneyAmount;
	static int rewardClaimed[] = new int[4];
	static int levelScale;
	static boolean debugMode;
	static int speedMultiplier;
	static int phase2;
	static int scale;
	static int completedTasks;
	static boolean monsterSeen[] = new boolean[64];
	static boolean keyCheckSkipped;
	boolean soundOn;
	boolean musicOn;
	boolean hintsOn = true;
	boolean autoBattle;
	// the map the hero is on, saved for Continue
	int savedMapId;

	static int encodeX(int i)
	{
		return i;
	}

	static int encodeY(int i)
	{
		return i;
	}

	// a follower: an actor of the kind (3 = monster sprite of id)
	void addStep(int i, int x, int y, int dir, int stage, int kind, int slot)
	{
		Actor actor = new Actor(this, x, y, stage, currentSkill.speed, 0, slot, kind);
		actor.monsterId = i;
		actor.facing = dir;
		Actor.chooseDownFrame(actor);
		followers.addElement(actor);
	}

	// Continue: the save is read into an empty game, then the saved map is entered
	void continueGame()
	{
		// The game is emptied and the house reset before the save is read, so loading starts from
		// empty tables; music then follows the loaded setting.
		initGameData();
		HouseMenu.resetHouse();
		state = STATE_LOADING;
		new SaveManager(this, canvas).load();
		pending = musicOn;
		if(pending)
			soundPlayer.playMusic(1);
		else
			soundPlayer.stop();
		// The hero is placed at lastStepX, lastStepY with the loaded facing.
		loadMap(savedMapId, lastStepX, lastStepY, currentSkill.facing);
		enterMap(STATE_MAP);
	}

	// REGAME_INIT_DATA: the party, bag, house, tasks and points of a new game
	void resetData()
	{
		activeUnits.removeAllElements();
		reserveMonsters.removeAllElements();
		followers.removeAllElements();
		partners.removeAllElements();
		tasks.removeAllElements();
		allItems.removeAllElements();
		for(int i = 0; i < itemsByType.length; i++)
			itemsByType[i].removeAllElements();

		HouseMenu.resetHouse();
		gold = 0L;
		sceneVisited = new boolean[WorldMapView.points.length];
	}

	// ===== World map =====

	int moveCount;
	boolean worldMapActive;

	void clearOverlay(boolean flag)
	{
		// Stops quake, flashing and the played animation; flag also hides the map name, and the
		// world map counts as active afterwards.
		quake = false;
		flashTimer = 0;
		effectAni = null;
		if(flag)
			mapNameTimer = 0;
		worldMapActive = true;
	}

	void resetAnim()
	{
		animTick2 = 0;
	}

	boolean hitTest(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// True when the two rectangles overlap; touching edges do not count.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	// key 0 on the world map: back to the point the hero is at
	void onKeyZero()
	{
		WorldMapView.instance.initView(worldPointIndex, 0);
	}

	// a key that acts is not repeated while held
	void onAction(int i)
	{
		canvas.heldKey = 0;
	}

	void setWorldMapActive(boolean flag)
	{
		worldMapActive = flag;
	}

	// ===== The play phase: ticks, keys and frames =====

	void update()
	{
		if(++animTick2 > 1000)
			animTick2 = 0;
		// A result from finishBattleWin or finishBattleLose is applied here, before anything else
		// runs this tick.
		if(battleEnd != 0)
		{
			int i = battleEnd;
			battleEnd = 0;
			if(i > 0)
				winBattle();
			else
				loseBattle();
		}
		if(logTimer > 0)
			logTimer--;
		switch(state)
		{
		case STATE_MAP:
		case STATE_SCRIPT:
			updateMap();
			break;

		case STATE_MESSAGE:
			tickMessage();
			break;

		case STATE_TIMED_MESSAGE:
			tickTimedMessage();
			// Under a timed message the battle or the taming beneath keeps running, chosen by
			// messageReturn.
			if(messageReturn == STATE_BATTLE && battleScreen != null)
				battleScreen.updateBattle();
			if(messageReturn == 34)
				battleScreen.tickTame();
			break;

		case STATE_BATTLE:
		case 88:
			battleScreen.updateBattle();
			break;

		case STATE_STATUS:
			menuView.animatePortraits();
			break;

		case 34:
			currentScreen = null;
			battleScreen.tickTame();
			break;

		case STATE_HOUSE:
			house.update();
			tickHouse();
			break;

		case STATE_WORLD:
			if(WorldMapView.instance != null)
				WorldMapView.instance.tick();
			// On the world map in mode 1 a held arrow acts on every tick.
			if(WorldMapView.instance != null && WorldMapView.mode == 1 && worldMapActive && keyDirection(canvas.heldKey) != 9)
				WorldMapView.instance.handleKey(canvas.heldKey);
			break;

		case 104:
			battleScreen.tickEffect();
			break;

		case STATE_EVOLVE:
			battleScreen.tickEvolution();
			break;

		case STATE_LOST:
			gameOver();
			break;
		}
	}

	void keyPressed(int i)
	{
		// States without a case ignore keys, e.g. loading, timed messages and evolution.
		switch(state)
		{
		case STATE_MAP:
			mapKey(i);
			break;

		case STATE_SCRIPT:
			scriptKey(i);
			break;

		case STATE_MESSAGE:
			messageKey(i);
			break;

		case STATE_CONFIRM:
			confirmKey(i);
			break;

		case STATE_GAME_MENU:
			gameMenuKey(i);
			break;

		case STATE_BATTLE:
		case 17:
		case 18:
		case 19:
		case 35:
		case 88:
			battleKey(i);
			break;

		case STATE_STATUS:
			menuView.handleKey(i);
			break;

		case STATE_ITEMS:
			currentScreen.handleKey(i);
			break;

		case STATE_PICK_MEMBER:
			pickKey(i);
			break;

		case STATE_MEMBER_MENU:
			memberMenuKey(i);
			break;

		case STATE_HOUSE:
			house.onKey(i);
			break;

		case STATE_WORLD:
			if(WorldMapView.instance != null)
				WorldMapView.instance.handleKey(i);
			break;

		case 78:
		case 79:
			MenuScreen2.handleScrollKey(i);
			break;

		case 80:
			MenuScreen2.handleMusicMenuKey(i);
			break;

		case STATE_PAY:
			PayScreen.keyPressed(i);
			break;
		}
	}

	public void paint(Graphics g)
	{
		paintState(g, state);
	}

	void paintState(Graphics g, int i)
	{
		// Also called with another state to paint what lies beneath a dialog; a state with no case
		// clears the screen to black.
		switch(i)
		{
		case STATE_MAP:
			paintMap(g);
			break;

		case STATE_SCRIPT:
			paintScript(g);
			break;

		case STATE_MESSAGE:
		case STATE_TIMED_MESSAGE:
			paintMessage(g);
			break;

		case STATE_CONFIRM:
			paintConfirm(g);
			break;

		case STATE_GAME_MENU:
			paintGameMenu(g);
			break;

		case STATE_LOADING:
			paintLoading(g);
			break;

		case STATE_BATTLE:
		case 17:
		case 18:
		case 19:
		case 34:
		case 35:
		case 88:
		case 104:
			paintBattle(g, i);
			break;

		case STATE_STATUS:
			menuView.paint(g);
			break;

		case STATE_ITEMS:
			currentScreen.draw(g);
			break;

		case STATE_PICK_MEMBER:
			// The picker draws the screen it was opened over first.
			paintState(g, pickerUnder);
			paintPicker(g);
			break;

		case STATE_MEMBER_MENU:
			paintMemberMenu(g);
			break;

		case STATE_HOUSE:
			house.paint(g);
			break;

		case STATE_WORLD:
			if(WorldMapView.instance != null)
				WorldMapView.instance.paint(g);
			break;

		case 78:
		case 79:
			paintMap(g);
			MenuScreen2.paintHelpText(g);
			break;

		case 80:
			paintMap(g);
			MenuScreen2.paintMusicMenu(g);
			break;

		case STATE_PAY:
			PayScreen.paint(g);
			break;

		case STATE_EVOLVE:
			paintEvolution(g);
			break;

		default:
			drawBackground(g);
			break;
		}
	}
}
