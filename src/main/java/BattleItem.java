/**
 * One effect an action lays on a unit: its kind, power, change, turns and hit rate. describe gives
 * the short text for each kind, and getEffectImage loads the icons once into a shared cache.
 */
public class BattleItem
{
	public BattleItem()
	{
		hit = false;
	}

	// short text of an effect, appended to the name of the unit it lands on
	static String describe(BattleItem battleitem)
	{
		switch(battleitem.kind)
		{
		case 0:
			return "受到伤害";

		case 1:
			return "恢复体力";

		case 2:
			return "陷入睡眠";

		case 3:
			return "中毒了";

		case 4:
			return "被冰冻了";

		case 5:
			return "燃烧起来";

		case 6:
			return "持续恢复体力";

		case 7:
			return "解除睡眠";

		case 8:
			return "解除中毒";

		case 9:
			return "解除冰冻";

		case 10:
			return "解除燃烧";

		case 11:
			return "抵抗睡眠";

		case 12:
			return "抵抗中毒";

		case 13:
			return "抵抗冰冻";

		case 14:
			return "抵抗燃烧";

		case 15:
			return "武力提升";

		case 16:
			return "物防提升";

		case 17:
			return "爆击提升";

		case 18:
			return "武力下降";

		case 19:
			return "物防下降";

		case 20:
			return "爆击下降";

		case 21:
			return "敏捷提升";

		case 22:
			return "敏捷下降";

		case 23:
			return "智力提升";

		case 24:
			return "智力下降";

		case 25:
			return "内力下降";

		case 33:
			return "法防下降";

		case 34:
			return "法防提升";
		}
		// Kinds with no case, such as 26 to 32, give an empty string, so only the unit's name is
		// shown.
		return "";
	}

	// icon of a status (kinds 2 to 6) or of a stat buff
	static Animation getEffectImage(int i)
	{
		// An index outside the cache falls back to icon 0, so any kind still draws something.
		if(i < 0 || i >= effectImages.length)
			i = 0;
		// Each icon loads on first use and stays in the shared cache. Kinds 2 to 6 each have their
		// own file; every other index loads the shared buff animation into its own slot.
		if(effectImages[i] == null)
			if(i >= 2 && i <= 6)
				effectImages[i] = new Animation("/effect/e" + i + ".ani");
			else
				effectImages[i] = new Animation("/effect/buff.ani");
		return effectImages[i];
	}

	static Animation effectImages[] = new Animation[35];
	int kind;
	int power;
	int delta;
	boolean hit;
	int turns;
	int rate;
}
