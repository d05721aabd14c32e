/*
 * Drives start-up through the Midp harness: the logo ticks, the loaded tables, the music prompt,
 * the opening animation and each main menu entry. Every test builds its canvas with Midp.start,
 * toMusicPrompt, toMainMenu or menuEntry, then feeds key codes and ticks. Results are read from
 * static fields such as GameScreen.state, GameScreen.pending and MenuScreen2's cursor and
 * positions. Only the first test and the help test paint frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up, the music prompt and the main menu, driven from GameMidlet through GameCanvas. */
public class StartupTest {

	@Test
	public void logosThenLoadingThenMusicPrompt() throws Exception {
		GameCanvas canvas = Midp.start();
		// One tick after start already shows the logo, state 92.
		Midp.tick(canvas);
		assertEquals(92, GameScreen.state);
		javax.microedition.lcdui.Image frame = Midp.frame(canvas);
		assertEquals("the logo, centred", 0x325adc, Midp.pixel(frame, 120, 160));
		assertEquals("on white", 0xffffff, Midp.pixel(frame, 5, 5));
		// 1 + 60 = 61 ticks is still under the 65 a logo lasts, while 10 more, 71 in all, must
		// pass it and reach the menu.
		Midp.ticks(canvas, 60);
		assertEquals("a logo shows for 65 ticks", 92, GameScreen.state);
		Midp.ticks(canvas, 10);
		assertEquals(GameCanvas.MENU, canvas.state);
		assertEquals(0, GameScreen.state);
		assertNull("the slideshow is released", ImageSlideshow.instance);
		// These lengths show that loading filled every config table before the menu opened.
		assertEquals(11, ItemConfig.itemTypes.length);
		assertEquals(6, MonsterUnit.monsterTemplates.length);
		assertEquals(3, WorldMapView.points.length);
		assertEquals(3, MonsterImageTable.monsterImages.length);
		assertEquals(1, TileMap.mapNames.length);
		assertEquals(1, MenuScreen2.exitUrls.length);
		assertEquals(3, GameScreen.hints.length);
		assertTrue(CreditsScreen.infos.length > 0);
		assertArrayEquals(new int[] { 1 }, ItemEntry.allIds());
	}

	@Test
	public void keySkipsTheLogo() throws Exception {
		GameCanvas canvas = Midp.start();
		Midp.tick(canvas);
		// Key code 53 is the numeric 5 key; any key cuts the logo short, so the very next tick
		// lands in the menu.
		Midp.key(canvas, 53);
		Midp.tick(canvas);
		assertEquals(GameCanvas.MENU, canvas.state);
		assertEquals(0, GameScreen.state);
	}

	@Test
	public void leftSoftKeyTurnsMusicOn() throws Exception {
		GameCanvas canvas = Midp.toMusicPrompt();
		// The left soft key answers yes: music becomes pending and track 1 is set, and the prompt
		// moves on to state 21 as with FIRE.
		Midp.key(canvas, Midp.LEFT_SOFT);
		assertTrue(GameScreen.pending);
		assertEquals(21, GameScreen.state);
		assertEquals(1, GameScreen.soundPlayer.currentTrack);
	}

	@Test
	public void selectLeavesMusicOff() throws Exception {
		GameCanvas canvas = Midp.toMusicPrompt();
		Midp.key(canvas, Midp.FIRE);
		assertFalse(GameScreen.pending);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void keyEndsTheOpeningAnimation() throws Exception {
		GameCanvas canvas = Midp.toMusicPrompt();
		// The right soft key leaves the prompt with the opening animation at stage 2.
		Midp.key(canvas, Midp.RIGHT_SOFT);
		MenuScreen2 menu = MenuScreen2.instance;
		assertEquals(2, menu.stage);
		// Any key now jumps the animation to stage 3 with its figures and title at their end
		// positions, and the key is not also taken as a cursor move.
		Midp.key(canvas, Midp.UP);
		assertEquals(3, menu.stage);
		assertEquals(28, menu.manX);
		assertEquals(120, menu.womanX);
		assertEquals(11, menu.titleY);
		assertEquals("the key only ends the animation", 0, menu.selectedIndex);
	}

	@Test
	public void menuCursorWrapsAround() throws Exception {
		GameCanvas canvas = Midp.toMainMenu();
		MenuScreen2 menu = MenuScreen2.instance;
		// From entry 0, UP wraps to 5, so the menu has six entries; key 56 (numeric 8) moves down
		// like DOWN and wraps 5 back to 0, and RIGHT also moves down.
		Midp.key(canvas, Midp.UP);
		assertEquals(5, menu.selectedIndex);
		Midp.key(canvas, 56);
		assertEquals(0, menu.selectedIndex);
		Midp.key(canvas, Midp.RIGHT);
		assertEquals(1, menu.selectedIndex);
	}

	/**
	 * Opens main menu entry index by pressing DOWN index times and then FIRE; these tests use 1
	 * continue, 2 music, 3 help, 4 about and 5 exit.
	 */
	static GameCanvas menuEntry(int index) throws Exception {
		GameCanvas canvas = Midp.toMainMenu();
		for (int i = 0; i < index; i++) {
			Midp.key(canvas, Midp.DOWN);
		}
		Midp.key(canvas, Midp.FIRE);
		return canvas;
	}

	@Test
	public void helpScrollsLineByLineAndGoesBack() throws Exception {
		GameCanvas canvas = menuEntry(3);
		assertEquals(78, GameScreen.state);
		assertTrue(GameScreen.dialogText.startsWith("#"));
		// A frame is painted before scrollLines is read, because the wrap check below depends on
		// its length.
		Midp.frame(canvas);
		int lines = MenuScreen2.scrollLines.length;
		Midp.key(canvas, Midp.DOWN);
		assertEquals(1, MenuScreen2.scrollLineIndex);
		Midp.key(canvas, Midp.UP);
		Midp.key(canvas, Midp.UP);
		assertEquals("wraps to the last line", lines - 1, MenuScreen2.scrollLineIndex);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void aboutShowsTheAboutText() throws Exception {
		GameCanvas canvas = menuEntry(4);
		assertEquals(79, GameScreen.state);
		assertEquals("怪物驯兽师&版本 1.0&感谢游玩", GameScreen.dialogText);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void musicMenuTogglesMusic() throws Exception {
		GameCanvas canvas = menuEntry(2);
		assertEquals(80, GameScreen.state);
		Midp.key(canvas, Midp.FIRE);
		assertTrue(GameScreen.pending);
		Midp.key(canvas, Midp.LEFT);
		assertFalse(GameScreen.pending);
		Midp.key(canvas, Midp.DOWN);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void settingsFormAppliesTheSoundChoiceAndCloses() throws Exception {
		GameCanvas canvas = Midp.toMainMenu();
		assertFalse(GameScreen.pending);
		// Setting nextMode to 4 and ticking opens the settings form; choosing sound index 0 and OK
		// must close it (screenMode 0) and turn music on.
		canvas.nextMode = 4;
		Midp.tick(canvas);
		MenuScreen form = MenuScreen.instance;
		form.soundChoice.setSelectedIndex(0, true);
		form.commandAction(form.okCommand, form.form);
		assertEquals(0, canvas.screenMode);
		assertTrue(GameScreen.pending);
	}

	@Test
	public void exitAdvertQuitsWithItsButtons() throws Exception {
		GameCanvas canvas = menuEntry(5);
		assertEquals(93, GameScreen.state);
		// The destroy count is taken and the request list emptied first, so the checks count only
		// this test's exits and requests.
		int destroyed = Midp.destroyed;
		Midp.platformRequests.removeAllElements();
		Midp.key(canvas, Midp.FIRE);
		assertEquals(destroyed + 1, Midp.destroyed);
		assertEquals("http://localhost/", Midp.platformRequests.elementAt(0));

		canvas = menuEntry(5);
		// The right soft key also quits, but makes no platform request, so the list still holds
		// only the first one.
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(destroyed + 2, Midp.destroyed);
		assertEquals("退出 opens nothing", 1, Midp.platformRequests.size());
	}

	@Test
	public void continueWithoutSaveSaysSo() throws Exception {
		Midp.init();
		// The store is created before it is deleted because RecordStore.deleteRecordStore throws
		// when no such store exists; either way no saved game is left.
		javax.microedition.rms.RecordStore.openRecordStore(GameCanvas.storePrefix + "Game", true).closeRecordStore();
		javax.microedition.rms.RecordStore.deleteRecordStore(GameCanvas.storePrefix + "Game");
		GameCanvas canvas = menuEntry(1);
		assertEquals(7, GameScreen.state);
		assertEquals("当前无记录", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(21, GameScreen.state);
		assertEquals(GameCanvas.MENU, canvas.state);
	}
}
