/*
 * Tests the world map both when viewed from the game menu, MODE_VIEW, and when a map event opens
 * it to choose a destination, MODE_SELECT. Tapped keys move the cursor in steps, while hold keeps
 * a key down for a number of ticks so it moves each tick. Picking a point that is not yet visited
 * only shows a message; a visited point asks for confirmation and then changes stage.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The world map: viewing it from the game menu and travelling between its points. */
public class WorldTest {
	static GameCanvas canvas;
	static GameScreen game;

	static void play() throws Exception {
		canvas = Midp.newGamePlayed();
		game = GameScreen.instance;
	}

	/**
	 * Presses the key, runs the given ticks, releases it and runs one more tick so the release is
	 * handled.
	 */
	static void hold(int key, int ticks) {
		canvas.keyPressed(key);
		Midp.ticks(canvas, ticks);
		canvas.keyReleased(key);
		Midp.tick(canvas);
	}

	@Test
	public void viewingScrollsWithTheCursorShowsThePointsAndLeaves() throws Exception {
		play();
		int facing = game.currentSkill.facing;
		Midp.key(canvas, Midp.LEFT_SOFT);
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.DOWN, Midp.DOWN, Midp.FIRE });
		assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
		WorldMapView view = WorldMapView.instance;
		assertEquals(WorldMapView.MODE_VIEW, WorldMapView.mode);
		assertEquals("the point the hero is at", 0, WorldMapView.selected);
		// animTick2 chooses the blink phase: 3 shows the map under an open point, 0 draws the
		// point itself.
		GameScreen.animTick2 = 3;
		Image frame = Midp.frame(canvas);
		assertEquals("an open point, blinking off: the map under it", 0x28b43c, Midp.pixel(frame, 42, 241));
		assertEquals("a locked point is grey", 0x808080, Midp.pixel(frame, 195, 65));
		GameScreen.animTick2 = 0;
		frame = Midp.frame(canvas);
		assertEquals("blinking on", 0xdc2828, Midp.pixel(frame, 42, 241));
		int x = view.cursorX;
		Midp.key(canvas, Midp.RIGHT);
		assertEquals("6 pixels a key", x + 6, view.cursorX);
		// Fourteen UPs at 6 pixels each move the cursor 84 pixels, off every point (selected -1)
		// and scroll the view to the top.
		Midp.keys(canvas, new int[] { Midp.UP, Midp.UP, Midp.UP, Midp.UP, Midp.UP, Midp.UP, Midp.UP, Midp.UP, Midp.UP, Midp.UP, Midp.UP, Midp.UP, Midp.UP, Midp.UP });
		assertEquals(-1, WorldMapView.selected);
		assertTrue("scrolled with the cursor", WorldMapView.offsetY == 0 && view.cursorY < 240 - 60);
		// FIRE with no point selected just closes the view and keeps the hero's facing.
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		assertNull(WorldMapView.instance);
		assertEquals(facing, game.currentSkill.facing);
	}

	@Test
	public void travellingFromTheFieldToAnOpenedPoint() throws Exception {
		play();
		// Places the hero at tile (15, 14) of 16-pixel tiles on stage 2, so one step down and 14
		// ticks reach the world map event.
		game.changeStage(2, 15 * 16, 14 * 16, 2);
		MapTest.step(canvas, Midp.DOWN);
		Midp.ticks(canvas, 14);
		assertEquals("MAP_GOTO_EVENT", GameScreen.STATE_WORLD, GameScreen.state);
		assertEquals(WorldMapView.MODE_SELECT, WorldMapView.mode);
		WorldMapView view = WorldMapView.instance;
		assertEquals(1, WorldMapView.selected);
		int moves = game.moveCount;
		// Holding RIGHT for 69 ticks is expected to add 70 to moveCount, end at cursorX 190 and
		// turn the walker to facing 1.
		hold(Midp.RIGHT, 69);
		assertEquals("a pixel a tick while held", 190, view.cursorX);
		assertEquals(1, game.currentSkill.facing);
		assertEquals(moves + 70, game.moveCount);
		hold(Midp.UP, 99);
		assertEquals(60, view.cursorY);
		assertEquals(0, game.currentSkill.facing);
		assertEquals(2, WorldMapView.selected);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("幽暗山洞暂时不能进入！", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		// The first FIRE only reports the cave as closed and the second dismisses it; marking
		// scene 2 visited opens it.
		GameScreen.sceneVisited[2] = true;
		Midp.key(canvas, Midp.FIRE);
		assertEquals("是否前往 幽暗山洞 ?", GameScreen.confirmText);
		// RIGHT_SOFT declines the move and leaves the world map open.
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals("no: still on the world map", GameScreen.STATE_WORLD, GameScreen.state);
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		assertNull(WorldMapView.instance);
		// Arriving puts the hero at tile (5, 8) of stage 3, world point 2.
		assertEquals(3, game.stageId);
		assertEquals(2, game.worldPointIndex);
		assertEquals(5 * 16, game.currentSkill.x);
		assertEquals(8 * 16, game.currentSkill.y);
		assertEquals(0, game.currentSkill.facing);
		assertEquals("幽暗山洞", game.mapName);
	}

	@Test
	public void theCaveAreaOpensTheWorldMapOnSelect() throws Exception {
		play();
		// On stage 3 at tile (8, 12), FIRE acts on the spot and opens the world map at the cave's
		// point.
		game.changeStage(3, 8 * 16, 12 * 16, 2);
		Midp.key(canvas, Midp.FIRE);
		Midp.ticks(canvas, 14);
		assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
		assertEquals("the cave's point", 2, WorldMapView.selected);
	}
}
