/*
 * Tests the shopkeeper's shop, the bag's item popups for equipping, repairing, forging, using and
 * discarding, item stacking, prices and sell rules, by pressing keys through Midp on a played-in
 * canvas and reading GameScreen, ItemMenu and ItemConfig state. play() fills the static canvas and
 * game fields that give(), bag(), select(), option() and shop() use. bag() enters the bag from the
 * game menu and then calls select(); later selections call select() alone while the item screen
 * stays open. One test replaces GameScreen.random with a fixed source, and unpaid() restores a
 * fresh Random after every test so no later test inherits it.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The shop, the bag and its options, and the item rules under them. */
public class ItemTest {
	static GameCanvas canvas;
	static GameScreen game;

	@After
	public void unpaid() {
		GameScreen.random = new java.util.Random();
	}

	static void play() throws Exception {
		canvas = Midp.newGamePlayed();
		game = GameScreen.instance;
	}

	static ItemConfig give(int id) {
		// Items go in through the reward path rather than a menu, and the created object is
		// returned so tests can change fields such as useCount.
		ItemConfig item = game.createItem(id);
		game.addItemReward(item);
		return item;
	}

	/** the bag from the game menu, the item of the category chosen */
	static void bag(int type, int index) {
		// LEFT_SOFT opens the game menu and its second entry is the bag.
		Midp.key(canvas, Midp.LEFT_SOFT);
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.FIRE });
		assertEquals(GameScreen.STATE_ITEMS, GameScreen.state);
		select(type, index);
	}

	static void select(int type, int index) {
		ItemMenu menu = GameScreen.currentScreen;
		// subState 1 means an item list is open, so RIGHT_SOFT first goes back to the category
		// row.
		if (menu.subState == 1) {
			Midp.key(canvas, Midp.RIGHT_SOFT);
		}
		// RIGHT moves the category cursor until the category under it is type, at most twelve
		// presses; then FIRE enters the list, DOWN moves index rows and FIRE opens the item's
		// popup.
		for (int i = 0; i < 12 && menu.typeIds[menu.itemCursor] != type; i++) {
			Midp.key(canvas, Midp.RIGHT);
		}
		assertEquals(type, menu.typeIds[menu.itemCursor]);
		Midp.key(canvas, Midp.FIRE);
		for (int i = 0; i < index; i++) {
			Midp.key(canvas, Midp.DOWN);
		}
		Midp.key(canvas, Midp.FIRE);
	}

	/** the option of the item's popup */
	static void option(String name) {
		ItemMenu menu = GameScreen.currentScreen;
		int index = -1;
		// The last entry matching the name wins if names repeat; a missing name fails the assert
		// below.
		for (int i = 0; i < menu.options.length; i++) {
			if (menu.options[i].equals(name)) {
				index = i;
			}
		}
		assertTrue(name + " is offered", index >= 0);
		// DOWN presses move the selection until it reaches the entry, at most eight, and FIRE
		// chooses it.
		for (int i = 0; i < 8 && menu.selectedIndex != index; i++) {
			Midp.key(canvas, Midp.DOWN);
		}
		Midp.key(canvas, Midp.FIRE);
	}

	static void shop() {
		// Puts the hero at column 12, row 5, facing 0; two FIREs and fourteen ticks carry the
		// script into the shop's item screen, which the assert checks.
		MapTest.place(12, 5, 0);
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.FIRE);
		Midp.ticks(canvas, 14);
		assertEquals(GameScreen.STATE_ITEMS, GameScreen.state);
	}

	@Test
	public void theShopkeeperSellsBuysHealsAndLetsTheScriptGoOn() throws Exception {
		play();
		shop();
		ItemMenu menu = GameScreen.currentScreen;
		// State 0 is the shop's main menu.
		assertEquals(0, menu.state);
		Midp.key(canvas, Midp.FIRE);
		assertArrayEquals("购买装备: the equipment types", new int[] { 1, 2, 3, 4, 5 }, menu.typeIds);
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.FIRE);
		// The first sword costs 440, taking gold from 1000 to 560.
		assertEquals("是否确定购买 木剑 ? 价格 440 金币!", GameScreen.confirmText);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(560L, GameScreen.gold);
		assertEquals(100, ((ItemConfig) game.getItems(1).elementAt(0)).itemId);
		assertEquals("购买成功！已经放入行囊", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);

		// The second sword costs 2320, more than the 560 left, so the buy is refused and leads to
		// the pay screen.
		Midp.key(canvas, Midp.DOWN);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("铁剑 costs 2320", PayScreen.GOLD, payKindAfterBuying());
		assertEquals(560L, GameScreen.gold);

		Midp.key(canvas, Midp.RIGHT_SOFT);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(0, menu.state);
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.FIRE });
		assertArrayEquals("购买道具: the usable types", new int[] { 0, 7, 10 }, menu.typeIds);
		// Two herbs at 50 each are bought in two rounds of FIREs; they share one bag entry with a
		// count of 2, and gold falls from 560 to 460.
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.FIRE, Midp.FIRE });
		Midp.key(canvas, Midp.FIRE);
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.FIRE });
		Midp.key(canvas, Midp.FIRE);
		assertEquals("herbs stack", 2, game.countItem(0));
		assertEquals(1, game.getItems(0).size());
		assertEquals(460L, GameScreen.gold);

		// Backing out twice and taking the fourth entry opens the sell list, state 4.
		Midp.keys(canvas, new int[] { Midp.RIGHT_SOFT, Midp.RIGHT_SOFT, Midp.DOWN, Midp.DOWN, Midp.FIRE });
		assertEquals("卖出物品", 4, menu.state);
		select(1, 0);
		// The sword sells for 200, raising gold from 460 to 660.
		assertEquals("是否确定出售 木剑 价格为200?", GameScreen.confirmText);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(660L, GameScreen.gold);
		assertEquals("金币增加 200 !", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);

		// UP from the sell entry reaches healing, which costs 500.
		Midp.keys(canvas, new int[] { Midp.RIGHT_SOFT, Midp.UP, Midp.FIRE });
		assertEquals("队伍生命全部恢复，收费500金币，是否确定", GameScreen.confirmText);
		MonsterUnit fox = (MonsterUnit) game.activeUnits.elementAt(0);
		fox.hp = 1;
		// Healing sets hp to hpMax and takes gold from 660 to 160.
		Midp.key(canvas, Midp.FIRE);
		assertEquals(160L, GameScreen.gold);
		assertEquals(fox.hpMax, fox.hp);
		Midp.key(canvas, Midp.FIRE);

		// UP again reaches the exit; after one tick the shop screen and shopToken are gone and the
		// script that opened the shop shows its next line.
		Midp.keys(canvas, new int[] { Midp.UP, Midp.FIRE });
		Midp.tick(canvas);
		assertNull(GameScreen.currentScreen);
		assertNull(GameScreen.shopToken);
		assertEquals("退出商店: the script goes on", "欢迎再来！", ScriptTest.shown());
	}

	static int payKindAfterBuying() {
		// Confirms the buy, expects the not-enough-gold message, and after dismissing it expects
		// the pay screen; PayScreen.kind is read before RIGHT_SOFT leaves that screen and the item
		// screen returns.
		Midp.key(canvas, Midp.FIRE);
		assertEquals("金币不足！", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_PAY, GameScreen.state);
		int kind = PayScreen.kind;
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(GameScreen.STATE_ITEMS, GameScreen.state);
		return kind;
	}

	@Test
	public void sellingTheFirstRowKeepsTheListAndAnEmptyCategoryIsNotEntered() throws Exception {
		play();
		give(100);
		give(101);
		// The sell list is set up directly: the menu is made current, the game state is pushed and
		// switched to STATE_ITEMS, and openSellList fills the sell categories.
		ItemMenu menu = new ItemMenu(game, canvas, 0);
		GameScreen.currentScreen = menu;
		game.pushState();
		GameScreen.state = GameScreen.STATE_ITEMS;
		menu.openSellList();
		select(1, 0);
		// Selling the first of two swords leaves the list open at row 0 with the second sword
		// still in it.
		Midp.key(canvas, Midp.FIRE);
		assertEquals("the list stays", 1, menu.subState);
		assertEquals(0, menu.listIndex);
		Midp.key(canvas, Midp.FIRE);
		// Category 8 is made shop-visible and equippable for this check only; the shop list shows
		// it though it holds no visible item, so FIRE on it does not enter a list, and the flags
		// are reset afterwards.
		ItemConfig.itemTypes[8].shopShow = true;
		ItemConfig.itemTypes[8].isEquippable = true;
		menu.openShopList();
		for (int i = 0; i < 12 && menu.typeIds[menu.itemCursor] != 8; i++) {
			Midp.key(canvas, Midp.RIGHT);
		}
		Midp.key(canvas, Midp.FIRE);
		assertEquals("no visible item: not entered", 0, menu.subState);
		ItemConfig.itemTypes[8].shopShow = false;
		ItemConfig.itemTypes[8].isEquippable = false;
	}

	@Test
	public void equippingChangesTheStatsAndSwapsTheOldItemBack() throws Exception {
		play();
		MonsterUnit fox = (MonsterUnit) game.activeUnits.elementAt(0);
		int attack = fox.attack;
		give(100);
		bag(1, 0);
		// The equip option leads to picking a member, and FIRE picks the first, the fox.
		option("给予装备");
		assertEquals(GameScreen.STATE_PICK_MEMBER, GameScreen.state);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(100, fox.weapon.itemId);
		// The wooden sword adds 5 attack and leaves the bag.
		assertEquals(attack + 5, fox.attack);
		assertEquals(0, game.getItems(1).size());
		assertEquals("小火狐 装备了 木剑", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		give(400);
		select(4, 0);
		option("给予装备");
		Midp.key(canvas, Midp.FIRE);
		// The armour goes into the slot indexOfEquipSlot gives for category 4, and defense becomes
		// maxDefense plus 3.
		assertEquals(400, fox.equipment[MonsterUnit.indexOfEquipSlot(fox, 4)].itemId);
		assertEquals(fox.maxDefense + 3, fox.defense);
	}

	@Test
	public void repairingRestoresTheDurabilityForGold() throws Exception {
		play();
		ItemConfig sword = give(100);
		// At durability 10 of 50 there are 40 points to repair; each point costs 440 / 50 / 2, 4
		// in integer math, so 160 in all, taking gold from 1000 to 840.
		sword.useCount = 10;
		bag(1, 0);
		option("修理装备");
		assertEquals("440/50/2 = 4 a point, 40 points: 160", "完全修理此装备需要160金币，是否确定？", GameScreen.confirmText);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(50, sword.useCount);
		assertEquals(840L, GameScreen.gold);
		assertEquals("已经完全修复！", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		// With one point missing the cost would be 4, but the shown charge is 100, the minimum.
		sword.useCount = 49;
		select(1, 0);
		option("修理装备");
		assertEquals("at least 100", "完全修理此装备需要100金币，是否确定？", GameScreen.confirmText);
	}

	@Test
	public void forgingAddsStonesUpToTheLimit() throws Exception {
		play();
		ItemConfig sword = give(100);
		// Four stones are given so one is left after three forges.
		for (int i = 0; i < 4; i++) {
			give(700);
		}
		assertEquals(4, game.countItem(700));
		// Each round chooses the stone's forge option, then the sword, then starts forging; only
		// the first round enters through the game menu.
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				bag(7, 0);
			} else {
				select(7, 0);
			}
			option("锻造装备");
			assertEquals("选择您要锻造的装备!", GameScreen.messageText);
			Midp.key(canvas, Midp.FIRE);
			select(1, 0);
			option("开始锻造");
			Midp.key(canvas, Midp.FIRE);
			assertEquals("已经锻造完成！", GameScreen.messageText);
			Midp.key(canvas, Midp.FIRE);
		}
		assertEquals(3, sword.forgeStones.size());
		assertEquals(1, game.countItem(700));
		assertEquals("木剑+3", ItemConfig.getItemTitle(sword, 100, game));
		// The sword's base attack is 5 and each of the three stones adds 3.
		assertEquals("the stones' attack adds", 5 + 3 * 3, ItemConfig.getItemValues(sword, 100, game)[2]);
		select(7, 0);
		option("锻造装备");
		Midp.key(canvas, Midp.FIRE);
		select(1, 0);
		option("开始锻造");
		Midp.key(canvas, Midp.FIRE);
		// A fourth forge is refused at the limit of three and the sword keeps three stones.
		assertEquals("此装备已经达到锻造次数上限，无法继续锻造！", GameScreen.messageText);
		assertEquals(3, sword.forgeStones.size());
	}

	@Test
	public void usingHerbsRevivingAndTheKeyRule() throws Exception {
		play();
		MonsterUnit fox = (MonsterUnit) game.activeUnits.elementAt(0);
		fox.hp = 1;
		// Both herbs and the key (id 9) fall in category 0; the herbs merge into row 0 and the key
		// is row 1.
		give(0);
		give(0);
		give(9);
		bag(0, 0);
		option("给予使用");
		Midp.key(canvas, Midp.FIRE);
		// A herb restores maxHp / 10 * 2 in integer math, so for a maxHp of 50 it adds 10 and hp
		// becomes 11.
		assertEquals(1 + fox.maxHp / 10 * 2, fox.hp);
		assertEquals("小火狐体力恢复了20%", GameScreen.messageText);
		assertEquals(1, game.countItem(0));
		Midp.key(canvas, Midp.FIRE);
		select(0, 1);
		option("给予使用");
		assertEquals("钥匙只能在开启宝箱时使用", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		// Item 8 becomes a third row in category 0 and revives the dead fox with maxHp / 10 * 7
		// hp, 35 for a maxHp of 50.
		fox.alive = false;
		fox.hp = 0;
		give(8);
		select(0, 2);
		option("给予使用");
		Midp.key(canvas, Midp.FIRE);
		assertTrue(fox.alive);
		assertEquals(fox.maxHp / 10 * 7, fox.hp);
		assertEquals(0, game.countItem(8));
	}

	@Test
	public void discardingTakesOneOfAStackOrTheItem() throws Exception {
		play();
		give(0);
		give(0);
		give(100);
		bag(0, 0);
		// Discarding from a stack of two herbs leaves one; discarding the single sword removes the
		// entry.
		option("丢弃");
		Midp.key(canvas, Midp.FIRE);
		assertEquals("已经丢弃", GameScreen.messageText);
		assertEquals(1, game.countItem(0));
		Midp.key(canvas, Midp.FIRE);
		select(1, 0);
		option("丢弃");
		Midp.key(canvas, Midp.FIRE);
		assertEquals(0, game.getItems(1).size());
		Midp.key(canvas, Midp.FIRE);
		select(0, 0);
		option("取消");
		// Cancel closes the popup back to state 5.
		assertEquals(5, GameScreen.currentScreen.state);
	}

	@Test
	public void theTalismanWorksInWildBattlesOnly() throws Exception {
		play();
		give(1000);
		bag(10, 0);
		option("给予使用");
		// The talisman is refused outside battle.
		assertEquals("捕缚符只能在战斗中使用！", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		// BattleTest's helpers read their own static fields, so they are pointed at this test's
		// canvas and game; GameScreen.random becomes BattleTest.Fixed(0) until unpaid() replaces
		// it.
		BattleTest.canvas = canvas;
		BattleTest.game = game;
		GameScreen.random = new BattleTest.Fixed(0);
		BattleTest.fight(true, BattleTest.monster(2, 2));
		BattleTest.command(4);
		select(10, 0);
		option("给予使用");
		assertEquals("捕缚符只能对野生怪使用！", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		// The menu is closed, fixedBattle is cleared so the battle counts as wild, and
		// commandMenuOpen is cleared so command(4) can open the bag again.
		GameScreen.currentScreen.exitMenu();
		game.fixedBattle = false;
		game.commandMenuOpen = false;
		BattleTest.command(4);
		select(10, 0);
		option("给予使用");
		assertEquals("是否确定使用 捕缚符 ?", GameScreen.confirmText);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(0, game.countItem(1000));
		// Confirming uses up the talisman and sets messageReturn to 34; the battle then runs until
		// it asks whether to name the new partner.
		assertEquals(34, GameScreen.messageReturn);
		BattleTest.untilState(GameScreen.STATE_CONFIRM);
		assertEquals("控制成功，是否要为你的新伙伴取名字？", GameScreen.confirmText);
	}

	@Test
	public void chestsAndDropsStackLikeTheBag() throws Exception {
		play();
		give(600);
		give(600);
		// Two materials merge into one entry with a count of 2, two swords stay separate entries,
		// and two talismans merge like materials.
		assertEquals("materials stack", 1, game.getItems(6).size());
		assertEquals(2, game.countItem(600));
		give(100);
		give(100);
		assertEquals("equipment does not", 2, game.getItems(1).size());
		give(1000);
		give(1000);
		assertEquals(1, game.getItems(10).size());
		assertEquals(2, game.countItem(1000));
	}

	@Test
	public void pricesAndSellingRules() throws Exception {
		play();
		assertEquals("a set price", 50, ItemConfig.getItemPrice(0, game));
		// Item 0 has a price in its table; item 101's price is computed from its attack, forge
		// slots and magic.
		assertEquals("computed: attack 12 x 40 + 2 x 3 forges x 40 + 40 x 40 for its magic", 480 + 240 + 1600, ItemConfig.getItemPrice(101, game));
		ItemMenu menu = new ItemMenu(game, canvas, 0);
		ItemConfig sword = game.createItem(100);
		// A new sword sells for 200; with useCount 1 the price falls but stops at 10.
		assertEquals(200, menu.calcSellPrice(sword));
		sword.useCount = 1;
		assertEquals("at least 10", 10, menu.calcSellPrice(sword));
	}
}
