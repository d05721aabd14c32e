/*
 * Checks the map side of play: a new game's start, loading stages and their records, walking and
 * collision, the camera, the drawing order, wandering characters, path finding, encounter counting
 * and the game menu's music and help entries. step() and place() are also used by other test
 * classes, and both act on GameScreen.instance, so a game must be started before they run.
 * Positions are pixels, 16 to a tile, so place(col, row) and many asserts multiply tile indices by
 * 16.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** New game, map loading, drawing, walking, characters, encounters and the game menu on the map. */
public class MapTest {

	/** holds a direction until the hero has made one step */
	static void step(GameCanvas canvas, int key) {
		// One tick starts the step, more ticks follow while stepLeft is positive, at most eight,
		// and the tick after the release lets the game see the key let go.
		canvas.keyPressed(key);
		Midp.tick(canvas);
		for (int i = 0; i < 8 && GameScreen.instance.stepLeft > 0; i++) {
			Midp.tick(canvas);
		}
		canvas.keyReleased(key);
		Midp.tick(canvas);
	}

	static void place(int col, int row, int dir) {
		GameScreen game = GameScreen.instance;
		// The hero is moved directly by tile, and refreshView updates what depends on his
		// position, such as the camera.
		game.currentSkill.x = col * 16;
		game.currentSkill.y = row * 16;
		game.currentSkill.facing = dir;
		GameScreen.refreshView();
	}

	@Test
	public void newGameEntersTheFirstMapAtItsStart() throws Exception {
		GameCanvas canvas = Midp.newGame();
		GameScreen game = GameScreen.instance;
		assertEquals(GameCanvas.PLAY, canvas.state);
		assertNull("the menu is released", MenuScreen2.instance);
		assertEquals(1, game.stageId);
		assertEquals("新手村", game.mapName);
		assertEquals(80, game.currentSkill.x);
		assertEquals(80, game.currentSkill.y);
		assertEquals(2, game.currentSkill.facing);
		assertEquals(3, GameScreen.sceneVisited.length);
		assertEquals(11, HouseMenu.storageLists.length);
		assertNotNull(game.activeUnits);
		assertNotNull(game.tasks);
		// The first map's start record runs at once, so the state is STATE_SCRIPT, not STATE_MAP.
		assertEquals("the start record runs at once", GameScreen.STATE_SCRIPT, GameScreen.state);
	}

	@Test
	public void loadingAMapClearsTheLastOneAndAttachesItsRecords() throws Exception {
		Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		// Stage 2 is loaded first so that loading stage 1 must clear its encounter table and
		// background path.
		game.changeStage(2, 16, 144, 1);
		assertEquals(2, game.encounterTable.size());
		assertEquals("/bg/field.png", game.customBgPath);
		game.changeStage(1, 80, 80, 2);
		assertEquals(4, game.actors.length);
		assertEquals(1, game.spriteActors.length);
		assertEquals(1, game.areas.size());
		assertEquals(1, game.boxes.size());
		assertEquals("no encounters in the village", 0, game.encounterTable.size());
		assertNull(game.customBgPath);
		assertTrue(game.noEncounters);
		// Actor records carry their item lists as strings.
		assertEquals("100", game.actors[0].items.elementAt(0));
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
	}

	@Test
	public void heroWalksOneTileAStepWithTheWalkAnimation() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		int x = game.currentSkill.x;
		canvas.keyPressed(Midp.RIGHT);
		Midp.tick(canvas);
		Midp.tick(canvas);
		assertEquals("walk side", 7, game.currentSkill.lastIndex);
		assertEquals(1, game.currentSkill.facing);
		canvas.keyReleased(Midp.RIGHT);
		// Six more ticks complete a full 16-pixel step though the key was let go after two.
		Midp.ticks(canvas, 6);
		assertEquals("a whole tile even when the key is let go", x + 16, game.currentSkill.x);
		assertEquals("stand side", 3, game.currentSkill.lastIndex);
	}

	@Test
	public void wallsEdgesAndCharactersStopTheHero() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		place(1, 3, 2);
		step(canvas, Midp.LEFT);
		// At column 1 the step left is blocked and x stays 16, but the facing still turns to -1.
		assertEquals("a wall", 16, game.currentSkill.x);
		assertEquals("he turns", -1, game.currentSkill.facing);
		place(8, 5, 2);
		step(canvas, Midp.UP);
		assertEquals("the elder stands at (8,4)", 80, game.currentSkill.y);
		assertEquals(0, game.currentSkill.facing);
		// On the 20-column map x 304 is the last valid tile and 320 is off the map.
		assertTrue(game.isAreaValid(19 * 16, 0));
		assertFalse(game.isAreaValid(20 * 16, 0));
		// The raw return values of canPlaceAt and canStep are pinned for four positions, so a
		// change in their codes shows here.
		assertEquals(1, game.canPlaceAt(-2, 80, 14, 15, game.currentSkill));
		assertEquals(1, game.canStep(0, 16, 80, 16, game.currentSkill));
		assertEquals(2, game.canStep(1, 16, 7 * 16, 4 * 16, game.currentSkill));
		assertEquals(0, game.canStep(2, 16, 80, 80, game.currentSkill));
	}

	@Test
	public void cameraFollowsTheHeroAndStaysOnTheMap() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		// At x 80 the camera stays at 0. At column 10 the hero's centre is 168, 160 plus 8, and
		// the camera is 120 less, 48; a step right gives 64. At column 18 the same rule would give
		// 176, so the camera is clamped to 320 minus 240, 80.
		assertEquals(0, game.cameraX());
		place(10, 10, 1);
		assertEquals(168 - 120, game.cameraX());
		step(canvas, Midp.RIGHT);
		assertEquals(184 - 120, game.cameraX());
		place(18, 10, 1);
		assertEquals("clamped to the map's right edge", 320 - 240, game.cameraX());
	}

	@Test
	public void drawsBaseLayerCharactersThenTheTopLayer() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		place(5, 5, 2);
		Image frame = Midp.frame(canvas);
		assertEquals("grass", 0x46a046, Midp.pixel(frame, 30, 100));
		assertEquals("the wall", 0x6e6e6e, Midp.pixel(frame, 8, 40));
		// ORing the sampled colour with 2 makes the check ignore whether that bit is set.
		assertEquals("the hero", 0x325ade, Midp.pixel(frame, 88, 84) | 0x2);
		place(15, 16, 2);
		frame = Midp.frame(canvas);
		// The tile's screen x is its map x minus the camera plus 8 for its centre; the tree colour
		// there shows the top layer is drawn over the hero.
		int x = 15 * 16 - game.cameraX() + 8;
		assertEquals("the tree top covers the hero", 0x145a14, Midp.pixel(frame, x, 16 * 16 + 8));
	}

	@Test
	public void wanderingRolesWalkAndStopWhileAScriptOrMenuIsOpen() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		Actor walker = (Actor) game.actors[3];
		assertEquals(1, walker.stage);
		int x = walker.x;
		// Seventy ticks let actor 3 wander; with the game menu open, 40 ticks change neither its x
		// nor its frameCounter.
		Midp.ticks(canvas, 70);
		assertTrue("it wandered", walker.x != x);
		Midp.key(canvas, Midp.LEFT_SOFT);
		assertEquals(GameScreen.STATE_GAME_MENU, GameScreen.state);
		x = walker.x;
		int counter = walker.frameCounter;
		Midp.ticks(canvas, 40);
		assertEquals(x, walker.x);
		assertEquals(counter, walker.frameCounter);
	}

	@Test
	public void pathFinderGoesRoundAWall() throws Exception {
		Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		game.changeStage(2, 12 * 16, 5 * 16, 1);
		// findPath returns tile pairs with the goal first; the 10-cell path bends round the wall
		// and no cell lies in it.
		int[][] path = new PathFinder(game, game.currentSkill).findPath(12, 5, 16, 5);
		assertEquals("round the top of the wall (column 14, rows 3 to 8)", 10, path.length);
		assertArrayEquals(new int[] { 16, 5 }, path[0]);
		for (int i = 0; i < path.length; i++) {
			assertFalse(path[i][0] == 14 && path[i][1] >= 3 && path[i][1] <= 8);
		}
		// A straight run of 17 columns gives 17 cells, so steps past the eighth cost the same as
		// the earlier ones.
		int[][] far = new PathFinder(game, game.currentSkill).findPath(1, 1, 18, 1);
		assertEquals("costs past the eighth step are still counted right", 17, far.length);
	}

	@Test
	public void stepsOnAnOpenMapCountTowardsAnEncounter() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		// A step in the village does not count; on stage 2, with encounterAt set to 3, the third
		// step starts a battle.
		step(canvas, Midp.DOWN);
		assertEquals("no encounters in the village", 0, game.encounterSteps);
		game.changeStage(2, 5 * 16, 10 * 16, 1);
		game.encounterAt = 3;
		step(canvas, Midp.RIGHT);
		assertEquals(1, game.encounterSteps);
		step(canvas, Midp.RIGHT);
		step(canvas, Midp.RIGHT);
		assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
	}

	@Test
	public void gameMenuOpensMusicAndHelpAndComesBack() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		Midp.key(canvas, Midp.LEFT_SOFT);
		// The two entries above the start lead to states 80 and 78; RIGHT_SOFT leaves the first
		// and FIRE the second after one frame is drawn.
		Midp.keys(canvas, new int[] { Midp.UP, Midp.UP, Midp.FIRE });
		assertEquals(80, GameScreen.state);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		Midp.key(canvas, Midp.LEFT_SOFT);
		Midp.keys(canvas, new int[] { Midp.UP, Midp.FIRE });
		assertEquals(78, GameScreen.state);
		Midp.frame(canvas);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		// Opening the game menu and closing it with RIGHT_SOFT returns to the map.
		Midp.key(canvas, Midp.LEFT_SOFT);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
	}
}
