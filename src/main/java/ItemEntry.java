// A task ("phase") the player holds, and the table of all tasks (/option/task.txt).
public class ItemEntry
{
	/**
	 * Task ids in file order; null until load runs, and allIds hands out this same array.
	 */
	static int ids[] = null;

	public ItemEntry(GameScreen gamescreen, int i)
	{
		game = gamescreen;
		phaseId = i;
		finished = false;
		allDone = false;
	}

	static void load(GameCanvas gamecanvas)
	{
		String s = gamecanvas.readText("/option/task.txt");
		int i = s.indexOf("=", s.indexOf("@count"));
		int j = s.indexOf("\r\n", i);
		ids = new int[Integer.parseInt(s.substring(i + 1, j))];
		for(int k = 0; k < ids.length; k++)
		{
			i = s.indexOf("=", s.indexOf("@id", s.indexOf("@task", j)));
			j = s.indexOf("\r\n", i);
			ids[k] = Integer.parseInt(s.substring(i + 1, j));
		}
	}

	static int[] allIds()
	{
		return ids;
	}

	GameScreen game;
	int phaseId;
	boolean finished;
	boolean allDone;
}
