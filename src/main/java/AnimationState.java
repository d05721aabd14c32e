/**
 * Mutable animation progress: tick and phase counters, position, index, completion flags,
 * character.
 */
public class AnimationState
{
	public AnimationState()
	{
		index = 0;
		finished = false;
		done = false;
		index = 0;
		ticks = 0;
		phase = 0;
		finished = false;
		done = false;
	}

	int ticks;
	int phase;
	int x;
	int y;
	int index;
	boolean finished;
	boolean done;
	MonsterUnit character;
}
