import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws and runs the turn-based battle. allySlots hold the player's row and buildings the enemy
 * row; game.attacker is the ally and game.currentUnit2 the enemy in the current exchange. Actions
 * are queued as ActionRecords in game.itemLog and played one at a time in phase 2.
 */
public class BattleScreen {
	GameScreen game;
	GameCanvas canvas;
	/**
	 * Offsets of the ring icons from the ring's corner, indexed by command label, so the ring can
	 * hold at most eight labels.
	 */
	private static int[][] slotOffsets = {
			{ -18, 25 }, { -11, 9 }, { 4, -2 }, { 20, -13 }, { 41, -11 }, { 58, -2 }, { 73, 9 }, { 80, 26 } };
	/**
	 * Partner shown for a partner skill (record kind 10); drawn next to ally row 1 while set.
	 */
	static MonsterUnit pendingTarget;
	/**
	 * Ally whose partner skill waits in phase 3 until the partner has slid in; null once the skill
	 * is cast.
	 */
	static MonsterUnit pendingCaster;
	/**
	 * Full-screen animation and its tick counter, used by startEffect, tickEffect and drawEffect.
	 */
	Animation animation;
	int animTick = 0;

	/**
	 * Skill menu rows {skill id, level, third slot value}; built by openSkillMenu and null while
	 * the menu is closed.
	 */
	int[][] skillMenu;

	public BattleScreen(GameScreen game, GameCanvas canvas) {
		this.game = game;
		this.canvas = canvas;
	}

	/**
	 * Paints the background, then both rows in an order that keeps the acting side on top, then
	 * effects and the phase-dependent HUD. Each unit's sprite size and position are stored on the
	 * unit along the way.
	 */
	void drawBattle(Graphics graphics) {
		int savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
		if (game.bgImage == null) {
			// Until a background is loaded, only the black fill is drawn.
			return;
		}
		// Height the rows share: 135 normally, 260 on screens taller than 300.
		int gap = 135;
		if (GameScreen.canvas.getHeight() > 300) {
			gap = 260;
		}

		// Outside the command phase, short screens use their full height, less the bottom panel
		// while it slides (phases 8 and 9).
		if (game.phase != 1) {

			if (GameScreen.canvas.getHeight() < 300) {
				gap = GameScreen.canvas.getHeight();
				if (game.phase == 8 || game.phase == 9) {
					gap = GameScreen.canvas.getHeight() - game.slideOffset;
				}
			} else {
				gap = 260;
			}
		}

		int leftX = game.barOffset;
		int leftY = 20;

		// Row spacing, capped at 60. On a 320-high screen with three slots: gap 260, leftY 45 + 52
		// = 97, rowGap 260 / 3 - 40 = 46. On a short screen in phase 1: 135 / 3 - 10 = 35.
		int rowGap = gap / GameScreen.attackMaxMan - 10;
		if (GameScreen.canvas.getHeight() > 300) {
			leftY = 45 + gap / 5;
			rowGap = gap / GameScreen.attackMaxMan - 40;
		}

		if (rowGap > 60) {
			rowGap = 60;
		}
		if (GameScreen.attackMaxMan <= 2) {
			// Teams of one or two start 30 pixels lower.
			leftY += 30;
		}

		// The enemy row mirrors the ally row from the right edge.
		int rightX = GameScreen.canvas.getWidth() - game.barOffset;
		int rightY = leftY;
		if (WorldMapView.instance == null) {
			graphics.drawImage(game.bgImage, (GameScreen.canvas.getWidth() - game.bgImage.getWidth()) / 2, 0, 0);
		} else {
			graphics.drawImage(WorldMapView.instance.getBigMap(), WorldMapView.instance.offsetX,
					WorldMapView.instance.offsetY, 0);
		}
		// Random flash. The default branch keeps the black set at the top, so black fills two
		// frames in four.
		if (game.flashing) {
			switch (Util.randomInt(GameScreen.random, 4)) {
				case 0:
					graphics.setColor(0, 0, 0);
					break;
				case 1:
					graphics.setColor(255, 255, 255);
					break;
				case 2:
					graphics.setColor(255, 0, 0);
					break;
				default:
					break;
			}
			graphics.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
		}

		// In the command phase, the unit under the cursor is pushed 20 pixels toward the centre:
		// right for an ally, left for an enemy.
		int hoverSide = 0;
		MonsterUnit highlighted = null;
		if (game.phase == 1) {
			// An actionCount below attackMaxMan is an ally slot; from attackMaxMan up it is enemy
			// slot actionCount - attackMaxMan.
			if (game.actionCount < GameScreen.attackMaxMan) {
				highlighted = game.allySlots[game.actionCount];
				hoverSide += 20;
			} else {
				highlighted = game.buildings[game.actionCount - GameScreen.attackMaxMan];
				hoverSide -= 20;
			}
		}

		// While an ally is attacking, the enemy row is drawn first so the ally is on top.
		if (game.attacker != null && (game.attacker.phase == 1 || game.attacker.phase == 6)) {
			for (int i = 0; i < game.buildings.length; i++) {
				if (game.buildings[i] != null) {
					if (game.buildings[i] == highlighted) {
						// hpBarWidthsEnemy[i] is the entry offset that phase 0 counts down to 0,
						// so an enemy slides in from the right; colBuffer[i] is subtracted on top.
						MonsterUnit.paint(game.buildings[i], graphics,
								MonsterUnit.createSprite(game.buildings[i].monsterId, game),
								rightX + hoverSide + game.hpBarWidthsEnemy[i] - game.colBuffer[i],
								rightY + rowGap * i + 50, 1);
					} else {
						MonsterUnit.paint(game.buildings[i], graphics,
								MonsterUnit.createSprite(game.buildings[i].monsterId, game),
								rightX + game.hpBarWidthsEnemy[i] - game.colBuffer[i], rightY + rowGap * i + 50, 1);
					}
					game.buildings[i].spriteWidth = Animation
							.getBounds(
									MonsterUnit.createSprite(game.buildings[i].monsterId, game),
									game.buildings[i].animFrame, game.buildings[i].animTick)[0];
					game.buildings[i].spriteHeight = Animation
							.getBounds(
									MonsterUnit.createSprite(game.buildings[i].monsterId, game),
									game.buildings[i].animFrame, game.buildings[i].animTick)[1];
					// The stored position leaves out colBuffer and the hover shift.
					game.buildings[i].spriteX = rightX + game.hpBarWidthsEnemy[i];
					game.buildings[i].spriteY = rightY + rowGap * i + 45;
					// The acting enemy's exact draw point is kept in currentX/Y.
					if (game.buildings[i] == game.currentUnit2) {
						game.currentX = rightX + game.hpBarWidthsEnemy[i] - game.colBuffer[i];
						game.currentY = rightY + rowGap * i + 50;
					}
				}
			}

			for (int i = 0; i < game.allySlots.length; i++) {
				if (game.allySlots[i] != null) {
					if (game.allySlots[i] == highlighted) {
						// counts[i] is the ally's entry offset, counted down in phase 0 so the
						// ally slides in from the left; initiativeRolls[i] is added on top.
						MonsterUnit.paint(game.allySlots[i], graphics,
								MonsterUnit.createSprite(game.allySlots[i].monsterId, game),
								leftX + hoverSide - game.counts[i] + game.initiativeRolls[i],
								leftY + rowGap * i + 50, -1);
					} else {
						MonsterUnit.paint(game.allySlots[i], graphics,
								MonsterUnit.createSprite(game.allySlots[i].monsterId, game),
								leftX - game.counts[i] + game.initiativeRolls[i], leftY + rowGap * i + 50, -1);
					}
					game.allySlots[i].spriteWidth = Animation
							.getBounds(
									MonsterUnit.createSprite(game.allySlots[i].monsterId, game),
									game.allySlots[i].animFrame, game.allySlots[i].animTick)[0];
					game.allySlots[i].spriteHeight = Animation
							.getBounds(
									MonsterUnit.createSprite(game.allySlots[i].monsterId, game),
									game.allySlots[i].animFrame, game.allySlots[i].animTick)[1];
					// The stored position leaves out initiativeRolls and the hover shift.
					game.allySlots[i].spriteX = leftX - game.counts[i];
					game.allySlots[i].spriteY = leftY + rowGap * i + 45;
					// attackerX/Y keep the acting ally's exact draw point.
					if (game.allySlots[i] == game.attacker) {
						game.attackerX = leftX - game.counts[i] + game.initiativeRolls[i];
						game.attackerY = leftY + rowGap * i + 50;
					}
				}
			}

			// Skill effects are drawn after both rows so they cover the units.
			if (game.attacker != null && game.attacker.phase == 6 && game.attacker.skillEffect != null) {
				game.attacker.skillEffect.render(graphics);
			}
			if (game.currentUnit2 != null && game.currentUnit2.phase == 6 && game.currentUnit2.skillEffect != null) {
				game.currentUnit2.skillEffect.render(graphics);
			}
		} else {

			// In every other case the enemy row is drawn last, on top.
			for (int i = 0; i < game.allySlots.length; i++) {
				if (game.allySlots[i] != null) {
					if (game.allySlots[i] == highlighted) {
						MonsterUnit.paint(game.allySlots[i], graphics,
								MonsterUnit.createSprite(game.allySlots[i].monsterId, game),
								leftX + hoverSide - game.counts[i] + game.initiativeRolls[i],
								leftY + rowGap * i + 50, -1);
					} else {
						MonsterUnit.paint(game.allySlots[i], graphics,
								MonsterUnit.createSprite(game.allySlots[i].monsterId, game),
								leftX - game.counts[i] + game.initiativeRolls[i], leftY + rowGap * i + 50, -1);
					}
					game.allySlots[i].spriteWidth = Animation
							.getBounds(
									MonsterUnit.createSprite(game.allySlots[i].monsterId, game),
									game.allySlots[i].animFrame, game.allySlots[i].animTick)[0];
					game.allySlots[i].spriteHeight = Animation
							.getBounds(
									MonsterUnit.createSprite(game.allySlots[i].monsterId, game),
									game.allySlots[i].animFrame, game.allySlots[i].animTick)[1];
					game.allySlots[i].spriteX = leftX - game.counts[i];
					game.allySlots[i].spriteY = leftY + rowGap * i + 45;
					if (game.allySlots[i] == game.attacker) {
						game.attackerX = leftX - game.counts[i] + game.initiativeRolls[i];
						game.attackerY = leftY + rowGap * i + 50;
					}
				}
			}

			for (int i = 0; i < game.buildings.length; i++) {
				if (game.buildings[i] != null) {
					if (game.buildings[i] == highlighted) {
						MonsterUnit.paint(game.buildings[i], graphics,
								MonsterUnit.createSprite(game.buildings[i].monsterId, game),
								rightX + hoverSide + game.hpBarWidthsEnemy[i] - game.colBuffer[i],
								rightY + rowGap * i + 50, 1);
					} else {
						MonsterUnit.paint(game.buildings[i], graphics,
								MonsterUnit.createSprite(game.buildings[i].monsterId, game),
								rightX + game.hpBarWidthsEnemy[i] - game.colBuffer[i], rightY + rowGap * i + 50, 1);
					}
					game.buildings[i].spriteWidth = Animation
							.getBounds(
									MonsterUnit.createSprite(game.buildings[i].monsterId, game),
									game.buildings[i].animFrame, game.buildings[i].animTick)[0];
					game.buildings[i].spriteHeight = Animation
							.getBounds(
									MonsterUnit.createSprite(game.buildings[i].monsterId, game),
									game.buildings[i].animFrame, game.buildings[i].animTick)[1];
					game.buildings[i].spriteX = rightX + game.hpBarWidthsEnemy[i];
					game.buildings[i].spriteY = rightY + rowGap * i + 45;
					if (game.buildings[i] == game.currentUnit2) {
						game.currentX = rightX + game.hpBarWidthsEnemy[i] - game.colBuffer[i];
						game.currentY = rightY + rowGap * i + 50;
					}
				}
			}

			if (game.attacker != null && game.attacker.phase == 6 && game.attacker.skillEffect != null) {
				game.attacker.skillEffect.render(graphics);
			}
			if (game.currentUnit2 != null && game.currentUnit2.phase == 6 && game.currentUnit2.skillEffect != null) {
				game.currentUnit2.skillEffect.render(graphics);
			}
		}

		// The summoned partner stands 50 pixels right of ally row 1. It is held back by
		// partnerSlideOffset, which phase 3 waits to reach 0.
		if (pendingTarget != null) {
			MonsterUnit.paint(pendingTarget, graphics,
					MonsterUnit.createSprite(pendingTarget.monsterId, game), leftX + 50 - game.partnerSlideOffset
							+ game.initiativeRolls[1], leftY + rowGap * 1 + 50, -1);
		}

		if (game.phase == 1) {
			int iconX = 0;
			int iconY = canvas.getHeight() - 80;

			// Team counters: one ball per party member. Live ones come first in frame 0, fallen
			// ones in frame 1.
			Util.drawTiled(GameScreen.canvas, graphics, game.diwoImage, iconX, iconY, 13, 13, 0);
			iconX += 13;
			int count = game.mapObjects.size();
			int activeCount = countActive(game.mapObjects);

			for (int i = 0; i < count; i++) {
				if (i < activeCount) {
					// Each live ball rolls its own pick, so any number of them may bob by one
					// pixel in a frame.
					int pick = Util.randomInt(GameScreen.random, activeCount);

					Util.drawTiled(GameScreen.canvas, graphics, game.ballImage,
							iconX + i * 12, iconY + (i == pick
									? GameScreen.animTick2 / 3 % 2
									: 0),
							12, 12, 0);
				} else {
					Util.drawTiled(GameScreen.canvas, graphics, game.ballImage,
							iconX + i * 12, iconY, 12, 12, 1);
				}
			}

			// Enemy counters grow leftward from the top-right corner.
			int rightEdge = GameScreen.canvas.getWidth() - 13;
			int topY = 5;
			Util.drawTiled(GameScreen.canvas, graphics, game.diwoImage, rightEdge, topY, 13, 13, 1);
			int opponentCount = game.enemyUnits.size();
			int opponentActive = countActive(game.enemyUnits);

			for (int i = 0; i < opponentCount; i++) {
				if (i < opponentActive) {
					int pick = Util.randomInt(GameScreen.random, opponentActive);

					Util.drawTiled(GameScreen.canvas, graphics, game.ballImage,
							rightEdge - (i + 1) * 12, topY
							+ (i == pick ? GameScreen.animTick2 / 3 % 2 : 0),
							12, 12, 0);
				} else {
					Util.drawTiled(GameScreen.canvas, graphics, game.ballImage,
							rightEdge - (i + 1) * 12, topY, 12, 12, 1);
				}
			}

			int markerX = 0;
			int markerY = 0;
			int markerImg = 0;
			int currentAction = game.actionCount;

			// While a target is picked (state 88), only the target cursor and its info are drawn.
			// The method then returns early, skipping the command cursor and the overlay.
			if (GameScreen.state == 88) {
				// targetAllies false means the cursor runs over the ally row; true means the enemy
				// row.
				if (!game.targetAllies) {
					Animation targetAnim3 = MonsterUnit
							.createSprite(game.allySlots[game.targetIndex].monsterId, game);
					MonsterUnit targetMonster3 = game.allySlots[game.targetIndex];
					int[] bounds3 = Animation.getBounds(targetAnim3, targetMonster3.animFrame,
							targetMonster3.animTick);
					markerX = leftX + 15;
					markerY = leftY + game.targetIndex * rowGap + 50 - bounds3[1] / 2 - 10;
					Util.drawRegionAt(graphics, 2, GameScreen.cursorImage2,
							markerX + hoverSide, markerY, 0, 0, GameScreen.cursorImage2
							.getWidth(),
							GameScreen.cursorImage2.getHeight(), 0);
					game.drawUnitInfo(graphics, game.allySlots[game.targetIndex], -1, null);
					return;
				} else {
					Animation targetAnim2 = MonsterUnit
							.createSprite(game.buildings[game.targetIndex].monsterId, game);
					MonsterUnit targetMonster2 = game.buildings[game.targetIndex];
					int[] bounds2 = Animation.getBounds(targetAnim2, targetMonster2.animFrame,
							targetMonster2.animTick);
					markerX = rightX - 15 - 20;
					markerY = rightY + game.targetIndex * rowGap + 50 - bounds2[1] / 2 - 10;
					Util.drawRegionAt(graphics, 0, GameScreen.cursorImage2,
							markerX + hoverSide - GameScreen.animTick2 / 6 % 2 * 2, markerY, 0, 0,
							GameScreen.cursorImage2.getWidth(), GameScreen.cursorImage2
									.getHeight(),
							0);
					game.drawUnitInfo(graphics, game.buildings[game.targetIndex], 1, null);
				}

				// Reached only for an enemy target. The label compares the acting ally's race with
				// the target's: 种族相克 when the ally wins, 种族被克 when it loses.
				int relation = computeDamageRelation(
						MonsterUnit.getRace(game.attacker.monsterId, game),
						MonsterUnit.getRace(game.buildings[game.targetIndex].monsterId, game));
				String mark = "";
				switch (relation) {
					case -1:
						mark = "种族被克";
						break;
					case 1:
						mark = "种族相克";
						break;
					default:
						break;
				}

				if (relation != 0) {
					int txtH = GameCanvas.font.getHeight();
					int txtW = GameCanvas.font.stringWidth(mark);
					int boxW = txtW + 7;
					// The label box is centred on the cursor image.
					int bx = markerX - (boxW - GameScreen.cursorImage2.getWidth()) / 2;
					GameScreen.drawPanel(graphics, bx - 2, markerY - txtH - 2, boxW + 2, txtH + 2, 0, 0, 0, 0, 0,
							0, 2, 2, false, false, 0);
					graphics.setColor(255, 255, 255);
					graphics.drawString(mark, bx, markerY - txtH, 0);
					if (relation == 1) {
						Util.drawTiled(GameScreen.canvas, graphics, GameScreen.strongImage,
								bx + boxW - 7, markerY - txtH, 7, 9, GameScreen.animTick2 / 3 % 2);
					} else if (relation == -1) {
						Util.drawTiled(GameScreen.canvas, graphics, GameScreen.weakImage,
								bx + boxW - 7, markerY - txtH, 7, 9, GameScreen.animTick2 / 3 % 2);
					}
				}
				return;
			}

			Animation targetAnim = null;
			MonsterUnit targetMonster = null;
			int[] targetBounds = null;
			int flag = -1;
			// The info panel side follows the cursor's row: -1 for an ally, 1 for an enemy.
			if (game.actionCount < GameScreen.attackMaxMan) {
				flag = -1;
				targetAnim = MonsterUnit
						.createSprite(game.allySlots[game.actionCount].monsterId, game);
				targetMonster = game.allySlots[game.actionCount];
				targetBounds = Animation.getBounds(targetAnim, targetMonster.animFrame,
						targetMonster.animTick);
			} else {
				flag = 1;
				targetAnim = MonsterUnit.createSprite(
						game.buildings[game.actionCount - GameScreen.attackMaxMan].monsterId,
						game);
				targetMonster = game.buildings[game.actionCount
						- GameScreen.attackMaxMan];
				targetBounds = Animation.getBounds(targetAnim, targetMonster.animFrame,
						targetMonster.animTick);
			}

			if (currentAction < GameScreen.attackMaxMan) {
				// The cursor bobs 2 pixels every 6 ticks, except while the ring is open, which
				// keeps it still.
				markerX = leftX + 10
						+ (game.commandMenuOpen ? 0 : GameScreen.animTick2 / 6 % 2 * 2);
				markerY = leftY + currentAction * rowGap + 50 - targetBounds[1] / 2 - 10;
				markerImg = 2;
			} else {
				markerX = rightX - 15 - 10
						- (game.commandMenuOpen ? 0 : GameScreen.animTick2 / 6 % 2 * 2);
				markerY = rightY + (game.actionCount - GameScreen.attackMaxMan) * rowGap + 50
						- targetBounds[1] / 2 - 10;
				markerImg = 0;
			}

			Util.drawRegionAt(graphics, markerImg, GameScreen.cursorImage2, markerX + hoverSide, markerY,
					0, 0, GameScreen.cursorImage2.getWidth(),
					GameScreen.cursorImage2.getHeight(), 0);
			// The ring opens only for allies.
			if (game.actionCount < GameScreen.attackMaxMan && game.commandMenuOpen) {
				drawActionMenu(graphics, markerX, markerY, game.commandLabels[game.menuCursor]);
			}

			game.drawUnitInfo(graphics, targetMonster, flag, null);
			graphics.setColor(savedColor);
			// A ready mark shows over an ally that can still act while no ring is open.
			if (!game.commandMenuOpen && game.actionCount < GameScreen.attackMaxMan
					&& !game.allySlots[game.actionCount].hasActed
					&& isSelectable(game.allySlots[game.actionCount])) {
				Util.drawTiled(GameScreen.canvas, graphics, game.readyImage,
						markerX + hoverSide + GameScreen.cursorImage2.getWidth(),
						markerY - 9, 14, 21, GameScreen.animTick2 / 3 % 2);
			}

			GameScreen.drawOverlay(graphics, true, true);
		} else if (game.phase == 8 || game.phase == 9) {
			// While the panel slides, its height is slideOffset.
			GameScreen.drawPanel(graphics, 0, GameScreen.canvas.getHeight()
					- game.slideOffset, GameScreen.canvas.getWidth(), game.slideOffset, 0, 0, 0, 0, 0, 0, 2,
					2, true, false, 0);
		}
	}

	/** Checks if unit can be selected (not sleeping or frozen). */
	boolean isSelectable(MonsterUnit unit) {
		if (unit.statusEffect == null) {
			return true;
		}
		int effectType = unit.statusEffect.kind;
		// Kinds 2 and 4 are the sleep and freeze statuses in BattleItem.describe.
		return effectType != 2 && effectType != 4;
	}

	/** Whether all units in array have completed their action. */
	boolean allUnitsDone(MonsterUnit[] units) {
		// Empty, dead, sleeping and frozen units never hold up the turn; an all-empty array counts
		// as done.
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].alive && !units[i].hasActed
					&& isSelectable(units[i])) {
				return false;
			}
		}
		return true;
	}

	/** Draws the command ring of the selected ally. */
	void drawActionMenu(Graphics graphics, int unitX, int unitY, String highlightLabel) {
		// The ring is centred in the space above the bottom bar, then moved down by its own
		// height. For height 320, bar 60 and ring 100: (320 - 60 - 100) / 2 + 100 = 180.
		int baseX = (GameScreen.canvas.getWidth() - game.ringImage.getWidth()) / 2;
		int baseY = (GameScreen.canvas.getHeight() - game.bottomBarHeight
				- game.ringImage.getHeight()) / 2
				+ game.ringImage.getHeight();
		// The ring is hidden while a target is picked.
		if (GameScreen.state == 88) {
			return;
		}

		graphics.drawImage(game.ringImage, baseX, baseY, 0);
		byte iconSize = 16;

		// Each label uses icon frame i; the highlighted one is drawn from selImage, 2 pixels
		// larger on every side.
		for (byte i = 0; i < game.commandLabels.length; i++) {
			Util.drawTiled(canvas, graphics, game.selImageAlt, baseX + slotOffsets[i][0], baseY
					+ slotOffsets[i][1], iconSize, iconSize, i);
			if (i == game.menuCursor) {
				Util.drawTiled(canvas, graphics, game.selImage, baseX - 2 + slotOffsets[i][0], baseY
						- 2 + slotOffsets[i][1], iconSize + 4, iconSize + 4, game.menuCursor);
			}
		}
	}

	/** Counts how many units in vector are alive. */
	int countActive(Vector units) {
		// Every element must be a MonsterUnit, or the cast fails.
		int size = units.size();
		int count = 0;

		for (int i = 0; i < size; i++) {
			if (((MonsterUnit) units.elementAt(i)).alive) {
				count++;
			}
		}
		return count;
	}

	/** Draws the battle with the target prompt bar on top. */
	void drawTargetPrompt(Graphics graphics) {
		// The prompt bar is painted over a full battle frame.
		drawBattle(graphics);

		int savedColor = graphics.getColor();
		int screenWidth = canvas.getWidth();
		GameScreen.drawPanel(graphics, 0, 0, screenWidth, GameCanvas.font.getHeight() + 4, 0, 0, 0, 0, 0, 0, 2, 3,
				true, false, 0);

		graphics.setColor(255, 255, 255);
		String prompt = "请选择目标";
		int promptW = GameCanvas.font.stringWidth(prompt);
		Util.drawColoredText(canvas, graphics, prompt, (screenWidth - promptW) / 2, 2, 0);
		graphics.setColor(savedColor);
	}

	/** Starts sliding in the bottom panel (phase 8). */
	void beginSlideIn() {
		game.phase = 8;
		// Phase 8 grows slideOffset by 6 each update; once it reaches bottomBarHeight, the command
		// phase starts.
		game.slideOffset = 0;
	}

	/** Returns index of the first unit that has not acted yet, or 0. */
	int firstActiveIndex(MonsterUnit[] units) {
		// Returns 0 both when slot 0 qualifies and when no slot does.
		int idx = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].alive && !units[i].hasActed) {
				return i;
			}
		}
		return idx;
	}

	/**
	 * Changes the phase. From the command phase, the panel slides out first (phase 9), and mode is
	 * entered once slideOffset reaches 0. From any other phase, mode applies at once.
	 */
	void setMode(int mode, int unused) {
		if (game.phase == 1) {
			game.phase = 9;
			game.slideOffset = game.bottomBarHeight;
			game.returnPhase = mode;
		} else {
			game.phase = mode;
		}
	}

	/**
	 * One battle update, driven by game.phase: 0 entry, 8 and 9 panel sliding, 1 commands, 2
	 * playing queued actions, 3 partner entry.
	 */
	void updateBattle() {
		if (game.bgImage == null) {
			return;
		}

		if (game.phase == 3) {
			// Waits until the partner has slid fully in, then casts the skill stored in its first
			// action slot and resumes phase 2.
			if (pendingCaster != null && game.partnerSlideOffset == 0) {
				game.addLog(game.getUnitName(pendingCaster, true) + " 使用副将特技 "
						+ EffectPlayer.fetchTitle(pendingTarget.actionSlots[0][0], game));
				MonsterUnit.startSkill(pendingCaster, pendingTarget.actionSlots[0][0],
						pendingTarget.summonEffects, pendingTarget.summonSkillLevel, game.battlerSlots);
				pendingCaster = null;
				game.phase = 2;
			}
		} else if (game.phase == 0) {
			// Entry: only the first nonzero offset shrinks, by 10 per update, enemies before
			// allies, so units arrive one at a time. An offset of 95 takes ten updates. When all
			// offsets are 0, the panel slides in.
			int step = 10;
			boolean allReady = true;

			for (int i = 0; i < game.hpBarWidthsEnemy.length; i++) {
				if (game.hpBarWidthsEnemy[i] != 0) {
					allReady = false;
					game.hpBarWidthsEnemy[i] -= step;
					if (game.hpBarWidthsEnemy[i] < 0) {
						game.hpBarWidthsEnemy[i] = 0;
					}
					break;
				}
			}

			if (allReady) {
				allReady = true;

				for (int i = 0; i < game.counts.length; i++) {
					if (game.counts[i] != 0) {
						allReady = false;
						game.counts[i] -= step;
						if (game.counts[i] < 0) {
							game.counts[i] = 0;
						}
						break;
					}
				}

				if (allReady) {
					beginSlideIn();
				}
			}
		} else if (game.phase == 8) {
			game.slideOffset += 6;
			if (game.slideOffset >= game.bottomBarHeight) {
				game.slideOffset = game.bottomBarHeight;
				startCommandPhase();
			}
		} else if (game.phase == 9) {
			game.slideOffset -= 6;
			if (game.slideOffset <= 0) {
				game.slideOffset = 0;
				game.phase = game.returnPhase;
			}
		} else if (game.phase == 2) {
			int logSize = game.itemLog.size();
			// Records play only while the acting ally, the acting enemy and the skill targets are
			// all idle, so one animation finishes before the next starts.
			if ((game.attacker == null || game.attacker.phase == 0)
					&& (game.currentUnit2 == null || game.currentUnit2.phase == 0)
					&& allUnitsIdle(game.battlerSlots) && game.phase == 2) {
				if (logSize > 0) {
					// actionDelay spaces records 15 updates apart; the first one waits only for
					// whatever delay is left.
					game.actionDelay--;
					if (game.actionDelay <= 0) {
						game.actionDelay = 15;
						ActionRecord record = (ActionRecord) game.itemLog
								.elementAt(0);
						// The record is removed before it is handled, so it plays once even if
						// handling queues more.
						game.itemLog.removeElementAt(0);
						MonsterUnit actor = record.actor;
						switch (record.kind) {
							// Kind 1 is a basic attack; amount holds the damage as a negative
							// number.
							case 1:
								MonsterUnit.startMelee(actor, record.amount, record.critical, record.side);
								if (record.critical) {
									game.addLog(game.getUnitName(actor, true) + " 爆击！");
								} else {
									game.addLog(game.getUnitName(actor, true) + " 进行攻击！");
								}
								break;
							case 6:
								MonsterUnit.startSkill(actor, record.skillId, record.effects,
										record.skillLevel, game.battlerSlots);
								game.addLog(game.getUnitName(actor, true) + " 使用特技 "
										+ EffectPlayer.fetchTitle(record.skillId, game));
								break;
							case 7:
								// A busy actor only has busy cleared instead of sliding out.
								if (actor.busy) {
									actor.busy = false;
								} else {
									MonsterUnit.startSlideOut(actor, record.side);
								}

								// The substitute is stored for resolveReplacements, which swaps it
								// in once the actor reaches phase 8; a null target leaves the slot
								// empty.
								if (record.side == -1) {
									game.attacker = record.actor;
									game.allyReplacement = record.target;
								} else if (record.side == 1) {
									game.currentUnit2 = record.actor;
									game.enemyReplacement = record.target;
								}
								break;
							case 10:
								// Kind 10 without a summon plays like kind 6. With one, phase 3
								// starts: the partner slides in from its width plus 80 pixels,
								// carrying the skill, effects and level to cast.
								pendingTarget = record.summon;
								if (pendingTarget == null) {
									MonsterUnit.startSkill(actor, record.skillId,
											record.effects, record.skillLevel, game.battlerSlots);
									game.addLog(game.getUnitName(actor, true) + " 使用特技 "
											+ EffectPlayer.fetchTitle(record.skillId, game));
								} else {
									game.phase = 3;
									game.partnerSlideOffset = Animation.getBounds(MonsterUnit
													.createSprite(pendingTarget.monsterId, game),
											pendingTarget.animFrame, pendingTarget.animTick)[0] + 80;
									pendingCaster = actor;
									pendingTarget.actionSlots[0][0] = record.skillId;
									pendingTarget.summonEffects = record.effects;
									pendingTarget.summonSkillLevel = record.skillLevel;
									MonsterUnit.startSlideIn(pendingTarget, -1);
								}
								break;
							default:
								break;
						}

					}
				} else if (logSize == 0) {
					// An empty queue settles the step: exitCode 0 goes on, 1 wins, -1 loses. When
					// advanceTurn reports the player still to act, the panel slides back in.
					if (game.exitCode == 0) {
						// battlerSlots is cleared before advanceTurn, which may queue an enemy
						// action that sets it again.
						game.battlerSlots = null;
						if (advanceTurn()) {
							return;
						}
						beginSlideIn();
						return;
					}
					if (game.exitCode == 1) {
						game.finishBattleWin();
					} else if (game.exitCode == -1) {
						game.finishBattleLose();
					}
				}
			}

			// Each unit updates once per step; battlerSlots skip the two acting units already
			// updated.
			if (game.attacker != null) {
				MonsterUnit.updateState(game.attacker);
			}
			if (game.currentUnit2 != null && game.attacker != game.currentUnit2) {
				MonsterUnit.updateState(game.currentUnit2);
			}
			if (game.battlerSlots != null) {
				for (int i = 0; i < game.battlerSlots.length; i++) {
					if (game.battlerSlots[i] != null && game.battlerSlots[i] != game.attacker
							&& game.battlerSlots[i] != game.currentUnit2) {
						MonsterUnit.updateState(game.battlerSlots[i]);
					}
				}
			}

			// The enemy check runs last, so a step in which both sides fall counts as a win.
			resolveReplacements();
			if (!game.hasLivingUnit(true)) {
				game.exitCode = -1;
			}
			if (!game.hasLivingUnit(false)) {
				game.exitCode = 1;
			}
		}

		if (pendingTarget != null) {
			MonsterUnit.updatePartnerSlide(pendingTarget);
		}

		// Idle units that can act loop their sequence at one frame per 6 ticks; for example, tick
		// 30 in a 4-frame sequence shows frame 1. Other units keep their frame. The bound check
		// skips an animFrame that has no sequence.
		for (int i = 0; i < game.allySlots.length; i++) {
			if (game.allySlots[i] != null && game.allySlots[i].phase == 0
					&& !game.allySlots[i].hasActed && game.allySlots[i].phase == 0
					&& isSelectable(game.allySlots[i])
					&& game.allySlots[i].animFrame < MonsterUnit
							.createSprite(game.allySlots[i].monsterId, game).sequenceFrames.length) {
				Animation anim = MonsterUnit.createSprite(game.allySlots[i].monsterId, game);
				game.allySlots[i].animTick = GameScreen.animTick2 / 6
						% anim.sequenceFrames[game.allySlots[i].animFrame].length;
			}
		}

		for (int i = 0; i < game.buildings.length; i++) {
			if (game.buildings[i] != null && game.buildings[i].phase == 0
					&& !game.buildings[i].hasActed && game.buildings[i].phase == 0
					&& isSelectable(game.buildings[i])
					&& game.buildings[i].animFrame < MonsterUnit
							.createSprite(game.buildings[i].monsterId, game).sequenceFrames.length) {
				Animation anim = MonsterUnit.createSprite(game.buildings[i].monsterId, game);
				game.buildings[i].animTick = GameScreen.animTick2 / 6
						% anim.sequenceFrames[game.buildings[i].animFrame].length;
			}
		}
	}

	/** Enters the command phase with the first ally that can still act selected. */
	void startCommandPhase() {
		game.phase = 1;
		game.actionCount = firstActiveIndex(game.allySlots);
		closeActionMenu();
	}

	/** Opens the command ring for the given ally. */
	void openActionMenu(MonsterUnit attacker) {
		game.attacker = attacker;
		MonsterUnit.resetAction(game.attacker);
		game.commandMenuOpen = true;
		// These labels are dispatched by text in onMenuCommand and drawn against slotOffsets, so
		// there may be no more than eight.
		game.commandLabels = new String[]{"普通攻击", "特技攻击", "收服", "战士替换",
				"物品行囊", "人物状态", "逃跑", "灭"};
		game.menuCursor = 0;
	}

	/** Releases ring menu state. */
	void closeActionMenu() {
		// Also drops currentUnit2, so the next target is picked afresh.
		game.attacker = null;
		game.currentUnit2 = null;
		game.commandMenuOpen = false;
		game.commandLabels = null;
	}

	/**
	 * Refills the targeted enemy slot from enemyUnits. Without a substitute, the battle is won if
	 * no enemy lives; otherwise the slot stays empty.
	 */
	void pickReplacement() {
		game.currentUnit2 = null;
		game.buildings[game.targetIndex] = null;
		game.currentUnit2 = game.pickNextUnit(game.enemyUnits,
				game.buildings, game.itemLog);

		if (game.currentUnit2 == null) {
			if (!game.hasLivingUnit(false)) {
				game.finishBattleWin();
			} else {
				returnToBattle();
			}
		} else {
			game.currentUnit2.hasActed = false;
			game.phase = 2;
			game.buildings[game.targetIndex] = game.currentUnit2;
			// The newcomer starts its sprite width plus 30 pixels off its slot and slides in.
			game.hpBarWidthsEnemy[game.targetIndex] = Animation.getBounds(MonsterUnit
					.createSprite(game.currentUnit2.monsterId, game),
					game.currentUnit2.animFrame, game.currentUnit2.animTick)[0] + 30;
			MonsterUnit.startSlideIn(game.currentUnit2, 1);
			returnToBattle();
		}
	}

	/** Counts down the control timer, then resolves the control attempt. */
	void tickTame() {
		// One step per call. At 0, the player's turn ends for all allies. A caught monster then
		// moves from enemyUnits to activeUnits, and the naming prompt (state 35) replaces the
		// battle state.
		game.tameTimer--;
		if (game.tameTimer <= 0) {
			GameScreen.state = GameScreen.STATE_BATTLE;
			setMode(2, -1);
			markUnitsDone(game.allySlots);
			advanceTurn();

			if (game.controlSuccess) {
				GameScreen.state = 35;
				game.buildings[game.targetIndex] = null;
				game.activeUnits.addElement(game.currentUnit2);
				game.enemyUnits.removeElement(game.currentUnit2);
				GameScreen.showConfirm("控制成功，是否要为你的新伙伴取名字？");
			} else {
				Alerts.showTameFailed();
			}
		}
	}

	/** Draws wild-catch attempt animation overlay. */
	void drawTaming(Graphics graphics) {
		if (game.bgImage != null) {
			graphics.drawImage(game.bgImage, (GameScreen.canvas.getWidth() - game.bgImage.getWidth())
					/ 2, 0, 0);
		} else {
			game.drawBackground(graphics);
		}

		int boxW = 100;
		int boxH = 100;
		// >> binds looser than -, so this is (width - boxW) / 2.
		int boxX = canvas.getWidth() - boxW >> 1;
		int boxY = canvas.getHeight() - boxH >> 1;

		GameScreen.drawPanel(graphics, boxX, boxY, boxW, boxH, 0, 0, 0, 0, 0, 0, 2, 2, true, false, 0);

		graphics.setColor(255, 255, 255);
		String text = "正在控制";
		int textW = GameCanvas.font.stringWidth(text);
		int labelW = textW + 44;
		int labelH = GameCanvas.font.getHeight() + 20;
		int labelX = canvas.getWidth() - labelW >> 1;
		int labelY = boxY - labelH - 5;

		GameScreen.drawPanel(graphics, labelX, labelY, labelW, labelH, 0, 0, 0, 0, 0, 0, 2, 2, true, false, 0);

		Util.drawOutlinedStringFont(graphics, text, labelX + 17 + 5, labelY + 10, 205, 251, 237, 31, 93, 75,
				GameCanvas.font, 0);

		Animation sprite = MonsterUnit.createSprite(game.currentUnit2.monsterId, game);
		int spriteW = Animation.getBounds(sprite, 0, 0)[0];
		int spriteH = Animation.getBounds(sprite, 0, 0)[1];

		int cx = canvas.getWidth() >> 1;
		int cy = boxY + 70;

		int jitterX = 0;
		int jitterY = 0;

		// The shake shrinks with the timer: range 20 when the timer starts at 100, none once it
		// drops under 10.
		if (game.tameTimer / 5 > 1) {
			jitterX = Util.randomInt(GameScreen.random, game.tameTimer / 5);
			jitterY = Util.randomInt(GameScreen.random, game.tameTimer / 5);
		}

		Animation.paint(sprite, graphics, cx + jitterX, cy + jitterY, 0, 0, true);
	}

	/** Handles keys in the command phase: ally selection or the command ring. */
	void handleBattleKey(int key) {
		// Acts only in the command phase on the player's turn.
		int sideOffset = 0;

		if (game.phase == 1 && game.playerTurn) {
			if (!game.commandMenuOpen) {
				switch (key) {
					case -6:
					case -5:
					case 53:
						// The ring opens only for an ally that has not acted and is neither asleep
						// nor frozen.
						if (game.actionCount < GameScreen.attackMaxMan && !game.allySlots[game.actionCount].hasActed
								&& isSelectable(game.allySlots[game.actionCount])) {
							openActionMenu(game.allySlots[game.actionCount]);
						}
						break;
					case 52:
					case -3:
						// Switching rows keeps the slot number; an empty slot there steps on as if
						// -2 were pressed.
						if (game.actionCount >= GameScreen.attackMaxMan) {
							game.actionCount -= GameScreen.attackMaxMan;
							if (game.allySlots[game.actionCount] == null) {
								handleBattleKey(-2);
							}
						}
						break;
					case 54:
					case -4:
						if (game.actionCount < GameScreen.attackMaxMan) {
							game.actionCount += GameScreen.attackMaxMan;
							if (game.buildings[game.actionCount - GameScreen.attackMaxMan] == null) {
								handleBattleKey(-2);
							}
						}
						break;
					case 56:
					case -2: {
						// Steps within the current row with wrap-around, skipping empty slots. The
						// row must hold a unit, or the scan never stops.
						if (game.actionCount >= GameScreen.attackMaxMan) {
							sideOffset = GameScreen.attackMaxMan;
						}
						game.actionCount -= sideOffset;
						game.actionCount++;
						if (game.actionCount >= GameScreen.attackMaxMan) {
							game.actionCount = 0;
						}
						MonsterUnit[] arr;
						if (sideOffset > 0) {
							arr = game.buildings;
						} else {
							arr = game.allySlots;
						}
						while (arr[game.actionCount] == null) {
							game.actionCount++;
							if (game.actionCount >= GameScreen.attackMaxMan) {
								game.actionCount = 0;
							}
						}
						game.actionCount += sideOffset;
						break;
					}
					case 50:
					case -1: {
						// Same as above, stepping backward.
						if (game.actionCount >= GameScreen.attackMaxMan) {
							sideOffset = GameScreen.attackMaxMan;
						}
						game.actionCount -= sideOffset;
						game.actionCount--;
						if (game.actionCount < 0) {
							game.actionCount = GameScreen.attackMaxMan - 1;
						}
						MonsterUnit[] arr2;
						if (sideOffset > 0) {
							arr2 = game.buildings;
						} else {
							arr2 = game.allySlots;
						}
						while (arr2[game.actionCount] == null) {
							game.actionCount--;
							if (game.actionCount < 0) {
								game.actionCount = GameScreen.attackMaxMan - 1;
							}
						}
						game.actionCount += sideOffset;
						break;
					}
					default:
						break;
				}
			} else {
				switch (key) {
					// With the ring open, -7 closes it and the other keys turn the ring with
					// wrap-around.
					case -7:
						closeActionMenu();
						break;
					case -6:
					case -5:
					case 53:
						onMenuCommand(game.commandLabels[game.menuCursor]);
						break;
					case -4:
					case -2:
					case 56:
					case 54:
						game.menuCursor++;
						if (game.menuCursor >= game.commandLabels.length) {
							game.menuCursor = 0;
						}
						break;
					case -3:
					case 52:
					case 50:
					case -1:
						game.menuCursor--;
						if (game.menuCursor < 0) {
							game.menuCursor = game.commandLabels.length - 1;
						}
						break;
					default:
						break;
				}
			}
			return;
		}
	}

	/** Opens a target-picker overlay to choose a target before executing an action. */
	void openTargetPicker(int mode, boolean targetAllies) {
		// The current state is pushed as "state@0" so it can be restored. Mode 0 is a basic
		// attack, 1 a skill and 2 taming, as read by moveCursor.
		game.targetAllies = targetAllies;
		game.targetMode = mode;
		String token = String.valueOf(GameScreen.state) + "@0";
		GameScreen.stateStack.addElement(token);
		GameScreen.state = 88;

		game.targetIndex = 0;
		// targetAllies true starts on the first occupied enemy slot, false on the first ally slot;
		// the row must not be empty.
		if (game.targetAllies) {
			while (game.buildings[game.targetIndex] == null) {
				game.targetIndex++;
			}
		} else {
			while (game.allySlots[game.targetIndex] == null) {
				game.targetIndex++;
			}
		}
	}

	void tickEffect() {
		animTick++;
		// Three updates per frame of sequence 0; once the animation has played through, the battle
		// is won.
		if (animTick >= Animation.getFrameCount(animation, 0) * 3) {
			Animation.clear(animation);
			GameScreen.clearDialog();
			game.finishBattleWin();
		}
	}

	void drawEffect(Graphics graphics) {
		int savedColor = graphics.getColor();

		// Black or white backgrounds are picked at random behind the centred animation.
		switch (Util.randomInt(GameScreen.random, 2)) {
			case 0:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				Animation.paint(animation, graphics, canvas.getWidth() >> 1, canvas.getHeight() >> 1, 0,
						animTick % Animation.getFrameCount(animation, 0), false);
				break;
			case 1:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				Animation.paint(animation, graphics, canvas.getWidth() >> 1, canvas.getHeight() >> 1, 0,
						animTick % Animation.getFrameCount(animation, 0), false);
				break;
			default:
				break;
		}

		graphics.setColor(savedColor);
	}

	/** Starts the full-screen effect animation. */
	void startEffect() {
		animation = new Animation("/daoguang.ani");
		animTick = 0;

		String token = String.valueOf(GameScreen.state) + "@0";
		GameScreen.stateStack.addElement(token);
		GameScreen.state = 104;
	}

	void onMenuCommand(String label) {
		if (label.equals("灭")) {
			Alerts.showScene(game);
		} else if (label.equals("普通攻击")) {
			openTargetPicker(0, true);
		} else if (label.equals("逃跑")) {
			// The first selection only asks. Once confirmPending is set, the flag is reset and the
			// escape is rolled.
			if (!GameScreen.confirmPending) {
				GameScreen.showConfirm("是否确定逃跑？");
				return;
			}

			GameScreen.confirmPending = false;
			tryEscape();
		} else if (label.equals("特技攻击")) {
			if (game.attacker.skillCount <= 0) {
				GameScreen.showMessage("目前暂无特技", null);
			} else {
				openSkillMenu();
			}
		} else if (label.equals("物品行囊")) {
			game.openItemBag();
		} else if (label.equals("人物状态")) {
			game.showUnitStatus(game.attacker);
		} else if (label.equals("战士替换")) {
			openSwapMenu();
		} else if (label.equals("收服")) {
			// Taming costs 200 gold up front; moveCursor refunds it on cancel and in fixed
			// battles.
			if (GameScreen.gold < 200) {
				Alerts.showNotEnoughGold();
			} else {
				GameScreen.gold -= 200;
				openTargetPicker(2, true);
			}
		}
	}

	/**
	 * Target cursor keys. targetAllies true moves over buildings, the enemy row, as in
	 * openTargetPicker.
	 */
	void moveCursor(int key) {
		MonsterUnit[] units;

		if (game.targetAllies) {
			units = game.buildings;
		} else {
			units = game.allySlots;
		}

		switch (key) {
			case 53:
			case -6:
			case -5:
				game.currentUnit2 = units[game.targetIndex];
				switch (game.targetMode) {
					case 0:
						// Basic attack: the picker closes, the phase changes (sliding the panel
						// out from phase 1) and the attack is queued.
						GameScreen.clearDialog();
						setMode(2, -1);
						attackCurrentTarget();
						skillMenu = null;
						break;
					case 1:
						confirmSkillUse();
						break;
					case 2:
						skillMenu = null;
						// Fixed battles allow taming only wild monsters, so the fee goes back.
						if (game.fixedBattle) {
							GameScreen.gold += 200;
							GameScreen.clearDialog();
							GameScreen.showMessage("只能控制野生怪物！", null);
							return;
						}

						// The result is rolled now and revealed only when the control animation
						// ends.
						boolean success = game.rollSuccess(null, game.currentUnit2);
						game.getBattleScreen().startControl(success);
						break;
					default:
						break;
				}
				return;
			case 50:
			case -1:
				game.targetIndex--;
				if (game.targetIndex < 0) {
					game.targetIndex = GameScreen.attackMaxMan - 1;
				}
				// Same wrap-and-skip scan as in handleBattleKey; the row must hold a unit.
				while (units[game.targetIndex] == null) {
					game.targetIndex--;
					if (game.targetIndex < 0) {
						game.targetIndex = GameScreen.attackMaxMan - 1;
					}
				}
				break;
			case -2:
			case 56:
				game.targetIndex++;
				if (game.targetIndex >= GameScreen.attackMaxMan) {
					game.targetIndex = 0;
				}
				while (units[game.targetIndex] == null) {
					game.targetIndex++;
					if (game.targetIndex >= GameScreen.attackMaxMan) {
						game.targetIndex = 0;
					}
				}
				break;
			case -7:
				// Cancelling a tame returns its fee.
				if (game.targetMode == 2) {
					GameScreen.gold += 200;
				}
				GameScreen.clearDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Tame chance in percent. Items 160 to 163 add 0, 16, 32 or 48 and take 16 per tier; other
	 * items skip both. The result gains 30, loses 3 per full 10% of hp left, and is held to 2..98.
	 * For example, item 161 on a tier-1 unit at half hp: 30 + 16 - 16 + 30 - 15 = 45.
	 */
	public boolean rollTame(ItemConfig item, MonsterUnit unit) {
		int baseRate = 30;
		int unitLevel = MonsterUnit.getTier(unit.monsterId, game);
		switch (item.itemId) {
			case 160:
				baseRate -= unitLevel * 16;
				break;
			case 161:
				baseRate += 16;
				baseRate -= unitLevel * 16;
				break;
			case 162:
				baseRate += 32;
				baseRate -= unitLevel * 16;
				break;
			case 163:
				baseRate += 48;
				baseRate -= unitLevel * 16;
				break;
			default:
				break;
		}

		baseRate += 30;

		int hpBonus = unit.hp * 100 / unit.hpMax / 10 * 3;
		int finalRate = baseRate - hpBonus;
		if (finalRate <= 0) {
			finalRate = 2;
		} else if (finalRate >= 100) {
			finalRate = 98;
		}

		// Above level 50, a unit with more than two thirds of its hp left is held to 3, whatever
		// the item.
		if (unit.level > 50) {
			int hpQuarter = unit.hpMax / 3 * 2;
			if (unit.hp > hpQuarter) {
				finalRate = 3;
			}
		}

		if (Util.randomInt(GameScreen.random, 100) <= finalRate) {
			return true;
		} else {
			return false;
		}
	}

	/** Opens party-swap menu. */
	void openSwapMenu() {
		// Does nothing with an empty party.
		if (game.mapObjects.size() <= 0) {
			return;
		}

		game.selectedIndex = 0;
		String token = String.valueOf(GameScreen.state) + "@0";
		GameScreen.stateStack.addElement(token);
		GameScreen.state = 17;
	}

	/** Routes an ally action to the chosen sub-command handler. */
	void onActionSelected() {
		// Uses actionCount as an index in its own order: 0 attack, 1 skill, 2 bag, 3 swap, 4
		// escape, 5 bag with the second item picked.
		switch (game.actionCount) {
			case 1:
				if (game.attacker.skillCount <= 0) {
					GameScreen.showMessage("目前暂无特技", null);
				} else {
					openSkillMenu();
				}
				break;
			case 0:
				beginSlideIn();
				attackCurrentTarget();
				break;
			case 3:
				openSwapMenu();
				break;
			case 2:
				game.openItemBag();
				break;
			case 4:
				if (!GameScreen.confirmPending) {
					GameScreen.showConfirm("是否确定逃跑？");
					return;
				}

				GameScreen.confirmPending = false;
				tryEscape();
				break;
			case 5:
				game.openItemBag();
				GameScreen.currentScreen.itemCursor = 1;

				int itemId = GameScreen.currentScreen.typeIds[GameScreen.currentScreen.itemCursor];
				Vector targets = game.findTargets(itemId);
				// The item's target list opens only when findTargets returns someone.
				if (targets == null || targets.size() <= 0) {
					return;
				}

				GameScreen.currentScreen.subState = 1;
				GameScreen.currentScreen.listIndex = 0;
				break;
			default:
				break;
		}
	}

	/** Opens the unit sub-command overlay (更换出战/状态属性/取消). */
	void openUnitCommand() {
		String token = String.valueOf(GameScreen.state) + "@0";
		GameScreen.stateStack.addElement(token);
		GameScreen.state = 18;
		GameScreen.actionCursor = 0;

		MonsterUnit selected = (MonsterUnit) game.mapObjects
				.elementAt(game.selectedIndex);
		// "更换出战" is listed only when canSendIn allows it, so labels are matched by text, not
		// position.
		if (game.canSendIn(selected)) {
			game.subMenuLabels = new String[3];
			game.subMenuLabels[0] = "更换出战";
			game.subMenuLabels[1] = "状态属性";
			game.subMenuLabels[2] = "取消";
		} else {
			game.subMenuLabels = new String[2];
			game.subMenuLabels[0] = "状态属性";
			game.subMenuLabels[1] = "取消";
		}
	}

	/** Opens the skill selection menu; builds the filtered skill list. */
	void openSkillMenu() {
		game.selectedIndex = 0;
		String token = String.valueOf(GameScreen.state) + "@0";
		GameScreen.stateStack.addElement(token);
		SkillInfoPanel.scrollLines = null;

		// Two passes over the same deputies: the first counts rows and the second fills them, so
		// both must use the same filter. A deputy counts when a team unit matches its {monster id,
		// serial} pair and has a skill outside kinds 26 to 32.
		int buffCount = game.attacker.deputies.size();
		int validCount = 0;

		int buffId = 0;
		int buffLevel = 0;
		MonsterUnit target = null;

		for (byte i = 0; i < buffCount; i++) {
			int[] buffInfo = (int[]) game.attacker.deputies.elementAt(i);
			buffId = buffInfo[0];
			buffLevel = buffInfo[1];

			for (byte j = 0; j < game.activeUnits.size(); j++) {
				MonsterUnit unit = (MonsterUnit) game.activeUnits.elementAt(j);
				if (unit.actionSlots[0][0] <= 0) {
					continue;
				}

				int effectId = EffectPlayer.fetchKind(unit.actionSlots[0][0], game);
				if ((effectId < 26 || effectId > 32) && unit.monsterId == buffId
						&& unit.serial == buffLevel) {
					target = unit;

					if (target.actionSlots[0][0] != -1) {
						validCount++;
					}
					break;
				}
			}
		}

		// idx 1 means the own skill took row 0 and partners start at row 1; otherwise the first
		// partner overwrites row 0.
		int idx = 0;
		if (game.attacker.actionSlots[0][0] != -1) {
			int effectId = EffectPlayer.fetchKind(game.attacker.actionSlots[0][0], game);
			if (effectId < 26 || effectId > 32) {
				validCount++;
				idx = 1;
			}
		}

		skillMenu = new int[validCount][3];
		// The menu opens (state 19) even with no rows.
		if (validCount <= 0) {
			GameScreen.state = 19;
			return;
		}

		// slot 0 is the own skill; where it does not count, the first partner's skill takes it
		skillMenu[0][0] = game.attacker.actionSlots[0][0];
		skillMenu[0][1] = game.attacker.actionSlots[0][1];
		skillMenu[0][2] = game.attacker.actionSlots[0][2];

		for (byte i = 0; i < buffCount; i++) {
			int[] buffInfo = (int[]) game.attacker.deputies.elementAt(i);
			buffId = buffInfo[0];
			buffLevel = buffInfo[1];

			for (byte j = 0; j < game.activeUnits.size(); j++) {
				MonsterUnit unit = (MonsterUnit) game.activeUnits.elementAt(j);
				if (unit.actionSlots[0][0] <= 0) {
					continue;
				}

				int effectId = EffectPlayer.fetchKind(unit.actionSlots[0][0], game);
				if ((effectId < 26 || effectId > 32) && unit.monsterId == buffId
						&& unit.serial == buffLevel) {
					target = unit;
					if (target.actionSlots[0][0] != -1) {
						skillMenu[idx][0] = target.actionSlots[0][0];
						skillMenu[idx][1] = target.actionSlots[0][1];
						skillMenu[idx][2] = target.actionSlots[0][2];
						idx++;
					}
					break;
				}
			}
		}

		GameScreen.state = 19;
	}

	/** Returns 1 if the first race beats the second, -1 if it is beaten, else 0. */
	int computeDamageRelation(int race, int otherRace) {
		// Each race beats one and loses to one: 1 beats 3, 3 beats 4, 4 beats 2, 2 beats 1.
		// Same-race and all other pairs give 0.
		if (race == 1 && otherRace == 3) {
			return 1;
		}
		if (race == 3 && otherRace == 1) {
			return -1;
		}
		if (race == 3 && otherRace == 4) {
			return 1;
		}
		if (race == 4 && otherRace == 3) {
			return -1;
		}
		if (race == 4 && otherRace == 2) {
			return 1;
		}
		if (race == 2 && otherRace == 4) {
			return -1;
		}
		if (race == 2 && otherRace == 1) {
			return 1;
		}
		if (race == 1 && otherRace == 2) {
			return -1;
		}
		return 0;
	}

	/** Rolls the damage of a skill hit. */
	int computeDamage(int attack, int defense, int resist, int magic, int luck, int dodge, int race,
			int targetAttack, int targetDefense, int targetResist, int targetMagic, int targetLuck,
			int targetDodge, int targetRace, int skillId, int skillLevel) {
		// Called with the target's race first, so 1 means the target's race wins and its guard
		// rises by a third; -1 lowers the guard by a third.
		int relation = computeDamageRelation(targetRace, race);
		int guard = targetDefense;
		if (relation == 1) {
			guard += guard / 3;
		} else if (relation == -1) {
			guard -= guard / 3;
		}

		int rate = EffectPlayer.fetchRate(skillId, this.game);
		int raw;
		// Only skills 27 and 28 weigh attack against guard; all others weigh luck against
		// targetDodge. For example, luck 200, rate 50, dodge 60: 200 + 20 * 50 / 10 - 60 = 240,
		// then plus randomInt(80).
		if (skillId != 27 && skillId != 28) {
			raw = luck + luck / 10 * rate / 10 - targetDodge;
		} else {
			raw = attack + attack / 10 * rate / 10 - guard;
		}

		int damage;
		// Weak raw values get a fixed band instead: 30 plus randomInt(30).
		if (raw < 40) {
			int minimum = 30;
			damage = minimum + Util.randomInt(GameScreen.random, minimum);
		} else {
			damage = raw + Util.randomInt(GameScreen.random, raw / 3);
		}
		return damage;
	}

	/** Rolls a basic attack; returns {damage, 1 if critical}. */
	int[] rollDamageAndCrit(int attack, int defense, int resist, int magic, int luck, int race,
			int targetAttack, int targetDefense, int targetResist, int targetMagic, int targetLuck, int targetRace) {
		int[] result = new int[2];
		// The evasion chance is the resist gap, capped at 50. An evaded hit does nothing half the
		// time and a small randomInt(15) otherwise, and is never critical.
		int evadeChance = targetResist - resist;
		if (evadeChance > 0) {
			if (evadeChance >= 50) {
				evadeChance = 50;
			}
			if (Util.randomInt(GameScreen.random, 100) <= evadeChance) {
				if (Util.randomInt(GameScreen.random, 2) == 0) {
					result[0] = Util.randomInt(GameScreen.random, 15);
				} else {
					result[0] = 0;
				}
				return result;
			}
		}

		// As in computeDamage, the target's race advantage raises its guard by a third.
		int relation = computeDamageRelation(targetRace, race);
		int guard = targetDefense;
		if (relation == 1) {
			guard += guard / 3;
		} else if (relation == -1) {
			guard -= guard / 3;
		}

		int raw = attack - guard;
		// Raw values under 20 give 20 plus randomInt(20) and never a critical. For example, attack
		// 150 against defense 90 of a winning race: guard 120, raw 30, damage 30 plus
		// randomInt(10).
		if (raw < 20) {
			int minimum = 20;
			result[0] = minimum + Util.randomInt(GameScreen.random, minimum);
			return result;
		}

		int damage = raw + Util.randomInt(GameScreen.random, raw / 3);
		int magicGap = magic - targetMagic;
		int critChance = 10;
		// A magic lead of 50 or more raises the critical chance from 10 to 30; a critical doubles
		// the damage.
		if (magicGap < 50) {
			critChance = 10;
		} else if (magicGap >= 50) {
			critChance = 30;
		}
		if (Util.randomInt(GameScreen.random, 100) <= critChance) {
			damage *= 2;
			result[1] = 1;
		}
		result[0] = damage;
		return result;
	}

	/** Queues the swap of a defeated unit; returns whether a substitute is available. */
	boolean queueReplacement(int side, MonsterUnit unit) {
		// Queues a kind 7 record for a defeated unit. It is queued even without a substitute,
		// leaving target null, so the unit still slides out and its slot empties.
		ActionRecord record = new ActionRecord();
		if (side == -1) {
			MonsterUnit next = game.pickNextUnit(game.mapObjects, game.allySlots, game.itemLog);
			record.kind = 7;
			record.side = side;
			record.skillId = -1;
			record.skillLevel = -1;
			record.actor = unit;
			game.itemLog.addElement(record);
			if (next != null) {
				record.target = next;
				return true;
			}
			return false;
		}

		MonsterUnit next = game.pickNextUnit(game.enemyUnits, game.buildings, game.itemLog);
		record.kind = 7;
		record.side = side;
		record.skillId = -1;
		record.skillLevel = -1;
		record.actor = unit;
		game.itemLog.addElement(record);
		if (next != null) {
			record.target = next;
			return true;
		}
		return false;
	}

	void handleResultKey(int key) {
		switch (key) {
			case -6:
			case -5:
			case 53:
				// Confirm leaves the result screen through canvas mode 9.
				canvas.nextMode = 9;
				break;
			default:
				break;
		}
	}

	/** Starts the control animation with the already rolled result. */
	void startControl(boolean success) {
		// The control animation runs 100 updates. repaint and serviceRepaints paint state 34
		// before the message opens.
		game.tameTimer = 100;
		game.controlSuccess = success;
		GameScreen.state = 34;
		canvas.repaint();
		canvas.serviceRepaints();
		GameScreen.showMessage("开始控制", null);
		beginSlideIn();
	}

	void returnToBattle() {
		GameScreen.state = GameScreen.STATE_BATTLE;
	}

	/** Evolves the attacking unit into the next monster id. */
	void evolveUnit() {
		GameScreen.clearDialog();

		// Evolution means the next monster id; the unit restarts at level 1 with a new experience
		// target.
		int oldId = game.attacker.monsterId;
		int newId = oldId + 1;
		game.attacker.monsterId = newId;
		game.attacker.level = 1;
		game.attacker.expToNextLevel = game.expForLevel(game.attacker,
				game.attacker.level);
		game.markMonsterSeen(newId);

		// The old image is released and attacker dropped before the message.
		MonsterUnit.releaseImage(oldId);
		game.attacker = null;
		System.gc();
		GameScreen.showMessage(MonsterUnit.getName(oldId, game) + " 已经进化成 "
				+ MonsterUnit.getName(newId, game), null);
	}

	void tickEvolution() {
		game.evolveTimer++;
		// Fires once evolveTimer passes 99.
		if (game.evolveTimer > 99) {
			evolveUnit();
		}
	}

	void addEarnedExp(MonsterUnit unit, int amount) {
		int size = game.expLedger.size();
		// Ledger entries are {index in mapObjects, experience}. Units outside mapObjects all share
		// one entry with index -1.
		int index = game.mapObjects.indexOf(unit);

		for (int i = 0; i < size; i++) {
			int[] pair = (int[]) game.expLedger.elementAt(i);
			if (pair[0] == index) {
				pair[1] += amount;
				return;
			}
		}

		int[] pair = new int[2];
		pair[0] = index;
		pair[1] = amount;
		game.expLedger.addElement(pair);
	}

	/** Queues a basic attack of the ally attacker on the current enemy. */
	ActionRecord queueAttack(int targetHp, int targetAttack, int targetDefense, int targetResist, int targetMagic,
			int targetLuck, int targetRace) {
		// Stats are {hp, attack, defense, resist, luck, magic, dodge}; a2 to a6 take attack
		// through magic.
		int[] attackerStats = computeStats(game.attacker);
		int a2 = attackerStats[1];
		int a3 = attackerStats[2];
		int a4 = attackerStats[3];
		int a5 = attackerStats[4];
		int a6 = attackerStats[5];

		// Both of these hold races, the value rollDamageAndCrit compares.
		int attackerLevel = MonsterUnit.getRace(game.attacker.monsterId, game);
		int defenderLevel = MonsterUnit.getRace(game.currentUnit2.monsterId, game);

		int[] rollResult = rollDamageAndCrit(a2, a3, a4, a6, a5, attackerLevel, targetAttack,
				targetDefense, targetResist, targetMagic, targetLuck, defenderLevel);

		// Passive skills 49 (20%) and 50 (70%) can each turn the hit into 1 damage without a
		// critical. Both are rolled, and only 50 shows a dialog.
		if (MonsterUnit.hasSkill(game.currentUnit2, 49)) {
			int dodgeRate = 20;
			if (Util.randomInt(GameScreen.random, 100) < dodgeRate) {
				rollResult[1] = 0;
				rollResult[0] = 1;
				game.addLog(String.valueOf(game.getUnitName(game.currentUnit2, true)) + "使用 虚实术 无视物理攻击");
			}
		}

		if (MonsterUnit.hasSkill(game.currentUnit2, 50)) {
			int dodgeRate2 = 70;
			if (Util.randomInt(GameScreen.random, 100) < dodgeRate2) {
				rollResult[1] = 0;
				rollResult[0] = 1;
				GameScreen.showMessage(String.valueOf(game.getUnitName(game.currentUnit2, true)) + "使用 幻体术 无视物理攻击", null);
			}
		}

		ActionRecord record = new ActionRecord();
		record.kind = 1;
		record.critical = rollResult[1] != 0;
		record.side = -1;
		// Stored negative; attackCurrentTarget adds it to hp to foresee a defeat.
		record.amount = -1 * rollResult[0];
		record.skillId = -1;
		record.skillLevel = -1;
		record.actor = game.attacker;
		game.itemLog.addElement(record);

		// Experience is credited when the attack is queued, before it plays.
		addEarnedExp(game.attacker, game.actionExp(game.attacker, rollResult[0], game.currentUnit2));
		return record;
	}

	/** Collects the occupied slots of one side into an array. */
	MonsterUnit[] collectLivingUnits(boolean allies) {
		// allies true collects the enemy row (buildings), false the ally row. Every occupied slot
		// is taken, alive or not.
		MonsterUnit[] units;
		if (allies) {
			Vector list = new Vector();
			for (int i = 0; i < game.buildings.length; i++) {
				if (game.buildings[i] != null) {
					list.addElement(game.buildings[i]);
				}
			}

			int count = list.size();
			units = new MonsterUnit[count];

			for (int i = 0; i < count; i++) {
				units[i] = (MonsterUnit) list.elementAt(i);
			}

			list.removeAllElements();
		} else {
			Vector list = new Vector();
			for (int i = 0; i < game.allySlots.length; i++) {
				if (game.allySlots[i] != null) {
					list.addElement(game.allySlots[i]);
				}
			}

			int count = list.size();
			units = new MonsterUnit[count];

			for (int i = 0; i < count; i++) {
				units[i] = (MonsterUnit) list.elementAt(i);
			}

			list.removeAllElements();
		}
		return units;
	}

	/** Chooses and queues the enemy's action: a basic attack or one of its skills. */
	ActionRecord queueSkillAction(int targetHp, int targetAttack, int targetDefense, int targetResist,
			int targetLuck, int targetMagic, int targetDodge, int targetRace) {
		// Enemy action: currentUnit2 acts, and the target values describe game.attacker, the ally
		// it faces.
		int[] defenderStats = computeStats(game.currentUnit2);
		int s2 = defenderStats[1];
		int s3 = defenderStats[2];
		int s4 = defenderStats[3];
		int s5 = defenderStats[4];
		int s6 = defenderStats[5];
		int s7 = defenderStats[6];

		ActionRecord record = new ActionRecord();
		int damage = 0;

		// Chance of a basic attack: 50 plus a fifth of attack minus luck, held to 20..75. For
		// example, attack 200 and luck 100 give 70.
		int hitChance = 50 + (s2 - s5) / 5;
		if (hitChance < 20) {
			hitChance = 20;
		} else if (hitChance > 75) {
			hitChance = 75;
		}
		boolean basicAttack = Util.randomInt(GameScreen.random, 100) + 1 < hitChance;

		// Units without skills always attack.
		if (game.currentUnit2.skillCount <= 0) {
			basicAttack = true;
		}

		int skillIndex = 0;
		if (!basicAttack) {
			if (game.currentUnit2.skillCount > 0) {
				skillIndex = Util.randomInt(GameScreen.random, game.currentUnit2.skillCount);
				// Skills 49 to 58 are passive and fall back to a basic attack.
				if (game.currentUnit2.actionSlots[skillIndex][0] >= 49
						&& game.currentUnit2.actionSlots[skillIndex][0] <= 58) {
					basicAttack = true;
				}
			} else {
				basicAttack = true;
			}
		}

		if (basicAttack) {
			int attackerMonsterLevel = MonsterUnit.getRace(game.currentUnit2.monsterId, game);
			int[] rollResult = rollDamageAndCrit(s2, s3, s4, s6, s5, attackerMonsterLevel, targetAttack,
					targetDefense, targetResist, targetMagic, targetLuck,
					MonsterUnit.getRace(game.attacker.monsterId, game));
			if (MonsterUnit.hasSkill(game.attacker, 49)) {
				int dodgeRate = 20;
				if (Util.randomInt(GameScreen.random, 100) < dodgeRate) {
					rollResult[1] = 0;
					rollResult[0] = 1;
					game.addLog(String.valueOf(game.getUnitName(game.attacker, true)) + "使用 虚实术 无视物理攻击");
				}
			}

			if (MonsterUnit.hasSkill(game.attacker, 50)) {
				int dodgeRate2 = 70;
				if (Util.randomInt(GameScreen.random, 100) < dodgeRate2) {
					rollResult[1] = 0;
					rollResult[0] = 1;
					GameScreen.showMessage(String.valueOf(game.getUnitName(game.attacker, true)) + "使用 幻体术 无视物理攻击", null);
				}
			}

			int actualDmg = rollResult[0];
			record.critical = rollResult[1] != 0;
			record.kind = 1;
			record.side = 1;
			record.amount = -1 * actualDmg;
			record.skillId = -1;
			record.skillLevel = -1;
			record.actor = game.currentUnit2;
			game.itemLog.addElement(record);
		} else {
			int skillId = game.currentUnit2.actionSlots[skillIndex][0];
			// Target codes are from the caster's side: 0 one foe, 1 all foes, 2 one of its own, 3
			// all of its own.
			int actionId = EffectPlayer.fetchTarget(skillId, game);
			int effectId = EffectPlayer.fetchKind(skillId, game);

			// A kind or target not handled below leaves the record unqueued with kind 0.
			switch (effectId) {
				case 0:
					switch (actionId) {
						case 0: {
							int dmg = computeDamage(s2, s3, s4, s6, s5, s7,
									MonsterUnit.getRace(game.currentUnit2.monsterId, game),
									targetAttack, targetDefense, targetResist, targetMagic, targetLuck, targetDodge,
									targetRace,
									game.currentUnit2.actionSlots[skillIndex][0],
									game.currentUnit2.actionSlots[skillIndex][1]);
							game.battlerSlots = new MonsterUnit[1];
							game.battlerSlots[0] = game.attacker;
							record.kind = 6;
							record.side = 1;
							record.amount = dmg;
							int[] amounts = new int[1];
							amounts[0] = -1 * dmg;
							record.amounts = amounts;
							BattleItem[] effects = new BattleItem[1];
							BattleItem bi = new BattleItem();
							bi.delta = -1 * dmg;
							bi.power = -1 * dmg;
							bi.kind = effectId;
							effects[0] = bi;
							record.effects = effects;
							record.skillId = game.currentUnit2.actionSlots[skillIndex][0];
							record.skillLevel = game.currentUnit2.actionSlots[skillIndex][1];
							record.actor = game.currentUnit2;
							game.itemLog.addElement(record);
							return record;
						}
						case 1: {
							game.battlerSlots = collectLivingUnits(false);
							int[] amounts = new int[game.battlerSlots.length];
							BattleItem[] effects = new BattleItem[game.battlerSlots.length];

							for (int i = 0; i < game.battlerSlots.length; i++) {
								int[] ts = computeStats(game.battlerSlots[i]);
								int t1 = ts[1];
								int t2 = ts[2];
								int t3 = ts[3];
								int t4 = ts[4];
								int t5 = ts[5];
								int t6 = ts[6];
								int dmg = computeDamage(s2, s3, s4, s6, s5, s7,
										MonsterUnit.getRace(game.currentUnit2.monsterId, game),
										t1, t2, t3, t5, t4, t6,
										MonsterUnit.getRace(game.battlerSlots[i].monsterId, game),
										game.currentUnit2.actionSlots[skillIndex][0],
										game.currentUnit2.actionSlots[skillIndex][1]);
								amounts[i] = -1 * dmg;
								BattleItem bi = new BattleItem();
								bi.kind = effectId;
								bi.delta = -1 * dmg;
								bi.power = -1 * dmg;
								effects[i] = bi;
							}

							record.kind = 6;
							record.side = 1;
							record.amounts = amounts;
							record.effects = effects;
							record.skillId = game.currentUnit2.actionSlots[skillIndex][0];
							record.skillLevel = game.currentUnit2.actionSlots[skillIndex][1];
							record.actor = game.currentUnit2;
							game.itemLog.addElement(record);
							break;
						}
						default:
							break;
					}
					break;
				case 1:
					switch (actionId) {
						case 2: {
							game.battlerSlots = new MonsterUnit[1];
							// Kind 1 heals: the weakest unit of the enemy's own row gets hpMax /
							// 10 * delay / 10 * level. For example, 500 hp, delay 20, level 3: 50
							// * 20 / 10 * 3 = 300.
							game.battlerSlots[0] = weakestUnit(game.buildings);
							BattleItem[] effects = new BattleItem[1];
							BattleItem bi = new BattleItem();
							bi.power = game.battlerSlots[0].hpMax / 10
									* EffectPlayer.fetchDelay(game.currentUnit2.actionSlots[skillIndex][0], game)
									/ 10 * game.currentUnit2.actionSlots[skillIndex][1];
							bi.delta = bi.power;
							bi.kind = effectId;
							effects[0] = bi;
							int[] amounts = new int[1];
							amounts[0] = bi.power;
							record.amounts = amounts;
							record.effects = effects;
							record.kind = 6;
							record.side = 1;
							record.skillId = game.currentUnit2.actionSlots[skillIndex][0];
							record.skillLevel = game.currentUnit2.actionSlots[skillIndex][1];
							record.actor = game.currentUnit2;
							game.itemLog.addElement(record);
							break;
						}
						case 3: {
							game.battlerSlots = collectLivingUnits(true);
							int[] amounts = new int[game.battlerSlots.length];
							BattleItem[] effects = new BattleItem[game.battlerSlots.length];

							for (int i = 0; i < game.battlerSlots.length; i++) {
								amounts[i] = damage;
								BattleItem bi = new BattleItem();
								bi.kind = effectId;
								bi.power = game.battlerSlots[i].hpMax / 10
										* EffectPlayer.fetchDelay(game.currentUnit2.actionSlots[skillIndex][0], game)
										/ 10 * game.currentUnit2.actionSlots[skillIndex][1];
								bi.delta = bi.power;
								effects[i] = bi;
								effects[i].power = 100;
							}

							record.kind = 6;
							record.side = 1;
							record.amounts = amounts;
							record.effects = effects;
							record.skillId = game.currentUnit2.actionSlots[skillIndex][0];
							record.skillLevel = game.currentUnit2.actionSlots[skillIndex][1];
							record.actor = game.currentUnit2;
							game.itemLog.addElement(record);
							break;
						}
						default:
							break;
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
					// Status and stat-change skills deal damage only when the skill has a rate.
					// The effect lands when randomInt(100) <= fetchLevel and canUseItem allows the
					// kind.
					switch (actionId) {
						case 0: {
							game.battlerSlots = new MonsterUnit[1];
							game.battlerSlots[0] = game.attacker;
							record.kind = 6;
							record.side = 1;
							int dmg = 0;
							if (EffectPlayer.fetchRate(game.currentUnit2.actionSlots[skillIndex][0], game) > 0) {
								dmg = computeDamage(s2, s3, s4, s6, s5, s7,
										MonsterUnit.getRace(game.currentUnit2.monsterId, game),
										targetAttack, targetDefense, targetResist, targetMagic, targetLuck,
										targetDodge, targetRace,
										game.currentUnit2.actionSlots[skillIndex][0],
										game.currentUnit2.actionSlots[skillIndex][1]);
							}

							record.amount = -1 * dmg;
							int[] amounts = new int[1];
							amounts[0] = -1 * dmg;
							record.amounts = amounts;
							BattleItem[] effects = new BattleItem[1];
							BattleItem bi = new BattleItem();
							bi.delta = record.amount;
							bi.power = EffectPlayer.fetchDelay(game.currentUnit2.actionSlots[skillIndex][0], game);
							bi.kind = effectId;
							bi.turns = EffectPlayer.fetchTurns(game.currentUnit2.actionSlots[skillIndex][0], game);
							int successRate = EffectPlayer.fetchLevel(game.currentUnit2.actionSlots[skillIndex][0], game);
							if (Util.randomInt(GameScreen.random, 100) <= successRate) {
								bi.hit = true;
							} else {
								bi.hit = false;
							}

							if (bi.hit && !MonsterUnit.canUseItem(game.battlerSlots[0], effectId)) {
								bi.hit = false;
							}

							effects[0] = bi;
							record.effects = effects;
							record.skillId = game.currentUnit2.actionSlots[skillIndex][0];
							record.skillLevel = game.currentUnit2.actionSlots[skillIndex][1];
							record.actor = game.currentUnit2;
							game.itemLog.addElement(record);
							return record;
						}
						case 1: {
							game.battlerSlots = collectLivingUnits(false);
							int[] amounts = new int[game.battlerSlots.length];
							BattleItem[] effects = new BattleItem[game.battlerSlots.length];

							for (int i = 0; i < game.battlerSlots.length; i++) {
								int dmg = 0;
								if (EffectPlayer.fetchRate(game.currentUnit2.actionSlots[skillIndex][0], game) > 0) {
									int[] ts = computeStats(game.battlerSlots[i]);
									dmg = computeDamage(s2, s3, s4, s6, s5, s7,
											MonsterUnit.getRace(game.currentUnit2.monsterId, game),
											ts[1], ts[2], ts[3], ts[5], ts[4], ts[6],
											MonsterUnit.getRace(game.battlerSlots[i].monsterId, game),
											game.currentUnit2.actionSlots[skillIndex][0],
											game.currentUnit2.actionSlots[skillIndex][1]);
								}

								amounts[i] = -1 * dmg;
								BattleItem bi = new BattleItem();
								bi.delta = -1 * dmg;
								bi.power = EffectPlayer.fetchDelay(game.currentUnit2.actionSlots[skillIndex][0], game);
								bi.kind = effectId;
								bi.turns = EffectPlayer.fetchTurns(game.currentUnit2.actionSlots[skillIndex][0], game);
								int successRate = EffectPlayer.fetchLevel(game.currentUnit2.actionSlots[skillIndex][0], game);
								if (Util.randomInt(GameScreen.random, 100) <= successRate) {
									bi.hit = true;
								} else {
									bi.hit = false;
								}

								if (bi.hit && !MonsterUnit.canUseItem(game.battlerSlots[i], effectId)) {
									bi.hit = false;
								}

								effects[i] = bi;
							}

							record.kind = 6;
							record.side = 1;
							record.amounts = amounts;
							record.effects = effects;
							record.skillId = game.currentUnit2.actionSlots[skillIndex][0];
							record.skillLevel = game.currentUnit2.actionSlots[skillIndex][1];
							record.actor = game.currentUnit2;
							game.itemLog.addElement(record);
							break;
						}
						default:
							break;
					}
					break;
				default:
					break;
			}

		}
		return record;
	}

	/** Queues the ally's basic attack, and a replacement when it defeats the target. */
	void attackCurrentTarget() {
		// Predicts the target's hp after the queued hit, and queues its replacement when that
		// reaches 0.
		int[] targetStats = computeStats(game.currentUnit2);
		int t1 = targetStats[0];
		int t2 = targetStats[1];
		int t3 = targetStats[2];
		int t4 = targetStats[3];
		int t5 = targetStats[4];

		// targetStats[5] is passed as magic and [4] as luck, matching queueAttack's parameter
		// order.
		int finalHp = t1 + queueAttack(t1, t2, t3, t4, targetStats[5], t5,
				MonsterUnit.getRace(game.currentUnit2.monsterId, game)).amount;

		if (finalHp <= 0 && queueReplacement(1, game.currentUnit2)) {
		}
	}

	void markUnitsDone(MonsterUnit[] units) {

		for (int i = 0; i < units.length; i++) {
			// Only living units change; fallen ones keep hasActed as it is.
			if (units[i] != null && units[i].alive) {
				units[i].hasActed = true;
			}
		}
	}

	void markUnitsReady(MonsterUnit[] units) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].alive) {
				units[i].hasActed = false;
			}
		}
	}

	/** Attempts to flee the battle. */
	void tryEscape() {
		// Fixed battles never flee but still spend the player's turn; elsewhere a roll of 50 or
		// less flees.
		int roll = Util.randomInt(GameScreen.random, 100);
		if (game.fixedBattle) {
			game.addLog("固定战斗中不能逃脱！");
			setMode(2, -1);
			markUnitsDone(game.allySlots);
			advanceTurn();
		} else if (roll <= 50) {
			game.endBattle();
			game.addLog("逃跑成功");
		} else {
			game.addLog("逃跑失败!");
			setMode(2, -1);
			markUnitsDone(game.allySlots);
			advanceTurn();
		}
	}

	void handleUnitKey(int key) {
		// Party list keys. Nothing happens with an empty party, and the cursor wraps.
		int size = game.mapObjects.size();
		if (size <= 0) {
			return;
		}

		switch (key) {
			case -7:
				GameScreen.clearDialog();
				break;
			case 53:
			case -6:
			case -5:
				openUnitCommand();
				break;
			case 50:
			case -1:
				game.selectedIndex--;
				if (game.selectedIndex < 0) {
					game.selectedIndex = size - 1;
				}
				break;
			case 56:
			case -2:
				game.selectedIndex++;
				if (game.selectedIndex >= size) {
					game.selectedIndex = 0;
				}
				break;
			default:
				break;
		}
	}

	/** Handles key events for the unit command overlay (更换出战/状态属性/取消). */
	void handleCommandKey(int key) {
		switch (key) {
			case 53:
			case -6:
			case -5:
				onCommandConfirm();
				break;
			case 50:
			case -1:
				GameScreen.actionCursor--;
				if (GameScreen.actionCursor < 0) {
					GameScreen.actionCursor = game.subMenuLabels.length - 1;
				}
				break;
			case 56:
			case -2:
				GameScreen.actionCursor++;
				if (GameScreen.actionCursor >= game.subMenuLabels.length) {
					GameScreen.actionCursor = 0;
				}
				break;
			case -7:
				GameScreen.clearDialog();
				game.subMenuLabels = null;
				break;
			default:
				break;
		}
	}

	void onUnitEvent(MonsterUnit unit, int cmd, int param) {
	}

	/** Computes effective stats for one unit, applying equipment, partner and team bonuses. */
	public int[] computeStats(MonsterUnit unit) {
		// Result layout is {hp, attack, defense, resist, luck, magic, dodge}, read from hp,
		// attack, defense, agility, intelligence, critical and magicDefense. hp is returned as is.
		int hp = unit.hp;
		int attack = unit.attack;
		int defense = unit.defense;
		int resist = unit.agility;
		int luck = unit.intelligence;
		int magic = unit.critical;
		int dodge = unit.magicDefense;

		int luckBonus = 0;
		int attackBonus = 0;
		int defenseBonus = 0;
		int dodgeBonus = 0;
		int resistBonus = 0;
		int magicBonus = 0;

		// A weapon adds values[3] to luck and values[2] to attack.
		if (unit.weapon != null) {
			int[] values = ItemConfig.getItemValues(unit.weapon, unit.weapon.itemId, game);
			luck += values[3];
			attackBonus += values[2];
		}

		// The first equip type adds defense and dodge, the second resist and magic.
		if (unit.equipment != null) {
			if (unit.equipTypeIds.length > 0) {
				int idx = MonsterUnit.indexOfEquipSlot(unit, unit.equipTypeIds[0]);
				if (unit.equipment[idx] != null) {
					int[] values = ItemConfig.getItemValues(unit.equipment[idx], unit.equipment[idx].itemId, game);
					defense += values[4];
					dodge += values[7];
				}

				if (unit.equipTypeIds.length > 1) {
					idx = MonsterUnit.indexOfEquipSlot(unit, unit.equipTypeIds[1]);
					if (unit.equipment[idx] != null) {
						int[] values = ItemConfig.getItemValues(unit.equipment[idx], unit.equipment[idx].itemId, game);
						resist += values[5];
						magic += values[6];
					}
				}
			}
		}

		// A selected partner skill adds a share of that partner's stats.
		if (unit.deputies.size() > 0 && game.selectedIndex >= 1
				&& game.selectedIndex - 1 <= unit.deputies.size() - 1) {
			// The partner is deputy selectedIndex - 1, the skill menu row, so the result depends
			// on the menu cursor at call time; row 0 adds nothing.
			int[] buffInfo = (int[]) unit.deputies
					.elementAt(game.selectedIndex - 1);
			int buffId = buffInfo[0];
			int buffLevel = buffInfo[1];
			MonsterUnit buff = null;

			for (int i = 0; i < game.activeUnits.size(); i++) {
				buff = (MonsterUnit) game.activeUnits.elementAt(i);
				if (buff.monsterId == buffId && buff.serial == buffLevel) {
					break;
				}
				buff = null;
			}

			int buffLuck = buff.intelligence;
			int buffAttack = buff.attack;

			if (buff.weapon != null) {
				int[] values = ItemConfig.getItemValues(buff.weapon, buff.weapon.itemId, game);
				buffLuck += values[3];
				buffAttack += values[2];
			}

			int partnerCount = unit.deputies.size();

			// Shares scale with the number of deputies: attack 120 with two deputies gives 120 * 2
			// * 10 / 100 = 24. Defense and dodge take 10% per deputy, resist and magic 5%.
			luckBonus = buffLuck * partnerCount * 10 / 100;
			attackBonus += buffAttack * partnerCount * 10 / 100;

			if (buff.equipment != null) {
				if (buff.equipTypeIds.length > 0) {
					int idx = MonsterUnit.indexOfEquipSlot(buff, buff.equipTypeIds[0]);
					if (buff.equipment[idx] != null) {
						int[] values = ItemConfig.getItemValues(buff.equipment[idx], buff.equipment[idx].itemId, game);
						defenseBonus += values[4];
						dodgeBonus += values[7];
					}

					if (buff.equipTypeIds.length > 1) {
						idx = MonsterUnit.indexOfEquipSlot(buff, buff.equipTypeIds[1]);
						if (buff.equipment[idx] != null) {
							int[] values = ItemConfig.getItemValues(buff.equipment[idx], buff.equipment[idx].itemId, game);
							resistBonus += values[5];
							magicBonus += values[6];
						}
					}
				}
			}

			defenseBonus = defenseBonus * partnerCount * 10 / 100;
			dodgeBonus = dodgeBonus * partnerCount * 10 / 100;
			resistBonus = resistBonus * partnerCount * 5 / 100;
			magicBonus = magicBonus * partnerCount * 5 / 100;
		}

		int finalLuck = luck + luckBonus;
		int finalAttack = attack + attackBonus;
		int finalDefense = defense + defenseBonus;
		int finalDodge = dodge + dodgeBonus;
		int finalResist = resist + resistBonus;
		int finalMagic = magic + magicBonus;

		for (int i = 0; i < game.partners.size(); i++) {
			if (((StatBuff) game.partners.elementAt(i)).kind == 1) {
				// A kind 1 team buff adds 20% luck once, however many there are. For example, luck
				// 95 gains 95 / 10 * 20 / 10 = 18.
				finalLuck += (finalLuck / 10) * 20 / 10;
				break;
			}
		}

		for (int i = 0; i < game.partners.size(); i++) {
			StatBuff ps = (StatBuff) game.partners.elementAt(i);
			// Other kinds apply per entry, so repeats compound: 0 defense +20%, 2 resist +30%, 5
			// magic +20%, 6 attack +20%, 7 dodge +20%.
			switch (ps.kind) {
				case 0:
					finalDefense += (finalDefense / 10) * 20 / 10;
					break;
				case 2:
					finalResist += (finalResist / 10) * 30 / 10;
					break;
				case 5:
					finalMagic += (finalMagic / 10) * 20 / 10;
					break;
				case 6:
					finalAttack += (finalAttack / 10) * 20 / 10;
					break;
				case 7:
					finalDodge += (finalDodge / 10) * 20 / 10;
					break;
				default:
					break;
			}
		}

		int[] result = new int[7];
		result[0] = hp;
		result[1] = finalAttack;
		result[2] = finalDefense;
		result[3] = finalResist;
		result[4] = finalLuck;
		result[5] = finalMagic;
		result[6] = finalDodge;
		return result;
	}

	public int[][] createStatArray(MonsterUnit[] units) {
		return new int[7][];
	}

	/** Queues a skill used by an ally, optionally through a partner (summon). */
	void applyAttack(int skillId, int skillLevel, MonsterUnit actor, MonsterUnit[] targets,
			int slotIndex) {
		int[] aStats = computeStats(actor);
		int a2 = aStats[1];
		int a3 = aStats[2];
		int a4 = aStats[3];
		int a5 = aStats[4];
		int a6 = aStats[5];
		int a7 = aStats[6];

		int[] effects = new int[targets.length];
		BattleItem[] items = new BattleItem[targets.length];
		ActionRecord record = new ActionRecord();
		// slotIndex 0 is the actor's own skill (kind 6). Above 0 it is deputy slotIndex - 1, cast
		// through a new MonsterUnit copy of that partner (kind 10).
		record.kind = slotIndex > 0 ? 10 : 6;

		if (slotIndex > 0) {
			int[] pair = (int[]) actor.deputies
					.elementAt(slotIndex - 1);
			int pid = pair[0];
			int plv = pair[1];

			for (int i = 0; i < game.activeUnits.size(); i++) {
				MonsterUnit u = (MonsterUnit) game.activeUnits.elementAt(i);
				if (u.monsterId == pid && u.serial == plv) {
					MonsterUnit info = new MonsterUnit(game, u.monsterId, u.growthClass, plv);
					info.actionSlots[0][0] = skillId;
					record.summon = info;
					break;
				}
			}
		}

		record.side = -1;
		record.amounts = effects;
		record.skillId = skillId;
		record.skillLevel = skillLevel;
		record.actor = actor;
		// The record is queued before the loop, so replacement records for defeated targets come
		// after it; effects and amounts are filled in afterward.
		game.itemLog.addElement(record);

		for (int i = 0; i < targets.length; i++) {
			MonsterUnit target = targets[i];
			int[] tStats = computeStats(target);
			int t1 = tStats[0];
			int t2 = tStats[1];
			int t3 = tStats[2];
			int t4 = tStats[3];
			int t5 = tStats[4];
			int t6 = tStats[5];
			int t7 = tStats[6];

			onUnitEvent(actor, game.getSkillLevel(actor, skillId), 1);

			int value = 0;
			int skillAction = EffectPlayer.fetchKind(skillId, game);
			BattleItem item = new BattleItem();
			switch (skillAction) {
				case 0: {
					value = computeDamage(a2, a3, a4, a6, a5, a7,
							MonsterUnit.getRace(actor.monsterId, game),
							t2, t3, t4, t6, t5, t7,
							MonsterUnit.getRace(target.monsterId, game),
							skillId, skillLevel);
					item.kind = skillAction;
					// Stored negative; a hit that brings hp to 0 queues the target's replacement.
					item.power = -1 * value;
					item.delta = -1 * value;
					// queues a replacement when the hit defeats the target
					if (t1 + item.power <= 0 && queueReplacement(1, target)) {
					}
					break;
				}
				case 1: {
					// Healing is hpMax / 10 * rate / 10 * level. For example, 400 hp, rate 30,
					// level 2: 40 * 30 / 10 * 2 = 240.
					value = target.hpMax / 10
							* EffectPlayer.fetchRate(skillId, game) / 10
							* skillLevel;
					item.kind = skillAction;
					item.power = value;
					item.delta = value;
					break;
				}
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25: {
					item.kind = skillAction;
					item.turns = EffectPlayer.fetchTurns(skillId, game);
					item.power = EffectPlayer.fetchDelay(skillId, game);
					int successRate = EffectPlayer.fetchLevel(skillId, game);
					// The status lands when randomInt(100) <= fetchLevel and canUseItem allows it;
					// only then does a skill with a rate also deal damage.
					if (Util.randomInt(GameScreen.random, 100) <= successRate) {
						item.hit = true;
					} else {
						item.hit = false;
					}

					if (item.hit && !MonsterUnit.canUseItem(target, skillAction)) {
						item.hit = false;
					}

					if (item.hit && EffectPlayer.fetchRate(skillId, game) > 0) {
						value = computeDamage(a2, a3, a4, a6, a5, a7,
								MonsterUnit.getRace(actor.monsterId, game),
								t2, t3, t4, t6, t5, t7,
								MonsterUnit.getRace(target.monsterId, game),
								skillId, skillLevel) * -1;
						item.delta = value;
						if (t1 + value <= 0
								&& queueReplacement(1, target)) {
						}
					}
					break;
				}
				default:
					break;
			}

			// Experience is credited per target as the action is queued.
			addEarnedExp(actor, game.actionExp(actor, value, target));
			effects[i] = value;
			items[i] = item;
		}

		record.effects = items;
		record.amounts = effects;
	}

	/** Deducts energy cost from an actor. */
	void spendEnergy(MonsterUnit unit, int e) {
		unit.mp -= e;
		// Energy never goes below 0.
		if (unit.mp < 0) {
			unit.mp = 0;
		}
	}

	/** Executes a solo skill attack (single target). */
	void confirmSkillUse() {
		// selectedIndex is the skill menu row, and it is passed on as slotIndex.
		int skillId = skillMenu[game.selectedIndex][0];
		int skillLevel = skillMenu[game.selectedIndex][1];
		int energyCost = EffectPlayer.fetchEnergyCost(skillId, game);

		if (energyCost <= game.attacker.mp) {
			game.battlerSlots = new MonsterUnit[1];
			game.battlerSlots[0] = game.currentUnit2;
			applyAttack(skillId, skillLevel, game.attacker, game.battlerSlots, game.selectedIndex);

			spendEnergy(game.attacker, energyCost);
			// Two dialogs were opened on the way here, the skill menu and the target picker, so
			// both are closed.
			GameScreen.clearDialog();
			GameScreen.clearDialog();

			skillMenu = null;
			setMode(2, game.selectedIndex);
			return;
		}

		// Without enough mp nothing is queued, and one dialog is closed before the message.
		GameScreen.clearDialog();
		GameScreen.showMessage("战士内力不够!", null);
	}

	/** Executes a party-wide skill attack (all allies or all enemies). */
	void confirmSkillTargets(boolean targetAllies) {
		int energyCost = EffectPlayer.fetchEnergyCost(skillMenu[game.selectedIndex][0], game);

		if (energyCost <= game.attacker.mp) {
			game.battlerSlots = collectLivingUnits(targetAllies);
			applyAttack(skillMenu[game.selectedIndex][0], skillMenu[game.selectedIndex][1],
					game.attacker, game.battlerSlots, game.selectedIndex);
			spendEnergy(game.attacker, energyCost);
			// No target picker was opened, so only one dialog is closed.
			GameScreen.clearDialog();

			skillMenu = null;
			setMode(2, game.selectedIndex);
			return;
		}

		GameScreen.clearDialog();
		GameScreen.showMessage("战士内力不够!", null);
	}

	/** Executes the selected sub-command for the targeted unit. */
	void onCommandConfirm() {
		String label = game.subMenuLabels[GameScreen.actionCursor];
		// Labels are matched by text because the swap entry may be missing.
		if (label.equals("更换出战")) {
			GameScreen.clearDialog();
			GameScreen.clearDialog();
			setMode(2, -1);
			game.subMenuLabels = null;
			queueSwap();
		} else if (label.equals("状态属性")) {
			MonsterUnit unit = (MonsterUnit) game.mapObjects
					.elementAt(game.selectedIndex);
			game.showUnitStatus(unit);
		} else if (label.equals("取消")) {
			GameScreen.clearDialog();
			game.subMenuLabels = null;
		}
	}

	/** Queues a party swap action for the selected substitute unit. */
	void queueSwap() {
		ActionRecord record = new ActionRecord();
		record.kind = 7;
		record.side = -1;
		record.skillId = -1;
		record.skillLevel = -1;

		// The substitute is set now and also carried in the record.
		game.allyReplacement = (MonsterUnit) game.mapObjects.elementAt(game.selectedIndex);

		record.actor = game.attacker;
		record.target = game.allyReplacement;
		game.itemLog.addElement(record);
	}

	/** Handles key events for the skill selection menu. */
	void handleSkillKey(int key) {
		int size = skillMenu.length;

		switch (key) {
			case 52:
			case -3:
				if (size > 0) {
					// Left and right scroll the skill text; up and down change the skill and drop
					// its cached lines.
					SkillInfoPanel.scrollLineIndex--;
					if (SkillInfoPanel.scrollLineIndex < 0) {
						SkillInfoPanel.scrollLineIndex = SkillInfoPanel.scrollLines.length - 1;
					}
				}
				break;
			case 54:
			case -4:
				if (size > 0) {
					SkillInfoPanel.scrollLineIndex++;

					if (SkillInfoPanel.scrollLineIndex >= SkillInfoPanel.scrollLines.length) {
						SkillInfoPanel.scrollLineIndex = 0;
					}
				}
				break;
			case 50:
			case -1:
				if (size > 0) {
					game.selectedIndex--;
					SkillInfoPanel.scrollLines = null;
					if (game.selectedIndex < 0) {
						game.selectedIndex = size - 1;
					}
				}
				break;
			case 56:
			case -2:
				if (size > 0) {
					game.selectedIndex++;
					SkillInfoPanel.scrollLines = null;
					if (game.selectedIndex >= size) {
						game.selectedIndex = 0;
					}
				}
				break;
			case 53:
			case -6:
			case -5:
				if (size > 0) {
					// Passive skills 49 to 58 cannot be chosen.
					if (skillMenu[game.selectedIndex][0] >= 49
							&& skillMenu[game.selectedIndex][0] <= 58) {
						GameScreen.showMessage(EffectPlayer
										.fetchTitle(skillMenu[game.selectedIndex][0], game)
										+ "是被动技能，无法直接使用！", null);
						return;
					}
					// Target codes: 0 one enemy by picker, 1 all enemies, 2 one ally by picker, 3
					// all allies.
					switch (EffectPlayer.fetchTarget(skillMenu[game.selectedIndex][0],
							game)) {
						case 0:
							openTargetPicker(1, true);
							break;
						case 1:
							confirmSkillTargets(true);
							break;
						case 2:
							openTargetPicker(1, false);
							break;
						case 3:
							confirmSkillTargets(false);
							break;
						default:
							break;
					}
				}
				break;
			case -7:
				GameScreen.clearDialog();
				skillMenu = null;
				break;
			default:
				break;
		}
	}

	/** Runs one enemy action against an ally. */
	void aiTurn() {
		// Picks the ally to hit: half the time the one with the least hp, otherwise a random
		// occupied slot (the row must not be empty). The acting enemy is the first that can still
		// act.
		MonsterUnit attacker = null;
		if (Util.randomInt(GameScreen.random, 2) == 0) {
			attacker = weakestUnit(game.allySlots);
		} else {
			while (attacker == null) {
				attacker = game.allySlots[Util.randomInt(GameScreen.random,
						game.allySlots.length)];
			}
		}

		game.attacker = attacker;
		game.currentUnit2 = pickFirstTarget(game.buildings);

		// The ally's stats are passed as the target values.
		int[] targetStats = computeStats(game.attacker);

		ActionRecord record = queueSkillAction(targetStats[0], targetStats[1], targetStats[2], targetStats[3],
				targetStats[4], targetStats[5], targetStats[6],
				MonsterUnit.getRace(game.attacker.monsterId, game));

		int count = 1;

		if (record.amounts != null && record.amounts.length > 0) {
			count = record.amounts.length;
		}

		// queues a replacement for every ally the action defeats
		for (int i = 0; i < count; i++) {
			// A basic attack has no amounts; count is then 1, and record is dropped after its only
			// use.
			if (record.amounts == null) {
				int hp = game.attacker.hp + record.amount;
				record = null;

				if (hp <= 0 && queueReplacement(-1, game.attacker)) {
				}
			} else if (game.battlerSlots[i].hp
					+ record.amounts[i] <= 0
					&& queueReplacement(-1, game.battlerSlots[i])) {
			}
		}

	}

	MonsterUnit weakerUnit(MonsterUnit a, MonsterUnit b) {
		// Ties go to a, so in weakestUnit the earlier slot wins.
		if (a.hp <= b.hp) {
			return a;
		}
		return b;
	}

	/** Returns the unit with the lowest HP in the array, or null. */
	MonsterUnit weakestUnit(MonsterUnit[] units) {
		MonsterUnit weakest = null;

		for (int i = 0; i < units.length; i++) {
			if (units[i] != null) {
				if (weakest == null) {
					weakest = units[i];
				} else {
					weakest = weakerUnit(weakest, units[i]);
				}
			}
		}

		return weakest;
	}

	/**
	 * Advances the battle turn.
	 *
	 * On the player's turn, once all allies have acted, their status effects tick
	 * and the turn passes to the enemy. On the enemy's turn, once all enemies have
	 * acted, their status effects tick and the turn passes back if allies can act;
	 * otherwise one enemy action is run.
	 *
	 * @return false while the player's turn goes on, true otherwise
	 */
	boolean advanceTurn() {
		if (game.playerTurn) {
			if (allUnitsDone(game.allySlots)) {
				game.playerTurn = false;
				markUnitsReady(game.allySlots);
				markUnitsReady(game.buildings);

				for (int i = 0; i < game.allySlots.length; i++) {
					if (game.allySlots[i] != null) {
						if (game.allySlots[i].buffEffect != null) {
							// Buffs tick first; an expired buff is removed and the stats are
							// refreshed.
							game.allySlots[i].buffEffect.turns--;

							if (game.allySlots[i].buffEffect.turns <= 0) {
								game.allySlots[i].buffEffect = null;
								MonsterUnit.refreshStats(game.allySlots[i]);
							}
						}

						if (game.allySlots[i].statusEffect != null) {
							// turns drops before the effect applies, so poison, burn and regen
							// still act on their last turn. Sleep and freeze log "continue" only
							// while more than one turn is left.
							game.allySlots[i].statusEffect.turns--;
							applyStatusEffect(game.allySlots[i],
									game.allySlots[i].statusEffect);

							if (game.allySlots[i].statusEffect.turns <= 0) {
								game.allySlots[i].statusEffect = null;
							}
						}
					}
				}

				return true;
			}
		} else if (allUnitsDone(game.buildings)) {
			markUnitsReady(game.allySlots);
			markUnitsReady(game.buildings);

			for (int i = 0; i < game.buildings.length; i++) {
				if (game.buildings[i] != null) {
					if (game.buildings[i].buffEffect != null) {
						game.buildings[i].buffEffect.turns--;
						if (game.buildings[i].buffEffect.turns <= 0) {
							game.buildings[i].buffEffect = null;
							MonsterUnit.refreshStats(game.buildings[i]);
						}
					}

					if (game.buildings[i].statusEffect != null) {
						game.buildings[i].statusEffect.turns--;
						applyStatusEffect(game.buildings[i],
								game.buildings[i].statusEffect);
						if (game.buildings[i].statusEffect.turns <= 0) {
							game.buildings[i].statusEffect = null;
						}
					}
				}
			}

			// If no ally can act, for example when all are asleep or frozen, the enemy keeps the
			// turn.
			if (!allUnitsDone(game.allySlots)) {
				game.playerTurn = true;
				return false;
			}

			game.playerTurn = false;
			return true;
		} else {
			aiTurn();
			return true;
		}
		// The player's turn is not yet over.
		return false;
	}

	void applyStatusEffect(MonsterUnit unit, BattleItem statusEffect) {
		int i = 0;
		switch (statusEffect.kind) {
			case 6:
				// Regen, poison and burn move hp by hpMax / 10 * power / 10; 480 hp at power 5
				// gives 48 * 5 / 10 = 24. Regen stops at hpMax.
				i = unit.hpMax / 10 * statusEffect.power / 10;
				unit.hp += i;
				if (unit.hp > unit.hpMax) {
					unit.hp = unit.hpMax;
				}

				game.addLog(game.getUnitName(unit, true) + "恢复体力" + i);
				break;
			case 4:
				if (statusEffect.turns > 1) {
					game.addLog(game.getUnitName(unit, true) + "继续冰冻中");
				}
				break;
			case 2:
				if (statusEffect.turns > 1) {
					game.addLog(game.getUnitName(unit, true) + "继续睡眠中");
				}
				break;
			case 3:
				i = unit.hpMax / 10 * statusEffect.power / 10;
				unit.hp -= i;
				// Poison and burn never kill: hp stops at 1.
				if (unit.hp <= 0) {
					unit.hp = 1;
				}

				game.addLog(game.getUnitName(unit, true) + "中毒中，受到伤害" + i);
				break;
			case 5:
				i = unit.hpMax / 10 * statusEffect.power / 10;
				unit.hp -= i;
				if (unit.hp <= 0) {
					unit.hp = 1;
				}

				game.addLog(game.getUnitName(unit, true) + "燃烧中，受到伤害" + i);
				break;
			default:
				break;
		}
	}

	/** Returns true if every unit in the array is in phase 0 or 8. */
	boolean allUnitsIdle(MonsterUnit[] units) {
		if (units == null) {
			return true;
		}

		boolean allDone = true;

		for (int i = 0; i < units.length; i++) {
			// Phase 8 counts as idle: the unit has left and waits for its replacement.
			if (units[i] != null && units[i].phase != 0 && units[i].phase != 8) {
				return false;
			}
		}

		return allDone;
	}

	/** Returns the first unit that can still act, or else the first occupied slot. */
	MonsterUnit pickFirstTarget(MonsterUnit[] units) {
		// Falls back to the first occupied slot; the array must hold a unit.
		int best = firstValidIndex(units);
		if (best == -1) {
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null) {
					best = i;
					break;
				}
			}
		}

		return units[best];
	}

	/** Returns index of the first valid target in a unit list, or -1. */
	int firstValidIndex(MonsterUnit[] units) {
		int idx = -1;
		// Returns -1 at once when no unit can act.
		if (allUnitsDone(units)) {
			return -1;
		}

		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && !units[i].hasActed && isSelectable(units[i])) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/** Replaces defeated units (phase 8) with their queued substitutes. */
	void resolveReplacements() {
		int slot = 0;

		// Phase 8 marks a unit that has left the field. Its image is released and its slot
		// cleared; a queued substitute takes the slot and slides in from its width plus 30 pixels.
		if (game.attacker != null && game.attacker.phase == 8) {
			slot = game.findUnitSlot(game.attacker, true);

			MonsterUnit.releaseImage(game.attacker.monsterId);

			game.allySlots[slot] = null;

			boolean swapped = false;
			if (game.allyReplacement != null) {
				game.attacker = game.allyReplacement;
				game.allyReplacement = null;
				swapped = true;
			}

			if (swapped) {
				game.allySlots[slot] = game.attacker;
				game.counts[slot] = Animation.getBounds(MonsterUnit.createSprite(game.attacker.monsterId, game), game.attacker.animFrame, game.attacker.animTick)[0] + 30;

				MonsterUnit.startSlideIn(game.attacker, -1);

				game.addLog(String.valueOf(game.getUnitName(game.attacker, true)) + " 加入战斗");
			} else {
				// With no substitute the slot stays empty, and a side with no living unit ends the
				// battle.
				MonsterUnit.resetAction(game.attacker);
				if (!game.hasLivingUnit(true)) {
					game.exitCode = -1;
				}
			}
		}

		if (game.currentUnit2 != null && game.currentUnit2.phase == 8) {
			slot = game.findUnitSlot(game.currentUnit2, false);

			MonsterUnit.releaseImage(game.currentUnit2.monsterId);

			game.buildings[slot] = null;

			boolean swapped = false;
			if (game.enemyReplacement != null) {
				game.currentUnit2 = game.enemyReplacement;
				game.enemyReplacement = null;
				swapped = true;
			}

			if (swapped) {
				game.buildings[slot] = game.currentUnit2;
				game.hpBarWidthsEnemy[slot] = Animation.getBounds(
						MonsterUnit.createSprite(game.currentUnit2.monsterId, game),
						game.currentUnit2.animFrame, game.currentUnit2.animTick)[0] + 30;

				MonsterUnit.startSlideIn(game.currentUnit2, 1);

				game.addLog(String.valueOf(game.getUnitName(game.currentUnit2, true)) + " 加入战斗");
			} else {
				MonsterUnit.resetAction(game.currentUnit2);
				if (!game.hasLivingUnit(false)) {
					game.exitCode = 1;
				}
			}
		}
	}

	/** Draws the party selection list overlay. */
	void drawUnitList(Graphics graphics) {
		int savedColor = graphics.getColor();
		graphics.setColor(255, 255, 255);

		int count = game.mapObjects.size();
		int panelH = 80;

		int panelW = canvas.getWidth() - 20;
		int panelX = (canvas.getWidth() - panelW) / 2;
		int panelY = (canvas.getHeight() - panelH) / 2;

		GameScreen.drawPanel(graphics, panelX, panelY - 8, panelW, panelH + 10, 100, 0, 100, 255,
				100, 100, 2, 2, true, false, 0);

		if (count > 0) {
			int rowH = GameCanvas.font.getHeight();
			int maxRows = panelH / rowH;
			int startIdx = 0;
			int endIdx = 0;
			int total = count;

			// The window shows panelH / font height rows; past that, it keeps the cursor on its
			// last row. For example, 16-pixel rows give 5 rows, and cursor 7 shows rows 3 to 7.
			if (game.selectedIndex < maxRows) {
				startIdx = 0;
				endIdx = startIdx + maxRows < total ? startIdx + maxRows : total;
			} else {
				startIdx = game.selectedIndex - (maxRows - 1);
				endIdx = startIdx + maxRows < total ? startIdx + maxRows : total;
			}

			int rowY = panelY + 3;

			for (int i = startIdx; i < endIdx; i++) {
				MonsterUnit unit = (MonsterUnit) game.mapObjects.elementAt(i);
				if (game.selectedIndex == i) {
					graphics.drawImage(GameScreen.cursorImage2, panelX + GameScreen.animTick2 / 6 % 2
							* 3, rowY + (rowH - GameScreen.cursorImage2.getHeight()) / 2, 0);
				}

				String text = String.valueOf(game.getUnitName(unit, true))
						+ " LV:" + unit.level;
				if (game.canSendIn(unit)) {
					graphics.setColor(255, 255, 255);
					Util.drawOutlinedStringFont(graphics, text, panelX + 18, rowY, 255, 255, 255, 21, 2,
							52, GameCanvas.font, 0);
				} else {
					graphics.setColor(200, 200, 200);
					Util.drawOutlinedStringFont(graphics, text, panelX + 18, rowY, 200, 200, 200, 21, 2,
							52, GameCanvas.font, 0);
				}

				rowY += rowH;
			}

			// Arrows mark rows hidden above and below.
			if (startIdx > 0) {
				Util.drawTiled(GameScreen.canvas, graphics, GameScreen.scrollArrow, canvas.getWidth()
						- 14 >> 1, panelY - 6 - (GameScreen.animTick2 / 6 % 2) * 2, 14, 8, 0);
			}

			if (endIdx < total) {
				Util.drawTiled(GameScreen.canvas, graphics, GameScreen.scrollArrow, canvas.getWidth()
						- 14 >> 1, panelY + panelH - GameScreen.animTick2 / 6 % 2
						* 2, 14, 8, 1);
			}
		} else {
			String noItems = "无";
			int x = panelX + (panelW - GameCanvas.font.stringWidth(noItems) >> 1);
			graphics.drawString(noItems, x, panelY + 20, 0);
		}

		graphics.setColor(savedColor);
		GameScreen.drawOverlay(graphics, true, true);
	}

	void drawUnitCommandMenu(Graphics graphics) {
		int h = GameCanvas.font.getHeight();
		// Width fits "更换出战", the longest label, plus 40.
		int w = GameCanvas.font.stringWidth("更换出战") + 40;
		int menuH = h * game.subMenuLabels.length + 20;
		int menuX = canvas.getWidth() - w >> 1;
		int menuY = canvas.getHeight() - menuH >> 1;

		game.drawMenuBox(graphics, game.subMenuLabels, menuX, menuY, w, menuH,
				GameScreen.actionCursor, null);
		GameScreen.drawOverlay(graphics, true, true);
	}

}
