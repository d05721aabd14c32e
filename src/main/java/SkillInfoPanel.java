/*
 * Paints the skill menu over the running battle and keeps the selected skill's description as
 * wrapped lines in static state. paint wraps only when no lines exist yet, so wrap has to be
 * called again whenever the selection or the skill list changes; otherwise the old text stays on
 * screen.
 */
import javax.microedition.lcdui.Graphics;

// The skill menu of a battle (state 19): the skills of BattleScreen.skillMenu with their
// energy cost, and the wrapped description of the selected one.
public class SkillInfoPanel
{
	static String scrollLines[];
	/**
	 * wrap resets this to 0, so a new description always opens on its first line.
	 */
	static int scrollLineIndex;

	static void wrap(GameScreen gamescreen, BattleScreen battlescreen)
	{
		String s = "";
		if(battlescreen.skillMenu != null && battlescreen.skillMenu.length > 0)
			s = EffectPlayer.fetchIntro(battlescreen.skillMenu[gamescreen.selectedIndex][0], gamescreen);
		scrollLines = Util.wrapText(s, GameScreen.canvas.getWidth() - 40, GameScreen.canvas);
		if(scrollLines == null)
			scrollLines = new String[] { "" };
		scrollLineIndex = 0;
	}

	static void paint(Graphics g, GameScreen gamescreen, BattleScreen battlescreen)
	{
		battlescreen.drawBattle(g);
		if(scrollLines == null)
			wrap(gamescreen, battlescreen);
		int skills[][] = battlescreen.skillMenu;
		int w = GameScreen.canvas.getWidth();
		int h = GameScreen.canvas.getHeight();
		int lineHeight = GameCanvas.font.getHeight();
		String items[];
		String right[];
		if(skills == null || skills.length == 0)
		{
			items = new String[] { "无特技" };
			right = null;
		}
		else
		{
			items = new String[skills.length];
			right = new String[skills.length];
			for(int i = 0; i < skills.length; i++)
			{
				items[i] = EffectPlayer.fetchTitle(skills[i][0], gamescreen);
				right[i] = "内力" + EffectPlayer.fetchEnergyCost(skills[i][0], gamescreen);
			}
		}
		// At most five rows show: with a 12-pixel font, 3 skills give 3*12+16 = 52 and 8 skills
		// give 5*12+16 = 76.
		int boxH = (items.length < 5 ? items.length : 5) * lineHeight + 16;
		gamescreen.drawMenuBox(g, items, 20, 30, w - 40, boxH, gamescreen.selectedIndex, right);
		int descY = h - lineHeight - 30;
		GameScreen.drawPanel(g, 10, descY, w - 20, lineHeight + 12, 0, 0, 0, 200, 200, 200, 2, 1, false, false, 0);
		Util.drawColoredText(GameScreen.canvas, g, scrollLines[scrollLineIndex], 20, descY + 6, 0);
		// Page arrows appear only when the description needs more than one line.
		if(scrollLines.length > 1)
		{
			Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, 12, descY + 6, 8, 14, 0);
			Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, w - 20, descY + 6, 8, 14, 1);
		}
		GameScreen.drawOverlay(g, true, true);
	}
}
