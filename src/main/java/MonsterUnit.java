/*
 * Models one battle monster: its rolled base stats, the current stats derived from them,
 * equipment, one learned skill, and status and buff effects. Templates are parsed once from a text
 * file into a static table, and most lookups index that table by template id. Each tick,
 * updateState advances the unit through a small state machine held in phase: melee, hurt, death
 * fade, skill cast, slide in or out, or idle. paint then draws the matching pose together with
 * floating HP text and effect icons. Every stat change goes through refreshStats, which rebuilds
 * current values from base, then items, then buff, then partner bonus.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MonsterUnit
{
	/**
	 * Filled by loadMonsterData and indexed directly by template id in getName, getRace,
	 * getDropTable, indexOfSkillOwner and releaseImage, so it must be loaded before any of them
	 * runs.
	 */
	static MonsterTemplate[] monsterTemplates = null;
	public static final int viewX = 187;
	public static final int limitY = 145;
	public static int baseDelay = 40;
	public static final int STATE_IDLE = 0;
	public static final int STATE_MOVE = 1;
	public static final int STATE_HIT = 2;
	public static final int STATE_DEAD = 3;
	public static final int PERCENT_MAX = 100;
	public static final int STATE_LIMIT = 8;
	public static final int TARGET_ENEMY = 1;
	public static final int TARGET_SELF = 0;
	public static final int ELEM_METAL = 1;
	public static final int ELEM_WOOD = 2;
	public static final int ELEM_WATER = 3;
	public static final int ELEM_FIRE = 4;
	public static final int ELEM_EARTH = 5;
	public static final int ELEM_ICE = 6;
	public static final int ELEM_THUNDER = 7;
	public static final int ELEM_POISON = 8;
	public static final int ELEM_LIGHT = 9;
	public static final int ELEM_DARK = 10;
	int pad = 0;
	/**
	 * Three source rectangles, each written as x, y, width, height.
	 */
	static final int[][] spriteRects = { {0, 0, 8, 14}, {8, 0, 25, 14}, {33, 0, 23, 8} };
	int spriteX;
	int reserveTicks;
	int pendingHits;
	int spriteHeight;
	int spriteY;
	int spriteWidth;
	String displayName = "";
	BattleItem[] castEffects;
	boolean hasActed = false;
	boolean busy = false;
	GameScreen screen;

	int monsterId;
	/**
	 * hp and hpMax are the live value and the live cap after items, buff and partner bonus. maxHp
	 * is the rolled base cap that applyBaseStats copies from. mp, mpMax and maxMp follow the same
	 * split.
	 */
	int hp;
	int maxHp;
	int hpMax;
	/**
	 * Every other stat comes as a current field and a max* base field. levelUp raises both, and
	 * applyBaseStats overwrites the current field from the base before refreshStats adds
	 * modifiers.
	 */
	int attack;
	int maxAttack;
	int critical;
	int maxCritical;
	int defense;
	int maxDefense;
	int magicDefense;
	int maxMagicDefense;
	int agility;
	int maxAgility;
	int intelligence;
	int maxIntelligence;
	int mp;
	int mpMax;
	int maxMp;
	/**
	 * State machine value: 0 idle, 1 melee, 2 hurt, 3 death fade, 4 slide in, 5 effect hit, 6
	 * skill cast, 7 slide out, 9 effect pass. Slide-out ends by setting 8, which updateState and
	 * paint do not handle.
	 */
	int phase;
	/**
	 * Counts down from 20 in updateHit; the pending lastDamage is applied when it reaches zero.
	 */
	int hitTimer = 0;
	int fadeStep = 0;
	int fadeTimer = 0;
	/**
	 * Pending HP change shown as floating text. Negative is damage, positive is healing, and zero
	 * is drawn as a text label instead of a number.
	 */
	int lastDamage = 0;
	int attackAmount = 0;
	/**
	 * Counts up to a cap of 15 during a hit; paintHurt uses it to choose spark and blood frames.
	 */
	int hitShake = 0;
	/**
	 * Set to 20 when a cast starts. paintCasting draws the cast overlay while it is above 8.
	 */
	int actionTimer = 0;
	/**
	 * Number of ticks updateSkillCast waits after the effect finishes before the unit returns to
	 * idle.
	 */
	int effectTimer = 0;
	EffectPlayer skillEffect = null;
	int level = 0;
	int exp = 0;
	int expToNextLevel = 0;
	/**
	 * A single row laid out as [ability id or -1 for empty, param, unused third cell]. learnSkill
	 * fills it and hasSkill scans column 0.
	 */
	int[][] actionSlots = new int[1][3];
	BattleItem[] summonEffects;
	int summonSkillLevel;
	Vector deputies = new Vector();
	boolean alive = true;
	ItemConfig weapon;
	ItemConfig[] equipment;
	int[] equipTypeIds;
	/**
	 * -1 means no floating text. showHpChange sets it to 20, updateState lowers it each tick, and
	 * paint draws the text while it is above 0.
	 */
	int hpTextTimer = -1;
	int skillCount = 0;
	int attackCount = 0;
	/**
	 * -1 selects the ally-side offset arrays on the screen; any other value selects the enemy-side
	 * arrays.
	 */
	int side = 0;
	int frameSeq = 0;
	int idleTicks = 0;
	/**
	 * 1 and 2 add 20% and 50% to each level-up gain through growthBonus; 0 and any other value add
	 * nothing.
	 */
	int growthClass = -1;
	boolean producing = false;
	int productionTicks;
	String productName = null;
	boolean training = false;
	boolean isReady = false;
	static boolean globalFreeze = false;
	int animFrame = 0;
	int animTick = 0;
	BattleItem statusEffect = null;
	BattleItem buffEffect = null;
	boolean[] hitFlags = new boolean[2];
	boolean ready = false;
	/**
	 * Incremented before use, so starting from the static default of 0 the first generated serial
	 * is 1.
	 */
	public static int nextSerial;
	int serial;
	int shieldValue = 0;
	int critCount = 0;
	int rageValue = 0;
	boolean criticalHit = false;
	/**
	 * Static, so every unit shares one melee sequence. startMelee resets both fields, which means
	 * only one melee can animate at a time.
	 */
	static int battleStage = 0;
	static int stageCounter = 0;

	/**
	 * Builds a fresh MonsterImageTable on each call and asks it for the sprite by index. Update
	 * and paint code call this several times per tick.
	 */
	public static Animation createSprite(int index, GameScreen gameScreen)
	{
		Animation bodyImage = null;
		MonsterImageTable imgTable = new MonsterImageTable(gameScreen);
		bodyImage = imgTable.getMonsterSprite(index);
		imgTable = null;
		return bodyImage;
	}

	/**
	 * Returns a percentage for growthClass: 0→0, 1→20, 2→50. Any other class also returns 0.
	 */
	public static int growthBonus(MonsterUnit unit)
	{
		int bonus = 0;
		switch (unit.growthClass)
		{
		case 0:
			bonus = 0;
			break;

		case 1:
			bonus = 20;
			break;

		case 2:
			bonus = 50;
			break;

		default:
			break;
		}
		return bonus;
	}

	/**
	 * Linear search over the armor type ids that resetSlots copied in. Returns the first matching
	 * slot, or -1 when the type has no slot.
	 */
	static int indexOfEquipSlot(MonsterUnit unit, int id)
	{
		int idx = -1;
		for (int i = 0; i < unit.equipTypeIds.length; i++)
		{
			if (unit.equipTypeIds[i] == id)
			{
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Reads eight template base values in the order hp, mp, attack, intelligence, defense,
	 * agility, critical, magicDefense, and adds a random amount to each (bounds 20, 20, 8, 8, 5,
	 * 6, 5, 5). applyBaseStats then fills the current stats. After that it runs unforced level-ups
	 * until level reaches turns: a unit built at level 1 with turns = 5 gets four levelUp calls,
	 * and turns of 1 or less gets none.
	 */
	static void rollStats(MonsterUnit unit, int turns)
	{
		int stats[] = getStats(unit.monsterId, unit.screen);
		unit.maxHp = stats[0] + Util.randomInt(GameScreen.random, 20);
		unit.maxMp = stats[1] + Util.randomInt(GameScreen.random, 20);
		unit.maxAttack = stats[2] + Util.randomInt(GameScreen.random, 8);
		unit.maxIntelligence = stats[3] + Util.randomInt(GameScreen.random, 8);
		unit.maxDefense = stats[4] + Util.randomInt(GameScreen.random, 5);
		unit.maxAgility = stats[5] + Util.randomInt(GameScreen.random, 6);
		unit.maxCritical = stats[6] + Util.randomInt(GameScreen.random, 5);
		unit.maxMagicDefense = stats[7] + Util.randomInt(GameScreen.random, 5);
		applyBaseStats(unit);
		while (unit.level < turns)
			levelUp(unit, false);
	}

	/**
	 * Creates one equipment slot per armor type id from ItemConfig. equipment[i] holds the item
	 * for type equipTypeIds[i], so the two arrays stay parallel and have the same length.
	 */
	static void resetSlots(MonsterUnit unit)
	{
		unit.weapon = null;
		int[] ids = ItemConfig.listArmorTypeIds();
		unit.equipTypeIds = new int[ids.length];
		unit.equipment = new ItemConfig[ids.length];
		for (int i = 0; i < ids.length; i++)
			unit.equipTypeIds[i] = ids[i];
		ids = null;
	}

	/**
	 * Does not roll stats; rollStats must follow. A uid of -1 takes the next static serial, and
	 * any other value is kept as given. screen must be set before expForLevel runs, because that
	 * call needs the screen.
	 */
	public MonsterUnit(GameScreen gameScreen, int templateId, int growthClass, int uid)
	{
		if (uid != -1)
			serial = uid;
		else
		{
			nextSerial++;
			serial = nextSerial;
		}
		System.out.println("pMonsterSBID ================+++++++" + serial);
		ready = false;
		idleTicks = 0;
		this.growthClass = growthClass;
		skillCount = 0;
		attackCount = 0;
		for (int i = 0; i < hitFlags.length; i++)
			hitFlags[i] = false;

		resetSlots(this);
		screen = gameScreen;
		monsterId = templateId;
		busy = false;
		level = 1;
		for (int i = 0; i < actionSlots.length; i++)
			actionSlots[i][0] = -1;

		alive = true;
		exp = 0;
		expToNextLevel = this.screen.expForLevel(this, level);
	}

	/**
	 * Starts the 20-tick display only when none is running. A second change during an active
	 * display replaces the number but does not restart the rise.
	 */
	static void showHpChange(MonsterUnit unit, int residueDamage)
	{
		unit.lastDamage = residueDamage;
		if (unit.hpTextTimer < 0)
			unit.hpTextTimer = 20;
	}

	/**
	 * Returns rows of [gain, chance percent]; levelUp reads row i as the gain for stat i.
	 */
	static int[][] loadGrowthTable(int id, GameScreen gameScreen)
	{
		MonsterImageTable imgTable = new MonsterImageTable(gameScreen);
		int[][] t = imgTable.getGrowthTable(id);
		imgTable = null;
		return t;
	}

	/**
	 * The level and the experience carry-over always advance, with the remainder clamped to 0.
	 * Unless forced, a roll of 0 out of Util.randomInt(9) skips all stat gains for this level.
	 * Each growth row whose chance passes gives row[0]/2 plus a random amount below row[0]/2, plus
	 * the growth bonus. Example: row[0] = 10, random 2, growthClass 2 gives 5+2 = 7, then 7 +
	 * 7*50/100 = 10. Rows past index 7 match no case and add nothing.
	 */
	static void levelUp(MonsterUnit mon, boolean forced)
	{
		mon.level++;
		mon.exp = mon.exp - mon.expToNextLevel;
		if (mon.exp < 0)
			mon.exp = 0;
		mon.expToNextLevel = mon.screen.expForLevel(mon, mon.level);
		if (!forced && Util.randomInt(GameScreen.random, 9) == 0)
			return;
		int dropTable[][] = loadGrowthTable(mon.monsterId, mon.screen);
		for (int idx = 0; idx < dropTable.length; idx++)
		{
			int row[] = dropTable[idx];
			if (Util.randomInt(GameScreen.random, 100) <= row[1])
			{
				int amount = 0;
				amount = amount + row[0] / 2;
				amount += Util.randomInt(GameScreen.random, row[0] / 2);
				if (mon.growthClass > 0)
					amount += amount * growthBonus(mon) / 100;
				switch (idx)
				{
				case 0: // '\0'
					// HP gains raise the live value and both caps, so the unit heals by the amount
					// gained.
					mon.hp += amount;
					mon.hpMax += amount;
					mon.maxHp += amount;
					break;

				case 1: // '\001'
					mon.mp += amount;
					mon.mpMax += amount;
					mon.maxMp += amount;
					break;

				case 2: // '\002'
					mon.attack += amount;
					mon.maxAttack += amount;
					break;

				case 3: // '\003'
					mon.intelligence += amount;
					mon.maxIntelligence += amount;
					break;

				case 4: // '\004'
					mon.maxDefense += amount;
					mon.defense += amount;
					break;

				case 5: // '\005'
					mon.agility += amount;
					mon.maxAgility += amount;
					break;

				case 6: // '\006'
					mon.critical += amount;
					mon.maxCritical += amount;
					break;

				case 7: // '\007'
					mon.magicDefense += amount;
					mon.maxMagicDefense += amount;
					break;
				}
			}
		}

	}

	/**
	 * Returns the template's race field for the given template id.
	 */
	static int indexOfSkillOwner(int id, GameScreen gameScreen)
	{
		int idx = 0;
		idx = monsterTemplates[id].race;
		return idx;
	}

	static boolean hasSkill(MonsterUnit unit, int abilityId)
	{
		for (int slotIndex = 0; slotIndex < unit.actionSlots.length; slotIndex++)
			if (abilityId == unit.actionSlots[slotIndex][0])
				return true;

		return false;
	}

	/**
	 * Refuses when the unit already holds a learned skill (skillCount of 1 or more) or already
	 * knows this ability. Otherwise it stores the id and param in the first empty slot. With a
	 * single slot row, a unit holds at most one learned skill. Returns false when no slot is free.
	 */
	static boolean learnSkill(MonsterUnit unit, int abilityId, int param)
	{
		if (unit.skillCount >= 1)
			return false;
		if (hasSkill(unit, abilityId))
			return false;
		for (int slot = 0; slot < unit.actionSlots.length; slot++)
		{
			if (unit.actionSlots[slot][0] == -1)
			{
				unit.actionSlots[slot][0] = abilityId;
				unit.actionSlots[slot][1] = param;
				if (unit.skillCount <= 0)
					unit.skillCount = unit.skillCount + 1;
				return true;
			}
		}

		return false;
	}

	/**
	 * items is read in updateSkillCast by the same index as screen.battlerSlots, so it needs an
	 * entry for every battler slot. Particles face direction 1 when this unit is the screen's
	 * attacker and -1 otherwise.
	 */
	static void startSkill(MonsterUnit unit, int effectId, BattleItem items[], int param,
		MonsterUnit units[])
	{
		unit.skillEffect = null;
		unit.skillEffect = new EffectPlayer(unit.screen, effectId, param);
		unit.skillEffect.initParticles(unit == unit.screen.attacker ? 1 : -1, units);
		unit.phase = 6;
		unit.actionTimer = 20;
		unit.effectTimer = 10;
		unit.castEffects = items;
		unit.lastDamage = 0;
		unit.animFrame = 0;
		unit.animTick = 0;
	}

	/**
	 * side chooses which screen offset array updateSlideIn lowers toward zero.
	 */
	static void startSlideIn(MonsterUnit unit, int param)
	{
		unit.side = param;
		unit.hpTextTimer = -1;
		unit.phase = 4;
	}

	/**
	 * side chooses which screen offset array updateSlideOut raises until the sprite has left.
	 */
	static void startSlideOut(MonsterUnit unit, int param)
	{
		unit.side = param;
		unit.hpTextTimer = -1;
		unit.phase = 7;
	}

	/**
	 * Returns the unit to idle (phase 0), hides the HP text, and rewinds the animation.
	 */
	static void resetAction(MonsterUnit mon)
	{
		mon.hpTextTimer = -1;
		mon.actionTimer = 0;
		mon.phase = 0;
		mon.animFrame = 0;
		mon.animTick = 0;
	}

	/**
	 * target is the damage amount stored in attackAmount; a negative value is damage. incoming is
	 * stored as criticalHit and later passed to startHurt, where it sets screen.shaking. On a
	 * damaging attack, the weapon is unequipped when screen.wearItem reports true for it.
	 */
	static void startMelee(MonsterUnit unit, int target, boolean incoming, int param)
	{
		battleStage = 0;
		stageCounter = 0;
		unit.criticalHit = incoming;
		unit.hpTextTimer = -1;
		unit.phase = 1;
		unit.side = param;
		unit.frameSeq = 0;
		unit.attackAmount = target;
		if (unit.attackAmount < 0 && unit.weapon != null && unit.screen.wearItem(unit.weapon))
			unit.screen.unequipItem(unit, ItemConfig.getTypeIndex(unit.weapon.itemId, unit.screen));
		unit.animFrame = 0;
		unit.animTick = 0;
	}

	/**
	 * Restarts the 20-tick hit countdown. The phase switches to 9 (hit with no jitter) only when
	 * the screen's attacker and currentUnit2 are different units; otherwise the current phase is
	 * left as it was.
	 */
	static void startEffectPass(MonsterUnit unit)
	{
		unit.hpTextTimer = -1;
		unit.hitTimer = 20;
		if (unit.screen.attacker != unit.screen.currentUnit2)
			unit.phase = 9;
	}

	/**
	 * Removes a kind-2 status before entering the shaking hit phase 5.
	 */
	static void startEffectHit(MonsterUnit unit)
	{
		if (unit.statusEffect != null && unit.statusEffect.kind == 2)
			unit.statusEffect = null;
		unit.hpTextTimer = -1;
		unit.phase = 5;
		unit.hitTimer = 20;
	}

	/**
	 * Adds up the rate of every equipped item, weapon included, whose magic effect kind equals
	 * effectKind. A total of 100 or more is lowered to 98, and the unit resists when a roll from
	 * Util.randomInt(100) is at or below the total. Example: items with rates 30 and 20 give 50,
	 * so rolls up to 50 resist. A total of 0 never resists.
	 */
	static boolean rollsItemResist(MonsterUnit source, MonsterUnit target, int effectKind)
	{
		int chance = 0;
		if (target.weapon != null)
		{
			BattleItem effect = ItemConfig.getMagicInfo(target.weapon, target.weapon.itemId, source.screen);
			if (effect != null && effect.kind == effectKind)
				chance = chance + ItemConfig.getMagicInfo(target.weapon, target.weapon.itemId, source.screen).rate;
		}
		for (int i = 0; i < target.equipment.length; i++)
		{
			if (target.equipment[i] == null)
				continue;
			BattleItem effect = ItemConfig.getMagicInfo(target.equipment[i], target.equipment[i].itemId, source.screen);
			if (effect != null && effect.kind == effectKind)
				chance = chance + ItemConfig.getMagicInfo(target.equipment[i], target.equipment[i].itemId, source.screen).rate;
		}

		int rollValue = Util.randomInt(GameScreen.random, 100);
		if (chance > 0)
		{
			if (chance >= 100)
				chance = 98;
			if (rollValue <= chance)
				return true;
		}
		return false;
	}

	/**
	 * Maps status kinds 2, 3, 4 and 5 to resist kinds 11, 12, 13 and 14 on the defender's gear.
	 * Every other kind is always allowed. The attacker is only used to reach the screen.
	 */
	static boolean canApplyStatus(MonsterUnit attacker, MonsterUnit defender, BattleItem effect)
	{
		switch (effect.kind)
		{
		case 2: // '\002'
			if (rollsItemResist(attacker, defender, 11))
				return false;
			break;

		case 3: // '\003'
			if (rollsItemResist(attacker, defender, 12))
				return false;
			break;

		case 4: // '\004'
			if (rollsItemResist(attacker, defender, 13))
				return false;
			break;

		case 5: // '\005'
			if (rollsItemResist(attacker, defender, 14))
				return false;
			break;
		}
		return true;
	}

	/**
	 * clearBusyFlag sets screen.shaking, which updateHit clears again when the hit resolves. Any
	 * hit first removes a kind-2 status. A new effect is announced only when it differs from the
	 * current one, and refreshStats then applies it. The damage itself waits in lastDamage until
	 * hitTimer runs out.
	 */
	static void startHurt(MonsterUnit target, int residueDamage, BattleItem effect,
		boolean clearBusyFlag)
	{
		target.screen.shaking = clearBusyFlag;
		if (target.statusEffect != null && target.statusEffect.kind == 2)
			target.statusEffect = null;
		if (effect != null && canApplyStatus(target, target, effect))
		{
			if (target.statusEffect != effect)
				GameScreen.showMessage(String.valueOf(new StringBuffer("").append(
					target.screen.getUnitName(target, true)).append(BattleItem.describe(effect))), null);
			target.statusEffect = effect;
			refreshStats(target);
		}
		target.phase = 2;
		target.hitTimer = 20;
		target.hitShake = 0;
		target.lastDamage = residueDamage;
		showHpChange(target, target.lastDamage);
		// On damage, each equipped armor piece for which screen.wearItem reports true is
		// unequipped by its type index.
		if (residueDamage < 0)
		{
			for (int slot = 0; slot < target.equipment.length; slot++)
				if (target.equipment[slot] != null && target.screen.wearItem(target.equipment[slot]))
					target.screen.unequipItem(target, ItemConfig.getTypeIndex(target.equipment[slot].itemId, target.screen));

		}
	}

	/**
	 * Checks immunity skills for status types 2, 3, 4 and 5. Each type has one skill that grants
	 * immunity on a roll below 30 out of 100 and a second skill that always grants it; the chance
	 * skill is checked first. Either one logs a message and returns false. Any other type returns
	 * true.
	 */
	static boolean canUseItem(MonsterUnit attacker, int elemType)
	{
		if (elemType == 2)
		{
			if (hasSkill(attacker, 54) && Util.randomInt(GameScreen.random, 100) < 30)
			{
				attacker.screen.addLog(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(attacker.screen.getUnitName(attacker, true)))).append("使用 精神炯炯 免役睡眠")));
				return false;
			}
			if (hasSkill(attacker, 55))
			{
				attacker.screen.addLog(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(attacker.screen.getUnitName(attacker, true)))).append("使用 心静神明 免役睡眠")));
				return false;
			}
		}
		//免疫冰封
		if (elemType == 4)
		{
			if (hasSkill(attacker, 50) && Util.randomInt(GameScreen.random, 100) < 30)
			{
				attacker.screen.addLog(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(attacker.screen.getUnitName(attacker, true)))).append("使用 火烈之身 免役冰冻")));
				return false;
			}
			if (hasSkill(attacker, 51 /*破茧化仙*/))
			{
				attacker.screen.addLog(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(attacker.screen.getUnitName(attacker, true)))).append("使用 破茧化仙 免役冰冻")));
				return false;
			}
		}
		//免疫燃烧
		if (elemType == 5)
		{
			if (hasSkill(attacker, 52 /*水龙护体*/) && Util.randomInt(GameScreen.random, 100) < 30)
			{
				attacker.screen.addLog(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(attacker.screen.getUnitName(attacker, true)))).append("使用 水龙护体 免役燃烧")));
				return false;
			}
			if (hasSkill(attacker, 53 /*幻火成云*/))
			{
				attacker.screen.addLog(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(attacker.screen.getUnitName(attacker, true)))).append("使用 幻火成云 免役燃烧")));
				return false;
			}
		}
		//免疫中毒
		if (elemType == 3)
		{
			if (hasSkill(attacker, 48) && Util.randomInt(GameScreen.random, 100) < 30)
			{
				attacker.screen.addLog(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(attacker.screen.getUnitName(attacker, true)))).append("使用 百毒不侵 免役中毒")));
				return false;
			}
			if (hasSkill(attacker, 49 /*万毒散尽*/))
			{
				attacker.screen.addLog(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(attacker.screen.getUnitName(attacker, true)))).append("使用 万毒散尽 免役中毒")));
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts the blinking fade from step 0. updateDeathFade ends it by returning the unit to idle
	 * with alive already false.
	 */
	static void startDeath(MonsterUnit target)
	{
		target.hpTextTimer = -1;
		target.phase = 3;
		target.fadeTimer = 0;
		target.fadeStep = 0;
		target.screen.addLog(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(target.screen.getUnitName(target, true)))).append(" 已经阵亡")));
	}

	/**
	 * While the effect is in state 2, it plays the caster's own animation once, then starts the
	 * effect animation. Frames advance every 15 global ticks for single-frame sequences and every
	 * 3 otherwise. Once the effect reports state 0, per-slot results are applied on every tick
	 * until effectTimer runs out. That is why healing zeroes its delta and the status and buff
	 * cases compare against the effect already held.
	 */
	static void updateSkillCast(MonsterUnit caster)
	{
		if (caster.skillEffect.state == 2)
		{
			caster.actionTimer = caster.actionTimer - 1;
			if (caster.actionTimer < 0)
				caster.actionTimer = -1;
			if (Animation.getFrameCount(createSprite(caster.monsterId, caster.screen), caster.animFrame) <= 1)
			{
				if (GameScreen.animTick2 % 15 == 0)
					caster.animTick = caster.animTick + 1;
			}
			else
			{
				if (GameScreen.animTick2 % 3 == 0)
					caster.animTick = caster.animTick + 1;
			}
			if (caster.animTick >= Animation.getFrameCount(createSprite(caster.monsterId, caster.screen), caster.animFrame))
			{
				caster.animFrame = 0;
				caster.animTick = 0;
				caster.actionTimer = -1;
				caster.skillEffect.startAnimation();
			}
		}
		caster.skillEffect.update();
		if (caster.skillEffect.state == 0)
		{
			for (int slot = 0; slot < caster.screen.battlerSlots.length; slot++)
			{
				// Each non-zero delta starts floating text on the slot's unit. Only kind 1 on the
				// caster's own slot actually changes HP here.
				if (caster.castEffects[slot].delta != 0)
					showHpChange(caster.screen.battlerSlots[slot], caster.castEffects[slot].delta);
				switch (caster.castEffects[slot].kind)
				{
				case 1: // '\001'
					if (caster.screen.battlerSlots != null && caster.screen.battlerSlots[slot] == caster)
					{
						// Heals the caster, clamped to hpMax. Zeroing delta stops the same heal
						// from being added again on the following ticks.
						caster.hp += caster.castEffects[slot].delta;
						if (caster.hp > caster.hpMax)
							caster.hp = caster.hpMax;
						caster.castEffects[slot].delta = 0;
					}
					break;

				case 2: // '\002'
				case 3: // '\003'
				case 4: // '\004'
				case 5: // '\005'
				case 6: // '\006'
					// Status kinds 2 to 6 land only on a hit that the target's gear does not
					// resist, and only when the target does not already hold this same effect
					// object.
					if (caster.castEffects[slot].hit
						&& canApplyStatus(caster, caster.screen.battlerSlots[slot], caster.castEffects[slot])
						&& caster.screen.battlerSlots[slot].statusEffect != caster.castEffects[slot])
					{
						GameScreen.showMessage(String.valueOf(new StringBuffer("").append(
							caster.screen.getUnitName(caster.screen.battlerSlots[slot], true)).append(
							BattleItem.describe(caster.castEffects[slot]))), null);
						caster.screen.battlerSlots[slot].statusEffect = caster.castEffects[slot];
						refreshStats(caster.screen.battlerSlots[slot]);
					}
					break;

				case 7: // '\007'
					// Kinds 7, 8, 9 and 10 each remove one status, of kinds 2, 3, 4 and 5
					// respectively, and recompute stats.
					if (caster.screen.battlerSlots[slot].statusEffect != null && caster.screen.battlerSlots[slot].statusEffect.kind == 2)
					{
						caster.screen.battlerSlots[slot].statusEffect = null;
						GameScreen.showMessage(String.valueOf(new StringBuffer("解除").append(
							caster.screen.getUnitName(caster.screen.battlerSlots[slot], true)).append("的睡眠状态")),
							null);
						refreshStats(caster.screen.battlerSlots[slot]);
					}
					break;

				case 8: // '\b'
					if (caster.screen.battlerSlots[slot].statusEffect != null && caster.screen.battlerSlots[slot].statusEffect.kind == 3)
					{
						caster.screen.battlerSlots[slot].statusEffect = null;
						GameScreen.showMessage(String.valueOf(new StringBuffer("解除").append(
							caster.screen.getUnitName(caster.screen.battlerSlots[slot], true)).append("的中毒状态")),
							null);
						refreshStats(caster.screen.battlerSlots[slot]);
					}
					break;

				case 9: // '\t'
					if (caster.screen.battlerSlots[slot].statusEffect != null && caster.screen.battlerSlots[slot].statusEffect.kind == 4)
					{
						caster.screen.battlerSlots[slot].statusEffect = null;
						GameScreen.showMessage(String.valueOf(new StringBuffer("解除").append(
							caster.screen.getUnitName(caster.screen.battlerSlots[slot], true)).append("的冰冻状态")),
							null);
						refreshStats(caster.screen.battlerSlots[slot]);
					}
					break;

				case 10: // '\n'
					if (caster.screen.battlerSlots[slot].statusEffect != null && caster.screen.battlerSlots[slot].statusEffect.kind == 5)
					{
						caster.screen.battlerSlots[slot].statusEffect = null;
						GameScreen.showMessage(String.valueOf(new StringBuffer("解除").append(
							caster.screen.getUnitName(caster.screen.battlerSlots[slot], true)).append("的燃烧状态")),
							null);
						refreshStats(caster.screen.battlerSlots[slot]);
					}
					break;

				case 15: // '\017'
				case 16: // '\020'
				case 17: // '\021'
				case 18: // '\022'
				case 19: // '\023'
				case 20: // '\024'
				case 21: // '\025'
				case 22: // '\026'
				case 23: // '\027'
				case 24: // '\030'
				case 25: // '\031'
				case 33: // '!'
					// Buff kinds replace the target's single buff slot; a unit carries at most one
					// buff at a time.
					if (caster.castEffects[slot].hit
						&& caster.screen.battlerSlots[slot].buffEffect != caster.castEffects[slot])
					{
						GameScreen.showMessage(String.valueOf(new StringBuffer("").append(
							caster.screen.getUnitName(caster.screen.battlerSlots[slot], true)).append(
							BattleItem.describe(caster.castEffects[slot]))), null);
						caster.screen.battlerSlots[slot].buffEffect = caster.castEffects[slot];
						refreshStats(caster.screen.battlerSlots[slot]);
					}
					break;

				case 34: // '"'
					if (caster.castEffects[slot].hit
						&& caster.screen.battlerSlots[slot].buffEffect != caster.castEffects[slot])
					{
						GameScreen.showMessage(String.valueOf(new StringBuffer("").append(
							caster.screen.getUnitName(caster.screen.battlerSlots[slot], true)).append(
							BattleItem.describe(caster.castEffects[slot]))), null);
						caster.screen.battlerSlots[slot].buffEffect = caster.castEffects[slot];
						refreshStats(caster.screen.battlerSlots[slot]);
					}
					break;

				default:
					break;
				}
			}
			// Counts down to 0 and stays there. At 0 the caster is marked as having acted,
			// returned to idle, and the effect is released. Any pending target is then sent into
			// slide-out (phase 7).
			caster.effectTimer = caster.effectTimer - 1;
			if (caster.effectTimer <= 0)
				caster.effectTimer = 0;
			if (caster.effectTimer == 0)
			{
				caster.hasActed = true;
				resetAction(caster);
				caster.skillEffect.release();
				caster.skillEffect = null;
				if (BattleScreen.pendingTarget != null)
					BattleScreen.pendingTarget.phase = 7;
			}
		}
	}

	/**
	 * Pushes the slot's offset outward 15 per tick, on the ally or enemy array chosen by side. The
	 * slide ends at phase 8 once the offset reaches 30 plus the sprite width. Example: width 40
	 * needs 70, reached on the fifth tick at 75.
	 */
	static void updateSlideOut(MonsterUnit target)
	{
		int nameIdx = 0;
		int maxX = 0;
		if (target.side == -1)
		{
			nameIdx = 0;
			nameIdx = target.screen.findUnitSlot(target, true);
			target.screen.counts[nameIdx] += 15;
			maxX = Animation.getBounds(createSprite(target.monsterId, target.screen), target.screen.allySlots[nameIdx].animFrame, target.screen.allySlots[nameIdx].animTick)[0];
			if (target.screen.counts[nameIdx] >= (30 + maxX))
			{
				target.phase = 8;
			}
		}
		else
		{
			nameIdx = 0;
			nameIdx = target.screen.findUnitSlot(target, false);
			target.screen.hpBarWidthsEnemy[nameIdx] += 15;
			maxX = Animation.getBounds(createSprite(target.screen.buildings[nameIdx].monsterId, target.screen), target.screen.buildings[nameIdx].animFrame, target.screen.buildings[nameIdx].animTick)[0];
			if (target.screen.hpBarWidthsEnemy[nameIdx] >=
				(30 + maxX))
			{
				target.phase = 8;
			}
		}

	}

	/**
	 * Pulls the slot's offset toward zero by 10 per tick. When it drops below 0 it is clamped to 0
	 * and the unit becomes idle and able to act again. Example: 25 → 15 → 5 → -5, which is clamped
	 * to 0 on the third tick.
	 */
	static void updateSlideIn(MonsterUnit unit)
	{
		int dist = 10;
		int x = 0;
		int targetX = x;
		if (unit.side == -1)
		{
			targetX = 0;
			targetX = unit.screen.findUnitSlot(unit, true);
			unit.screen.counts[targetX] -= dist;
			if (unit.screen.counts[targetX] < 0)
			{
				unit.screen.counts[targetX] = 0;
				unit.hasActed = false;
				resetAction(unit);
			}
		}
		else
		{
			targetX = 0;
			targetX = unit.screen.findUnitSlot(unit, false);
			unit.screen.hpBarWidthsEnemy[targetX] -= dist;
			if (unit.screen.hpBarWidthsEnemy[targetX] < 0)
			{
				unit.screen.hpBarWidthsEnemy[targetX] = 0;
				unit.hasActed = false;
				resetAction(unit);
			}
		}
	}

	/**
	 * Partner version of the slides, acting only on side -1 and on the single
	 * screen.partnerSlideOffset. updateState does not dispatch to it. Slide-out ends at 80 plus
	 * the sprite width, and then releases the sprite image and clears BattleScreen.pendingTarget.
	 */
	public static void updatePartnerSlide(MonsterUnit unit)
	{
		int dist = 10;
		int x;
		switch (unit.phase)
		{
		case 4: // '\004'
			if (unit.side == -1)
			{
				unit.screen.partnerSlideOffset -= dist;
				if (unit.screen.partnerSlideOffset < 0)
				{
					unit.screen.partnerSlideOffset = 0;
					unit.hasActed = false;
					resetAction(unit);
				}
			}
			break;

		case 7: // '\007'
			if (unit.side == -1)
			{
				unit.screen.partnerSlideOffset += 15;
				x = Animation.getBounds(createSprite(unit.monsterId, unit.screen),
					unit.animFrame, unit.animTick)[0];
				if (unit.screen.partnerSlideOffset >= (80 + x))
				{
					releaseImage(unit.monsterId);
					BattleScreen.pendingTarget = null;
					unit.screen.partnerSlideOffset = 0;
					unit.phase = 8;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Runs the handler for the current phase; phases 0 and 8 do nothing. The HP text timer then
	 * counts down and stops at -1, because it only decrements while it is 0 or higher.
	 */
	public static void updateState(MonsterUnit unit)
	{
		switch (unit.phase)
		{

		case 1: // '\001'
			updateMelee(unit);
			break;

		default:
			break;

		case 4: // '\004'
			updateSlideIn(unit);
			break;

		case 7: // '\007'
			updateSlideOut(unit);
			break;

		case 6: // '\006'
			updateSkillCast(unit);
			break;

		case 3: // '\003'
			updateDeathFade(unit);
			break;

		case 5: // '\005'
		case 9: // '\t'
			updateHit(unit);
			break;

		case 2: // '\002'
			updateHit(unit);
			break;
		}
		if (unit.hpTextTimer >= 0)
			unit.hpTextTimer = unit.hpTextTimer - 1;
	}

	/**
	 * Raises fadeStep by 2 each time fadeTimer runs out, then waits (8 - fadeStep) * 2 ticks:
	 * steps 2, 4, 6, 8 wait 12, 8, 4, 0. The call after step 8 pushes it past 8, which clamps it
	 * to 8 and returns the unit to idle.
	 */
	static void updateDeathFade(MonsterUnit mon)
	{
		if (mon.fadeTimer <= 0)
		{
			mon.fadeStep = mon.fadeStep + 2;
			if (mon.fadeStep > 8)
			{
				mon.fadeStep = 8;
				resetAction(mon);
			}
			mon.fadeTimer = (8 - mon.fadeStep) * 2;
		}
		else
		{
			mon.fadeTimer = mon.fadeTimer - 1;
		}
	}

	/**
	 * Shared stages of a melee: 0 lunges in 2 ticks (offset 10, 20), 1 runs 7 ticks, 2 runs 11
	 * ticks, and 3 strikes on every fourth tick until the blink animation's frame count is
	 * reached. After that, the unit's own animation plays once before the final hit. The opponent
	 * is currentUnit2 when this unit is the attacker, and the attacker otherwise.
	 */
	static void updateMelee(MonsterUnit unit)
	{
		if (battleStage == 0)
		{
			stageCounter = (stageCounter + 10);
			if (stageCounter >= 20)
			{
				stageCounter = 0;
				battleStage = 1;
			}
		}
		else if (battleStage == 1)
		{
			stageCounter = (stageCounter + 1);
			if (stageCounter > 6)
			{
				stageCounter = 0;
				battleStage = 2;
			}
		}
		else if (battleStage == 2)
		{
			stageCounter = (stageCounter + 1);
			if (stageCounter > 10)
			{
				stageCounter = 0;
				battleStage = 3;
			}
		}
		else if (battleStage == 3)
		{
			stageCounter = (stageCounter + 1);

			// every fourth tick the opponent takes the hit
			if (stageCounter % 4 == 0)
			{
				// Each strike overwrites the target's lastDamage and restarts its 20-tick
				// hitTimer. The damage is applied when that timer next runs out, not added up per
				// strike.
				if (unit == unit.screen.attacker)
					startHurt(unit.screen.currentUnit2, unit.attackAmount, null,
						unit.criticalHit);
				else
					startHurt(unit.screen.attacker, unit.attackAmount, null,
						unit.criticalHit);
			}
			if (stageCounter >= Animation.getFrameCount(unit.screen.blinkAnimation, 0))
			{
				stageCounter = 0;
				battleStage = 4;
			}
		}
		else
		{
			// Single-frame sequences advance every 20 global ticks, and multi-frame sequences
			// every 3.
			if (Animation.getFrameCount(createSprite(unit.monsterId, unit.screen), unit.animFrame) <= 1)
			{
				if (GameScreen.animTick2 % 20 == 0)
					unit.animTick = unit.animTick + 1;
			}
			else
			{
				if (GameScreen.animTick2 % 3 == 0)
					unit.animTick = unit.animTick + 1;
			}
			if (unit.animTick >= Animation.getFrameCount(createSprite(unit.monsterId, unit.screen), unit.animFrame))
			{
				BattleItem effect = null;
				// The weapon's effect rides on the final hit only when a roll is at or below its
				// rate. An effect with a rate of 0 or less is kept without a roll.
				if (unit.weapon != null)
				{
					effect = ItemConfig.getMagicInfo(unit.weapon, unit.weapon.itemId, unit.screen);
					if (effect != null)
					{
						if (effect.rate > 0)
						{
							if (Util.randomInt(GameScreen.random, 100) <= effect.rate)
							{
							}
							else
							{
								effect = null;
							}
						}
					}
				}
				if (unit == unit.screen.attacker)
					startHurt(unit.screen.currentUnit2, unit.attackAmount, effect,
						unit.criticalHit);
				else
					startHurt(unit.screen.attacker, unit.attackAmount, effect,
						unit.criticalHit);

				unit.hasActed = true;
				resetAction(unit);
			}
		}
	}

	/**
	 * Adds hp (negative for damage) and clamps the result to hpMax. Reaching 0 or below sets hp to
	 * 0, marks the unit dead, and returns true. Example: hp 30 plus -45 gives 0, so the unit dies.
	 */
	static boolean addHp(MonsterUnit unit, int hp)
	{
		unit.hp += hp;
		if (unit.hp > unit.hpMax)
			unit.hp = unit.hpMax;
		if (unit.hp <= 0)
		{
			unit.hp = 0;
			unit.alive = false;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Shakes for up to 15 ticks and applies the pending change when hitTimer runs out. A unit that
	 * dies while in activeUnits, with auto mode on and the game not in the timed-message state,
	 * shows Alerts instead of starting the death fade. Every other dead unit fades out, and a
	 * survivor returns to idle.
	 */
	static void updateHit(MonsterUnit unit)
	{
		unit.hitTimer = unit.hitTimer - 1;
		unit.hitShake++;
		if (unit.hitShake >= 15)
			unit.hitShake = 15;
		if (unit.hitTimer <= 0)
		{
			unit.screen.shaking = false;
			boolean lastDamage = addHp(unit, unit.lastDamage);
			unit.lastDamage = 0;
			if (lastDamage || !unit.alive)
			{
				if (unit.screen.activeUnits.indexOf(unit) != -1)
					if (GameScreen.state != GameScreen.STATE_TIMED_MESSAGE && unit.screen.autoMode)
					{
						Alerts.show(unit.screen, unit);
					}
					else
						startDeath(unit);
				else
					startDeath(unit);
			}
			else
			{
				resetAction(unit);
			}
		}
	}

	/**
	 * The cast overlay frame is (20 - actionTimer) / 2, which gives 0 to 5 while the timer goes
	 * from 20 down to 9. Example: 15 gives frame 2. It is shifted 10 px to one side by charge when
	 * the screen's attacker and currentUnit2 differ, and drawn above the sprite's height.
	 */
	static void paintCasting(MonsterUnit unit, Graphics g, Animation image, int incoming, int y,
		int charge)
	{
		Animation.paint(image, g, incoming, y, unit.animFrame, unit.animTick, Util.isNone(-1 * charge));
		if (unit.actionTimer > 8)
		{
			int frame = (20 - unit.actionTimer) / 2;
			GameScreen.drawRegion(g, unit.screen.castImage, incoming + (unit.screen.attacker != unit.screen.currentUnit2 ? charge == -1 ? 10 : -10 : 0),
				y - Animation.getBounds(image, unit.animFrame, unit.animTick)[1] - unit.screen.frameRects[frame][3] / 2, unit.screen.frameRects[frame][0], unit.screen.frameRects[frame][1], unit.screen.frameRects[frame][2], unit.screen.frameRects[frame][3]);
		}
	}

	public static void paint(MonsterUnit unit, Graphics g, Animation image, int incoming, int y,
		int state)
	{
		// Melee, death fade, slide-out and dead units get no shadow here; paintMelee draws its own
		// shadow.
		if (unit.phase != 3 && unit.phase != 7 && unit.alive && unit.phase != 1)
			g.drawImage(unit.screen.shadowImage, incoming - unit.screen.shadowImage.getWidth() / 2, y - unit.screen.shadowImage.getHeight() / 2, 0);

		switch (unit.phase)
		{
		case 1: // '\001'
			paintMelee(unit, g, image, incoming, y, state);
			break;

		case 6: // '\006'
			paintCasting(unit, g, image, incoming, y, state);
			break;

		case 3: // '\003'
			paintDeathFade(unit, g, image, incoming, y, state);
			break;

		case 4: // '\004'
		case 7: // '\007'
			paintBody(unit, g, image, incoming, y, state);
			break;

		case 0: // '\0'
			paintBody(unit, g, image, incoming, y, state);
			break;

		case 2: // '\002'
			paintHurt(unit, g, image, incoming, y, state);
			break;

		case 5: // '\005'
		case 9: // '\t'
			paintShake(unit, g, image, incoming, y, state);
			break;
		}
		if (unit.hpTextTimer > 0)
		{
			// The text starts 15 px below mid-sprite and rises 2 px per tick: at hpTextTimer 5 it
			// sits (20-5)*2 = 30 px above that start. Healing draws a "+" before the number.
			if (unit.lastDamage < 0)
				GameScreen.drawNumber(g, unit.lastDamage, incoming - 15, ((y - Animation.getBounds(image, unit.animFrame, unit.animTick)[1] / 2) + 15) - (20 - unit.hpTextTimer) * 2);
			else if (unit.lastDamage > 0)
			{
				g.setColor(255, 255, 255);
				Util.drawColoredText(GameScreen.canvas, g, "+", incoming - 15, ((y - Animation.getBounds(image, unit.animFrame, unit.animTick)[1] / 2) + 15) - (20 - unit.hpTextTimer) * 2, 0);
				GameScreen.drawNumber(g, unit.lastDamage, incoming - 5, ((y - Animation.getBounds(image, unit.animFrame, unit.animTick)[1] / 2) + 15) - (20 - unit.hpTextTimer) * 2);
			}
			else if (unit.lastDamage == 0)
			{
				int swapCol = 0;
				swapCol = g.getColor();
				g.setColor(255, 255, 255);
				String text = "丢失".toString();
				Util.drawColoredText(GameScreen.canvas, g, text, incoming - 15, ((y - Animation.getBounds(image, unit.animFrame, unit.animTick)[1] / 2) + 15) - (20 - unit.hpTextTimer) * 2, 0);
				g.setColor(swapCol);
			}
		}
		// Effect icons use the same phase filter as the shadow. The buff icon sits at the sprite's
		// left or right edge depending on whether state is -1. Each icon shows its remaining turns
		// and bobs 1 px with the global tick.
		if (unit.phase != 3 && unit.phase != 7 && unit.phase != 1 && unit.alive)
		{
			Animation stateImage;
			Animation itemImage;
			if (unit.buffEffect != null)
			{
				if (unit.phase == 1)
					incoming += (state == -1 ? 20 : -20);
				itemImage = null;
				itemImage = BattleItem.getEffectImage(unit.buffEffect.kind);

				switch (unit.buffEffect.kind)
				{
				case 15: // '\017'
				case 16: // '\020'
				case 17: // '\021'
				case 18: // '\022'
				case 19: // '\023'
				case 20: // '\024'
				case 21: // '\025'
				case 22: // '\026'
				case 23: // '\027'
				case 24: // '\030'
				case 25: // '\031'
				case 33: // '!'
				case 34: // '"'
					if (state == -1)
					{
						Animation.paint(itemImage, g, incoming - (Animation.getBounds(image, unit.animFrame, unit.animTick))[0] / 2, y - (Animation.getBounds(image, unit.animFrame, unit.animTick))[1] / 3 * 2 + GameScreen.animTick2 / 3 % 2, 0, GameScreen.animTick2 / 3 % Animation.getFrameCount(itemImage, 0), Util.isNone(state));
						GameScreen.drawNumber(g, unit.buffEffect.turns, incoming - (Animation.getBounds(image, unit.animFrame, unit.animTick))[0] / 2 + 10, y - (Animation.getBounds(image, unit.animFrame, unit.animTick))[1] / 3 * 2 - 10);
					}
					else
					{
						Animation.paint(itemImage, g, incoming + Animation.getBounds(image, unit.animFrame, unit.animTick)[0] / 2 - 25, y - Animation.getBounds(image, unit.animFrame, unit.animTick)[1] / 3 * 2 + GameScreen.animTick2 / 3 % 2, 0, GameScreen.animTick2 / 3 % Animation.getFrameCount(itemImage, 0), Util.isNone(state));
						GameScreen.drawNumber(g, unit.buffEffect.turns, incoming + Animation.getBounds(image, unit.animFrame, unit.animTick)[0] / 2 - 15, y - Animation.getBounds(image, unit.animFrame, unit.animTick)[1] / 3 * 2 - 10);
					}
					break;
				}
			}
			if (unit.statusEffect != null)
			{
				if (unit.phase == 1)
					incoming += (state == -1 ? 20 : -20);

				// Status kind 2 is drawn at the sprite's top, kinds 3 and 6 at mid height, kind 4
				// at the feet on frame 0 only, and kind 5 at the feet animated. Kind 1 and any
				// other kind draw nothing.
				switch (unit.statusEffect.kind)
				{
				case 1: // '\001'
				default:
					break;

				case 2: // '\002'
					stateImage = null;
					stateImage = BattleItem.getEffectImage(unit.statusEffect.kind);
					Animation.paint(stateImage, g, incoming, y - (Animation.getBounds(image, unit.animFrame, unit.animTick))[1], 0, GameScreen.animTick2 / 3 % Animation.getFrameCount(stateImage, 0), Util.isNone(state));
					GameScreen.drawNumber(g, unit.statusEffect.turns, incoming + 10, y - (Animation.getBounds(image, unit.animFrame, unit.animTick))[1] - 10);
					break;

				case 3: // '\003'
				case 6: // '\006'
					stateImage = null;
					stateImage = BattleItem.getEffectImage(unit.statusEffect.kind);
					Animation.paint(stateImage, g, incoming, y - (Animation.getBounds(image, unit.animFrame, unit.animTick))[1] / 2, 0, GameScreen.animTick2 / 3 % Animation.getFrameCount(stateImage, 0), Util.isNone(state));
					GameScreen.drawNumber(g, unit.statusEffect.turns, incoming + 10, y - (Animation.getBounds(image, unit.animFrame, unit.animTick))[1] / 2 - 10);
					break;

				case 4: // '\004'
					stateImage = null;
					stateImage = BattleItem.getEffectImage(unit.statusEffect.kind);
					Animation.paint(stateImage, g, incoming, y, 0, 0, Util.isNone(state));
					GameScreen.drawNumber(g, unit.statusEffect.turns, incoming + 10, y - 10);
					break;

				case 5: // '\005'
					stateImage = null;
					stateImage = BattleItem.getEffectImage(unit.statusEffect.kind);
					Animation.paint(stateImage, g, incoming, y, 0, GameScreen.animTick2 / 3 % Animation.getFrameCount(stateImage, 0), Util.isNone(state));
					GameScreen.drawNumber(g, unit.statusEffect.turns, incoming + 10, y - 10);
					break;
				}
			}
		}
	}

	static void paintDeathFade(MonsterUnit unit, Graphics g, Animation image, int incoming, int y,
		int charge)
	{
		// Skips drawing on ticks where fadeTimer divides evenly, which makes the sprite blink. At
		// step 8 nothing is drawn, and the fadeStep check runs first so the modulo never divides
		// by zero.
		if (unit.fadeStep < 8 && unit.fadeTimer % (8 - unit.fadeStep) != 0)
			Animation.paint(image, g, incoming, y, unit.animFrame, unit.animTick, Util.isNone(-1 * charge));
	}

	static void paintShake(MonsterUnit unit, Graphics g, Animation image, int incoming, int y,
		int charge)
	{
		// Random jitter from Util.randomInt with a random sign on each axis. Phase 9 draws the
		// sprite still.
		int randX = (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3);
		int randY = (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3);
		if (unit.phase == 9)
		{
			randX = 0;
			randY = 0;
		}
		Animation.paint(image, g, incoming + randX, y + randY, unit.animFrame, unit.animTick, Util.isNone(-1 * charge));
	}

	static void paintHurt(MonsterUnit unit, Graphics g, Animation image, int incoming, int y,
		int charge)
	{
		// The body jitters randomly. For the first 10 shake ticks, sparks cycle their frames at
		// scattered points: up to 10 px when charge is -1, and 5 px otherwise.
		Animation.paint(image, g, incoming + (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3), y + (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3), unit.animFrame, unit.animTick, Util.isNone(-1 * charge));

		if (charge == -1)
		{
			if (unit.hitShake < 10)
			{
				int frame = unit.hitShake % Animation.getFrameCount(unit.screen.sparkAnimation, 0);
				int x = incoming + Util.randomInt(GameScreen.random, 10) * (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
				int _y = (y + Util.randomInt(GameScreen.random, 10) * (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) - (Animation.getBounds(image, unit.animFrame, unit.animTick)[1] - (Animation.getBounds(unit.screen.sparkAnimation, 0, frame)[1])));
				Animation.paint(unit.screen.sparkAnimation, g, x, _y, 0, frame, Util.isNone(-1 * charge));
				// The blood frame follows hitShake and is clamped to the last frame when it equals
				// the count. The splash sits 20 px to the side chosen by charge, and is mirrored
				// by charge rather than -charge.
				if (unit.hitShake <= Animation.getFrameCount(unit.screen.bloodAnim, 0))
				{
					frame = unit.hitShake;
					if (frame == Animation.getFrameCount(unit.screen.bloodAnim, 0))
						frame = Animation.getFrameCount(unit.screen.bloodAnim, 0) - 1;
					int w = 20;
					x = incoming - w;
					_y = y - Animation.getBounds(image, unit.animFrame, unit.animTick)[1] / 2;
					Animation.paint(unit.screen.bloodAnim, g, x, _y, 0, frame, Util.isNone(charge));
				}
			}
		}
		else if (unit.hitShake < 10)
		{
			int frame = unit.hitShake % Animation.getFrameCount(unit.screen.sparkAnimation, 0);
			int x = incoming + Util.randomInt(GameScreen.random, 5) * (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
			int _y = (y + Util.randomInt(GameScreen.random, 5) * (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) - (Animation.getBounds(image, unit.animFrame, unit.animTick)[1] - (Animation.getBounds(unit.screen.sparkAnimation, 0, frame)[1])));
			Animation.paint(unit.screen.sparkAnimation, g, x, _y, 0, frame, Util.isNone(-1 * charge));
			if (unit.hitShake <= Animation.getFrameCount(unit.screen.bloodAnim, 0))
			{
				frame = unit.hitShake;
				if (frame == Animation.getFrameCount(unit.screen.bloodAnim, 0))
					frame = Animation.getFrameCount(unit.screen.bloodAnim, 0) - 1;
				int w = 20;
				x = incoming + w;
				_y = y - Animation.getBounds(image, unit.animFrame, unit.animTick)[1] / 2;
				Animation.paint(unit.screen.bloodAnim, g, x, _y, 0, frame, Util.isNone(charge));
			}
		}
	}

	/**
	 * Draws each melee stage: 0 lunges by stageCounter px, 1 shows only the two dash animations
	 * with the body hidden, and 2 to 4 place the body 45, 40, 30 and then 40 px from the opponent.
	 * The opponent's position comes from currentX/currentY when this unit is the attacker, and
	 * from attackerX/attackerY otherwise. Stage 3 also plays the blink animation on the opponent.
	 */
	static void paintMelee(MonsterUnit unit, Graphics g, Animation ani, int incoming, int y, int charge)
	{
		int x = 0;
		int _y = 0;
		switch (battleStage)
		{
		case 0: // '\0'
			x = incoming + (charge == -1 ? stageCounter : (-1 * stageCounter));
			_y = y;
			g.drawImage(unit.screen.shadowImage, x - unit.screen.shadowImage.getWidth() / 2, _y - unit.screen.shadowImage.getHeight() / 2, 0);
			Animation.paint(ani, g, x, _y, unit.animFrame, unit.animTick, Util.isNone(-1 * charge));
			break;

		case 1: // '\001'
			x = incoming + (charge == -1 ? stageCounter : (-1 * stageCounter));
			_y = y;
			if (stageCounter < 2)
				Animation.paint(unit.screen.bAnim, g, x - (charge == -1 ? 5 : -5), _y, 0, stageCounter, Util.isNone(-1 * charge));
			if (stageCounter < 3)
				Animation.paint(unit.screen.aAnim, g, x, _y, 0, stageCounter, Util.isNone(-1 * charge));
			break;

		case 2: // '\002'
			int bufX = 0;
			int bufY = 0;
			if (unit == unit.screen.attacker)
			{
				bufX = unit.screen.currentX;
				bufY = unit.screen.currentY;
			}
			else
			{
				bufX = unit.screen.attackerX;
				bufY = unit.screen.attackerY;
			}
			x = bufX - (charge == -1 ? 45 : -45);
			_y = bufY;
			if (stageCounter < 3)
			{
				Animation.paint(unit.screen.aAnim, g, x, _y, 0, stageCounter, Util.isNone(charge));
			}
			else
			{
				x = bufX - (charge == -1 ? 40 : -40);
				_y = bufY;
				g.drawImage(unit.screen.shadowImage, x - unit.screen.shadowImage.getWidth() / 2, _y - unit.screen.shadowImage.getHeight() / 2, 0);
				Animation.paint(ani, g, x, _y, unit.animFrame, unit.animTick, Util.isNone(-1 * charge));
			}
			break;

		case 3: // '\003'
			if (unit == unit.screen.attacker)
			{
				bufX = unit.screen.currentX;
				bufY = unit.screen.currentY;
			}
			else
			{
				bufX = unit.screen.attackerX;
				bufY = unit.screen.attackerY;
			}
			x = bufX - (charge == -1 ? 30 : -30);
			_y = bufY;
			g.drawImage(unit.screen.shadowImage, x - unit.screen.shadowImage.getWidth() / 2, _y - unit.screen.shadowImage.getHeight() / 2, 0);
			Animation.paint(ani, g, x, _y, unit.animFrame, unit.animTick, Util.isNone(-1 * charge));
			Animation.paint(unit.screen.blinkAnimation, g, bufX, bufY, 0, stageCounter % Animation.getFrameCount(unit.screen.blinkAnimation, 0), false);
			break;

		default:
			if (unit == unit.screen.attacker)
			{
				bufX = unit.screen.currentX;
				bufY = unit.screen.currentY;
			}
			else
			{
				bufX = unit.screen.attackerX;
				bufY = unit.screen.attackerY;
			}
			x = bufX - (charge == -1 ? 40 : -40);
			_y = bufY;
			g.drawImage(unit.screen.shadowImage, x - unit.screen.shadowImage.getWidth() / 2, _y - unit.screen.shadowImage.getHeight() / 2, 0);
			Animation.paint(ani, g, x, _y, unit.animFrame, unit.animTick, Util.isNone(-1 * charge));
			break;
		}
	}

	static void paintBody(MonsterUnit unit, Graphics g, Animation image, int incoming, int y,
		int charge)
	{
		// Dead units are not drawn. Units that have acted get the done marker 9 px above their
		// base line.
		if (unit.alive)
		{
			if (!unit.hasActed)
				Animation.paint(image, g, incoming, y, unit.animFrame, unit.animTick, Util.isNone(-1 * charge));
			else
			{
				Animation.paint(image, g, incoming, y, unit.animFrame, unit.animTick, Util.isNone(-1 * charge));
				g.drawImage(unit.screen.doneImage, incoming, y - 9, 0);
			}
		}
	}

	/**
	 * Returns eight base values by index, in the order that rollStats assigns them.
	 */
	static int[] getStats(int id, GameScreen gameScreen)
	{
		MonsterImageTable imgTable = new MonsterImageTable(gameScreen);
		int[] attr = null;
		attr = imgTable.getMonsterStats(id);
		imgTable = null;
		return attr;
	}

	static int getTier(int id, GameScreen gameScreen)
	{
		MonsterImageTable imgTable = new MonsterImageTable(gameScreen);
		int level = 0;
		level = imgTable.getMonsterTier(id);
		imgTable = null;
		return level;
	}

	static int[][] getDropTable(int id, GameScreen gameScreen)
	{
		int[][] t = null;
		MonsterTemplate monTemplate = null;
		monTemplate = monsterTemplates[id];
		t = monTemplate.dropTable;
		return t;
	}

	static String getName(int id, GameScreen gameScreen)
	{
		MonsterTemplate monTemplate = null;
		MonsterImageTable imgTable = new MonsterImageTable(gameScreen);
		String name = "";
		monTemplate = monsterTemplates[id];
		name = monTemplate.name;
		imgTable = null;
		monTemplate = null;
		return name;
	}

	/**
	 * An hp of 0 is treated as fresh and refilled to maxHp. Otherwise the amount missing from the
	 * old cap is kept: hpMax 120 (from an item), hp 100 and maxHp 100 give hp 80, and refreshStats
	 * re-adding the item's +20 restores 100. Results below 1 are raised to 1. mp follows the same
	 * rule.
	 */
	static void applyBaseStats(MonsterUnit unit)
	{
		if (unit.hp == 0)
		{
			unit.hp = unit.maxHp;
			unit.hpMax = unit.maxHp;
		}
		else
		{
			unit.hp = unit.maxHp - (unit.hpMax - unit.hp);
			if (unit.hp <= 0)
				unit.hp = 1;
		}
		unit.hpMax = unit.maxHp;
		unit.attack = unit.maxAttack;
		unit.intelligence = unit.maxIntelligence;
		unit.critical = unit.maxCritical;
		unit.agility = unit.maxAgility;
		if (unit.mp == 0)
		{
			unit.mp = unit.maxMp;
			unit.mpMax = unit.maxMp;
		}
		else
		{
			unit.mp = unit.maxMp - (unit.mpMax - unit.mp);
			if (unit.mp <= 0)
				unit.mp = 1;
		}
		unit.mpMax = unit.maxMp;
		unit.defense = unit.maxDefense;
		unit.magicDefense = unit.maxMagicDefense;
	}

	/**
	 * Adds the item's eight values in the same stat order as the base stats. HP and MP bonuses
	 * also raise the live caps; the other stats change only their current values.
	 */
	static void applyItemStats(MonsterUnit unit, ItemConfig item)
	{
		if (item == null)
			return;
		int stats[] = ItemConfig.getItemValues(item, item.itemId, unit.screen);
		if (stats[0] != 0) //hp
		{
			unit.hp += stats[0];
			unit.hpMax += stats[0];
		}
		if (stats[1] != 0)
		{
			unit.mp += stats[1];
			unit.mpMax += stats[1];
		}
		if (stats[2] != 0) //攻击
		{
			unit.attack += stats[2];
		}
		if (stats[3] != 0) //智力
		{
			unit.intelligence += stats[3];
		}
		if (stats[4] != 0) //防御
		{
			unit.defense += stats[4];
		}
		if (stats[5] != 0)
		{
			unit.agility += stats[5];
		}
		if (stats[6] != 0)
		{
			unit.critical += stats[6];
		}
		if (stats[7] != 0)
		{
			unit.magicDefense += stats[7];
		}
		stats = null;
	}

	/**
	 * The order matters. Resetting from base first keeps repeated calls from stacking modifiers,
	 * and the percentage buff and partner bonuses then scale totals that include the item bonuses.
	 * Partner bonuses apply only to units listed in activeUnits.
	 */
	public static void refreshStats(MonsterUnit unit)
	{
		applyBaseStats(unit);
		if (unit.weapon != null)
			applyItemStats(unit, unit.weapon);
		for (int i = 0; i < unit.equipment.length; i++)
			applyItemStats(unit, unit.equipment[i]);
		applyBuffEffect(unit);
		if (unit.screen.activeUnits.indexOf(unit) != -1)
			applyPartnerBonus(unit);
	}

	/**
	 * Each partner card in screen.partners raises one stat by its percentage, and cards of the
	 * same kind compound: defense 50 with two kind-0 cards gives 60, then 72. For HP and MP, the
	 * live value gains 25% of the cap before the cap grows: hp 80 with hpMax 100 becomes 105 with
	 * 125.
	 */
	static void applyPartnerBonus(MonsterUnit unit)
	{
		int max = unit.screen.partners.size();
		for (int i = 0; i < max; i++)
		{
			ButtonGroup card = (ButtonGroup)unit.screen.partners.elementAt(i);

			switch (card.kind)
			{
			case 0: // '\0'
				unit.defense = unit.defense + unit.defense * 20 / 100;
				break;

			case 1: // '\001'
				unit.intelligence = unit.intelligence + unit.intelligence * 20 / 100;
				break;

			case 2: // '\002'
				unit.agility = unit.agility + unit.agility * 30 / 100;
				break;

			case 3: // '\003'
				unit.mp = unit.mp + unit.mpMax * 25 / 100;
				unit.mpMax = unit.mpMax + unit.mpMax * 25 / 100;
				break;

			case 4: // '\004'
				unit.hp = unit.hp + unit.hpMax * 25 / 100;
				unit.hpMax = unit.hpMax + unit.hpMax * 25 / 100;
				break;

			case 5: // '\005'
				unit.critical = unit.critical + unit.critical * 20 / 100;
				break;

			case 6: // '\006'
				unit.attack = unit.attack + unit.attack * 20 / 100;
				break;

			case 7: // '\007'
				unit.magicDefense = unit.magicDefense + unit.magicDefense * 20 / 100;
				break;
			}
			card = null;
		}

	}

	/**
	 * The change is stat/10*power/10 in integer math: attack 57 with power 30 gives 5*30/10 = 15,
	 * so 72. Any stat below 10 is left unchanged. Kind 25 lowers the current mp only.
	 */
	static void applyBuffEffect(MonsterUnit unit)
	{
		if (unit.buffEffect != null)
		{
			switch (unit.buffEffect.kind)
			{
			case 15: // '\017'
				unit.attack = unit.attack + unit.attack / 10 * unit.buffEffect.power / 10;
				break;

			case 16: // '\020'
				unit.defense = unit.defense + unit.defense / 10 * unit.buffEffect.power / 10;
				break;

			case 17: // '\021'
				unit.critical = unit.critical + unit.critical / 10 * unit.buffEffect.power / 10;
				break;

			case 18: // '\022'
				unit.attack = unit.attack - unit.attack / 10 * unit.buffEffect.power / 10;
				break;

			case 19: // '\023'
				unit.defense = unit.defense - unit.defense / 10 * unit.buffEffect.power / 10;
				break;

			case 20: // '\024'
				unit.critical = unit.critical - unit.critical / 10 * unit.buffEffect.power / 10;
				break;

			case 21: // '\025'
				unit.agility = unit.agility + unit.agility / 10 * unit.buffEffect.power / 10;
				break;

			case 22: // '\026'
				unit.agility = unit.agility - unit.agility / 10 * unit.buffEffect.power / 10;
				break;

			case 23: // '\027'
				unit.intelligence = unit.intelligence + unit.intelligence / 10 * unit.buffEffect.power / 10;
				break;

			case 24: // '\030'
				unit.intelligence = unit.intelligence - unit.intelligence / 10 * unit.buffEffect.power / 10;
				break;

			case 25: // '\031'
				unit.mp = unit.mp - unit.mp / 10 * unit.buffEffect.power / 10;
				break;

			case 33: // '!'
				unit.magicDefense = unit.magicDefense - unit.magicDefense / 10 * unit.buffEffect.power / 10;
				break;

			case 34: // '"'
				unit.magicDefense = unit.magicDefense + unit.magicDefense / 10 * unit.buffEffect.power / 10;
				break;
			}
		}
	}

	/**
	 * Returns 50 for every id.
	 */
	static int getExpNeeded(int id, GameScreen gameScreen)
	{
		return 50;
	}

	/**
	 * Maps the template tier 0, 1, 2 and 3 to 400, 800, 1600 and 3200. Any other tier gives 300.
	 */
	static int getExpFactor(int id, GameScreen gameScreen)
	{
		int max = 0;
		max = getTier(id, gameScreen);
		switch (max)
		{
		case 0: // '\0'
			max = 400;
			break;

		case 1: // '\001'
			max = 800;
			break;

		case 2: // '\002'
			max = 1600;
			break;

		case 3: // '\003'
			max = 3200;
			break;

		default:
			max = 300;
			break;
		}
		return max;
	}

	static int getRace(int id, GameScreen gameScreen)
	{
		MonsterTemplate monTemplate = monsterTemplates[id];
		return monTemplate.race;
	}

	static void loadMonsterData(GameCanvas canvas)
	{
		int index;
		int pos;
		int cur;
		int length;
		String content = canvas.readText("/option/monster.txt");
		pos = 0;
		cur = 0;
		String buff = "";
		index = content.indexOf("@count");
		index = content.indexOf("=", index);
		cur = content.indexOf("\r\n", index);
		buff = content.substring(index + 1, cur);
		length = Integer.parseInt(buff);
		monsterTemplates = new MonsterTemplate[length];
		for (int i = 0; i < monsterTemplates.length; i++)
		{
			index = content.indexOf("@monster", cur);
			index = content.indexOf("@id", index);
			index = content.indexOf("=", index);
			pos = content.indexOf("|", index);
			buff = "";
			buff = content.substring(index + 1, pos);
			int id = Integer.parseInt(buff);
			//模板ID

			index = content.indexOf("@type", index);
			index = content.indexOf("=", index);
			pos = content.indexOf("|", index);
			buff = "";
			buff = content.substring(index + 1, pos);
			int type = Integer.parseInt(buff);

			index = content.indexOf("@name", index);
			index = content.indexOf("=", index);
			pos = content.indexOf("|", index);
			buff = "";
			buff = content.substring(index + 1, pos);
			String name = buff;
			//名称
			int level;
			index = content.indexOf("@useWID", index);
			index = content.indexOf("=", index);
			pos = content.indexOf("|", index);
			buff = "";
			buff = content.substring(index + 1, pos);
			level = Integer.parseInt(buff);
			//等级
			int anim;
			index = content.indexOf("@monsterimgID=", index);
			index = content.indexOf("=", index);
			pos = content.indexOf("|", index);
			buff = "";
			buff = content.substring(index + 1, pos);
			anim = Integer.parseInt(buff);
			int[] atts = null;
			index = content.indexOf("@baseAtt=", index);
			index = content.indexOf("=", index);
			pos = content.indexOf("|", index);
			buff = "";
			buff = content.substring(index + 1, pos);
			atts = new int[8];
			// cur is reused here as a position inside the @baseAtt value. It becomes the file
			// position again at the @item line end, where the next @monster search starts.
			cur = 0;
			int idx = 0;
			// Reads exactly eight comma-separated integers; the last one runs to the end of the
			// value.
			for (int j = 0; j < atts.length; j++)
			{
				idx = buff.indexOf(",", cur);
				if (idx == -1)
					idx = buff.length();
				String subBuff = buff.substring(cur, idx);
				cur = idx;
				cur = cur + 1;
				atts[j] = Integer.parseInt(subBuff);
			}

			//属性
			index = content.indexOf("@item=", pos);
			cur = content.indexOf("\r\n", index);
			index = content.indexOf("=", index);
			buff = "";
			buff = content.substring(index + 1, cur);
			int attackTab[][] = null;

			if (buff != null && !buff.equals(""))
			{
				Vector vector = new Vector();
				pos = 0;
				int p = 0;
				index = buff.indexOf(",", pos);
				int values[] = new int[2];
				String subBuff = "";
				// Each comma-terminated a&b pair becomes one [a, b] row, and the pair after the
				// last comma is added after the loop. Example: "3&50,7&20" gives {3,50} and
				// {7,20}.
				for (; index != -1; index = buff.indexOf(",", pos))
				{
					subBuff = buff.substring(pos, index);
					values = new int[2];
					p = subBuff.indexOf("&", 0);
					values[0] = Integer.parseInt(subBuff.substring(0, p));
					values[1] = Integer.parseInt(subBuff.substring(p + 1, subBuff.length()));
					vector.addElement(values);
					values = null;
					pos = index + 1;
				}

				if (index == -1)
				{
					subBuff = buff.substring(pos, buff.length());
					values = new int[2];
					p = subBuff.indexOf("&", 0);
					values[0] = Integer.parseInt(subBuff.substring(0, p));
					values[1] = Integer.parseInt(subBuff.substring(p + 1, subBuff.length()));
					vector.addElement(values);
					values = null;
				}
				int size = vector.size();
				if (size > 0)
				{
					attackTab = new int[size][2];
					for (p = 0; p < size; p++)
						attackTab[p] = (int[])vector.elementAt(p);

				}
				vector = null;
			}
			monsterTemplates[i] = new MonsterTemplate();
			monsterTemplates[i].name = name;
			monsterTemplates[i].evolveLevel = type;
			monsterTemplates[i].id = id;
			monsterTemplates[i].imageId = anim;
			monsterTemplates[i].race = level;
			monsterTemplates[i].stats = atts;
			monsterTemplates[i].dropTable = attackTab;
			name = null;
			buff = null;
			atts = null;
			attackTab = null;

		}

	}

	/**
	 * Clears every cached monster animation and drops the reference so it can be built again
	 * later.
	 */
	static void releaseAllImages()
	{
		for (int i = 0; i < MonsterImageTable.monsterImages.length; i++)
			if (MonsterImageTable.monsterImages[i] != null
				&& MonsterImageTable.monsterImages[i].target != null)
			{
				Animation.clear(MonsterImageTable.monsterImages[i].target);
				MonsterImageTable.monsterImages[i].target = null;
			}

	}

	/**
	 * Finds the cached image through the template's imageId and clears it if it is loaded.
	 */
	static void releaseImage(int objectId)
	{
		MonsterTemplate monTemplate = monsterTemplates[objectId];
		KeyValue kv = MonsterImageTable.findMonsterImage(monTemplate.imageId);
		if (kv.target != null)
		{
			Animation.clear(kv.target);
			kv.target = null;
		}
	}
}
