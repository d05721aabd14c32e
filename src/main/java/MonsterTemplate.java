public class MonsterTemplate
{
	public MonsterTemplate()
	{
	}

	int id;
	int type;
	String name;
	int level;
	int imageId;
	int stats[];
	int dropTable[][];
}
