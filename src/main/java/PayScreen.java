import javax.microedition.lcdui.Graphics;

// The pay screen (state 83): a payment by SMS that a script (SEND_SMS_EVENT) or an offer of
// Alerts asks for. Confirming sends the request through the operator's billing (SmsBilling);
// the count paid is kept in the record store storePrefix + "pay".
public class PayScreen
{
	static final int SCRIPT = 0;
	static final int ANNIHILATE = 1;
	static final int REVIVE = 2;
	static final int GOLD = 3;
	static final String titles[] = { "开启新剧情", "灭\u00B7秒杀所有敌人", "战士复活", "购买金币10000" };

	static int payAmount;
	static GameScreen game;
	static int kind;
	static int mode;
	static Token token;
	static int yesEvent;
	static int noEvent;
	static MonsterUnit unit;
	static int returnState;

	// SEND_SMS_EVENT: mode is the number of messages, the script goes on with yes or no
	static void open(GameScreen gamescreen, Token token1, int i, int yes, int no)
	{
		show(gamescreen, SCRIPT, i);
		token = token1;
		yesEvent = yes;
		noEvent = no;
	}

	/**
	 * Alerts payments always ask for exactly one message. The unit matters only to REVIVE.
	 */
	static void offer(GameScreen gamescreen, int i, MonsterUnit monsterunit)
	{
		show(gamescreen, i, 1);
		unit = monsterunit;
	}

	static void show(GameScreen gamescreen, int i, int j)
	{
		game = gamescreen;
		kind = i;
		// A count below 1 becomes 1, so the text never asks for zero or a negative number of
		// messages.
		mode = j < 1 ? 1 : j;
		// Remembered here so that finish can put back whatever state the payment interrupted.
		returnState = GameScreen.state;
		GameScreen.state = 83;
	}

	static void paint(Graphics g)
	{
		int w = GameScreen.canvas.getWidth();
		int h = GameScreen.canvas.getHeight();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);
		GameScreen.drawPanel(g, 10, 40, w - 20, h - 100, 0, 0, 100, -1, -1, 200, 3, 2, true, false, 0);
		String text = "#" + titles[kind] + "/&需要发送" + mode + "条短信。&是否确定发送？";
		String lines[] = Util.wrapText(text, w - 50, GameScreen.canvas);
		for(int i = 0; i < lines.length; i++)
			Util.drawColoredText(GameScreen.canvas, g, lines[i], 25, 55 + i * GameCanvas.font.getHeight(), 0);
		GameScreen.drawOverlay(g, true, true);
	}

	static void keyPressed(int i)
	{
		switch(i)
		{
		case -6:
		case -5:
		case 53: // '5'
			// Only a true result is counted. The running total is saved at once, so it survives a
			// restart.
			boolean paid = SmsBilling.request(titles[kind], mode);
			if(paid)
			{
				payAmount += mode;
				Util.saveString(GameCanvas.storePrefix + "pay", String.valueOf(payAmount));
			}
			// The state is restored before any failure message is shown.
			finish(paid);
			if(!paid)
				GameScreen.showMessage("支付未成功", null);
			break;

		case -7:
			finish(false);
			break;
		}
	}

	// back where the payment was asked for, with its yes or no
	static void finish(boolean paid)
	{
		GameScreen.state = returnState;
		switch(kind)
		{
		case SCRIPT:
			// The token is disabled whether the payment went through or not. The script then goes
			// on at the yes or the no event.
			token.enabled = false;
			game.jump(paid ? yesEvent : noEvent, game.runUnit);
			break;

		case ANNIHILATE:
			if(paid)
				game.battleScreen.startEffect();
			break;

		case REVIVE:
			if(paid)
			{
				unit.alive = true;
				unit.hp = unit.hpMax;
				MonsterUnit.resetAction(unit);
			}
			else
			{
				// Refusing the revive lets the unit's death go ahead.
				MonsterUnit.startDeath(unit);
			}
			break;

		case GOLD:
			if(paid)
				GameScreen.gold += 10000L;
			break;
		}
	}
}
