public class AnimationState
{
	public AnimationState()
	{
		index = 0;
		paused = false;
		done = false;
		index = 0;
		ticks = 0;
		phase = 0;
		paused = false;
		done = false;
	}

	int ticks;
	int phase;
	int delay;
	int repeat;
	int index;
	boolean paused;
	boolean done;
	MonsterUnit character;
}
