/**
 * Token holding message text, an optional second string, a speaker and an amount; the three
 * constructors fill different subsets and leave the rest at their defaults.
 */
public class MessageEntry
	extends Token
{
	String text = "";
	String subtext = "";
	Unit speaker = null;
	boolean turnToHero = true;
	boolean blackScreen = false;
	int amount;
	
	MessageEntry(int g, int index, String charImage) 
	{
		super(g);
		text = charImage;
		amount = index;
	}
	
	MessageEntry(int tags, String string, Unit s)
	{
		super(tags);
		text = string;
		speaker = s;
	}
	
	MessageEntry(int tags, String string, String animName, int index)
	{
		super(tags);
		text = string;
		subtext = animName;
		amount = index;
	}
	
	void setListener(Actor s) {
		speaker = s;
	}
}
