/*
 * Drives a map actor's per-tick behaviour as a small state machine held in stage: 1 paces back and
 * forth, 2 and 3 walk toward a pixel target (optionally along a queued waypoint path), 4 pauses,
 * 10 plays a flash effect and 11 spins in place. The enter* methods save the current stage in
 * resumeState before switching. The timed and arrival-based states restore it when done, releasing
 * any held Token and calling continueScript so a waiting script resumes. update runs one tick: it
 * picks sprite sequences through chooseDownFrame and applyDirectionFrame, and moves the actor
 * through tryStep, which asks the game whether each step is allowed.
 */
import java.util.Vector;

public class Actor extends Unit {
    // Animation sequence indexes passed to updateIndex
    static final int FRAME_STAND_UP = 0;
    /**
     * Index 2 has no constant; applyDirectionFrame and chooseDownFrame use these values as
     * literals, with the side sequence serving both left and right facing.
     */
    static final int FRAME_STAND_DOWN = 1;
    static final int FRAME_STAND_SIDE = 3;
    static final int FRAME_WALK_UP = 4;
    static final int FRAME_WALK_DOWN = 5;
    static final int FRAME_WALK_SIDE = 7;

    Vector moves;
    /**
     * Pixel coordinates stepToTarget walks to; waypoints from pathList are scaled from tiles to
     * pixels before landing here.
     */
    int targetX;
    int targetY;
    /**
     * Pixels per step in stages 2 and 3 (enterMove sets 2, enterSlide 4); stepToTarget also uses
     * it as the snap distance.
     */
    int speed;
    /**
     * When true, each successful step in tryStep scrolls the view by the same distance in the same
     * direction; cleared on arrival.
     */
    boolean scrolling;
    /**
     * -1 turns the idle counter in update off; any value of zero or more makes update count
     * idleTicks.
     */
    int delay;
    int idleTicks;
    /**
     * Ticks left in stage 4 before waitTick restores resumeState.
     */
    int pauseTicks;
    /**
     * Length in ticks of each stand and walk phase in stage 1; it must be non-zero because update
     * divides by it.
     */
    int period;
    /**
     * Stage 1 tick counter, wrapped back to 0 when it reaches 1000.
     */
    int frameCounter;
    int spare;
    /**
     * Queue of "x&y" tile waypoints consumed from element 0 by stepToTarget; null until setPath
     * first runs.
     */
    Vector pathList;
    int screenX;
    int screenY;
    int pendingCount;

    /**
     * Starts the stage 11 spin, remembering the current stage in resumeState.
     */
    static void enterReturnState(Actor actor) {
        actor.resumeState = actor.stage;
        actor.stage = 11;
    }

    /**
     * Starts the stage 10 flash; flashFrame begins at -1 so the first advance in update shows
     * frame 0. A non-null token is held until finishState releases it, while a null one keeps any
     * token already held.
     */
    static void enterFlash(Actor actor, Token param) {
        actor.flashFrame = -1;
        actor.resumeState = actor.stage;
        actor.stage = 10;

        if (param != null) {
            actor.token = param;
        }
    }

    /**
     * Stores the delay and restarts idleTicks from zero, so update counts from a fresh start.
     */
    static void setDelay(Actor actor, int ticks) {
        actor.delay = ticks;
        actor.idleTicks = 0;
    }

    /**
     * speed is first given the default 2 and then the argument, so the argument wins; the actor
     * starts facing up (0) in the given stage.
     */
    public Actor(GameScreen screen, int x, int y, int state, int speed, int objId, int id, int kind) {
        super(screen, x, y, objId, id, null, kind);

        this.moves = new Vector();
        this.speed = 2;
        this.scrolling = false;
        this.delay = -1;
        this.idleTicks = 0;
        this.pauseTicks = 0;
        this.period = 0;
        this.spare = 0;
        this.pathList = null;
        this.speed = speed;
        this.stage = state;
        this.facing = 0;
        this.scrolling = false;
    }

    /**
     * Shows the walking sequence for the current facing: 7 for left (-1) and right (1), 4 for up
     * (0), 5 for down (2). Kind 3 actors take the sequence set from MonsterUnit.createSprite by
     * monsterId, all others from game.getAnimation. Any other facing value leaves the frame
     * unchanged.
     */
    static void applyDirectionFrame(Actor actor) {
        if (actor.kind == 3) {
            switch (actor.facing) {
                case -1:
                case 1:
                    actor.updateIndex(7, MonsterUnit.createSprite(actor.monsterId, actor.game));
                    break;
                case 0:
                    actor.updateIndex(4, MonsterUnit.createSprite(actor.monsterId, actor.game));
                    break;
                case 2:
                    actor.updateIndex(5, MonsterUnit.createSprite(actor.monsterId, actor.game));
                    break;
            }

        } else {
            switch (actor.facing) {
                case -1:
                case 1:
                    actor.updateIndex(7, actor.game.getAnimation(actor));
                    break;
                case 0:
                    actor.updateIndex(4, actor.game.getAnimation(actor));
                    break;
                case 2:
                    actor.updateIndex(5, actor.game.getAnimation(actor));
                    break;
            }
        }
    }

    /**
     * Despite the name, picks the standing sequence for the current facing: 3 for left or right, 0
     * for up, 1 for down, from the same animation source as applyDirectionFrame.
     */
    static void chooseDownFrame(Actor actor) {
        if (actor.kind == 3) {
            switch (actor.facing) {
                case -1:
                case 1:
                    actor.updateIndex(3, MonsterUnit.createSprite(actor.monsterId, actor.game));
                    return;
                case 0:
                    actor.updateIndex(0, MonsterUnit.createSprite(actor.monsterId, actor.game));
                    return;
                case 2:
                    actor.updateIndex(1, MonsterUnit.createSprite(actor.monsterId, actor.game));
                    return;
            }

        } else {
            switch (actor.facing) {
                case -1:
                case 1:
                    actor.updateIndex(3, actor.game.getAnimation(actor));
                    return;
                case 0:
                    actor.updateIndex(0, actor.game.getAnimation(actor));
                    return;
                case 2:
                    actor.updateIndex(1, actor.game.getAnimation(actor));
                    return;
            }
        }
    }

    /**
     * Keeps lastIndex inside the animation's sequence count and derives the frame within it from
     * the shared animTick2, advancing once every 4 ticks. For example, with a 3-frame sequence and
     * animTick2 = 26, matchCount = (26 / 4) % 3 = 0. An out-of-range sequence falls back to 4 for
     * kind 3 and to 0 for others, at frame 0.
     */
    static void clampFrame(Actor actor) {
        if (actor.kind == 3) {
            if (actor.lastIndex < MonsterUnit.createSprite(actor.monsterId, actor.game).sequenceFrames.length) {
                actor.matchCount = ((GameScreen.animTick2 / 4) %
                        MonsterUnit.createSprite(actor.monsterId, actor.game).sequenceFrames[actor.lastIndex].length);
            } else {
                actor.lastIndex = 4;
                actor.matchCount = 0;
            }
        } else if (actor.lastIndex < actor.game.getAnimation(actor).sequenceFrames.length) {
            actor.matchCount = (GameScreen.animTick2 / 4) %
                    actor.game.getAnimation(actor).sequenceFrames[actor.lastIndex].length;

        } else {
            actor.lastIndex = 0;
            actor.matchCount = 0;
        }
    }

    /**
     * Returns to resumeState and discards the game's flash animation. If a token is held it is
     * released and the script continued; without a token the script is not resumed here.
     */
    static void finishState(Actor actor) {
        actor.stage = actor.resumeState;

        if (actor.game.flashAnimation != null) {
            Animation.clear(actor.game.flashAnimation);
        }

        actor.game.flashAnimation = null;

        if (actor.token != null) {
            actor.game.releaseToken(actor.token);
            actor.token = null;
            actor.game.continueScript();
        }

    }

    /**
     * Frame selection runs first so matchCount is valid before any stage changes the sequence.
     */
    static void update(Actor actor) {
        clampFrame(actor);

        if (actor.delay >= 0) {
            actor.idleTicks++;

            // Once idleTicks passes 1000 it drops back to 4, keeping the counter bounded while
            // staying above 3.
            if (actor.idleTicks > 3 && actor.idleTicks > 1000) {
                actor.idleTicks = 4;
            }
        }

        switch (actor.stage) {
            // Pacing is frozen while a script or the game menu is active.
            case 1:
                if ((GameScreen.state == GameScreen.STATE_SCRIPT) || (GameScreen.state == GameScreen.STATE_GAME_MENU)) {
                    break;
                }

                actor.frameCounter++;

                if (actor.frameCounter == 1000) {
                    actor.frameCounter = 0;
                }

                // Alternate phases of period ticks: even phases stand, odd phases walk at 1 pixel
                // per tick. With period 20, ticks 0-19 stand, tick 20 reverses facing and 20-39
                // walk, 40-59 stand, tick 60 reverses again, so the actor paces back and forth.
                if (((actor.frameCounter / actor.period) % 2) == 0) {
                    chooseDownFrame(actor);
                } else {
                    // Only the first tick of each walk phase reverses direction, left with right
                    // or up with down.
                    if ((actor.frameCounter % actor.period) == 0) {
                        if (actor.facing == -1) {
                            actor.facing = 1;
                        } else if (actor.facing == 1) {
                            actor.facing = -1;
                        } else if (actor.facing == 0) {
                            actor.facing = 2;
                        } else if (actor.facing == 2) {
                            actor.facing = 0;
                        }
                    }

                    applyDirectionFrame(actor);

                    // A blocked step is ignored; the actor simply stays put until the phase ends.
                    if (tryStep(actor, 1)) {
                    }
                }
                break;
            // Both walk stages share stepToTarget; they differ in speed, scrolling and whether
            // arrival releases a token.
            case 3:
            case 2:
                stepToTarget(actor);
                break;
            case 4:
                waitTick(actor);
                break;
            case 10:
                // The flash advances one frame every second tick and ends through finishState once
                // flashFrame passes the frame count of sequence 0; with 5 frames that takes 7
                // advances, about 14 ticks.
                if (GameScreen.animTick2 % 2 == 0) {
                    actor.flashFrame++;
                    Animation flash = null;

                    flash = actor.game.getShanguangAni();
                    if (actor.flashFrame > Animation.getFrameCount(flash, 0)) {
                        finishState(actor);
                    }
                }
                break;
            case 11:
                // Every fifth tick the actor turns left, up, right, down and back to left, showing
                // the standing frame each time.
                if (GameScreen.animTick2 % 5 == 0) {
                    switch (actor.facing) {
                        case -1:
                            actor.facing = 0;
                            chooseDownFrame(actor);
                            break;
                        case 0:
                            actor.facing = 1;
                            chooseDownFrame(actor);
                            break;
                        case 1:
                            actor.facing = 2;
                            chooseDownFrame(actor);
                            break;
                        case 2:
                            actor.facing = -1;
                            chooseDownFrame(actor);
                            break;
                    }
                }
        }

    }

    static void setTarget(Actor actor, int x, int y) {
        actor.targetX = x;
        actor.targetY = y;
    }

    /**
     * Replaces the waypoint queue with the given tile coordinates in reverse: {{1,2},{3,4}}
     * becomes "3&4" then "1&2". Since stepToTarget takes element 0 first, the path is walked from
     * the array's end back to its start. A null array leaves the existing queue untouched.
     */
    public static void setPath(Actor actor, int[][] pathArray) {
        if (pathArray == null) {
            return;
        }

        if (actor.pathList == null) {
            actor.pathList = new Vector();
        } else {
            actor.pathList.removeAllElements();
        }

        // waypoints are kept as "x&y" strings, last point of the array first
        for (int i = pathArray.length - 1; i >= 0; --i) {
            actor.pathList.addElement(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pathArray[i][0])))).append("&").append(pathArray[i][1]))));
        }

    }

    /**
     * Enters stage 4 for the given ticks. resumeState is saved only when not already paused, so a
     * pause during a pause still returns to the stage before the first one; a null param keeps any
     * token already held.
     */
    static void enterPause(Actor actor, int ticks, Token param) {
        if (actor.stage != 4) {
            actor.resumeState = actor.stage;
        }

        actor.pauseTicks = ticks;
        actor.stage = 4;

        if (param != null) {
            actor.token = param;
        }

    }

    /**
     * Walks to a pixel target at speed 2 with no token, so arrival just restores resumeState.
     * Re-entering while already walking keeps the original resumeState rather than saving the walk
     * stage itself.
     */
    static void enterMove(Actor actor, int x, int y) {
        if (actor.stage != 3 && actor.stage != 2) {
            actor.resumeState = actor.stage;
        }

        setTarget(actor, x, y);
        actor.speed = 2;
        actor.stage = 2;
    }

    /**
     * Scripted walk at speed 4: the token is replaced even by null, and arrival releases it and
     * continues the script. br turns view scrolling on for the trip.
     */
    static void enterSlide(Actor actor, int x, int y, Token param, boolean br) {
        if (actor.stage != 3 && actor.stage != 2) {
            actor.resumeState = actor.stage;
        }

        actor.scrolling = br;
        setTarget(actor, x, y);
        actor.stage = 3;
        actor.speed = 4;
        actor.token = param;
    }

    /**
     * Counts pauseTicks down to zero and restores resumeState on the following tick, so a pause of
     * 3 lasts 4 update calls; a held token is then released and the script continued.
     */
    static void waitTick(Actor actor) {
        if (actor.pauseTicks > 0) {
            --actor.pauseTicks;
        } else {
            actor.stage = actor.resumeState;

            if (actor.token != null) {
                actor.game.releaseToken(actor.token);
                actor.token = null;
                actor.game.continueScript();
            }
        }

    }

    static void stepToTarget(Actor actor) {
        // Once at the target, either the next waypoint becomes the new target or the walk ends; no
        // step is taken on this tick.
        if (actor.x == actor.targetX && actor.y == actor.targetY) {
            if (actor.pathList != null && actor.pathList.size() > 0) {
                String tmpStr = (String) actor.pathList.elementAt(0);
                actor.pathList.removeElementAt(0);
                int pos = tmpStr.indexOf("&");
                String xStr = tmpStr.substring(0, pos);
                String yStr = tmpStr.substring(pos + 1, tmpStr.length());
                // The "x&y" entry is split at '&' and scaled to pixels; tile (2,5) with 16-pixel
                // tiles becomes target (32,80).
                setTarget(actor, Integer.parseInt(xStr) * TileMap.tileWidth, Integer.parseInt(yStr) * TileMap.tileHeight);
            } else {
                // No waypoints left: stop scrolling, stand, and restore resumeState; only stage 3
                // releases its token and resumes the script.
                actor.scrolling = false;
                chooseDownFrame(actor);
                if (actor.stage == 3) {
                    actor.stage = actor.resumeState;
                    actor.game.releaseToken(actor.token);
                    actor.token = null;
                    actor.game.continueScript();
                } else {
                    actor.stage = actor.resumeState;
                }
            }
            return;
        }

        // Horizontal distance is closed before vertical, so the actor moves in an L shape.
        if (actor.x < actor.targetX) {
            actor.facing = 1;
        } else if (actor.x > actor.targetX) {
            actor.facing = -1;
        } else if (actor.y < actor.targetY) {
            actor.facing = 2;
        } else if (actor.y > actor.targetY) {
            actor.facing = 0;
        }

        tryStep(actor, actor.speed);
        // Snaps within one step so the actor lands exactly on the target: x 10 toward 13 at speed
        // 2 steps to 12, then |13 - 12| = 1 < 2 sets x to 13. The snap applies even when tryStep
        // was blocked, and to both axes.
        if (Math.abs(actor.targetX - actor.x) < actor.speed) {
            actor.x = actor.targetX;
        }

        if (Math.abs(actor.targetY - actor.y) < actor.speed) {
            actor.y = actor.targetY;
        }

    }

    /**
     * Moves speed pixels in the facing direction only if canStep returns 0 and the destination is
     * a valid area, returning whether it moved. When this actor is the game's facedRole it stands
     * still and returns true; an unrecognised facing also returns true without moving.
     */
    static boolean tryStep(Actor actor, int speed) {
        if (actor.game.facedRole == actor) {
            chooseDownFrame(actor);
            return true;
        }

        boolean step;
        boolean canParam = true;
        // The walk frame is set before the check, so it shows even when the step is blocked.
        applyDirectionFrame(actor);

        switch (actor.facing) {
            case -1:
                // check left
                if (actor.game.canStep(-1, speed, actor.x, actor.y, actor) == 0 && actor.game.isAreaValid(actor.x - speed, actor.y)) {
                    actor.x -= speed;
                    // The view scrolls by the same distance so it follows the actor.
                    if (actor.scrolling == true) {
                        actor.game.scrollLeft(speed);
                    }
                    step = true;
                } else {
                    step = false;
                }
                break;
            case 0:
                // check up
                if (actor.game.canStep(0, speed, actor.x, actor.y, actor) == 0 && actor.game.isAreaValid(actor.x, actor.y - speed)) {
                    actor.y -= speed;
                    if (actor.scrolling == true) {
                        actor.game.scrollUp(speed);
                    }
                    step = true;
                } else {
                    step = false;
                }
                break;
            case 1:
                // check right
                if (actor.game.canStep(1, speed, actor.x, actor.y, actor) == 0 && actor.game.isAreaValid(actor.x + speed, actor.y)) {
                    actor.x += speed;
                    if (actor.scrolling == true) {
                        actor.game.scrollRight(speed);
                    }
                    step = true;
                } else {
                    step = false;
                }
                break;
            case 2:
                // check down
                if (actor.game.canStep(2, speed, actor.x, actor.y, actor) == 0
                        && actor.game.isAreaValid(actor.x, actor.y + speed)) {
                    actor.y += speed;
                    if (actor.scrolling == true) {
                        actor.game.scrollDown(speed);
                    }
                    step = true;
                } else {
                    step = false;
                }
                break;
            default:
                step = canParam;
        }

        return step;
    }
}
