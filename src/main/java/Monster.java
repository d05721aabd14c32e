/**
 * A MonsterUnit that only passes its arguments to the superclass constructor.
 */
public class Monster extends MonsterUnit
{
	public Monster(GameScreen gamescreen, int i, int j, int k)
	{
		super(gamescreen, i, j, k);
	}
}
