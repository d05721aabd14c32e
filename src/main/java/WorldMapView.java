/*
 * Shows a scrollable world map of named points, either to view it or to pick a destination.
 * loadPoints parses the point table into the static points array; open builds the single instance,
 * saves the hero's facing and switches the game state. handleKey and tick move a cursor in map
 * pixels, recentre the view with centerOn and reselect the point under the cursor, and paint draws
 * from those offsets. Leaving goes through exitMap, or through enterSelectedWorld for a chosen
 * point; both release the images and restore the saved facing and game state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WorldMapView
{
	static WorldPoint[] points;
	static WorldMapView instance;
	static int pendingWorld;
	static GameScreen game;
	Image bigMapImage;
	Image pointImage;
	Image pointGrayImage;
	int startY = 0;
	int startX = 0;
	int currentIndex = 0;
	int routeStep = 0;
	boolean routing = false;
	int[][] route = null;
	/**
	 * Kept at 0 or below by centerOn; paint uses their absolute values as the scroll amount.
	 */
	static int offsetX = 0;
	static int offsetY = 0;
	static int selected = 0;
	int holdCounter = 0;
	boolean moving = false;
	public static final int MODE_VIEW = 0;
	public static final int MODE_SELECT = 1;
	static int mode = MODE_VIEW;
	/**
	 * Ticks until an automatic exitMap; -1 means none, and while it counts handleKey ignores all
	 * keys.
	 */
	int delay = -1;
	static int returnState = -1;
	int halfViewW;
	int halfViewH;
	int cursorX;
	int cursorY;
	int targetX = -1;
	int targetY = -1;
	int stepSize = 4;
	static int savedFacing;
	static int mapHeight = 320;
	static int mapWidth = 240;
	static int screenW;
	static int screenH;
	
	/**
	 * Tests a 16 × 16 box starting 8 pixels left of the cursor against each point's 10 × 10 box;
	 * the first hit wins, and selected is -1 if there is none.
	 */
	void selectPointAt(int x, int y)
	{
		selected = -1;
		
		for (int i = 0; i < points.length; i++) {
			if (game.hitTest(x - 8, y, 16, 16, points[i].x, points[i].y, 10, 10))
			{
				
				selected = i;
				return;
			}
		}
	}
	
	/**
	 * Step is 6 pixels, or 1 in select mode; the view size is capped at 240 × 320, the map size.
	 */
	public void initView(int worldId, int dir)
	{
		routeStep = 0;
		stepSize = 6;
		if (mode == MODE_SELECT) {
			stepSize = 1;
		}
		if (GameScreen.canvas.getWidth() > 240) {
			screenW = 240;
		} else {
			screenW = GameScreen.canvas.getWidth();
		}
		if (GameScreen.canvas.getHeight() > 320) {
			screenH = 320;
		} else {
			screenH = GameScreen.canvas.getHeight();
		}
		selected = worldId;
		currentIndex = selected;
		halfViewW = (screenW / 2);
		halfViewH = (screenH / 2);
		cursorX = points[selected].x;
		cursorY = points[selected].y;
		centerOn(cursorX, cursorY);
		startX = cursorX;
		startY = cursorY;
		routing = false;
		selectPointAt(cursorX, cursorY);
	}
	
	/**
	 * Matches when the point's name occurs inside the given text: the text 'North Port' matches a
	 * point named 'Port'.
	 */
	int indexOfPoint(String name)
	{
		for (int i = 0; i < points.length; i++) {
			if (name.indexOf(points[i].name) != -1) {
				return i;
			}
		}
		return -1;
	}
	
	public WorldMapView(GameScreen g, int worldId, int mapRef, int mode, int initialGroup, int strip)
	{
		returnState = strip;
		game = g;
		pointImage = Util.loadImage(pointImage, "/mappoint.png");
		pointGrayImage = Util.loadImage(pointGrayImage, "/mappointhui.png");
		WorldMapView.mode = mode;
		if (WorldMapView.mode == MODE_VIEW) {
			stepSize = 6;
		} else {
			stepSize = 6;
		}
		// open passes -1, so views it builds start no exit countdown.
		delay = initialGroup;
		offsetX = screenW - mapWidth >> 1;
		offsetY = screenH - mapHeight >> 1;
		selected = worldId;
		initView(selected, mapRef);
	}
	
	/**
	 * Example with mapWidth 240, screenW 176 and halfViewW 88: x = 150 gives 62, below the limit
	 * 64, so offsetX = -62; x = 200 clamps to -64; x = 50 gives -38 and clamps to 0.
	 */
	void centerOn(int x, int y)
	{
		int w = screenW;
		int h = screenH;
		offsetX = (x - halfViewW);
		if (offsetX <= 0) {
			offsetX = 0;
		} else if (offsetX >= mapWidth - w) {
			offsetX = (-1 * (mapWidth - w));
		} else {
			offsetX *= -1;
		}
		offsetY = (y - halfViewH);
		if (offsetY <= 0) {
			offsetY = 0;
		} else if (offsetY >= mapHeight - h) {
			offsetY = ((mapHeight - h) * -1);
		} else {
			offsetY *= -1;
		}
	}
	
	/**
	 * Three squares shrink from 20 to 1 pixel, offset by 0, 15 and 25 ticks so they pulse out of
	 * step.
	 */
	void drawCursorMarkers(Graphics g, int x, int y)
	{
		int c = g.getColor();
		g.setColor(0, 0, 255);
		int len = 20 - GameScreen.animTick2 % 20;
		g.drawRect(x - len / 2, y - len / 2, len, len);
		g.setColor(255, 0, 0);
		len = 20 - (GameScreen.animTick2 + 15) % 20;
		g.drawRect(x - len / 2, y - len / 2, len, len);
		g.setColor(0, 255, 0);
		len = 20 - (GameScreen.animTick2 + 25) % 20;
		g.drawRect(x - len / 2, y - len / 2, len, len);
		g.setColor(c);
	}
	
	void drawCursor(Graphics g, int x, int y)
	{
		Animation.paint(game.getUnitAnimation((Unit) game.currentSkill), g, x, y, game.currentSkill.lastIndex, game.currentSkill.matchCount, Util.isNone(game.currentSkill.facing));
	}
	
	Image getBigMap()
	{
		if (bigMapImage == null) {
			bigMapImage = Util.loadImage(bigMapImage, "/bigmap.png");
		}
		return bigMapImage;
	}
	
	void paint(Graphics g)
	{
		int origin = g.getColor();
		int ox = 0;
		int oy = 0;
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
		// On canvases larger than 240 × 320, ox and oy centre the capped view.
		if (GameScreen.canvas.getWidth() > 240) {
			ox = (GameScreen.canvas.getWidth() - screenW) / 2;
		}
		if (GameScreen.canvas.getHeight() > 320) {
			oy = (GameScreen.canvas.getHeight() - screenH) / 2;
		}
		g.drawImage(getBigMap(), offsetX + ox, offsetY + oy, 0);
		int i = 0; for (int l = points.length; i < l; i++)
		{
			int px = points[i].x;
			int py = points[i].y;
			// Points up to 10 pixels past the right or bottom edge are still drawn.
			int x = px - Math.abs(offsetX);int y = py - Math.abs(offsetY);
			if ((x >= 0) && (x < screenW + 10) && (y >= 0) && (y < screenH + 10))
			{
				if (GameScreen.sceneVisited[i])
				{
					if (selected == i) {
						// The selected visited point blinks: shown for 3 animation ticks, hidden
						// for 3.
						if (GameScreen.animTick2 / 3 % 2 == 0) {
							g.drawImage(pointImage, x + ox, y + oy, 0);
						}
					} else {
						g.drawImage(pointImage, x + ox, y + oy, 0);
					}
				} else
				{
					g.drawImage(pointGrayImage, x + ox, y + oy, 0);
				}
			}
		}
		// View mode puts the hero at the start point and the markers at the cursor; select mode
		// puts the hero at the cursor.
		if (mode == MODE_VIEW)
		{
			drawCursor(g, startX - Math.abs(offsetX) + 5 + ox, startY - Math.abs(offsetY) + 10 + oy);
			drawCursorMarkers(g, cursorX - Math.abs(offsetX) + 6 + ox, cursorY - Math.abs(offsetY) + 6 + oy);
		}
		else
		{
			drawCursor(g, cursorX - Math.abs(offsetX) + ox, cursorY - Math.abs(offsetY) + 10 + oy);
		}
		if (selected != -1)
		{
			String name = points[selected].name;
			int w = GameCanvas.font.stringWidth(name) + 10;
			int h = GameCanvas.font.getHeight();
			int y = 0;
			// The name panel moves to the bottom when the cursor is in the upper half, so it does
			// not cover the cursor.
			if (cursorY - Math.abs(offsetY) + 6 < GameScreen.canvas.getHeight() / 2) {
				y = GameScreen.canvas.getHeight() - 10 - h;
			}
			GameScreen.drawPanel(g, GameScreen.canvas.getWidth() - w - 20, y, w + 10, h + 10, 0, 0, 100, -1, -1, 200, 2, 2, false, false, 0);
			
			g.setColor(255, 255, 255);
			Util.drawOutlinedStringFont(g, name, GameScreen.canvas.getWidth() - w - 10, y + 5, 177, 216, 253, 12, 51, 88, GameCanvas.font, 0);
		}
		if ((mode == MODE_SELECT) && (selected != -1)) {
			Util.drawTiled(GameScreen.canvas, g, game.keypressImage, GameScreen.canvas.getWidth() - 14 >> 1, GameScreen.canvas.getHeight() - 21, 14, 21, GameScreen.animTick2 / 3 % 2);
		}
		g.setColor(origin);
		GameScreen.drawOverlay(g, true, true);
	}
	

	/**
	 * tick walks the cursor here; while either is set, handleKey ignores all keys but -6.
	 */
	void setTarget(int x, int y)
	{
		targetX = x;
		targetY = y;
	}
	
	/**
	 * Loads the selected point's map at its dx and dy converted to pixels. The hero's position is
	 * copied from lastStepX and lastStepY only after loadMap, so whatever loadMap leaves there is
	 * used.
	 */
	void enterSelectedWorld()
	{
		String wName = points[selected].name;
		instance.releaseImages();
		instance = null;
		game.currentSkill.facing = savedFacing;
		Actor.applyDirectionFrame(game.currentSkill);
		GameScreen.state = returnState;
		game.noEncounters = false;
		game.worldPointIndex = selected;
		int cx = 0;
		int cy = 0;
		cx = GameScreen.toPixelX(points[selected].dx);
		cy = GameScreen.toPixelY(points[selected].dy);
		game.loadMap(points[selected].mapId, cx, cy, points[selected].direction);
		
		game.currentSkill.x = game.lastStepX;
		game.currentSkill.y = game.lastStepY;
		GameScreen.refreshView();
		
		game.enterMap(game.pendingMapState);
	}
	
	void goToSelected()
	{
		game.worldPointIndex = selected;
		enterSelectedWorld();
	}
	
	/**
	 * Keys -1 to -4 and digits 2, 8, 4, 6 (codes 50, 56, 52, 54) move the cursor by stepSize,
	 * clamped between 0 and the map size minus 15, then recentre and reselect. Select mode also
	 * sets facing 0 up, 2 down, -1 left and 1 right, the codes loadPoints uses.
	 */
	void handleKey(int key)
	{
		if (key != -6)
		{
			if ((targetX != -1) || (targetY != -1)) {
				return;
			}
		}
		if (delay != -1) {
			return;
		}
		switch (key)
		{
		case -1: 
		case 50: 
			if (mode == MODE_SELECT)
			{
				game.currentSkill.facing = 0;
				Actor.applyDirectionFrame(game.currentSkill);
				game.moveCount += 1;
			}
			cursorY -= stepSize;
			if (cursorY < 0) {
				cursorY = 0;
			}
			centerOn(cursorX, cursorY);
			selectPointAt(cursorX, cursorY);
			break;
		case -2: 
		case 56: 
			if (mode == MODE_SELECT)
			{
				game.currentSkill.facing = 2;
				Actor.applyDirectionFrame(game.currentSkill);
				game.moveCount += 1;
			}
			cursorY += stepSize;
			if (cursorY > mapHeight - 15) {
				cursorY = (mapHeight - 15);
			}
			centerOn(cursorX, cursorY);
			selectPointAt(cursorX, cursorY);
			break;
		case -3: 
		case 52: 
			if (mode == MODE_SELECT)
			{
				game.currentSkill.facing = -1;
				Actor.applyDirectionFrame(game.currentSkill);
				game.moveCount += 1;
			}
			cursorX -= stepSize;
			if (cursorX < 0) {
				cursorX = 0;
			}
			centerOn(cursorX, cursorY);
			selectPointAt(cursorX, cursorY);
			break;
		case -4: 
		case 54: 
			if (mode == MODE_SELECT)
			{
				game.currentSkill.facing = 1;
				Actor.applyDirectionFrame(game.currentSkill);
				game.moveCount += 1;
			}
			cursorX += stepSize;
			if (cursorX > mapWidth - 15) {
				cursorX = (mapWidth - 15);
			}
			centerOn(cursorX, cursorY);
			selectPointAt(cursorX, cursorY);
			break;
		case 48: 
			game.onKeyZero();
			game.onAction(key);
			break;
		case -5: 
		case 53: 
		// In select mode the first confirm on a visited point opens a prompt, and a confirm while
		// it is pending enters the point; an unvisited point only shows a message. In view mode
		// confirm leaves the map.
		case -6: 
			if (mode == MODE_SELECT)
			{
				if (selected != -1) {
					if (!GameScreen.sceneVisited[selected])
					{
						GameScreen.showMessage(String.valueOf(String.valueOf(points[selected].name)).concat("暂时不能进入！"), null);
						
						game.onAction(key);
						return;
					}
					if (!GameScreen.confirmPending) {
						GameScreen.showConfirm(String.valueOf(String.valueOf(new StringBuffer("是否前往 ").append(points[selected].name).append(" ?"))));
					} else {
						GameScreen.confirmPending = false;
						goToSelected();
					}
				}
			}
			else {
				exitMap();
			}
			game.onAction(key);
			break;
		case -7:
			if (mode == MODE_VIEW) {
				exitMap();
			}
			game.onAction(key);
			break;
		// Other keys leave the map in view mode and are ignored in select mode.
		default: 
			if (mode == MODE_VIEW) {
				exitMap();
			}
			break;
		}
	}
	
	/**
	 * Each axis steps by stepSize and snaps once it reaches or passes the target, then clears it:
	 * cursorX 10, target 15 and step 6 give 16, which snaps to 15.
	 */
	void tick()
	{
		Actor.clampFrame(game.currentSkill);
		if (delay != -1)
		{
			delay -= 1;
			if (delay == 0) {
				exitMap();
			}
		}
		if ((targetX != -1) || (targetY != -1))
		{
			Actor.applyDirectionFrame(game.currentSkill);
			if (targetX != -1) {
				if (cursorX < targetX)
				{
					cursorX += stepSize;
					game.currentSkill.facing = 1;
					if (cursorX >= targetX) {
						cursorX = targetX;
						targetX = -1;
					}
				}
				else if (cursorX >= targetX)
				{
					cursorX -= stepSize;
					game.currentSkill.facing = -1;
					if (cursorX <= targetX) {
						cursorX = targetX;
						targetX = -1;
					}
				}
			}
			if (targetY != -1) {
				if (cursorY < targetY)
				{
					cursorY += stepSize;
					game.currentSkill.facing = 2;
					if (cursorY >= targetY) {
						cursorY = targetY;
						targetY = -1;
					}
				}
				else if (cursorY >= targetY)
				{
					cursorY -= stepSize;
					game.currentSkill.facing = 0;
					if (cursorY <= targetY) {
						cursorY = targetY;
						targetY = -1;
					}
				}
			}
			game.moveCount += 1;
			centerOn(cursorX, cursorY);
			// With both axes done on a route, the next [x, y] pair becomes the target; past the
			// last pair the selected point is entered.
			if ((targetY == -1) && (targetX == -1) && (routing)) {
				routeStep += 1;
				if (routeStep >= route.length) {
					goToSelected();
				} else {
					targetX = route[routeStep][0];
					targetY = route[routeStep][1];
				}
			}
		}
		if (!game.isEvolving()) game.flushPendingEvolutions();
	}
	
	/**
	 * Needs a live instance; restores the facing saved by open and the state given at
	 * construction.
	 */
	static void exitMap()
	{
		instance.releaseImages();
		instance = null;
		
		game.setWorldMapActive(false);
		game.currentSkill.facing = savedFacing;
		Actor.applyDirectionFrame(game.currentSkill);
		GameScreen.state = returnState;
	}
	
	void releaseImages()
	{
		pointImage = null;
		bigMapImage = null;
		pointGrayImage = null;
		// Clearing the static instance makes the next open build a new view.
		instance = null;
	}
	
	/**
	 * An existing instance is reused, so the construction arguments apply only when none exists.
	 * The static game is set by the constructor, so reading the facing needs a view built at least
	 * once.
	 */
	static void open(GameScreen g, int worldId, int mapRef, int mode, int param, int strip)
	{
		g.clearOverlay(true);
		g.resetAnim();
		if (instance == null) {
			instance = new WorldMapView(g, worldId, mapRef, mode, -1, strip);
		}
		pendingWorld = param;
		savedFacing = game.currentSkill.facing;
		GameScreen.state = GameScreen.STATE_WORLD;
	}
	
	static void loadPoints(GameCanvas canvas)
	{
		String c = canvas.readText("/option/bigWorldMap.txt");
		int d = 0;
		int p = 0;
		int n = c.indexOf("=", c.indexOf("@count=", d));
		p = c.indexOf("\r\n", n);
		points = new WorldPoint[Integer.parseInt(c.substring(n + 1, p))];
		int x = 0; for (int i = 0; i < points.length; i++)
		{
			n = c.indexOf("=", c.indexOf("@id=", c.indexOf("@world|", p)));d = c.indexOf("|", n);
			
			int id = Integer.parseInt(c.substring(n + 1, d));
			n = c.indexOf("=", c.indexOf("@x=", n));d = c.indexOf("|", n);
			x = Integer.parseInt(c.substring(n + 1, d));
			n = c.indexOf("=", c.indexOf("@y=", n));d = c.indexOf("|", n);
			int y = Integer.parseInt(c.substring(n + 1, d));
			n = c.indexOf("=", c.indexOf("@name=", n));d = c.indexOf("|", n);
			String name = c.substring(n + 1, d);
			n = c.indexOf("=", c.indexOf("@sID=", n));d = c.indexOf("|", n);
			int stripId = Integer.parseInt(c.substring(n + 1, d));
			n = c.indexOf("=", c.indexOf("@dx=", n));d = c.indexOf("|", n);
			int mapId = Integer.parseInt(c.substring(n + 1, d));
			n = c.indexOf("=", c.indexOf("@dy=", n));d = c.indexOf("|", n);
			int pos = Integer.parseInt(c.substring(n + 1, d));
			n = c.indexOf("=", c.indexOf("@dir=", n));p = c.indexOf("\r\n", n);
			String dir = c.substring(n + 1, p);
			// Unknown words keep 0, the code for up.
			int direction = 0;
			if (dir.equals("up")) {
				direction = 0;
			} else if (dir.equals("left")) {
				direction = -1;
			} else if (dir.equals("right")) {
				direction = 1;
			} else if (dir.equals("down")) {
				direction = 2;
			}
			points[i] = new WorldPoint();
			points[i].name = name;
			points[i].id = id;
			points[i].x = x;
			points[i].y = y;
			
			// sID becomes mapId; the locals named mapId and pos hold the @dx and @dy values.
			points[i].mapId = stripId;
			points[i].dx = mapId;
			points[i].dy = pos;
			points[i].direction = direction;
		}
	}
}
