/*
 * Checks the save store named storePrefix + "Game" along three routes: a village NPC's script, a
 * save event run straight through ScriptTest, and SaveManager's save and load called by hand. The
 * in-memory record store manager from Midp is static and outlives each test, so clearSave runs
 * first every time to leave the store empty. records() turns a save into a count that can be
 * asserted. The continue test reads the save through the main menu of a fresh run. The
 * field-for-field test reloads into the same GameScreen after initGameData.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving through the village NPC and continuing in a new run. */
public class SaveTest {

	static void clearSave() throws Exception {
		// Midp.init() comes first because RecordStore goes through the emulator's record store
		// manager, which init installs.
		Midp.init();
		// Opening with create true makes the store exist, so deleteRecordStore cannot throw on a
		// missing store. The final open leaves it present and empty.
		RecordStore.openRecordStore(GameCanvas.storePrefix + "Game", true).closeRecordStore();
		RecordStore.deleteRecordStore(GameCanvas.storePrefix + "Game");
		RecordStore.openRecordStore(GameCanvas.storePrefix + "Game", true).closeRecordStore();
	}

	static int records() throws Exception {
		// Create true means a missing store counts as zero records rather than an error. The store
		// is closed before the count is returned.
		RecordStore store = RecordStore.openRecordStore(GameCanvas.storePrefix + "Game", true);
		int n = store.getNumRecords();
		store.closeRecordStore();
		return n;
	}

	@Test
	public void theVillageNpcSavesAndSaysSo() throws Exception {
		clearSave();
		GameCanvas canvas = Midp.newGamePlayed();
		// Playing the start record writes nothing, so any record after this comes from the NPC.
		assertEquals(0, records());
		// Tile 5,8 facing -1, beside the NPC that saves.
		MapTest.place(5, 8, -1);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("我来帮你记录进度。", ScriptTest.shown());
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		assertEquals("游戏已经保存", GameScreen.messageText);
		// One save is one record.
		assertEquals(1, records());
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
	}

	@Test
	public void continueRestoresThePlayedGame() throws Exception {
		clearSave();
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		MonsterUnit fox = (MonsterUnit) game.activeUnits.elementAt(0);
		// Its action list {5} and last argument 1 come back after loading as actionSlots[0][0] and
		// growthClass.
		MonsterUnit rock = game.createMonster(3, 4, new int[] { 5 }, -1, 1);
		game.addMonster(rock);
		// The deputy link is checked after loading by the rock's serial, not by object identity.
		game.addDeputy(fox, rock);
		fox.displayName = "阿狐";
		ItemConfig sword = game.createItem(100);
		sword.useCount = 33;
		sword.forgeStones.addElement(game.createItem(700));
		fox.weapon = sword;
		// Slot 4's equipment index is looked up rather than fixed, and the same lookup reads it
		// back after loading.
		fox.equipment[MonsterUnit.indexOfEquipSlot(fox, 4)] = game.createItem(401);
		// Stats are refreshed after the gear is fitted, so the attack and hp captured below
		// include the weapon and item 401.
		MonsterUnit.refreshStats(fox);
		// Seven below max, so a load that restored hp to full would show up as a difference.
		fox.hp = fox.hpMax - 7;
		// Two of item 0 and one of item 500; after loading, countItem must give 2 and 1.
		game.addItemReward(game.createItem(0));
		game.addItemReward(game.createItem(0));
		game.addItemReward(game.createItem(500));
		GameScreen.gold = 4321;
		game.findTask(1).finished = true;
		game.deleteEvent(200);
		game.openedBoxIds.addElement("300");
		GameScreen.sceneVisited[2] = true;
		game.setRoleRemoved(1, 8, true);
		HouseMenu.addItem(game.createItem(600), true);
		MonsterUnit pet = game.createMonster(2, 3, new int[] { 26 }, -1, 0);
		pet.training = true;
		HouseMenu.petStorage.addElement(pet);
		// Set true before saving and false before loading, so only the save can bring it back to
		// true.
		GameScreen.pending = true;
		game.changeStage(2, 7 * 16, 7 * 16, 1);
		// A record whose single event saves at the stage just entered: stage 2, point 1, pixel
		// 112,112, facing 1.
		ScriptTest.run(canvas, "@beS", "@beid=999", "@eid=SAVE_GAME_EVENT", "@beE");
		assertEquals("游戏已经保存", GameScreen.messageText);
		// Taken after the save, since saving could still change them.
		int foxAttack = fox.attack, foxHp = fox.hp, foxHpMax = fox.hpMax, foxLevel = fox.level, foxSerial = fox.serial;
		int rockSerial = rock.serial;

		GameScreen.pending = false;
		// A fresh run that picks main menu entry 1, which loads the save.
		canvas = StartupTest.menuEntry(1);
		game = GameScreen.instance;
		assertEquals(GameCanvas.PLAY, canvas.state);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		assertEquals(2, game.stageId);
		assertEquals(1, game.worldPointIndex);
		assertEquals(7 * 16, game.currentSkill.x);
		assertEquals(7 * 16, game.currentSkill.y);
		assertEquals(1, game.currentSkill.facing);
		assertEquals("followers", 2, game.followers.size());
		assertEquals(2, game.activeUnits.size());
		fox = (MonsterUnit) game.activeUnits.elementAt(0);
		rock = (MonsterUnit) game.activeUnits.elementAt(1);
		assertEquals("阿狐", fox.displayName);
		assertEquals(foxLevel, fox.level);
		assertEquals(foxHp, fox.hp);
		assertEquals(foxHpMax, fox.hpMax);
		assertEquals(foxAttack, fox.attack);
		assertEquals(foxSerial, fox.serial);
		assertEquals(1, fox.actionSlots[0][0]);
		assertEquals(5, rock.actionSlots[0][0]);
		assertEquals(1, rock.growthClass);
		assertEquals(100, fox.weapon.itemId);
		assertEquals(33, fox.weapon.useCount);
		assertEquals(1, fox.weapon.forgeStones.size());
		assertEquals(401, fox.equipment[MonsterUnit.indexOfEquipSlot(fox, 4)].itemId);
		assertEquals(1, fox.deputies.size());
		// Each deputy entry is an int array, and index 1 holds the deputy's serial.
		assertEquals(rockSerial, ((int[]) fox.deputies.elementAt(0))[1]);
		assertEquals(1, game.partners.size());
		assertEquals(2, game.countItem(0));
		assertEquals(1, game.countItem(500));
		assertEquals(4321L, GameScreen.gold);
		assertTrue(game.findTask(1).finished);
		assertTrue(game.isEventDone(200));
		assertTrue(game.openedBoxIds.contains("300"));
		assertTrue(GameScreen.sceneVisited[2]);
		assertTrue(game.removedRoleKeys.contains("1*8"));
		assertEquals(1, ((ItemConfig) HouseMenu.storageLists[6].elementAt(0)).useCount);
		assertEquals(1, HouseMenu.petStorage.size());
		MonsterUnit stored = (MonsterUnit) HouseMenu.petStorage.elementAt(0);
		assertTrue(stored.training);
		assertEquals(26, stored.actionSlots[0][0]);
		assertTrue("the music setting", GameScreen.pending);
		// With task 1 finished, stage 2's fight NPC carries record 210 instead of 200.
		assertEquals("the fight NPC's record is gone", "210", game.actors[0].items.elementAt(0));
	}

	@Test
	public void theSaveReadsBackFieldForField() throws Exception {
		clearSave();
		GameCanvas canvas = Midp.newGamePlayed();
		GameScreen game = GameScreen.instance;
		MonsterUnit fox = (MonsterUnit) game.activeUnits.elementAt(0);
		fox.exp = 17;
		fox.producing = true;
		fox.productName = "木剑";
		fox.productionTicks = 3;
		fox.hitFlags[1] = true;
		GameScreen.settingInts[2] = 9;
		GameScreen.multiplier = 3;
		GameScreen.levelScale = 4;
		GameScreen.monsterSeen[5] = true;
		game.cellValues[0] = 12;
		game.flagString = "旗";
		game.setHead(1, "/cg.png");
		// Written false into the save, then set true before loading, so reading false back proves
		// it was stored.
		Alerts.enabled = false;
		// The load runs on the empty store clearSave left. The store is then deleted, so
		// save(false) writes it fresh from this state.
		new SaveManager(game, canvas).load();
		RecordStore.deleteRecordStore(GameCanvas.storePrefix + "Game");
		new SaveManager(game, canvas).save(false);
		// Twenty-three values, with index 22 being the static nextSerial.
		int[] before = { fox.hp, fox.maxHp, fox.hpMax, fox.attack, fox.maxAttack, fox.critical, fox.maxCritical, fox.defense, fox.maxDefense,
				fox.magicDefense, fox.maxMagicDefense, fox.agility, fox.maxAgility, fox.intelligence, fox.maxIntelligence, fox.mp, fox.mpMax, fox.maxMp,
				fox.expToNextLevel, fox.skillCount, fox.growthClass, fox.serial, MonsterUnit.nextSerial };

		// Every saved static is changed away from its saved value, so equality after loading shows
		// it came from the store.
		GameScreen.settingInts = new int[4];
		GameScreen.multiplier = 0;
		GameScreen.levelScale = 0;
		GameScreen.monsterSeen[5] = false;
		Alerts.enabled = true;
		// initGameData rebuilds the game data, so the fox is fetched again below instead of
		// reusing the old reference.
		game.initGameData();
		new SaveManager(game, canvas).load();
		fox = (MonsterUnit) game.activeUnits.elementAt(0);
		int[] after = { fox.hp, fox.maxHp, fox.hpMax, fox.attack, fox.maxAttack, fox.critical, fox.maxCritical, fox.defense, fox.maxDefense,
				fox.magicDefense, fox.maxMagicDefense, fox.agility, fox.maxAgility, fox.intelligence, fox.maxIntelligence, fox.mp, fox.mpMax, fox.maxMp,
				fox.expToNextLevel, fox.skillCount, fox.growthClass, fox.serial, before[22] };
		assertArrayEquals(before, after);
		assertEquals(17, fox.exp);
		assertTrue(fox.producing && fox.hitFlags[1]);
		assertEquals("木剑", fox.productName);
		assertEquals(3, fox.productionTicks);
		assertEquals(9, GameScreen.settingInts[2]);
		assertEquals(3, GameScreen.multiplier);
		assertEquals(4, GameScreen.levelScale);
		assertTrue(GameScreen.monsterSeen[5]);
		assertEquals(12, game.cellValues[0]);
		assertEquals("旗", game.flagString);
		assertEquals("/cg.png", game.heads.get("1"));
		assertFalse(Alerts.enabled);
		// Set back at once, because the flag is static and other tests expect alerts on.
		Alerts.enabled = true;
		// A value of 1 is expected after the load.
		assertEquals("the tier counts", 1, canvas.scoreA);
	}
}
