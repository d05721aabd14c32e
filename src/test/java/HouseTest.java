/*
 * Drives the game through key presses on a played-in canvas to check the house: entering it from
 * the game menu, its view and pet sprites, moving materials between the bag and house storage,
 * storing and taking out pets, and pet production and training. Each test starts with play(),
 * which fills the static canvas and game fields that every helper reads, so play() must run before
 * enter(), menu(), home() or petTask(). The helpers count DOWN presses from the top of each list,
 * so they depend on the order of the menu entries. Results are read from static state such as
 * GameScreen.state, HouseMenu.currentMode and HouseMenu.storageLists.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The house: its view, the storage of materials and items, the pets and their production. */
public class HouseTest {
	/**
	 * Set by play() and shared by all helpers of this class.
	 */
	static GameCanvas canvas;
	static GameScreen game;

	static void play() throws Exception {
		canvas = Midp.newGamePlayed();
		game = GameScreen.instance;
	}

	static void enter() {
		// The left soft key opens the game menu, and two DOWN presses reach the third entry; the
		// assert stops the test here if that entry does not lead to STATE_HOUSE.
		Midp.key(canvas, Midp.LEFT_SOFT);
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.DOWN, Midp.FIRE });
		assertEquals(GameScreen.STATE_HOUSE, GameScreen.state);
	}

	/** the house menu entry, then the entry of the menu it opens */
	static void menu(int first, int second) {
		// FIRE opens the house menu from the house view, first DOWN presses pick an entry, the
		// next FIRE opens its own menu, and second DOWN presses choose within it; menu(1, 2), for
		// example, takes the second house entry and the third entry of its menu, which petTask
		// expects to be mode 8.
		Midp.key(canvas, Midp.FIRE);
		for (int i = 0; i < first; i++) {
			Midp.key(canvas, Midp.DOWN);
		}
		Midp.key(canvas, Midp.FIRE);
		for (int i = 0; i < second; i++) {
			Midp.key(canvas, Midp.DOWN);
		}
		Midp.key(canvas, Midp.FIRE);
	}

	/** back to the house view */
	static void home() {
		// FIRE dismisses a message and RIGHT_SOFT steps back otherwise, repeated until currentMode
		// is 0; the bound of ten presses keeps a screen that never returns from looping forever,
		// and the assert then fails the test.
		for (int i = 0; i < 10 && HouseMenu.currentMode != 0; i++) {
			Midp.key(canvas, GameScreen.state == GameScreen.STATE_MESSAGE ? Midp.FIRE : Midp.RIGHT_SOFT);
		}
		assertEquals(0, HouseMenu.currentMode);
	}

	static void closeMessages() {
		// Stops as soon as the state leaves STATE_MESSAGE, so it is harmless when no message is
		// open.
		for (int i = 0; i < 10 && GameScreen.state == GameScreen.STATE_MESSAGE; i++) {
			Midp.key(canvas, Midp.FIRE);
		}
	}

	static MonsterUnit stored(int id, int skill) {
		// A skill of 0 passes null, giving a pet with no production skill; the pet is added
		// straight to pet storage without going through the menus.
		MonsterUnit pet = game.createMonster(id, 2, skill > 0 ? new int[] { skill } : null, -1, 0);
		HouseMenu.petStorage.addElement(pet);
		return pet;
	}

	@Test
	public void theHouseShowsItsPetsAndLetsTheHeroOutAsHeWas() throws Exception {
		play();
		stored(2, 0);
		stored(3, 0);
		// Recorded so the test can check that leaving the house puts the hero back where and how
		// he stood.
		int x = game.currentSkill.x;
		int facing = game.currentSkill.facing;
		enter();
		assertEquals(0, HouseMenu.currentMode);
		assertEquals(2, HouseMenu.petSprites.size());
		Midp.ticks(canvas, 5);
		Image frame = Midp.frame(canvas);
		assertEquals("the house", 0x966432, Midp.pixel(frame, 30, 30));
		Actor pet = (Actor) HouseMenu.petSprites.elementAt(0);
		assertEquals("a monster sprite", 3, pet.kind);
		assertEquals(2, pet.monsterId);
		// The badge is sampled above the sprite: its screen y minus the top bound of the current
		// animation frame and 20 more, then 8 pixels into the badge in both directions.
		assertEquals("its badge: idle", 0xf0d228, Midp.pixel(frame, pet.screenX - 8 + 8, pet.screenY - Animation.getBounds(MonsterUnit.createSprite(2, game), pet.lastIndex, pet.matchCount)[1] - 20 + 8) | 0);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		assertEquals(0, HouseMenu.petSprites.size());
		assertEquals(x, game.currentSkill.x);
		assertEquals(facing, game.currentSkill.facing);
	}

	@Test
	public void materialsGoIntoTheStorageAndComeOut() throws Exception {
		play();
		ItemConfig wood = game.createItem(600);
		wood.useCount = 5;
		game.addItemReward(wood);
		enter();
		// menu(0, 0) opens the bag in storing mode, which canStore shows.
		menu(0, 0);
		assertEquals("放入资源: the bag", GameScreen.STATE_ITEMS, GameScreen.state);
		assertTrue(GameScreen.currentScreen.canStore);
		assertEquals("on 生产原料", 6, GameScreen.currentScreen.typeIds[GameScreen.currentScreen.itemCursor]);
		// FIRE enters the category and a second FIRE opens the popup of its first item.
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.FIRE });
		assertEquals("放入家宅", GameScreen.currentScreen.options[0]);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("已放入家宅仓库", GameScreen.messageText);
		assertEquals(0, game.getItems(6).size());
		// The whole stack of five moves into storageLists[6], leaving the bag's category 6 empty.
		assertEquals(5, ((ItemConfig) HouseMenu.storageLists[6].elementAt(0)).useCount);
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.RIGHT_SOFT });
		assertEquals("back in the house", GameScreen.STATE_HOUSE, GameScreen.state);

		// The second house entry opens the take-out mode, 4.
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.FIRE });
		assertEquals("取出资源", 4, HouseMenu.currentMode);
		// Six RIGHT presses move the storage category cursor to the material before two FIREs
		// choose it.
		for (int i = 0; i < 6; i++) {
			Midp.key(canvas, Midp.RIGHT);
		}
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.FIRE });
		assertEquals("是否确定将“木材”放入“我的仓库”?", GameScreen.confirmText);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("已存入“我的仓库”。", GameScreen.messageText);
		// Taking out moves a single unit: the stored stack falls from 5 to 4, the bag gets one,
		// and the mode stays 4 so more can be taken.
		assertEquals(4, ((ItemConfig) HouseMenu.storageLists[6].elementAt(0)).useCount);
		assertEquals("one comes out into the bag", 1, game.countItem(600));
		assertEquals(4, HouseMenu.currentMode);
	}

	@Test
	public void aPetGoesIntoTheHouseAndComesBack() throws Exception {
		play();
		MonsterUnit fox = (MonsterUnit) game.activeUnits.elementAt(0);
		MonsterUnit rock = game.createMonster(3, 2, null, -1, 0);
		game.addMonster(rock);
		// Making the rock a deputy of the fox adds a second follower.
		game.addDeputy(fox, rock);
		closeMessages();
		assertEquals(2, game.followers.size());
		enter();
		menu(1, 0);
		assertEquals("放入宠物", 5, HouseMenu.currentMode);
		// DOWN moves past the fox to the rock.
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.FIRE });
		assertEquals("是否确定将“石头人”放入家宅", GameScreen.confirmText);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("“石头人”已放入家宅", GameScreen.messageText);
		assertEquals(1, game.activeUnits.size());
		assertTrue(HouseMenu.petStorage.contains(rock));
		assertEquals("its follower is gone", 1, game.followers.size());
		assertEquals("the link to it is gone", 0, fox.deputies.size());
		// Storing the fox, now the only active unit, is refused.
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("至少留下一名战士", GameScreen.messageText);
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.RIGHT_SOFT, Midp.DOWN, Midp.FIRE });
		assertEquals("取出宠物", 6, HouseMenu.currentMode);
		// Both flags are set before the pet is taken out so the test can check that taking it out
		// clears them.
		rock.producing = true;
		rock.training = true;
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("“石头人”已从宠物仓库取出", GameScreen.messageText);
		assertTrue(game.activeUnits.contains(rock));
		assertFalse(rock.producing || rock.training);
		home();
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		// The fox has no deputies left once the rock was stored, so the partners list is empty
		// after leaving the house.
		assertEquals("the cards follow the deputies after the house", 0, game.partners.size());
	}

	static void petTask(int pet) {
		// Opens pet info, moves down to the given stored pet, and two FIREs reach its task menu,
		// mode 9.
		menu(1, 2);
		assertEquals("宠物情报", 8, HouseMenu.currentMode);
		for (int i = 0; i < pet; i++) {
			Midp.key(canvas, Midp.DOWN);
		}
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.FIRE });
		assertEquals(9, HouseMenu.currentMode);
	}

	@Test
	public void aPetProducesAfterItsTicksFromTheStoredMaterial() throws Exception {
		play();
		// Skill 26 is a production skill; the second pet has none.
		MonsterUnit smith = stored(2, 26);
		stored(3, 0);
		ItemConfig wood = game.createItem(600);
		wood.useCount = 5;
		// Puts the stack of five straight into house storage, bypassing the bag.
		HouseMenu.addItem(wood, true);
		enter();
		petTask(0);
		// Two FIREs choose production and then a product category; mode 11 lists what the smith
		// can make.
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.FIRE });
		assertEquals("剑类 with 铸剑术", 11, HouseMenu.currentMode);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("木材 数量减少 2", GameScreen.messageText);
		assertTrue(smith.producing);
		assertEquals("木剑", smith.productName);
		// Starting production takes its cost of 2 at once, so 5 becomes 3 before anything is
		// produced.
		assertEquals(3, ((ItemConfig) HouseMenu.storageLists[6].elementAt(0)).useCount);
		// A tick straight after the start does not finish production: the weapon storage stays
		// empty.
		HouseMenu.tickProduction();
		assertEquals(0, HouseMenu.storageLists[1].size());
		closeMessages();
		// With the timer set to 199, the next canvas tick finishes production without waiting
		// through the whole countdown.
		game.productionTimer = 199;
		Midp.tick(canvas);
		assertEquals(1, HouseMenu.storageLists[1].size());
		assertEquals(100, ((ItemConfig) HouseMenu.storageLists[1].elementAt(0)).itemId);
		assertEquals("宠物“青蛙怪”已生产出木剑", GameScreen.messageText);
		assertFalse(smith.producing);
		((ItemConfig) HouseMenu.storageLists[6].elementAt(0)).useCount = 2;
		// The stored material was set to 2 just above, exactly one production's cost, so the next
		// production uses it up and the test expects the empty stack removed rather than kept at
		// 0.
		home();
		petTask(0);
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.FIRE, Midp.FIRE });
		assertEquals("木材 数量减少 2", GameScreen.messageText);
		assertEquals("the used-up material leaves the storage", 0, HouseMenu.storageLists[6].size());
	}

	@Test
	public void productionNeedsTheSkillAndMaterialsAndTrainingSetsItsFlag() throws Exception {
		play();
		// The skill-less pet is stored first, so it is index 0 in pet info and the smith index 1.
		MonsterUnit idle = stored(3, 0);
		MonsterUnit smith = stored(2, 26);
		enter();
		petTask(0);
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("宠物“石头人”没有生产技能", GameScreen.messageText);
		home();
		petTask(1);
		// On the smith, DOWN picks a category its skill does not cover.
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.DOWN, Midp.FIRE });
		assertEquals("宠物“青蛙怪”没有该技能", GameScreen.messageText);
		// UP returns to the category it can make, but storage holds no material in this test.
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.UP, Midp.FIRE, Midp.FIRE });
		assertEquals("家宅仓库中没有生产原料", GameScreen.messageText);
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.RIGHT_SOFT, Midp.RIGHT_SOFT });
		assertEquals(9, HouseMenu.currentMode);
		// Back at mode 9, the second entry starts training.
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.FIRE });
		assertEquals("宠物“青蛙怪”开始修炼", GameScreen.messageText);
		assertTrue(smith.training);
		int exp = smith.exp;
		// With the timer one tick from its end, the tick after the next key grants experience; a
		// level above the starting 2 is accepted too, since exp alone need not be larger after a
		// level change.
		game.productionTimer = 199;
		Midp.key(canvas, Midp.FIRE);
		assertTrue("training gives experience", smith.exp > exp || smith.level > 2);
	}
}
