/*
 * Plays a skill's particle effect over a group of monster units and offers static lookups of skill
 * data. initParticles builds a MapLayout from the skill's label and makes cols × skillLevel
 * particles per source unit; startAnimation then lets update and render run. Each update counts
 * down start delays, steps frames every third tick, reports a hit or a pass for each particle's
 * unit, and stops once all particles finish. The static helpers share no state with the player.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class EffectPlayer
{
	  static final int STATE_WAITING = 2;
	  static final int MODE_ONCE = 0;
	  static final int MODE_LOOP = 1;
	  static final int STATE_IDLE = 0;
	  static final int MODE_PINGPONG = 1;
	  static final int MODE_FIXED = 2;
	  static final int MODE_REVERSE = 3;
	  GameScreen game = null;
	  int skillId;
	  /**
	   * Shared by all particles; wraps to 0 after passing 1000.
	   */
	  int tickCounter = 0;
	  MapLayout layout;
	  AnimationState[] particles = null;
	  int direction;
	  /**
	   * Only 1, set by startAnimation, lets update and render act; initParticles sets 2 and
	   * stopAnimation sets 0.
	   */
	  int state;
	  int skillLevel = 1;
	  MonsterUnit[] sources = null;
	  
	  /**
	   * Each fetch helper builds a fresh CreditsScreen around g for a single lookup, so nothing is
	   * cached between calls.
	   */
	  static int fetchCount(int id, GameScreen g)
	  {
	    CreditsScreen cs = new CreditsScreen(g);
	    int result = cs.getCount(id);
	    cs = null;
	    return result;
	  }
	  

	  static String fetchLabel(int idx, GameScreen g)
	  {
	    CreditsScreen cs = new CreditsScreen(g);
	    String result = cs.getLabel(idx);
	    cs = null;
	    return result;
	  }
	  

	  static int fetchLevel(int id, GameScreen g)
	  {
	    CreditsScreen cs = new CreditsScreen(g);
	    int result = cs.getLevel(id);
	    cs = null;
	    return result;
	  }
	  

	  static String fetchIntro(int idx, GameScreen g)
	  {
	    CreditsScreen cs = new CreditsScreen(g);
	    String result = cs.getIntro(idx);
	    cs = null;
	    return result;
	  }
	  

	  static String fetchTitle(int idx, GameScreen g)
	  {
	    CreditsScreen cs = new CreditsScreen(g);
	    String result = cs.getTitle(idx);
	    cs = null;
	    return result;
	  }
	  


	  public EffectPlayer(GameScreen game, int skillId, int skillLevel)
	  {
	    this.game = game;
	    this.skillId = skillId;
	    this.skillLevel = skillLevel;
	  }
	  

	  static int fetchTarget(int id, GameScreen g)
	  {
	    CreditsScreen cs = new CreditsScreen(g);
	    int result = cs.getTarget(id);
	    cs = null;
	    return result;
	  }
	  


	  /**
	   * Must run before update, render, isFinished or release, which all read particles and
	   * layout.
	   */
	  void initParticles(int direction, MonsterUnit[] source)
	  {
	    sources = source;
	    layout = new MapLayout(game);
	    layout.setMode(fetchLabel(skillId, game));
	    this.direction = direction;
	    state = 2;
	    // Example: cols 3, skillLevel 2 and two sources give 12 particles; source 1 fills slots 6
	    // to 11 (1 × 6 + k).
	    particles = new AnimationState[layout.cols * skillLevel * sources.length];
	    // Mirrored layouts swap -1 and 1; other direction values are kept.
	    if (layout.mirrored) {
	      if (this.direction == -1) {
	        this.direction = 1;
	      } else if (this.direction == 1) {
	        this.direction = -1;
	      }
	    }
	    int i = 0;
	    for (int len = sources.length; i < len; i++) {
	      for (int k = 0; k < layout.cols * skillLevel; k++)
	      {
	        AnimationState p = new AnimationState();
	        // Start delay in updates: with delayStep 4, copy k = 2 waits 8 updates.
	        p.index = (k * layout.delayStep);
	        // A done particle always reports a pass rather than a hit in update.
	        p.done = layout.mirrored;
	        p.character = sources[i];
	        particles[(i * layout.cols * skillLevel + k)] = p;
	        placeParticle(particles[(i * layout.cols * skillLevel + k)], sources[i]);
	        p = null;
	      }
	    }
	  }
	  
	  /**
	   * Starts at the sprite's top-left corner; modes not listed here, and randomTopLeft unless
	   * direction is -1, keep that corner.
	   */
	  void placeParticle(AnimationState p, MonsterUnit character)
	  {
	    int x = 0;
	    int y = 0;
	    int ox = 0;
	    int oy = 0;
	    x = character.spriteX;
	    y = character.spriteY;
	    ox = character.spriteWidth;
	    oy = character.spriteHeight;

	    if (layout.mode.equals("randomall"))
	    {
	      x += Util.randomInt(GameScreen.random, ox);
	      // Integer division runs first: a 40-pixel sprite gives 40 / 3 * 2 = 26 as the vertical
	      // random argument.
	      y += Util.randomInt(GameScreen.random, oy / 3 * 2);
	    } else if (layout.mode.equals("randomTop"))
	    {
	      x += Util.randomInt(GameScreen.random, ox);
	      y += 0;
	    } else if (layout.mode.equals("randomBottom"))
	    {
	      x += Util.randomInt(GameScreen.random, ox);
	      y += oy / 3 * 2;
	    } else if (layout.mode.equals("randomMiddle"))
	    {
	      x += Util.randomInt(GameScreen.random, ox);
	      y += oy / 2;
	    } else if ((layout.mode.equals("randomTopLeft")) && (direction == -1))
	    {
	      // With direction -1 the particle starts at the sprite's right edge.
	      x += ox;
	    }
	    

	    p.x = x;
	    p.y = y;
	  }
	  

	  void stopAnimation()
	  {
	    state = 0;
	  }
	  


	  void startAnimation() { state = 1; }
	  

	  /**
	   * findEntry returns null for an id missing from CreditsScreen.infos, so the field read then
	   * throws NullPointerException.
	   */
	  static int getEntryValue(int id)
	  {
	    return findEntry(id).group;
	  }
	  

	  void update()
	  {
	    // Counts on every call, running or not, which moves where the every-third-tick steps fall.
	    tickCounter += 1;
	    if (tickCounter > 1000) {
	      tickCounter = 0;
	    }
	    if (state != 1) {
	      return;
	    }
	    for (int i = 0; i < particles.length; i++) {
	      if (!particles[i].finished)
	      {
	        if (particles[i].index > 0) {
	          particles[i].index--;
	        }
	        else
	        {
	          // The frame count of action 0 is the phase limit for every particle.
	          if (particles[i].phase < 
	            Animation.getFrameCount(layout.animation, 0))
	          {
	            AnimationState particle = particles[i];
	            MoveStats rc = Animation.getFrameBox(layout.animation, particle.ticks, particle.phase);
	            

	            // An empty or missing frame box, or a done particle, counts as a pass; otherwise
	            // it is a hit. Both first store the unit on the game, in currentUnit2 unless
	            // direction is -1.
	            if ((rc == null) || (rc.width <= 0) || (rc.height <= 0) || 
	              (particle.done))
	            {

	              if (direction == -1) {
	                game.attacker = particle.character; } else {
	                game.currentUnit2 = particle.character;
	              }
	              MonsterUnit.startEffectPass(particle.character);
	            }
	            else
	            {
	              if (direction == -1) {
	                game.attacker = particle.character; } else {
	                game.currentUnit2 = particle.character;
	              }
	              MonsterUnit.startEffectHit(particle.character);
	            }
	            
	            // All particles step together, holding each frame for about three updates.
	            if (tickCounter % 3 == 0) {
	              particle.phase++;
	            }
	            if (particle.phase >= Animation.getFrameCount(layout.animation, 0)) {
	              particle.finished = true;
	            }
	          }
	        }
	      }
	    }
	    // State 0 makes render and later updates return early.
	    if (isFinished()) {
	      stopAnimation();
	    }
	  }
	  

	  boolean isFinished()
	  {
	    int rc = 0;
	    for (int i = 0; i < particles.length; i++) {
	      if (particles[i].finished) {
	        rc++;
	      }
	    }
	    // An empty array counts as finished, since 0 equals its length.
	    if (rc == particles.length) {
	      return true;
	    }
	    return false;
	  }
	  

	  void render(Graphics g)
	  {
	    if (state != 1) {
	      return;
	    }
	    // Skips finished particles and those still in their start delay.
	    for (int i = 0; i < particles.length; i++)
	      if ((!particles[i].finished) && 
	        (particles[i].index <= 0))
	      {

	        AnimationState p = particles[i];
	        Animation.paint(layout.animation, g, p.x, p.y, p.ticks, p.phase, Util.isNone(direction));
	        p = null;
	      }
	  }
	  
	  /**
	   * Returns matching ids in table order, or null rather than an empty array when none match;
	   * ids pass through the Vector as decimal strings.
	   */
	  static int[] collectIdsByGroup(int group)
	  {
	    int[] ids = null;
	    Vector v = new Vector();
	    String s = null;
	    for (int j = 0; j < CreditsScreen.infos.length; j++) {
	      if (CreditsScreen.infos[j].group == group) {
	        s = String.valueOf(CreditsScreen.infos[j].id);
	        v.addElement("".concat(String.valueOf(String.valueOf(s))));
	        s = null;
	      }
	    }
	    int len = v.size();
	    if (len > 0) {
	      ids = new int[len];
	      for (int i = 0; i < len; i++) {
	        ids[i] = Integer.parseInt((String)v.elementAt(i));
	      }
	    }
	    return ids;
	  }
	  

	  /**
	   * Linear scan returning the first entry with this id, or null.
	   */
	  static ItemInfo findEntry(int id)
	  {
	    int i = 0; for (int l = CreditsScreen.infos.length; i < l; i++) {
	      if (CreditsScreen.infos[i].id == id) {
	        return CreditsScreen.infos[i];
	      }
	    }
	    return null;
	  }
	  
	  /**
	   * After this, update, render and isFinished need a new initParticles call.
	   */
	  void release() {
	    for (int i = 0; i < particles.length; i++) {
	      particles[i] = null;
	    }
	    particles = null;
	    layout.release();
	    layout = null;
	  }
	  
	  static int fetchRate(int id, GameScreen g) { CreditsScreen cs = new CreditsScreen(g);
	    int result = cs.getRate(id);
	    cs = null;
	    return result;
	  }
	  
	  static int fetchSlot(int id, GameScreen g) { CreditsScreen cs = new CreditsScreen(g);
	    int result = cs.getSlot(id);
	    cs = null;
	    return result;
	  }
	  

	  static int fetchDelay(int id, GameScreen g)
	  {
	    CreditsScreen cs = new CreditsScreen(g);
	    int result = cs.getDelay(id);
	    cs = null;
	    return result;
	  }
	  

	  static int fetchKind(int idx, GameScreen g)
	  {
	    CreditsScreen cs = new CreditsScreen(g);
	    int result = cs.getKind(idx);
	    cs = null;
	    return result;
	  }
	  
	  static int fetchTurns(int id, GameScreen g)
	  {
	    CreditsScreen cs = new CreditsScreen(g);
	    int result = cs.getTurns(id);
	    cs = null;
	    return result;
	  }
	  
	  static int fetchEnergyCost(int id, GameScreen g)
	  {
	    CreditsScreen cs = new CreditsScreen(g);
	    int result = cs.getEnergyCost(id);
	    cs = null;
	    return result;
	  }
	  
	  /**
	   * The multiplier is 0, so offsetIndex(7) returns 7.
	   */
	  static int offsetIndex(int id) { return 0 * ItemConfig.idsPerType + id;
	  }
}
