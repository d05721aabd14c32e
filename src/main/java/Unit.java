/*
 * Map object with position, object id, id, kind and an item vector, plus optional record vectors
 * looked up by a numeric first element and two counters tracking the current animation sequence
 * index.
 */
import java.util.Vector;

public class Unit
{
	public Unit(GameScreen gamescreen, int i, int j, int k, int l, Vector vector, int kindId)
	{
		game = null;
		stage = 0;
		token = null;
		flashFrame = 0;
		active = true;
		x = 0;
		y = 0;
		lastIndex = 0;
		matchCount = 0;
		game = gamescreen;
		x = i;
		y = j;
		items = vector;
		objId = k;
		id = l;
		kind = kindId;
	}

	void setItems(Vector vector)
	{
		// Items are replaced only while GameScreen is in map state; otherwise the call has no
		// effect.
		if(GameScreen.state == GameScreen.STATE_MAP)
			items = vector;
	}

	void addRecord(Vector vector)
	{
		if(records == null)
			records = new Vector();
		records.addElement(vector);
	}

	/**
	 * Returns the first record whose element 0 parses to i, or null; element 0 must be a numeric
	 * string.
	 */
	Vector findRecord(int i)
	{
		if(records == null)
			return null;
		int j = records.size();
		int k = 0;
		do
		{
			if(k >= j)
				break;
			Vector vector = (Vector)records.elementAt(k);
			if(vector != null && vector.size() != 0 && Integer.parseInt((String)vector.elementAt(0)) == i)
				return vector;
			k++;
		} while(true);
		return null;
	}

	void updateIndex(int i, Animation m)
	{
		// An index past the last sequence resets both counters; a new index resets matchCount,
		// while a repeated index keeps it.
		if(i >= Animation.getSequenceCount(m))
		{
			matchCount = 0;
			lastIndex = 0;
			return;
		}
		if(i != lastIndex)
			matchCount = 0;
		lastIndex = i;
	}

	GameScreen game;
	int resumeState;
	int stage;
	Token token;
	int facing;
	int flashFrame;
	boolean active;
	int x;
	int y;
	Vector items;
	Vector records;
	int objId;
	int id;
	int kind;
	int lastIndex;
	int matchCount;
	int monsterId;
}
