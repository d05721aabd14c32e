/*
 * Checks the status screen's pages, the member menu's deputy entry and the stat rules of
 * MonsterUnit.refreshStats on a freshly played new game. play keeps the canvas and GameScreen in
 * static fields, and partyMember walks the game menu to a party member's entry. The MenuView modes
 * seen are 0 the main page, 1 skills, 8 a skill's description, 2 equipment, 9 its action menu, 10
 * the deputy list, 11 a deputy's page and 13 a deputy's equipment. Deputies change stats through
 * partner cards in game.partners, which refreshStats applies as a percentage.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The status screen (MenuView, state 20) and the deputies of the party. */
public class StatusTest {
	static GameCanvas canvas;
	static GameScreen game;

	/**
	 * The first active unit is the party leader that every test inspects.
	 */
	static MonsterUnit fox() {
		return (MonsterUnit) game.activeUnits.elementAt(0);
	}

	static void play() throws Exception {
		canvas = Midp.newGamePlayed();
		game = GameScreen.instance;
	}

	/** 状态 of the game menu: the party list, the member's menu, then its first entry */
	static void partyMember(int index, int entry) {
		// LEFT_SOFT opens the game menu and FIRE takes its first entry; index DOWNs pick the
		// member and entry DOWNs pick the member-menu line, where 0 is status and 1 the deputy
		// action.
		Midp.key(canvas, Midp.LEFT_SOFT);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_PICK_MEMBER, GameScreen.state);
		for (int i = 0; i < index; i++) {
			Midp.key(canvas, Midp.DOWN);
		}
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_MEMBER_MENU, GameScreen.state);
		for (int i = 0; i < entry; i++) {
			Midp.key(canvas, Midp.DOWN);
		}
		Midp.key(canvas, Midp.FIRE);
	}

	@Test
	public void statusFromTheGameMenuAndBackToTheMap() throws Exception {
		play();
		partyMember(0, 0);
		assertEquals(GameScreen.STATE_STATUS, GameScreen.state);
		assertEquals(fox(), game.menuView.hero);
		assertEquals(0, game.menuView.mode);
		Midp.tick(canvas);
		// Each RIGHT_SOFT backs out one level: status to the member list, then to the map.
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(GameScreen.STATE_PICK_MEMBER, GameScreen.state);
		assertNull(game.menuView.hero);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		assertNotNull("the follower's sprite is loaded again after the portrait was freed", MonsterUnit.createSprite(0, game).sequenceFrames);
		Midp.ticks(canvas, 2);
	}

	@Test
	public void pagesSkillsTheirDescriptionAndUnequipping() throws Exception {
		play();
		// Item 100 is a weapon worth 5 attack, as the later drop to attack - 5 after unequipping
		// shows.
		ItemConfig sword = game.createItem(100);
		fox().weapon = sword;
		MonsterUnit.refreshStats(fox());
		int attack = fox().attack;
		partyMember(0, 0);
		MenuView view = game.menuView;
		Midp.key(canvas, Midp.RIGHT);
		assertEquals("skills and equipment", 1, view.mode);
		Image cost10 = Midp.frame(canvas);
		// The fireball's MP cost is raised to 20 only to compare two frames, and set back to 10
		// before the assertion so the shared table is restored even if the assert fails.
		int[] fireball = CreditsScreen.values[CreditsScreen.indexOf(1)];
		fireball[CreditsScreen.MP] = 20;
		Image cost20 = Midp.frame(canvas);
		fireball[CreditsScreen.MP] = 10;
		assertFalse("the skill's line shows its cost", Midp.samePixels(cost10, cost20));
		Midp.key(canvas, Midp.FIRE);
		assertEquals("the skill's description", 8, view.mode);
		Midp.tick(canvas);
		assertEquals("召唤火球攻击一个敌人", MenuView.wrappedLines[0]);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(1, view.mode);
		// DOWN past the last skill moves the page on to equipment, mode 2.
		Midp.key(canvas, Midp.DOWN);
		assertEquals("past the last skill: equipment", 2, view.mode);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(9, view.mode);
		assertArrayEquals(new String[] { "卸下装备", "丢弃装备", "返回" }, view.menuItems);
		// The first action asks to confirm; the next FIRE answers yes, returns the sword to the
		// item list and drops attack by its 5.
		Midp.key(canvas, Midp.FIRE);
		assertEquals("是否确定卸下 木剑 ?", GameScreen.confirmText);
		Midp.key(canvas, Midp.FIRE);
		assertNull(fox().weapon);
		assertEquals(attack - 5, fox().attack);
		assertTrue(game.getItems(1).contains(sword));
		assertEquals("已经卸下放回行囊", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(2, view.mode);
	}

	@Test
	public void theHpLineShowsTheMaximumWithBonuses() throws Exception {
		play();
		partyMember(0, 0);
		MonsterUnit fox = fox();
		Image one = Midp.frame(canvas);
		fox.maxHp += 30;
		Image other = Midp.frame(canvas);
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 240; x++) {
				assertEquals("only hp and hpMax are drawn", Midp.pixel(one, x, y), Midp.pixel(other, x, y));
			}
		}
	}

	@Test
	public void deputiesAreAddedListedShownAndRemoved() throws Exception {
		play();
		// The new monster joins the party as member 1, after the leader.
		MonsterUnit rock = game.createMonster(3, 2, null, -1, 0);
		game.addMonster(rock);
		partyMember(0, 0);
		// DOWN then FIRE on the leader's status page shows that it has no deputies yet; after FIRE
		// dismisses it, three RIGHT_SOFTs go back to the map.
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.FIRE });
		assertEquals("“小火狐”无副将", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		Midp.key(canvas, Midp.RIGHT_SOFT);

		// hpMax is kept so the +25 % card can be checked, as in 100 + 100 * 25 / 100 = 125, and
		// its removal restores it.
		int hpMax = fox().hpMax;
		// The deputy action on member 1 then asks for a master, pickPurpose 3, and FIRE picks
		// member 0.
		partyMember(1, 1);
		assertEquals("the master is chosen next", GameScreen.STATE_PICK_MEMBER, GameScreen.state);
		assertEquals(3, game.pickPurpose);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("“石头人”成为“小火狐”的副将", GameScreen.messageText);
		assertEquals(1, fox().deputies.size());
		assertEquals(fox(), game.masterOf(rock));
		assertEquals("the rock's strongest stat is HP: card 4", 1, game.partners.size());
		assertEquals(4, ((ButtonGroup) game.partners.elementAt(0)).kind);
		assertEquals("HP +25 %", hpMax + hpMax * 25 / 100, fox().hpMax);
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.RIGHT_SOFT);

		partyMember(0, 0);
		MenuView view = game.menuView;
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.FIRE });
		assertEquals("the deputy list", 10, view.mode);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(11, view.mode);
		assertEquals(rock, view.compareHero);
		Midp.tick(canvas);
		// Three RIGHT_SOFTs leave the deputy's page and the deputy list and land on the leader's
		// own page, mode 0.
		Midp.keys(canvas, new int[] { Midp.RIGHT_SOFT, Midp.RIGHT_SOFT, Midp.RIGHT_SOFT });
		assertEquals("back on its own page, the button let go", 0, view.mode);
		Midp.keys(canvas, new int[] { Midp.RIGHT_SOFT, Midp.RIGHT_SOFT });
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);

		// The same action on a monster that is already a deputy frees it, removes its card and
		// restores hpMax.
		partyMember(1, 1);
		assertEquals("“石头人”不再是副将", GameScreen.messageText);
		assertEquals(0, fox().deputies.size());
		assertEquals(0, game.partners.size());
		assertEquals(hpMax, fox().hpMax);
	}

	@Test
	public void unequippingADeputysItemTakesItFromTheDeputy() throws Exception {
		play();
		MonsterUnit rock = game.createMonster(3, 2, null, -1, 0);
		game.addMonster(rock);
		game.addDeputy(fox(), rock);
		ItemConfig helmet = game.createItem(400);
		ItemConfig own = game.createItem(401);
		rock.equipment[MonsterUnit.indexOfEquipSlot(rock, 4)] = helmet;
		fox().equipment[MonsterUnit.indexOfEquipSlot(fox(), 4)] = own;
		Midp.key(canvas, Midp.FIRE);
		partyMember(0, 0);
		MenuView view = game.menuView;
		// DOWN, FIRE, FIRE opens the deputy list and the deputy's page; LEFT turns to that
		// deputy's equipment.
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.FIRE, Midp.FIRE, Midp.LEFT });
		assertEquals("the deputy's equipment", 13, view.mode);
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.FIRE });
		assertEquals(9, view.mode);
		// Unequipping here must empty only the deputy's slot 4 and put its helmet back in item
		// list 4.
		Midp.keys(canvas, new int[] { Midp.FIRE, Midp.FIRE });
		assertNull(rock.equipment[MonsterUnit.indexOfEquipSlot(rock, 4)]);
		assertEquals("the master keeps his", own, fox().equipment[MonsterUnit.indexOfEquipSlot(fox(), 4)]);
		assertTrue(game.getItems(4).contains(helmet));
		Midp.key(canvas, Midp.FIRE);
		assertEquals("back on the deputy's page", 13, view.mode);
	}

	@Test
	public void statRulesEquipmentBuffsAndCards() throws Exception {
		play();
		MonsterUnit fox = fox();
		fox.weapon = game.createItem(100);
		fox.equipment[MonsterUnit.indexOfEquipSlot(fox, 5)] = game.createItem(503);
		BattleItem buff = new BattleItem();
		buff.kind = 16;
		buff.power = 50;
		fox.buffEffect = buff;
		MonsterUnit.refreshStats(fox);
		assertEquals(fox.maxAttack + 5, fox.attack);
		int defense = fox.maxDefense + 24;
		// Item 503 adds 24 defense and buff kind 16 adds defense / 10 * power / 10; with defense
		// 40 that is 40 / 10 * 50 / 10 = 20, giving 60.
		assertEquals("armour, then the buff", defense + defense / 10 * 50 / 10, fox.defense);
		assertEquals("黄金甲 adds 20 HP", fox.maxHp + 20, fox.hpMax);
		// Card 6 adds 20 % attack to the weapon-raised value, so attack 30 becomes 30 + 30 * 20 /
		// 100 = 36.
		game.partners.addElement(new PartnerRecord(6, 99));
		MonsterUnit.refreshStats(fox);
		int attack = fox.maxAttack + 5;
		assertEquals("card 6: attack +20 %", attack + attack * 20 / 100, fox.attack);
	}
}
