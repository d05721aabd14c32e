// The game's notices, and its paid offers, which go through PayScreen.
public class Alerts
{
	// the paid offers are made (saved with the game)
	static boolean enabled = true;

	// a team monster falls in auto mode: a paid revive is offered, else it dies
	static void show(GameScreen gamescreen, MonsterUnit monsterunit)
	{
		// With offers off nothing is asked: the fallen unit starts dying at once.
		if(enabled)
			PayScreen.offer(gamescreen, PayScreen.REVIVE, monsterunit);
		else
			MonsterUnit.startDeath(monsterunit);
	}

	// the taming failed
	static void showTameFailed()
	{
		GameScreen.showMessage("控制失败！", null);
	}

	// 灭: the paid annihilation of the enemy side
	static void showScene(GameScreen gamescreen)
	{
		PayScreen.offer(gamescreen, PayScreen.ANNIHILATE, null);
	}

	// the notice, then the offer of gold
	static void showNotEnoughGold()
	{
		// The gold offer opens first, and the notice is shown either way.
		if(enabled)
			PayScreen.offer(GameScreen.instance, PayScreen.GOLD, null);
		GameScreen.showMessage("金币不足！", null);
	}
}
