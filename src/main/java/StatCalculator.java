/*
 * Answers item questions from the static ItemConfig tables, where id / idsPerType picks a type
 * table and getDetail(id) the item entry. On these lookups it builds stat totals that add forge
 * stones to base values, display text, prices and scores, five value buckets for drop pools, and
 * applies consumables to a MonsterUnit. The GameScreen supplies unit names, messages and the
 * shared icon image.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class StatCalculator
{

	public StatCalculator(GameScreen gamescreen)
	{
		game = gamescreen;
	}

	boolean isForgeStone(int i)
	{
		int j = getTableIndex(i);
		return ItemConfig.itemTypes[j].getDetail(i).isStone;
	}

	/**
	 * Equippable is a per-type flag, so every id in one table gives the same answer.
	 */
	boolean isEquipment(int i)
	{
		int j = getTableIndex(i);
		return ItemConfig.itemTypes[j].isEquippable;
	}

	boolean isStackable(int i)
	{
		int j = getTableIndex(i);
		return ItemConfig.itemTypes[j].isUsable;
	}

	/**
	 * Integer division picks the type table: with idsPerType of 100, id 234 lands in table 2, as
	 * do ids 200 to 299.
	 */
	int getTableIndex(int i)
	{
		return i / ItemConfig.idsPerType;
	}

	/**
	 * Returns a new array of the item's base att values plus, when a config is given, each
	 * attached forge stone's values added index by index.
	 */
	int[] getTotalBonuses(ItemConfig itemconfig, int i)
	{
		int j = getTableIndex(i);
		ItemConfig released[] = null;
		int bonuses[] = new int[ItemConfig.itemTypes[j].getDetail(i).att.length];
		// Copying keeps the additions below off the shared detail array, which later lookups would
		// otherwise see.
		for(int k = 0; k < bonuses.length; k++)
			bonuses[k] = ItemConfig.itemTypes[j].getDetail(i).att[k];

		// A null config means base values only; computePrice relies on this.
		if(itemconfig != null)
		{
			int l = itemconfig.forgeStones.size();
			for(int i1 = 0; i1 < l; i1++)
			{
				ItemConfig entry = (ItemConfig)itemconfig.forgeStones.elementAt(i1);
				// Each stone's array must be no longer than the base array, since it is added
				// position by position.
				int entryBonuses[] = ItemConfig.getItemValues(entry, entry.itemId, game);
				for(int j1 = 0; j1 < entryBonuses.length; j1++)
					bonuses[j1] += entryBonuses[j1];

			}

		}
		return bonuses;
	}

	int getIconIndex(int i)
	{
		int j = getTableIndex(i);
		return ItemConfig.itemTypes[j].getDetail(i).imageId;
	}

	/**
	 * Fixed label for stat indices 0 to 7, empty string for any other index; describe uses these
	 * as stat names.
	 */
	String getStatName(int i)
	{
		switch(i)
		{
		case 0: // '\0'
			return "\u4F53\u529B";

		case 1: // '\001'
			return "\u5185\u529B";

		case 2: // '\002'
			return "\u6B66\u529B";

		case 3: // '\003'
			return "\u667A\u529B";

		case 4: // '\004'
			return "\u7269\u9632";

		case 5: // '\005'
			return "\u654F\u6377";

		case 6: // '\006'
			return "\u7206\u51FB";

		case 7: // '\007'
			return "\u6CD5\u9632";
		}
		return "";
	}

	/**
	 * Finds the type through ItemConfig.getTypeIndex with the game and returns the detail's
	 * duanCount, which computePrice charges for.
	 */
	int getMaxForgeCount(int i)
	{
		int j = ItemConfig.getTypeIndex(i, game);
		return ItemConfig.itemTypes[j].getDetail(i).duanCount;
	}

	/**
	 * Builds item text with "&" between lines: consumables get their effect text and description,
	 * equipment and stones get effect text, non-zero stat bonuses, then the description.
	 */
	String describe(ItemConfig itemconfig, int i)
	{
		String s = "";
		int j = getTableIndex(i);
		ItemDetail itemdetail = ItemConfig.itemTypes[j].getDetail(i);
		BattleItem battleitem = ItemConfig.getMagicInfo(itemconfig, i, game);
		// Neither equippable nor a stone: no stat lines, only the optional effect line and the
		// description.
		if(!ItemConfig.itemTypes[j].isEquippable && !itemdetail.isStone)
		{
			if(battleitem != null)
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append(String.valueOf(BattleItem.describe(battleitem))).append("&").toString();
			s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append(String.valueOf(getDescription(i))).toString();
		} else
		{
			int bonuses[] = getTotalBonuses(itemconfig, i);
			if(battleitem != null)
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append(String.valueOf(BattleItem.describe(battleitem))).append("&").toString();
			// each non-zero stat is written as "#name/$+value/", two per line
			int k = 0;
			int l = 0;
			// Stats are tested in order 0, 1, 2, 4, 5, 3, 6, 7. Example: only bonuses[0] = 5 and
			// bonuses[2] = -3 give "#label0/$+5/ #label2/$-3/&".
			if(bonuses[0] != 0)
			{
				k++;
				l = bonuses[0];
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("#").append(getStatName(0)).append("/$").append(l <= 0 ? "-" : "+").append(Math.abs(bonuses[0])).append("/").toString();
				if(k % 2 == 0)
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("&").toString();
				else
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append(" ").toString();
			}
			if(bonuses[1] != 0)
			{
				k++;
				l = bonuses[1];
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("#").append(getStatName(1)).append("/$").append(l <= 0 ? "-" : "+").append(Math.abs(bonuses[1])).append("/").toString();
				if(k % 2 == 0)
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("&").toString();
				else
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append(" ").toString();
			}
			if(bonuses[2] != 0)
			{
				k++;
				l = bonuses[2];
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("#").append(getStatName(2)).append("/$").append(l <= 0 ? "-" : "+").append(Math.abs(bonuses[2])).append("/").toString();
				if(k % 2 == 0)
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("&").toString();
				else
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append(" ").toString();
			}
			if(bonuses[4] != 0)
			{
				k++;
				l = bonuses[4];
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("#").append(getStatName(4)).append("/$").append(l <= 0 ? "-" : "+").append(Math.abs(bonuses[4])).append("/").toString();
				if(k % 2 == 0)
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("&").toString();
				else
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append(" ").toString();
			}
			if(bonuses[5] != 0)
			{
				k++;
				l = bonuses[5];
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("#").append(getStatName(5)).append("/$").append(l <= 0 ? "-" : "+").append(Math.abs(bonuses[5])).append("/").toString();
				if(k % 2 == 0)
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("&").toString();
				else
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append(" ").toString();
			}
			if(bonuses[3] != 0)
			{
				k++;
				l = bonuses[3];
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("#").append(getStatName(3)).append("/$").append(l <= 0 ? "-" : "+").append(Math.abs(bonuses[3])).append("/").toString();
				if(k % 2 == 0)
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("&").toString();
				else
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append(" ").toString();
			}
			if(bonuses[6] != 0)
			{
				k++;
				l = bonuses[6];
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("#").append(getStatName(6)).append("/$").append(l <= 0 ? "-" : "+").append(Math.abs(bonuses[6])).append("/").toString();
				if(k % 2 == 0)
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("&").toString();
				else
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append(" ").toString();
			}
			if(bonuses[7] != 0)
			{
				k++;
				l = bonuses[7];
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("#").append(getStatName(7)).append("/$").append(l <= 0 ? "-" : "+").append(Math.abs(bonuses[7])).append("/").toString();
				if(k % 2 == 0)
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("&").toString();
				else
					s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append(" ").toString();
			}
			if(k % 2 == 0)
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("&").append(getDescription(i)).toString();
			else
				s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("&").append(getDescription(i)).toString();
			int released[] = null;
		}
		if(s == null || s.equals(""))
			s = ItemConfig.getItemTitle(itemconfig, i, game);
		return s;
	}

	/**
	 * Returns the ids of table i whose value lies in the j-th of five equal slices of the table's
	 * value range; j from 0 to 4 covers it all.
	 */
	int[] filterByBucket(int i, int j)
	{
		int ids[] = null;
		ids = ItemConfig.getDetailIds(i);
		// The minimum starts at 9999 and the maximum at 0, so an empty id list leaves a negative
		// span and an empty result.
		int k = 9999;
		int l = 0;
		for(int i1 = 0; i1 < ids.length; i1++)
		{
			int k1 = getItemValue(ids[i1]);
			if(k1 < k)
				k = k1;
			if(k1 >= l)
				l = k1;
		}

		// the value range is split into five buckets; keep the ids in bucket j
		int j1 = l - k;
		// Example: values 100, 300 and 600 give a span of 500; bucket 1 runs from 100 + 500/5 =
		// 200 to 100 + 1000/5 = 300, keeping only the 300 item. j * j1 is multiplied before
		// dividing.
		int l1 = k + j * j1 / 5;
		int i2 = k + (j + 1) * j1 / 5;
		Vector vector = new Vector();
		for(int j2 = 0; j2 < ids.length; j2++)
		{
			int k2 = getItemValue(ids[j2]);
			// Both ends are inclusive, so a value exactly on a boundary is returned for both
			// neighbouring buckets.
			if(k2 >= l1 && k2 <= i2)
				vector.addElement((new StringBuffer(String.valueOf(String.valueOf(ids[j2])))).toString());
		}

		int result[] = new int[vector.size()];
		for(int l2 = 0; l2 < result.length; l2++)
			result[l2] = Integer.parseInt((String)vector.elementAt(l2));

		vector.removeAllElements();
		vector = null;
		return result;
	}

	/**
	 * Table 1 yields all its ids whatever j is; every other table is narrowed to bucket j.
	 */
	int[] selectDropPool(int i, int j)
	{
		int ids[] = null;
		switch(i)
		{
		case 1: // '\001'
			ids = ItemConfig.getDetailIds(i);
			break;

		default:
			ids = filterByBucket(i, j);
			break;
		}
		return ids;
	}

	/**
	 * Fixed cost per index 0 to 22; any other index costs 0.
	 */
	int getCost(int i)
	{
		int j = 0;
		switch(i)
		{
		case 0: // '\0'
			j = 200;
			break;

		case 1: // '\001'
			j = 400;
			break;

		case 2: // '\002'
			j = 700;
			break;

		case 3: // '\003'
			j = 1000;
			break;

		case 4: // '\004'
			j = 200;
			break;

		case 5: // '\005'
			j = 400;
			break;

		case 6: // '\006'
			j = 700;
			break;

		case 7: // '\007'
			j = 1000;
			break;

		case 8: // '\b'
			j = 1000;
			break;

		case 9: // '\t'
			j = 1000;
			break;

		case 10: // '\n'
			j = 1000;
			break;

		case 11: // '\013'
			j = 1300;
			break;

		case 12: // '\f'
			j = 1200;
			break;

		case 13: // '\r'
			j = 1500;
			break;

		case 14: // '\016'
			j = 1500;
			break;

		case 15: // '\017'
			j = 1500;
			break;

		case 16: // '\020'
			j = 1000;
			break;

		case 17: // '\021'
			j = 1000;
			break;

		case 18: // '\022'
		case 19: // '\023'
		case 20: // '\024'
		case 21: // '\025'
		case 22: // '\026'
			j = 800;
			break;
		}
		return j;
	}

	String getDescription(int i)
	{
		String s = "";
		int j = getTableIndex(i);
		s = ItemConfig.itemTypes[j].getDetail(i).intro;
		return s;
	}

	int getMaxUseCount(int i)
	{
		int j = getTableIndex(i);
		int k = 1;
		return ItemConfig.itemTypes[j].getDetail(i).useCount;
	}

	/**
	 * Returns the type's stored image when set; otherwise loads the shared icon image if the type
	 * has no path, or the type's own image, which is kept on the type for later calls.
	 */
	Image getImage(int i)
	{
		int j = getTableIndex(i);
		Image image = ItemConfig.itemTypes[j].image;
		String s = ItemConfig.itemTypes[j].imagePath;
		if(image != null)
			return image;
		// A null or empty path uses the shared image on the game, loaded from
		// ItemConfig.imagePath.
		if(s == null || s.equals(""))
		{
			game.itemIconImage = Util.loadImage(game.itemIconImage, ItemConfig.imagePath);
			return game.itemIconImage;
		} else
		{
			ItemConfig.itemTypes[j].image = Util.loadImage(ItemConfig.itemTypes[j].image, s);
			return ItemConfig.itemTypes[j].image;
		}
	}

	void update(ItemConfig itemconfig, GameScreen gamescreen)
	{
	}

	/**
	 * Applies a consumable by raw itemId: 0 to 3 restore hp, 4 to 7 restore mp, 8 revives, 9 only
	 * shows a message; each case reports through showMessage.
	 */
	void applyEffect(ItemConfig itemconfig, GameScreen gamescreen, MonsterUnit monsterunit)
	{
		String s = "";
		switch(itemconfig.itemId)
		{
		case 0: // '\0'
			// maxHp is divided by 10 first, so maxHp 95 heals 9 * 2 = 18, not 19; the check below
			// caps hp at maxHp.
			monsterunit.hp += monsterunit.maxHp / 10 * 2;
			if(monsterunit.hp > monsterunit.maxHp)
				monsterunit.hp = monsterunit.maxHp;
			s = (new StringBuffer(String.valueOf(String.valueOf(gamescreen.getUnitName(monsterunit, true))))).append("\u4F53\u529B\u6062\u590D\u4E8620%").toString();
			break;

		case 1: // '\001'
			monsterunit.hp += monsterunit.maxHp / 10 * 5;
			if(monsterunit.hp > monsterunit.maxHp)
				monsterunit.hp = monsterunit.maxHp;
			s = (new StringBuffer(String.valueOf(String.valueOf(gamescreen.getUnitName(monsterunit, true))))).append("\u4F53\u529B\u6062\u590D\u4E8650%").toString();
			break;

		case 2: // '\002'
			monsterunit.hp += monsterunit.maxHp / 10 * 7;
			if(monsterunit.hp > monsterunit.maxHp)
				monsterunit.hp = monsterunit.maxHp;
			s = (new StringBuffer(String.valueOf(String.valueOf(gamescreen.getUnitName(monsterunit, true))))).append("\u4F53\u529B\u6062\u590D\u4E8670%").toString();
			break;

		case 3: // '\003'
			monsterunit.hp = monsterunit.maxHp;
			s = (new StringBuffer(String.valueOf(String.valueOf(gamescreen.getUnitName(monsterunit, true))))).append("\u4F53\u529B\u5168\u90E8\u6062\u590D\u4E86").toString();
			break;

		case 4: // '\004'
			monsterunit.mp += monsterunit.mpMax / 10 * 2;
			if(monsterunit.mp > monsterunit.mpMax)
				monsterunit.mp = monsterunit.mpMax;
			s = (new StringBuffer(String.valueOf(String.valueOf(gamescreen.getUnitName(monsterunit, true))))).append("\u6CD5\u529B\u6062\u590D20%").toString();
			break;

		case 5: // '\005'
			monsterunit.mp += monsterunit.mpMax / 10 * 5;
			if(monsterunit.mp > monsterunit.mpMax)
				monsterunit.mp = monsterunit.mpMax;
			s = (new StringBuffer(String.valueOf(String.valueOf(gamescreen.getUnitName(monsterunit, true))))).append("\u6CD5\u529B\u6062\u590D50%").toString();
			break;

		case 6: // '\006'
			monsterunit.mp += monsterunit.mpMax / 10 * 7;
			if(monsterunit.mp > monsterunit.mpMax)
				monsterunit.mp = monsterunit.mpMax;
			s = (new StringBuffer(String.valueOf(String.valueOf(gamescreen.getUnitName(monsterunit, true))))).append("\u6CD5\u529B\u6062\u590D70%").toString();
			break;

		case 7: // '\007'
			monsterunit.mp = monsterunit.mpMax;
			s = (new StringBuffer(String.valueOf(String.valueOf(gamescreen.getUnitName(monsterunit, true))))).append("\u6CD5\u529B\u5168\u90E8\u6062\u590D").toString();
			break;

		case 8: // '\b'
			monsterunit.alive = true;
			// Revival sets hp and mp with the same truncating division and clears both buff and
			// status effects.
			monsterunit.hp = monsterunit.maxHp / 10 * 7;
			monsterunit.mp = monsterunit.mpMax / 10 * 7;
			monsterunit.buffEffect = null;
			monsterunit.statusEffect = null;
			s = (new StringBuffer(String.valueOf(String.valueOf(gamescreen.getUnitName(monsterunit, true))))).append("\u5DF2\u7ECF\u590D\u6D3B").toString();
			break;

		case 9: // '\t'
			s = "\u94A5\u5319\u65E0\u6CD5\u76F4\u63A5\u4F7F\u7528";
			break;
		}
		// Ids outside 0 to 9 leave s empty, so nothing changes and no message appears.
		if(!s.equals(""))
			gamescreen.showMessage(s, null);
	}

	/**
	 * Passes the id's offset within its table, i - j * idsPerType: id 234 with idsPerType 100
	 * gives 34.
	 */
	String getName(int i)
	{
		int j = getTableIndex(i);
		return EffectPlayer.fetchTitle(i - j * ItemConfig.idsPerType, game);
	}

	int[] getNameColor(int i)
	{
		int j = getTableIndex(i);
		int requirements[] = new int[3];
		requirements[0] = ItemConfig.itemTypes[j].getDetail(i).red;
		requirements[1] = ItemConfig.itemTypes[j].getDetail(i).green;
		requirements[2] = ItemConfig.itemTypes[j].getDetail(i).blue;
		return requirements;
	}

	/**
	 * Returns an effect from the forge stones if they give one, else a fresh copy of the item's
	 * own template, or null without one.
	 */
	BattleItem findEffect(ItemConfig itemconfig, int i)
	{
		if(itemconfig != null)
		{
			int j = itemconfig.forgeStones.size();
			BattleItem battleitem = null;
			// Each pass overwrites battleitem, so only the last stone's result decides the stone
			// path.
			for(int l = 0; l < j; l++)
			{
				ItemConfig entry = (ItemConfig)itemconfig.forgeStones.elementAt(l);
				battleitem = ItemConfig.getMagicInfo(entry, entry.itemId, game);
			}

			if(battleitem != null)
				return battleitem;
		}
		ItemConfig released[] = null;
		int k = getTableIndex(i);
		BattleItem template = ItemConfig.itemTypes[k].getDetail(i).magic;
		if(template == null)
			return null;
		// Copying kind, power, rate and turns into a new object keeps caller changes off the
		// shared template.
		BattleItem copy = new BattleItem();
		copy.kind = template.kind;
		copy.power = template.power;
		copy.rate = template.rate;
		copy.turns = template.turns;
		return copy;
	}

	/**
	 * Appends "+N" for N attached forge stones, e.g. "+2" with two.
	 */
	String getTitle(ItemConfig itemconfig, int i)
	{
		String s = "";
		int j = getTableIndex(i);
		s = ItemConfig.itemTypes[j].getDetail(i).name;
		if(itemconfig != null && itemconfig.forgeStones.size() > 0)
			s = (new StringBuffer(String.valueOf(String.valueOf(s)))).append("+").append(String.valueOf(itemconfig.forgeStones.size())).toString();
		return s;
	}

	int getTypeIconIndex(int i)
	{
		return ItemConfig.itemTypes[i].imageId;
	}

	/**
	 * Score is bonuses[0] / 10 plus every other bonus, times onePrice; bonuses 50, 2, 3 and zeros
	 * give (5 + 2 + 3) * onePrice.
	 */
	int getScore(ItemConfig itemconfig, int i)
	{
		int bonuses[] = getTotalBonuses(itemconfig, i);
		int j = bonuses[0] / 10;
		for(int k = 0; k < bonuses.length; k++)
			if(k != 0)
				j += bonuses[k];

		return j * ItemConfig.onePrice;
	}

	/**
	 * Prices base stats only: slots 0 and 1 at a fifth of onePrice, others at full onePrice, two
	 * onePrice per forge count, 40 more with an own effect. Example: bonuses[0] = 10, bonuses[2] =
	 * 3, forge count 2, no effect gives 2 + 3 + 4 = 9 onePrice.
	 */
	int computePrice(int i)
	{
		int j = getTableIndex(i);
		ItemConfig released[] = null;
		int bonuses[] = getTotalBonuses(null, i);
		int k = 0;
		k += bonuses[0] * ItemConfig.onePrice / 5;
		k += bonuses[1] * ItemConfig.onePrice / 5;
		k += bonuses[2] * ItemConfig.onePrice;
		k += bonuses[4] * ItemConfig.onePrice;
		k += bonuses[5] * ItemConfig.onePrice;
		k += bonuses[3] * ItemConfig.onePrice;
		k += bonuses[6] * ItemConfig.onePrice;
		k += bonuses[7] * ItemConfig.onePrice;
		k += 2 * getMaxForgeCount(i) * ItemConfig.onePrice;
		if(findEffect(null, i) != null)
			k += ItemConfig.onePrice * 40;
		return k;
	}

	/**
	 * Uses the stored price when non-zero and falls back to computePrice otherwise, in either
	 * branch.
	 */
	int getItemValue(int i)
	{
		int j = 100;
		int k = getTableIndex(i);
		System.out.println((new StringBuffer("itemType =======")).append(String.valueOf(k)).toString());
		if(ItemConfig.itemTypes[k].isEquippable)
		{
			j = ItemConfig.itemTypes[k].getDetail(i).price;
			if(j == 0)
				j = computePrice(i);
		} else
		{
			j = ItemConfig.itemTypes[k].getDetail(i).price;
			if(j == 0)
				j = computePrice(i);
		}
		return j;
	}

	GameScreen game;
}
