// How the particles of a skill effect are laid out, read by label from /option/effect.txt:
// "@effect|@label=|@mode=|@cols=|@cell=|@mirror=|@src=" per line.
public class MapLayout
{
	/**
	 * The effect table, read on the first setMode and then shared by every instance.
	 */
	static String table = null;

	/**
	 * Until setMode runs: empty mode, one column, zero delay step, unmirrored, no animation.
	 */
	public MapLayout(GameScreen gamescreen)
	{
		game = gamescreen;
		mode = "";
		cols = 1;
		delayStep = 0;
		mirrored = false;
	}

	void setMode(String s)
	{
		if(table == null)
			table = GameScreen.canvas.readText("/option/effect.txt");
		// The trailing '|' keeps a label from matching a longer label it prefixes; an unknown
		// label falls back to the first entry in the table.
		int i = table.indexOf("@label=" + s + "|");
		if(i == -1)
			i = table.indexOf("@label=");
		mode = CreditsScreen.readString(table, "@mode=", i);
		cols = CreditsScreen.readInt(table, "@cols=", i);
		delayStep = CreditsScreen.readInt(table, "@cell=", i);
		mirrored = CreditsScreen.readString(table, "@mirror=", i).equals("true");
		// The source path runs from '=' to the end of its line, and each call builds a new
		// Animation from it.
		int j = table.indexOf("=", table.indexOf("@src=", i));
		animation = new Animation(table.substring(j + 1, table.indexOf("\r\n", j)));
	}

	void release()
	{
		// After this the animation is null until setMode runs again.
		Animation.clear(animation);
		animation = null;
	}

	GameScreen game;
	String mode;
	int cols;
	int delayStep;
	boolean mirrored;
	Animation animation;
}
