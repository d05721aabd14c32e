/**
 * A battle action: its kind, acting unit and side, amount, critical flag, skill, effects and
 * targets; the skill id and level start at -1.
 */
public class ActionRecord
{
	public ActionRecord()
	{
		skillId = -1;
		skillLevel = -1;
	}

	int kind;
	MonsterUnit actor;
	int side;
	int amount;
	boolean critical;
	int skillId;
	int skillLevel;
	BattleItem effects[];
	int amounts[];
	MonsterUnit target;
	MonsterUnit summon;
}
