// The skill table, read from /option/skill.txt at start-up: one
// "@skill|@id=|@group=|@name=|@target=|@kind=|@rate=|@delay=|@level=|@label=|@count=|@slot=|@turns=|@mp=|@intro=" line per skill.
public class CreditsScreen
{
	/**
	 * Index k of infos, titles, intros, values and labels always describes the same skill, in file
	 * order.
	 */
	static ItemInfo infos[] = null;
	static String titles[];
	static String intros[];
	static int values[][];
	static String labels[];

	static final int TARGET = 0;
	static final int KIND = 1;
	static final int RATE = 2;
	static final int DELAY = 3;
	static final int LEVEL = 4;
	static final int COUNT = 5;
	static final int SLOT = 6;
	static final int TURNS = 7;
	static final int MP = 8;
	/**
	 * Read in this order for every skill; values[k][l] holds the number of keys[l], so the column
	 * constants above index these keys.
	 */
	static final String keys[] = { "@target=", "@kind=", "@rate=", "@delay=", "@level=", "|@count=", "@slot=", "@turns=", "@mp=" };

	GameScreen game;

	public CreditsScreen(GameScreen gamescreen)
	{
		game = gamescreen;
	}

	static void load(GameCanvas gamecanvas)
	{
		String s = gamecanvas.readText("/option/skill.txt");
		// The header's @count value, ended by CRLF, sizes every array; j then points past the
		// header, so the first record search starts after it.
		int i = s.indexOf("=", s.indexOf("@count"));
		int j = s.indexOf("\r\n", i);
		int count = Integer.parseInt(s.substring(i + 1, j));
		infos = new ItemInfo[count];
		titles = new String[count];
		intros = new String[count];
		labels = new String[count];
		values = new int[count][keys.length];
		for(int k = 0; k < count; k++)
		{
			// Each record is searched for from the end of the previous intro line, so records must
			// appear in order and every line must end with CRLF.
			int pos = s.indexOf("@skill|", j);
			infos[k] = new ItemInfo();
			infos[k].id = readInt(s, "@id=", pos);
			infos[k].group = readInt(s, "@group=", pos);
			titles[k] = readString(s, "@name=", pos);
			for(int l = 0; l < keys.length; l++)
			{
				// The label is read when the loop reaches COUNT; every search starts at the
				// record's position, so the key order in the line does not matter.
				if(l == COUNT)
					labels[k] = readString(s, "@label=", pos);
				values[k][l] = readInt(s, keys[l], pos);
			}
			// The intro is read last and runs to the line end rather than to a '|'.
			i = s.indexOf("=", s.indexOf("@intro=", pos));
			j = s.indexOf("\r\n", i);
			intros[k] = s.substring(i + 1, j);
		}
	}

	/**
	 * The value runs from the '=' after the first key at or after from up to the next '|'.
	 */
	static String readString(String s, String key, int from)
	{
		int i = s.indexOf("=", s.indexOf(key, from));
		return s.substring(i + 1, s.indexOf("|", i));
	}

	static int readInt(String s, String key, int from)
	{
		return Integer.parseInt(readString(s, key, from));
	}

	/**
	 * A linear search by skill id; -1 when absent, which value and the get methods turn into 0 or
	 * an empty string.
	 */
	static int indexOf(int id)
	{
		for(int i = 0; i < infos.length; i++)
			if(infos[i].id == id)
				return i;

		return -1;
	}

	/**
	 * field is one of the column constants, e.g. getRate(id) reads column RATE, 2.
	 */
	int value(int id, int field)
	{
		int i = indexOf(id);
		if(i < 0)
			return 0;
		return values[i][field];
	}

	String getTitle(int id)
	{
		int i = indexOf(id);
		return i < 0 ? "" : titles[i];
	}

	String getIntro(int id)
	{
		int i = indexOf(id);
		return i < 0 ? "" : intros[i];
	}

	String getLabel(int id)
	{
		int i = indexOf(id);
		return i < 0 ? "" : labels[i];
	}

	int getTarget(int id)
	{
		return value(id, TARGET);
	}

	int getKind(int id)
	{
		return value(id, KIND);
	}

	int getRate(int id)
	{
		return value(id, RATE);
	}

	int getDelay(int id)
	{
		return value(id, DELAY);
	}

	int getLevel(int id)
	{
		return value(id, LEVEL);
	}

	int getCount(int id)
	{
		return value(id, COUNT);
	}

	int getSlot(int id)
	{
		return value(id, SLOT);
	}

	int getTurns(int id)
	{
		return value(id, TURNS);
	}

	int getEnergyCost(int id)
	{
		return value(id, MP);
	}
}
