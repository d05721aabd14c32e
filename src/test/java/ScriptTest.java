/*
 * Plays map scripts through GameScreen's record runner in the headless game from Midp. script()
 * builds a full map script text around the given record lines and parses it in place of the
 * current map's objects. That text has two roles, objects 1 and 2 with ids 5 and 6, and an event
 * block bound to id 5. run() then starts that first actor's records at once, with no talking
 * needed. Tests advance with ticks or FIRE keys and read results from GameScreen's statics and
 * instance. shown() returns the text on screen: the message in state 7, otherwise the dialog's
 * first line or null.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The map scripts as the runner plays them: talking, choices, exits, chests, tasks and the event kinds. */
public class ScriptTest {

	/** the script's objects replace the map's, parsed as a map script is */
	static Actor script(String... lines) {
		GameScreen game = GameScreen.instance;
		// Clearing actors and areas first means the parse leaves only this script's two roles,
		// with none of the map's exit areas.
		game.actors = null;
		game.areas.removeAllElements();
		// Role id 5 at tile 8,4 and role id 6 at 10,8, both facing down. The given lines are
		// placed inside role 5's event block, each ended with \r\n.
		StringBuffer text = new StringBuffer("@name=测试\r\n@phaseAllStart\r\n@roleStart\r\n@objID=1\r\n@id=5\r\n@x=8\r\n@y=4\r\n@dir=down\r\n@roleEnd\r\n"
				+ "@roleStart\r\n@objID=2\r\n@id=6\r\n@x=10\r\n@y=8\r\n@dir=down\r\n@roleEnd\r\n@roleEventStart\r\n@id=5\r\n");
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]).append("\r\n");
		}
		text.append("@roleEventEnd\r\n@phaseEnd\r\n");
		// The parse runs with GameScreen.state set to 2, and the previous state is restored
		// afterwards, so the caller's state is the same after the call.
		int state = GameScreen.state;
		GameScreen.state = 2;
		game.scriptLoader.parseMapScript(text.toString(), 0);
		GameScreen.state = state;
		// Role 5 is declared first, so it is actors[0], the owner of the records.
		return (Actor) game.actors[0];
	}

	/** keys until the record is over */
	static void finish(final GameCanvas canvas) {
		// Each round in which the map has not returned presses FIRE, which ticks once, and until
		// ticks once more, so at most 100 rounds of two ticks run.
		Midp.until(canvas, 100, new Midp.Condition() {
			public boolean holds() {
				if (GameScreen.state == GameScreen.STATE_MAP) {
					return true;
				}
				Midp.key(canvas, Midp.FIRE);
				return false;
			}
		});
	}

	static Actor run(GameCanvas canvas, String... lines) {
		Actor actor = script(lines);
		// The records start straight away from the actor's own list, not through the hero talking.
		GameScreen.instance.startRecord(actor, actor.items);
		return actor;
	}

	static String shown() {
		GameScreen game = GameScreen.instance;
		// State 7 shows a message rather than a dialog, so its text comes from messageText.
		if (GameScreen.state == 7) {
			return GameScreen.messageText;
		}
		return game.dialog == null ? null : game.dialogLines[0];
	}

	static void talkToElder(GameCanvas canvas, int answer) {
		// Tile 8,5 facing 0 puts the hero just below the elder at 8,4.
		MapTest.place(8, 5, 0);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_SCRIPT, GameScreen.state);
		assertEquals("你好，年轻的驯兽师。", shown());
		Midp.key(canvas, Midp.FIRE);
		assertEquals("外面的怪物越来越多了。", shown());
		Midp.key(canvas, Midp.FIRE);
		// Dialog 12 is the choice; its first answer is selected by default, and DOWN moves to the
		// second.
		assertEquals(12, GameScreen.instance.dialog.id);
		if (answer == 1) {
			Midp.key(canvas, Midp.DOWN);
		}
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
	}

	@Test
	public void talkingToTheElderAndAnsweringBothWays() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		talkToElder(canvas, 0);
		assertEquals("太好了！去青草原找勇士吧。", shown());
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		talkToElder(canvas, 1);
		assertEquals("那真是太遗憾了。", shown());
		// After the talk the elder is left facing 2, towards the hero.
		assertEquals("the elder faces the hero", 2, GameScreen.instance.actors[0].facing);
	}

	@Test
	public void theStartRecordGivesTheFirstMonsterTheTaskAndThePoints() throws Exception {
		Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		assertEquals(1, game.activeUnits.size());
		MonsterUnit fox = (MonsterUnit) game.activeUnits.elementAt(0);
		assertEquals(0, fox.monsterId);
		assertEquals(3, fox.level);
		assertEquals("growth class", 2, fox.growthClass);
		assertEquals(1, fox.actionSlots[0][0]);
		assertEquals(1, game.tasks.size());
		assertEquals(1, ((ItemEntry) game.tasks.elementAt(0)).phaseId);
		assertTrue(GameScreen.sceneVisited[0] && GameScreen.sceneVisited[1] && !GameScreen.sceneVisited[2]);
		assertEquals(1000L, GameScreen.gold);
		assertEquals("it follows the hero", 1, game.followers.size());
		// Entering stage 1 again reloads its roles, and the one holding the phase block has no
		// records once the task is held.
		game.changeStage(1, 80, 80, 2);
		assertEquals("its phase block is gone once the task is held", null, game.currentSkill.items);
	}

	@Test
	public void theExitAreaLeadsToTheFieldAtItsTileAndFacing() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		// Tile 18,9 facing 1; one step right enters the exit area, and the 15 ticks cover the
		// transition.
		MapTest.place(18, 9, 1);
		MapTest.step(canvas, Midp.RIGHT);
		assertEquals("the transition step first", GameScreen.STATE_SCRIPT, GameScreen.state);
		Midp.ticks(canvas, 15);
		assertEquals(2, game.stageId);
		assertEquals(1, game.worldPointIndex);
		// The field is entered at tile 1,9, which at 16 pixels per tile is 16,144.
		assertEquals(16, game.currentSkill.x);
		assertEquals(144, game.currentSkill.y);
		assertEquals(1, game.currentSkill.facing);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
	}

	@Test
	public void theChestGivesItsItemOnce() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		MapTest.place(10, 7, 2);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("得到 木材", GameScreen.messageText);
		assertEquals(1, game.countItem(600));
		assertTrue(game.openedBoxIds.contains("300"));
		// The chest is removed from boxes at once, and reloading the stage does not bring it back,
		// because its id 300 is in openedBoxIds.
		assertEquals(0, game.boxes.size());
		game.changeStage(1, 80, 80, 2);
		assertEquals(0, game.boxes.size());
	}

	@Test
	public void gameWinRollsTheCreditsThenTheMainMenu() throws Exception {
		final GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		game.changeStage(3, 10 * 16, 5 * 16, 0);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("你已经完成了所有的冒险！", shown());
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		assertEquals(GameCanvas.MENU, canvas.state);
		// The win moves the canvas to MENU in state 82; the credits run for up to 600 ticks until
		// state 21.
		assertEquals(82, GameScreen.state);
		assertTrue(Midp.until(canvas, 600, new Midp.Condition() {
			public boolean holds() { return GameScreen.state == 21; }
		}));
		assertEquals(GameCanvas.MENU, canvas.state);
	}

	@Test
	public void aTimedActionHoldsItsStepAndTheTokensOfAStepStartTogether() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		// MAN_WAITING and MAN_TURN share one line with no break between them, so they start in the
		// same step. Before any tick, the turn has already set facing -1 and stage is 4.
		Actor elder = run(canvas, "@beS", "@beid=900",
				"@eid=MAN_WAITING_EVENT|@mID=5|@frame=5@eid=MAN_TURN_EVENT|@mID=5|@dir=left",
				"@eid=GET_MONEY_EVENT|@money=7", "@beE");
		assertEquals("started together", -1, elder.facing);
		assertEquals(4, elder.stage);
		long gold = GameScreen.gold;
		Midp.ticks(canvas, 3);
		// Three ticks in, the wait still holds the step, so the money event has not run.
		assertEquals("held by the wait", gold, GameScreen.gold);
		Midp.ticks(canvas, 6);
		// After nine ticks in all, the wait is over and the money event has added its 7.
		assertEquals(gold + 7, GameScreen.gold);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
	}

	@Test
	public void jumpsChecksAndDoneRecords() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		GameScreen.gold = 50;
		// Gold 50 is below 100, so record 902 runs and jumps to 903. That deletes record 900 and
		// adds 1000, giving 1050, while 901's single coin is never paid.
		run(canvas, "@beS", "@beid=900", "@eid=IS_HAVE_ENOUGH_MONEY|@a=100|@yes=901|@no=902", "@beE",
				"@beS", "@beid=901", "@eid=GET_MONEY_EVENT|@money=1", "@beE",
				"@beS", "@beid=902", "@eid=GOTO_EVENT|@a=903", "@beE",
				"@beS", "@beid=903", "@eid=DEL_EVENT_EVENT|@a=900", "@eid=GET_MONEY_EVENT|@money=1000", "@beE");
		Midp.ticks(canvas, 3);
		assertEquals("no, then GOTO", 1050L, GameScreen.gold);
		assertTrue(game.isEventDone(900));
		// Record 900 is marked done, so talking to its owner no longer reaches a branch record.
		assertNull("its owner runs no branch record by talking", game.actors[0].items);
		Actor again = script("@beS", "@beid=900", "@eid=GET_MONEY_EVENT|@money=5", "@beE");
		// A new parse skips any record already done, so findRecord(900) is null even though the
		// script defines it.
		assertNull("a done record is not loaded", again.findRecord(900));
	}

	@Test
	public void movementEventsWalkTurnPlaceAndShowRoles() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		// Role 5 walks to tile 8,2 and role 6 is placed at 3,3 facing up and then hidden. The
		// shine on role 5 comes last.
		Actor elder = run(canvas, "@beS", "@beid=900", "@eid=NPCMOVE_EVENT|@mID=5|@x=8|@y=2|@isT=T|@isF=F",
				"@eid=SET_MAN_POS_EVENT|@mID=6|@x=3|@y=3|@dir=up", "@eid=SET_MANISCANSEE_EVENT|@mID=6|@is=F",
				"@eid=SHINE_EVENT|@mID=5", "@beE");
		Midp.ticks(canvas, 4);
		assertEquals(3, elder.stage);
		Midp.ticks(canvas, 10);
		// Tile row 2 is pixel 32, and tile column 3 below is pixel 48.
		assertEquals(32, elder.y);
		Actor other = (Actor) game.actors[1];
		assertEquals(48, other.x);
		assertEquals(0, other.facing);
		assertFalse(other.active);
		// After fourteen ticks the shine still holds at step 10, and the map returns within 40
		// more ticks.
		assertEquals("the shine holds its step", 10, elder.stage);
		assertTrue(Midp.until(canvas, 40, new Midp.Condition() {
			public boolean holds() { return GameScreen.state == GameScreen.STATE_MAP; }
		}));
	}

	@Test
	public void mapEventsChangeRolesSpritesFlightAndDarkness() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		run(canvas, "@beS", "@beid=900", "@eid=DEL_ROLL_EVENT|@a=6", "@eid=CHANGEMAPMAN_EVENT|@mID=5|@mapManID=2",
				"@eid=SET_FLY_EVENT|@a=true", "@eid=SET_SHADOW_SCREEN|@a=true", "@eid=MOVIE_ON",
				"@eid=DEL_MAP_ROLE_EVENT|@a=7|@mapID=1", "@eid=CHANGEHEAD_EVENT|@mID=5|@path=/cg.png", "@beE");
		Midp.ticks(canvas, 16);
		assertFalse(game.actors[1].active);
		assertEquals(2, game.actors[0].objId);
		assertTrue(game.flying);
		assertTrue(game.shadowScreen);
		assertTrue(game.movieMode);
		// Removed roles are keyed as map id * role id, so map 1 role 7 is "1*7".
		assertTrue(game.removedRoleKeys.contains("1*7"));
		assertEquals("the portrait of the role's new sprite", "/cg.png", game.heads.get("2"));
		game.changeStage(1, 80, 80, 2);
		// Role 7 of map 1 is inactive when stage 1 loads, because its key is in removedRoleKeys;
		// the darkened screen does not survive the stage change.
		assertFalse("removed roles stay removed", game.actors[2].active);
		assertFalse(game.shadowScreen);
		run(canvas, "@beS", "@beid=901", "@eid=RECOVER_MAP_ROLE_EVENT|@a=7|@mapID=1", "@eid=MOVIE_OFF", "@beE");
		Midp.ticks(canvas, 2);
		assertFalse(game.removedRoleKeys.contains("1*7"));
		assertFalse(game.movieMode);
	}

	@Test
	public void taskEventsAndThePhaseBlocksThatFollowThem() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		game.changeStage(2, 16, 144, 1);
		// While task 1 is open, stage 2's first actor starts with record 200; once the task is
		// finished it has 210 instead.
		assertEquals("the fight NPC of the unfinished task", "200", game.actors[0].items.elementAt(0));
		run(canvas, "@beS", "@beid=900", "@eid=FINISH_TASK_EVENT|@a=1", "@beE");
		Midp.ticks(canvas, 2);
		assertTrue(game.findTask(1).finished);
		game.changeStage(2, 16, 144, 1);
		assertEquals("210", game.actors[0].items.elementAt(0));
		run(canvas, "@beS", "@beid=901", "@eid=ALL_FINISH_TASK_EVENT|@a=1", "@eid=DEL_TASK_EVENT|@a=1", "@beE");
		Midp.ticks(canvas, 2);
		// ALL_FINISH_TASK followed by DEL_TASK removes task 1 entirely, so findTask returns null.
		assertNull(game.findTask(1));
	}

	@Test
	public void goodsEvents() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		// Item 0 twice, then one lost, leaves one stack holding one. Item 100 twice gives two
		// separate entries. Gold 1000 - 300 leaves 700. "6&100" becomes drop row {6, 100} of
		// monster template 4, and ADD_SW 3 sets cellValues[0] to 3.
		run(canvas, "@beS", "@beid=900", "@eid=GET_ITEM_EVENT|@itemID=0", "@eid=GET_ITEM_EVENT|@itemID=0", "@eid=GET_ITEM_EVENT|@itemID=100",
				"@eid=GET_ITEM_EVENT|@itemID=100", "@eid=LOST_ITEM_EVENT|@itemID=0", "@eid=LOSE_MONEY|@a=300",
				"@eid=SET_MONSTER_ITEM_ARRAY|@mID=4|@item=6&100", "@eid=ADD_SW_EVENT|@a=3", "@beE");
		finish(canvas);
		assertEquals("herbs stack", 1, game.getItems(0).size());
		assertEquals(1, game.countItem(0));
		assertEquals("equipment does not", 2, game.getItems(1).size());
		assertEquals(700L, GameScreen.gold);
		assertArrayEquals(new int[] { 6, 100 }, MonsterUnit.monsterTemplates[4].dropTable[0]);
		assertEquals(3, game.cellValues[0]);
		// LOST_ITEM_ALL clears every item 100, and DEL_DIF_ITEM with 0&1 takes the last item 0.
		run(canvas, "@beS", "@beid=901", "@eid=LOST_ITEM_ALL_EVENT|@itemID=100", "@eid=DEL_DIF_ITEM|@a=0&1", "@beE");
		Midp.ticks(canvas, 2);
		assertEquals(0, game.countItem(100));
		assertEquals(0, game.countItem(0));
	}

	@Test
	public void monsterEvents() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		// Monster 2 is gained at level 1 and 200 exp lifts the fox from level 3 to 4. After that,
		// one active unit and two reserve monsters are expected.
		run(canvas, "@beS", "@beid=900", "@eid=GET_MONSTER_EVENT|@mID=2|@level=1|@magic=|@attackID=|@grate=0",
				"@eid=ADD_EXP_EVENT|@a=200", "@eid=REMOVE_MONSTER_EVENT|@a=2", "@eid=ADD_BACKMAN_EVENT|@a=3", "@beE");
		finish(canvas);
		assertEquals(1, game.activeUnits.size());
		assertEquals(4, ((MonsterUnit) game.activeUnits.elementAt(0)).level);
		assertEquals(2, game.reserveMonsters.size());
		assertTrue(GameScreen.monsterSeen[2]);
		MonsterUnit fox = (MonsterUnit) game.activeUnits.elementAt(0);
		// The fox is marked dead at 1 hp, so ALL_ALIVE is seen both reviving it and filling its hp
		// to hpMax.
		fox.hp = 1;
		fox.alive = false;
		run(canvas, "@beS", "@beid=901", "@eid=RECOVER_MONSTER_EVENT|@a=2", "@eid=DEL_BACKMAN_EVENT|@a=3", "@eid=ALL_ALIVE_EVENT",
				"@eid=LOSE_MONSTER|@a=0", "@beE");
		Midp.ticks(canvas, 2);
		assertEquals(1, game.activeUnits.size());
		// Monster 2 is brought back and the fox is lost, so monster 2 is the only active unit.
		assertEquals(2, ((MonsterUnit) game.activeUnits.elementAt(0)).monsterId);
		assertTrue(fox.alive);
		assertEquals(fox.hpMax, fox.hp);
		assertEquals(0, game.reserveMonsters.size());
		run(canvas, "@beS", "@beid=902", "@eid=DEL_ALL_MONSTER_EVENT", "@eid=INIT_MONSTER_VIEW", "@beE");
		Midp.ticks(canvas, 2);
		assertEquals(0, game.activeUnits.size());
		// DEL_ALL_MONSTER empties the team, and INIT_MONSTER_VIEW clears the seen flags.
		assertFalse(GameScreen.monsterSeen[2]);
	}

	@Test
	public void checkEventsBranchYesAndNo() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		String[] checks = { "IS_HAVE_MONSTER|@a=0", "IS_HAVE_LEVEL_MONSTER|@a=3", "IS_HAVE_ENOUGH_MONSTER_COUNT|@a=1",
				"IS_ALLLEVEL_FINE|@a=3", "IS_HAVE_ENOUGH_SW|@a=0", "IS_HAVE_PERCENT_VIEW|@a=10", "IS_HAVE_ITEM|@a=0",
				"IS_HAVE_COUNT_ITEM|@a=0|@count=1", "IS_HAVE_DIF_ITEM|@a=0&1" };
		// The item checks are expected to fail at this point; every other check passes.
		boolean[] expected = { true, true, true, true, true, true, false, false, false };
		for (int i = 0; i < checks.length; i++) {
			long gold = GameScreen.gold;
			// Yes leads to 901, worth 1 gold, and no leads to 902, worth 2, so the change in gold
			// shows which branch ran.
			run(canvas, "@beS", "@beid=900", "@eid=" + checks[i] + "|@yes=901|@no=902", "@beE",
					"@beS", "@beid=901", "@eid=GET_MONEY_EVENT|@money=1", "@beE",
					"@beS", "@beid=902", "@eid=GET_MONEY_EVENT|@money=2", "@beE");
			Midp.ticks(canvas, 2);
			assertEquals(checks[i], expected[i] ? gold + 1 : gold + 2, GameScreen.gold);
		}
	}

	@Test
	public void effectEventsPlayAndEnd() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		run(canvas, "@beS", "@beid=900", "@eid=STARTQUAKE_EVENT", "@eid=FLASH_SCREEN_EVENT", "@eid=DAOGUANG_EVENT",
				"@eid=EFFECT_EVENT|@a=2", "@eid=SET_ANI_PLAY|@ani=/effect/hit.ani|@actID=0|@x=50|@y=60|@count=2", "@eid=STOPQUAKE_EVENT", "@beE");
		Midp.tick(canvas);
		assertTrue(game.quake);
		// One tick starts the quake and a screen transition; twelve more end the transition while
		// the runner is still in the script.
		assertNotNull(game.transition);
		Midp.ticks(canvas, 12);
		assertNull(game.transition);
		// effectX comes from SET_ANI_PLAY's @x of 50.
		assertEquals(50, game.effectX);
		assertEquals(GameScreen.STATE_SCRIPT, GameScreen.state);
		Midp.ticks(canvas, 20);
		assertNull(game.effectAni);
		// Twenty more ticks finish the two-count animation and reach STOPQUAKE, which returns to
		// the map.
		assertFalse(game.quake);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
	}

	@Test
	public void dialogEventsWaitForAKey() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		run(canvas, "@beS", "@beid=900", "@eid=SPEAK_EVENT|@isTurn=F|@blackScreen|@mID=5|@str=黑屏上的话", "@eid=BLACKSCREEN_EVENT|@str=黑屏",
				"@eid=AUTOHINT_EVENT|@str=提示", "@beE");
		MessageEntry speech = (MessageEntry) game.dialog;
		// isTurn=F clears turnToHero, and the bare @blackScreen flag sets blackScreen.
		assertFalse(speech.turnToHero);
		assertTrue(speech.blackScreen);
		Midp.ticks(canvas, 5);
		assertEquals("黑屏上的话", shown());
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		// The black screen text shows as dialog 56 and the hint as dialog 5, each reached by a
		// FIRE.
		assertEquals(56, game.dialog.id);
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		assertEquals(5, game.dialog.id);
		// The hint closes on its own within 70 ticks, without a key.
		Midp.ticks(canvas, 70);
		assertEquals("a hint closes by itself", GameScreen.STATE_MAP, GameScreen.state);
	}

	@Test
	public void flowEventsOpenMapPointsAndEndTheGame() throws Exception {
		GameCanvas canvas = Midp.newGamePlayed();
		run(canvas, "@beS", "@beid=900", "@eid=OPEN_MAPPOINT_EVENT|@a=2", "@eid=SHOW_MONSTER_EVENT|@a=5", "@eid=GAME_OVER_EVENT", "@beE");
		Midp.tick(canvas);
		assertTrue(GameScreen.sceneVisited[2]);
		assertTrue(GameScreen.monsterSeen[5]);
		Midp.tick(canvas);
		// GAME_OVER_EVENT sends the canvas to MENU in state 21 on the tick after the flags are
		// set.
		assertEquals(GameCanvas.MENU, canvas.state);
		assertEquals(21, GameScreen.state);
	}
}
