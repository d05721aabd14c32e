/*
 * Drives the pay screen through the headless game that Midp sets up. Each test reaches a paid
 * prompt by a different route: a cave NPC's script, a battle command, a revive offer in auto mode,
 * or a gold notice. It then checks what SmsBilling's paid flag decides. All tests share the static
 * canvas and game, and BattleTest's static fields are pointed at them before its helpers run. The
 * @After hook resets the static paid flag and random source so neither carries into the next test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The pay screen, the billing stand-in that refuses, and the paid offers of Alerts. */
public class PayTest {
	/**
	 * Set again by every test, from a fresh Midp.newGamePlayed run or from toCaveNpc.
	 */
	static GameCanvas canvas;
	static GameScreen game;

	@After
	public void unpaid() {
		// The paid flag and GameScreen.random are static, so a test that sets paid or a fixed
		// random would otherwise hand them to the tests that follow.
		SmsBilling.setPaid(false);
		GameScreen.random = new java.util.Random();
	}

	static void toCaveNpc() throws Exception {
		canvas = Midp.newGamePlayed();
		game = GameScreen.instance;
		// Pixel coordinates: 5 * 16 puts the hero at 80,80 on stage 3, facing 0, before FIRE talks
		// to the NPC there.
		game.changeStage(3, 5 * 16, 5 * 16, 0);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("开启新剧情需要支付费用。", ScriptTest.shown());
		Midp.key(canvas, Midp.FIRE);
		// A bare tick on top of the one key() already runs; the pay state and mode are asserted
		// only after it.
		Midp.tick(canvas);
		assertEquals(GameScreen.STATE_PAY, GameScreen.state);
		assertEquals(1, PayScreen.mode);
	}

	@Test
	public void theCaveNpcAsksToPayAndTheRefusalTakesTheNoBranch() throws Exception {
		toCaveNpc();
		// The request count, the paid count and the stored pay record are taken here, so after the
		// refusal each can be compared with its value before.
		int requests = SmsBilling.requests;
		int paid = PayScreen.payAmount;
		String stored = Util.loadString(GameCanvas.storePrefix + "pay");
		// FIRE on the pay screen sends one billing request, and with paid false it fails and shows
		// a message.
		Midp.key(canvas, Midp.FIRE);
		assertEquals(requests + 1, SmsBilling.requests);
		assertEquals("支付未成功", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		assertEquals("没关系，下次再说吧。", ScriptTest.shown());
		assertEquals(paid, PayScreen.payAmount);
		// A refused request leaves the record under storePrefix + "pay" as it was.
		assertEquals(stored, Util.loadString(GameCanvas.storePrefix + "pay"));
	}

	@Test
	public void decliningTakesTheNoBranchWithoutARequest() throws Exception {
		toCaveNpc();
		int requests = SmsBilling.requests;
		// RIGHT_SOFT declines without sending anything, so the request counter must stay where it
		// was.
		Midp.key(canvas, Midp.RIGHT_SOFT);
		Midp.tick(canvas);
		assertEquals(requests, SmsBilling.requests);
		assertEquals("没关系，下次再说吧。", ScriptTest.shown());
	}

	@Test
	public void aPaidRequestTakesTheYesBranchAndCountsThePayment() throws Exception {
		toCaveNpc();
		// Turned on after the prompt is open, so the very next request succeeds.
		SmsBilling.setPaid(true);
		int paid = PayScreen.payAmount;
		Midp.key(canvas, Midp.FIRE);
		Midp.tick(canvas);
		assertEquals("感谢你的支持！", ScriptTest.shown());
		assertEquals(paid + 1, PayScreen.payAmount);
		// The count is stored as decimal text, so a count of 0 is written back as "1".
		assertEquals(String.valueOf(paid + 1), Util.loadString(GameCanvas.storePrefix + "pay"));
	}

	@Test
	public void annihilateIsAPurchaseThatStaysRefused() throws Exception {
		canvas = Midp.newGamePlayed();
		game = GameScreen.instance;
		// BattleTest's helpers read its own static canvas and game, so they are aimed at this run
		// first.
		BattleTest.canvas = canvas;
		BattleTest.game = game;
		BattleTest.fight(false, BattleTest.monster(2, 2));
		BattleTest.command(7);
		assertEquals(GameScreen.STATE_PAY, GameScreen.state);
		assertEquals(PayScreen.ANNIHILATE, PayScreen.kind);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("支付未成功", GameScreen.messageText);
		// The failed purchase returns to battle with buildings still set. A second attempt, made
		// paid, goes to state 104 and clears them.
		BattleTest.untilState(GameScreen.STATE_BATTLE);
		assertNotNull(game.buildings);
		Midp.key(canvas, Midp.FIRE);
		SmsBilling.setPaid(true);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("paid: the 灭 effect", 104, GameScreen.state);
		BattleTest.untilState(GameScreen.STATE_MESSAGE);
		assertNull("then the battle is won", game.buildings);
	}

	@Test
	public void aFallenMemberInAutoModeIsOfferedARevive() throws Exception {
		canvas = Midp.newGamePlayed();
		game = GameScreen.instance;
		BattleTest.canvas = canvas;
		BattleTest.game = game;
		GameScreen.random = new BattleTest.Fixed(0);
		MonsterUnit rock = BattleTest.monster(3, 2);
		BattleTest.fight(false, rock);
		game.autoMode = true;
		// No skills and attack 999 on the rock, with the fox at 1 hp, so the rock's blow makes the
		// fox fall during auto mode.
		rock.skillCount = 0;
		rock.attack = 999;
		rock.agility = 200;
		MonsterUnit fox = BattleTest.fox();
		fox.hp = 1;
		BattleTest.command(0);
		Midp.key(canvas, Midp.FIRE);
		BattleTest.untilState(GameScreen.STATE_PAY);
		assertEquals(PayScreen.REVIVE, PayScreen.kind);
		Midp.key(canvas, Midp.RIGHT_SOFT);
		// RIGHT_SOFT turns the revive down, and the fox is left in phase 3.
		assertEquals("refused: it dies", 3, fox.phase);
	}

	@Test
	public void notEnoughGoldAndTheTamingFailureAreNotices() throws Exception {
		canvas = Midp.newGamePlayed();
		game = GameScreen.instance;
		// The notices are called directly, with the state forced to the map first.
		GameScreen.state = GameScreen.STATE_MAP;
		Alerts.showNotEnoughGold();
		assertEquals("金币不足！", GameScreen.messageText);
		Midp.key(canvas, Midp.FIRE);
		assertEquals("then the offer of gold", PayScreen.GOLD, PayScreen.kind);
		long gold = GameScreen.gold;
		Midp.key(canvas, Midp.FIRE);
		// Taking the gold offer makes a request that is refused, so gold keeps its value.
		assertEquals(gold, GameScreen.gold);
		Midp.key(canvas, Midp.FIRE);
		assertEquals(GameScreen.STATE_MAP, GameScreen.state);
		Alerts.showTameFailed();
		assertEquals("控制失败！", GameScreen.messageText);
	}
}
