/**
 * Ties a monster id to skill ids, an attack id, a level and grate.
 */
public class MagicSpec
{
	public MagicSpec()
	{
	}

	int monsterId;
	int magicIds[];
	int attackId;
	int level;
	int grate;
}
