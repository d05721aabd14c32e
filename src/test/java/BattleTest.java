/*
 * Plays battles through the emulated MIDP canvas (Midp) with key presses and ticks, and also calls
 * the battle rules on BattleScreen and GameScreen directly. Every test begins with play(), which
 * sets the shared canvas and game; many pin GameScreen.random with Fixed so damage, crits, taming
 * and fleeing repeat exactly, and realRandom puts a real Random back after each test. fight,
 * command, untilState and untilCommandOrEnd carry a test from starting a fight through choosing a
 * command to waiting for the result, each wait asserting that Midp.until reported success.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Battles: random and scripted fights, the ring commands, taming, winning, losing and the rules under them. */
public class BattleTest {
	/**
	 * Shared by the static helpers and set afresh by play().
	 */
	static GameCanvas canvas;
	static GameScreen game;

	/** a random source that always gives the same number */
	static class Fixed extends Random {
		int value;

		Fixed(int value) {
			this.value = value;
		}

		/**
		 * Only the no-argument nextInt is pinned; Random.nextInt(int) and the other draws go
		 * through next(int) and still vary, so the fixed value reaches just the game code that
		 * calls nextInt().
		 */
		public int nextInt() {
			return value;
		}
	}

	/**
	 * Runs after every test, so a Fixed source left by one test cannot pin the rolls of the next.
	 */
	@After
	public void realRandom() {
		GameScreen.random = new Random();
	}

	static void play() throws Exception {
		canvas = Midp.newGamePlayed();
		game = GameScreen.instance;
	}

	static MonsterUnit fox() {
		// The first of activeUnits; the tests set its stats and read its HP, MP and level as the
		// player's fighter.
		return (MonsterUnit) game.activeUnits.elementAt(0);
	}

	static MonsterUnit monster(int id, int level) {
		// Builds a monster with no extra skill list; it joins neither the party nor a fight until
		// addMonster or fight is called with it.
		return game.createMonster(id, level, null, -1, 0);
	}

	/** a battle against the monsters, run until the command phase */
	static void fight(boolean fixed, MonsterUnit... enemies) {
		Vector vector = new Vector();
		for (int i = 0; i < enemies.length; i++) {
			vector.addElement(enemies[i]);
		}
		// fixed marks a scripted fight, which taming and fleeing refuse, as later tests check.
		game.startBattle(vector, fixed);
		assertTrue(Midp.until(canvas, 300, new Midp.Condition() {
			// Phase 1 with playerTurn is the command phase, reached once the enemies have slid in.
			public boolean holds() { return game.phase == 1 && game.playerTurn; }
		}));
	}

	/** the ring opened on the first ally and the command chosen */
	static void command(int index) {
		// FIRE opens the ring, each RIGHT steps one command on, and FIRE chooses; the tests use 0
		// attack, 1 skills, 2 taming, 3 swap, 4 bag and 6 flee, so command(2) is FIRE, RIGHT,
		// RIGHT, FIRE.
		Midp.key(canvas, Midp.FIRE);
		for (int i = 0; i < index; i++) {
			Midp.key(canvas, Midp.RIGHT);
		}
		Midp.key(canvas, Midp.FIRE);
	}

	/**
	 * final so the anonymous Condition can read it.
	 */
	static void untilState(final int state) {
		assertTrue("state " + state + " not reached", Midp.until(canvas, 600, new Midp.Condition() {
			public boolean holds() { return GameScreen.state == state; }
		}));
	}

	/** back in the command phase, or out of the battle */
	static void untilCommandOrEnd() {
		assertTrue(Midp.until(canvas, 800, new Midp.Condition() {
			public boolean holds() {
				// buildings turns null once the battle is over; otherwise the wait also needs the
				// battle state, so a message or menu still open keeps it waiting.
				return game.buildings == null || game.phase == 1 && game.playerTurn && GameScreen.state == GameScreen.STATE_BATTLE;
			}
		}));
	}

	@Test
	public void aRandomEncounterOnTheFieldSlidesTheMapsMonstersIn() throws Exception {
		play();
		GameScreen.pending = true;
		// Stage 2 is the field whose monsters, ids 2 and 3, the loop below expects.
		game.changeStage(2, 5 * 16, 10 * 16, 1);
		// With encounterAt at 1 the single step right below starts the battle.
		game.encounterAt = 1;
		MapTest.step(canvas, Midp.RIGHT);
		assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
		assertEquals(0, game.phase);
		// Track 2 plays during the fight; endBattle below brings back track 1.
		assertEquals(2, GameScreen.soundPlayer.currentTrack);
		assertFalse(game.fixedBattle);
		for (int i = 0; i < game.enemyUnits.size(); i++) {
			MonsterUnit enemy = (MonsterUnit) game.enemyUnits.elementAt(i);
			assertTrue(enemy.monsterId == 2 || enemy.monsterId == 3);
			assertTrue(enemy.level >= 2 && enemy.level <= 3);
		}
		// Both values are non-zero while the units are still off screen and reach 0 once phase 1
		// begins.
		assertTrue("the units start off screen", game.hpBarWidthsEnemy[0] > 0 && game.counts[0] > 0);
		// Colour 0x3c783c at (20, 20) is the field's battle background.
		assertEquals("the field's background", 0x3c783c, Midp.pixel(Midp.frame(canvas), 20, 20));
		assertTrue(Midp.until(canvas, 100, new Midp.Condition() {
			public boolean holds() { return game.phase == 1; }
		}));
		assertEquals(0, game.hpBarWidthsEnemy[0]);
		assertEquals(0, game.counts[0]);
		game.endBattle();
		assertEquals(1, GameScreen.soundPlayer.currentTrack);
		GameScreen.pending = false;
	}

	@Test
	public void normalAttackHitsAndEarnsExperience() throws Exception {
		play();
		// Fixed(0) makes every nextInt draw the same, so the exact damage can be asserted.
		GameScreen.random = new Fixed(0);
		MonsterUnit frog = monster(2, 2);
		fight(false, frog);
		fox().attack = 30;
		fox().agility = 20;
		frog.defense = 25;
		frog.agility = 20;
		// The first FIRE opens the command menu on the normal attack, the second picks it and
		// opens the target picker (state 88), the third confirms the target.
		Midp.key(canvas, Midp.FIRE);
		assertTrue(game.commandMenuOpen);
		assertEquals("普通攻击", game.commandLabels[game.menuCursor]);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(88, GameScreen.state);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
		ActionRecord record = (ActionRecord) game.itemLog.elementAt(0);
		assertEquals(1, record.kind);
		// The amount is negative for a hit: -20 takes 20 HP, which the frog's HP confirms once the
		// action has played out.
		assertEquals("race 1 beats race 3: guard 25 - 8, raw 13 < 20", -20, record.amount);
		// The hit records one experience entry before the action finishes.
		assertEquals(1, game.expLedger.size());
		untilCommandOrEnd();
		assertEquals(frog.hpMax - 20, frog.hp);
	}

	@Test
	public void skillMenuCastsTheSkillForItsEnergy() throws Exception {
		play();
		GameScreen.random = new Fixed(0);
		MonsterUnit frog = monster(2, 2);
		fight(false, frog);
		// 500 HP keeps the frog alive through the skill, so the fight goes on.
		frog.hp = frog.hpMax = 500;
		int mp = fox().mp;
		command(1);
		// State 19 is the skill menu painted by SkillInfoPanel.
		assertEquals(19, GameScreen.state);
		assertEquals(1, game.battleScreen.skillMenu.length);
		assertEquals(1, game.battleScreen.skillMenu[0][0]);
		Midp.key(canvas, Midp.RIGHT);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("one enemy: the picker", 88, GameScreen.state);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
		// Skill 1 costs 10 energy, and the action is logged as kind 6.
		assertEquals(mp - 10, fox().mp);
		assertEquals(6, ((ActionRecord) game.itemLog.elementAt(0)).kind);
		untilCommandOrEnd();
		assertTrue(frog.hp < frog.hpMax);
		// 5 is below that cost of 10, so the cast is refused with a message.
		fox().mp = 5;
		command(1);
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("战士内力不够!", GameScreen.messageText);
	}

	@Test
	public void deputiesLendTheirSkillsAndPassivesCannotBeCast() throws Exception {
		play();
		GameScreen.random = new Fixed(0);
		MonsterUnit healer = game.createMonster(4, 3, new int[] { 2 }, -1, 0);
		game.addMonster(healer);
		// A deputy is a {monsterId, serial} pair; its skill 2 then shows as a second row of the
		// fox's skill menu.
		fox().deputies.addElement(new int[] { healer.monsterId, healer.serial });
		MonsterUnit frog = monster(2, 2);
		fight(false, frog);
		command(1);
		assertEquals(2, game.battleScreen.skillMenu.length);
		assertEquals(2, game.battleScreen.skillMenu[1][0]);
		Midp.key(canvas, Midp.DOWN);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("one ally: the picker over the allies", 88, GameScreen.state);
		assertFalse(game.targetAllies);
		Midp.key(canvas, Midp.FIRE);
		// A deputy's skill is logged as kind 10.
		assertEquals("a deputy's skill is a summon", 10, ((ActionRecord) game.itemLog.elementAt(0)).kind);
		untilCommandOrEnd();
		assertNull(BattleScreen.pendingTarget);
		assertTrue("the fox has acted", fox().hasActed);
		// The healer takes the next action slot once the fox has acted.
		assertEquals("the healer's turn", healer, game.allySlots[game.actionCount]);
		// 49 is a passive skill, so choosing it only shows a message.
		healer.actionSlots[0][0] = 49;
		command(1);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("虚实术是被动技能，无法直接使用！", GameScreen.messageText);
		// Skill 26 is left out of the menu, which then lists only the deputy's 49.
		fox().actionSlots[0][0] = 26;
		game.attacker = fox();
		game.battleScreen.openSkillMenu();
		assertEquals("a production skill is not offered: the deputy's alone", 1, game.battleScreen.skillMenu.length);
		assertEquals(49, game.battleScreen.skillMenu[0][0]);
		fox().weapon = game.createItem(100);
		game.selectedIndex = 1;
		// Item 100 adds 5 and the deputy a tenth of its attack, rounded down: with attacks of 30
		// and 25 the value would be 30 + 5 + 2 = 37.
		assertEquals("the sword and a tenth of the deputy's attack", fox().attack + 5 + healer.attack / 10, game.battleScreen.computeStats(fox())[1]);
	}

	@Test
	public void skillsHealBuffAndPoison() throws Exception {
		play();
		GameScreen.random = new Fixed(0);
		MonsterUnit frog = monster(2, 2);
		fight(false, frog);
		// The frog sleeps (kind 2) for nine turns while the three skills are cast.
		BattleItem sleep = new BattleItem();
		sleep.kind = 2;
		sleep.turns = 9;
		frog.statusEffect = sleep;
		MonsterUnit fox = fox();
		fox.hp = 10;
		game.attacker = fox;
		// {2, 1, 0} is skill 2 at level 1; setting the menu and attacker by hand skips the ring
		// and the picker.
		game.battleScreen.skillMenu = new int[][] { { 2, 1, 0 } };
		game.selectedIndex = 0;
		game.currentUnit2 = fox;
		game.battleScreen.confirmSkillUse();
		untilCommandOrEnd();
		// With hpMax 100: 100/10 = 10, then 10*30/10 = 30, so 10 HP becomes 40.
		assertEquals("heal: hpMax/10 * 30/10 * level 1", 10 + fox.hpMax / 10 * 30 / 10, fox.hp);
		game.attacker = fox;
		game.battleScreen.skillMenu = new int[][] { { 3, 1, 0 } };
		// With false the buff goes on the fox; with true below, the poison lands on the frog.
		game.battleScreen.confirmSkillTargets(false);
		// Waits for the action to finish before the buff is read.
		Midp.until(canvas, 300, new Midp.Condition() {
			public boolean holds() { return game.phase == 2 && game.itemLog.size() == 0 && fox().phase == 0; }
		});
		assertNotNull(fox.buffEffect);
		assertEquals(15, fox.buffEffect.kind);
		// With maxAttack 50: 50/10 = 5, 5*30/10 = 15, so the attack is 65.
		assertEquals("the buff raises the attack", fox.maxAttack + fox.maxAttack / 10 * 30 / 10, fox.attack);
		untilCommandOrEnd();
		game.attacker = fox;
		game.battleScreen.skillMenu = new int[][] { { 4, 1, 0 } };
		game.battleScreen.confirmSkillTargets(true);
		untilCommandOrEnd();
		assertNotNull(frog.statusEffect);
		assertEquals(3, frog.statusEffect.kind);
	}

	@Test
	public void endOfTurnTicksPoisonAndRegeneration() throws Exception {
		play();
		MonsterUnit frog = monster(2, 2);
		fight(false, frog);
		MonsterUnit fox = fox();
		BattleItem poison = new BattleItem();
		// Poison (kind 3) of power 20 for two turns.
		poison.kind = 3;
		poison.power = 20;
		poison.turns = 2;
		fox.statusEffect = poison;
		int hp = fox.hp;
		fox.hasActed = true;
		// With every ally marked as acted, advanceTurn hands over to the enemy and ticks the
		// poison.
		assertTrue("all allies acted: the enemy's turn", game.battleScreen.advanceTurn());
		assertFalse(game.playerTurn);
		// With hpMax 100: 100/10*20/10 = 20 HP lost, and one turn fewer left.
		assertEquals(hp - fox.hpMax / 10 * 20 / 10, fox.hp);
		assertEquals(1, poison.turns);
		fox.hasActed = true;
		BattleItem sleep = new BattleItem();
		sleep.kind = 2;
		sleep.turns = 1;
		frog.statusEffect = sleep;
		assertFalse("a sleeping unit cannot be chosen", game.battleScreen.isSelectable(frog));
		// A one-turn sleep ends on this advanceTurn, clearing statusEffect.
		game.battleScreen.advanceTurn();
		assertNull("the sleep is over", frog.statusEffect);
	}

	@Test
	public void theEnemyActsAndTheTurnComesBack() throws Exception {
		play();
		GameScreen.random = new Fixed(0);
		MonsterUnit frog = monster(2, 2);
		fight(false, frog);
		// With agility 200 the frog hits back before the player's turn returns.
		frog.agility = 200;
		int hp = fox().hp;
		command(0);
		Midp.key(canvas, Midp.FIRE);
		untilCommandOrEnd();
		assertTrue("the frog hit back", fox().hp < hp);
		assertTrue(game.playerTurn);
	}

	@Test
	public void winningGivesExperienceGoldDropsAndLevels() throws Exception {
		play();
		GameScreen.random = new Fixed(0);
		MonsterUnit frog = monster(2, 2);
		fight(false, frog);
		// One HP, so the fox's attack ends the fight.
		frog.hp = 1;
		MonsterUnit fox = fox();
		// One point short of a level, so the win's experience raises the fox to level 4.
		fox.exp = fox.expToNextLevel - 1;
		long gold = GameScreen.gold;
		command(0);
		Midp.key(canvas, Midp.FIRE);
		untilCommandOrEnd();
		assertNull("out of the battle", game.buildings);
		assertEquals("战斗胜利！", GameScreen.messageText);
		// The frog gives 20 gold and one item of type 0.
		assertEquals(gold + 20, GameScreen.gold);
		assertEquals("the frog's drop: an item of type 0", 1, game.getItems(0).size());
		assertEquals(4, fox.level);
		// Closes the victory script so the game is back on the map.
		ScriptTest.finish(canvas);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		ItemDetail dearest = ItemConfig.itemTypes[0].getDetail(7);
		// Raised to 401 only for this getDropPool call and set back to 400 after, since the item
		// types are static and shared by later tests; the top bucket then holds item 7.
		dearest.price = 401;
		int[] pool = ItemConfig.getDropPool(0, 4, game);
		dearest.price = 400;
		assertEquals("the top drop bucket holds the dearest item", 7, pool[pool.length - 1]);
	}

	@Test
	public void aLevelReachedEvolvesTheMonsterOnTheMap() throws Exception {
		play();
		MonsterUnit fox = fox();
		// 40 * 3 + 40 * 4 = 280 experience takes the fox to level 5, where it is queued for
		// evolution.
		game.addExp(fox, 40 * 3 + 40 * 4);
		assertEquals(5, fox.level);
		assertTrue(game.pendingEvolutions.contains(fox));
		// Two FIREs and a tick start the evolution on the map; it ends in a message.
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		assertEquals(GameScreen.STATE_EVOLVE, GameScreen.state);
		untilState(GameScreen.STATE_MESSAGE);
		assertEquals("小火狐 已经进化成 火狐王", GameScreen.messageText);
		// Evolved: the fox now has monster id 1 and starts again at level 1.
		assertEquals(1, fox.monsterId);
		assertEquals(1, fox.level);
	}

	@Test
	public void tamingCostsGoldAndWinsANamedMonster() throws Exception {
		play();
		GameScreen.random = new Fixed(0);
		MonsterUnit frog = monster(2, 2);
		fight(false, frog);
		// Choosing the taming command charges its gold at once, leaving 800, before a target is
		// picked.
		command(2);
		assertEquals(800L, GameScreen.gold);
		assertEquals(88, GameScreen.state);
		// Fixed(0) makes the taming roll succeed.
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_TIMED_MESSAGE, GameScreen.state);
		assertEquals("开始控制", GameScreen.messageText);
		untilState(GameScreen.STATE_CONFIRM);
		assertEquals("控制成功，是否要为你的新伙伴取名字？", GameScreen.confirmText);
		// The frog is in the party before the naming question is answered.
		assertTrue(game.activeUnits.contains(frog));
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		// Mode 9 is the name form and 0 the game again; the name is typed and OK is sent straight
		// to the form.
		assertEquals(9, canvas.screenMode);
		MenuScreen form = MenuScreen.instance;
		form.nameField.setString("阿蛙");
		form.commandAction(form.okCommand, form.form);
		assertEquals("阿蛙", frog.displayName);
		assertEquals(0, canvas.screenMode);
		// Taming the only enemy wins the battle.
		assertNull("the last enemy was tamed: the battle is won", game.buildings);
	}

	@Test
	public void tamingFailsRefusesFixedFightsAndRefundsACancel() throws Exception {
		play();
		// Fixed(99) makes the taming roll fail.
		GameScreen.random = new Fixed(99);
		MonsterUnit frog = monster(2, 2);
		fight(false, frog);
		command(2);
		Midp.key(canvas, Midp.FIRE);
		assertTrue(Midp.until(canvas, 200, new Midp.Condition() {
			public boolean holds() { return "控制失败！".equals(GameScreen.messageText); }
		}));
		assertFalse(game.activeUnits.contains(frog));
		Midp.until(canvas, 50, new Midp.Condition() {
			public boolean holds() { return GameScreen.state == GameScreen.STATE_BATTLE; }
		});
		untilCommandOrEnd();
		long gold = GameScreen.gold;
		command(2);
		// RIGHT_SOFT cancels the picker and gives the gold back.
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(gold, GameScreen.gold);
		// A fixed fight refuses taming with a message and keeps the gold.
		game.fixedBattle = true;
		command(2);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("只能控制野生怪物！", GameScreen.messageText);
		assertEquals(gold, GameScreen.gold);
	}

	@Test
	public void swappingSendsAReserveIn() throws Exception {
		play();
		MonsterUnit reserve = monster(3, 2);
		game.addMonster(monster(2, 2));
		game.addMonster(monster(2, 2));
		game.addMonster(reserve);
		fight(false, monster(2, 2));
		// Four units: the fox and the three added.
		assertEquals(4, game.mapObjects.size());
		command(3);
		assertEquals(17, GameScreen.state);
		// The list is in the order added, so three DOWNs land on the reserve, and FIRE opens its
		// submenu (state 18).
		Midp.keys(canvas, new int[] { Midp.DOWN, Midp.DOWN, Midp.DOWN, Midp.FIRE });
		assertEquals(18, GameScreen.state);
		assertEquals("更换出战", game.subMenuLabels[0]);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
		assertTrue(Midp.until(canvas, 300, new Midp.Condition() {
			public boolean holds() { return game.allySlots[0] != null && game.allySlots[0] != fox(); }
		}));
		// The reserve takes the fox's first slot once the swap has played out.
		assertEquals(reserve, game.allySlots[0]);
	}

	@Test
	public void bagAndStatusOpenFromTheRingAndComeBack() throws Exception {
		play();
		fight(false, monster(2, 2));
		command(4);
		assertEquals(GameScreen.STATE_ITEMS, GameScreen.state);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
		// Back on the ring, RIGHT from the bag moves to the status command, which opens on the
		// fox.
		Midp.key(canvas, Midp.RIGHT);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_STATUS, GameScreen.state);
		assertEquals(fox(), game.menuView.hero);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
	}

	@Test
	public void fleeingAsksSucceedsAndIsRefusedInFixedFights() throws Exception {
		play();
		GameScreen.random = new Fixed(0);
		fight(true, monster(2, 2));
		command(6);
		// Fleeing first asks for confirmation.
		assertEquals(GameScreen.STATE_CONFIRM, GameScreen.state);
		assertEquals("是否确定逃跑？", GameScreen.confirmText);
		Midp.key(canvas, Midp.FIRE);
		// The refusal goes to the battle log and the battle goes on.
		assertEquals("固定战斗中不能逃脱！", game.battleLog.lastElement());
		assertNotNull(game.buildings);
		untilCommandOrEnd();
		game.fixedBattle = false;
		command(6);
		// With fixedBattle off and Fixed(0), the flight succeeds and the map returns.
		Midp.key(canvas, Midp.FIRE);
		assertNull(game.buildings);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		fight(false, monster(2, 2));
		// startBattle clears the previous fight's log.
		assertEquals("the next fight opens without the last one's log", 0, game.battleLog.size());
	}

	@Test
	public void theScriptedFightGoesOnWithItsWinOrLoseRecord() throws Exception {
		play();
		GameScreen.random = new Fixed(0);
		// Stage 2 at (160, 96); two FIREs and 14 ticks run the script up to its fixed fight with
		// boss 5.
		game.changeStage(2, 10 * 16, 6 * 16, 0);
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.FIRE);
		Midp.ticks(canvas, 14);
		assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
		assertTrue(game.fixedBattle);
		MonsterUnit boss = (MonsterUnit) game.enemyUnits.elementAt(0);
		assertEquals(5, boss.monsterId);
		// No skills, attack 999 and agility 200 against a fox on 1 HP, so the boss wins first.
		boss.skillCount = 0;
		boss.attack = 999;
		boss.agility = 200;
		fox().hp = 1;
		untilCommandOrEnd();
		command(0);
		Midp.key(canvas, Midp.FIRE);
		untilCommandOrEnd();
		assertNull(game.buildings);
		assertEquals("战斗失败", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		// The script goes on along its lose branch.
		assertEquals("再去练练吧。", ScriptTest.shown());
		ScriptTest.finish(canvas);

		// Talking again restarts the same fight, with the boss back at full HP and attack.
		Midp.key(canvas, Midp.FIRE);
		Midp.key(canvas, Midp.FIRE);
		Midp.ticks(canvas, 14);
		boss = (MonsterUnit) game.enemyUnits.elementAt(0);
		assertEquals("a fight's monsters start afresh", boss.hpMax, boss.hp);
		assertEquals(boss.maxAttack, boss.attack);
		// Now on 1 HP and agility 0, the boss falls to the fox's first attack.
		boss.hp = 1;
		boss.agility = 0;
		untilCommandOrEnd();
		command(0);
		Midp.key(canvas, Midp.FIRE);
		untilCommandOrEnd();
		ScriptTest.finish(canvas);
		// The win branch finishes task 1, marks scene 2 visited, gives item 1000 and marks event
		// 200 done.
		assertTrue(game.findTask(1).finished);
		assertTrue(GameScreen.sceneVisited[2]);
		assertEquals(1, game.countItem(1000));
		assertTrue(game.isEventDone(200));
	}

	@Test
	public void losingARandomFightEndsTheGame() throws Exception {
		play();
		GameScreen.random = new Fixed(0);
		MonsterUnit rock = monster(3, 2);
		fight(false, rock);
		rock.skillCount = 0;
		rock.attack = 999;
		rock.agility = 200;
		fox().hp = 1;
		command(0);
		Midp.key(canvas, Midp.FIRE);
		untilState(GameScreen.STATE_MESSAGE);
		// Losing a random fight ends the game, unlike the scripted one.
		assertEquals("战斗失败，游戏结束", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		// The canvas returns to its menu and GameScreen to state 21.
		assertEquals(GameCanvas.MENU, canvas.state);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void damageCaptureAndFleeRules() throws Exception {
		play();
		// A fresh BattleScreen, so the rule methods run without a fight.
		BattleScreen rules = new BattleScreen(game, canvas);
		game.battleScreen = rules;
		GameScreen.random = new Fixed(0);
		int[] hit = rules.rollDamageAndCrit(100, 0, 0, 0, 0, 1, 0, 30, 0, 0, 0, 2);
		// Per the assertion's message, race 2 beats race 1: guard 30 + 10 gives a raw 60, doubled
		// by the critical to 120, and hit[1] flags the critical.
		assertEquals("race 2 beats race 1: guard 30 + 10, raw 60, critical x2", 120, hit[0]);
		assertEquals(1, hit[1]);
		// The same call with 40 in the ninth argument is evaded, dealing 0.
		int[] evaded = rules.rollDamageAndCrit(100, 0, 0, 0, 0, 1, 0, 30, 40, 0, 0, 1);
		assertEquals("evaded", 0, evaded[0]);
		// The relation is one-sided: 3 against 4 gives 1, 4 against 3 gives -1, and a pair such as
		// 1 and 4 gives 0.
		assertEquals(1, rules.computeDamageRelation(3, 4));
		assertEquals(-1, rules.computeDamageRelation(4, 3));
		assertEquals(0, rules.computeDamageRelation(1, 4));
		MonsterUnit frog = monster(2, 5);
		frog.hp = frog.hpMax;
		GameScreen.random = new Fixed(60);
		// At full HP a roll of 60 fails and one of 30 passes.
		assertTrue("60 - 30 at full HP: 30 passes at 30", !game.rollSuccess(null, frog));
		GameScreen.random = new Fixed(30);
		assertTrue(game.rollSuccess(null, frog));
		ItemConfig best = new ItemConfig(game, 163, 1);
		GameScreen.random = new Fixed(70);
		// A roll of 70 passes with item 163, which per the message adds 48 to the chance.
		assertTrue("the 163 talisman adds 48", rules.rollTame(best, frog));
	}

	@Test
	public void growthClassRaisesTheStatGains() throws Exception {
		play();
		// Fixed(1) gives both units the same rolls.
		GameScreen.random = new Fixed(1);
		// The third argument is the growth class: 0 here, 2 for the high unit.
		MonsterUnit low = new MonsterUnit(game, 3, 0, -1);
		MonsterUnit high = new MonsterUnit(game, 3, 2, -1);
		MonsterUnit.levelUp(low, true);
		MonsterUnit.levelUp(high, true);
		int gain = low.maxAttack;
		assertTrue(gain > 0);
		// High growth adds half again, rounded down: a gain of 7 becomes 7 + 3 = 10.
		assertEquals("high growth: +50 %", gain + gain * 50 / 100, high.maxAttack);
	}
}
