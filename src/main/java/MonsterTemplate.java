/**
 * Static data of a monster kind: name, race, image, stats, drops and evolve level.
 */
public class MonsterTemplate
{
	public MonsterTemplate()
	{
	}

	int id;
	int evolveLevel;
	String name;
	int race;
	int imageId;
	int stats[];
	int dropTable[][];
}
