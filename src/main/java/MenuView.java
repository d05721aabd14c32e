/*
 * Drives the unit status screen: the mode field picks which page paint draws and which key handler
 * runs, so painting and input stay in step through that one value. Mode 0 shows stats, 1 and 2 the
 * hero's skills and equipment, 8 a scrolling skill description, 9 an action menu for one equipped
 * item, 10 the hero's deputy list, and 11 to 13 stat, skill and equipment pages for the deputy
 * held in compareHero. Key handlers move cursor, subCursor, itemIndex and scrollOffset and switch
 * modes. Text for modes 8 and 9 is wrapped once into the shared static wrappedLines and rebuilt
 * only after a handler sets it to null. Equipment actions need two confirm steps through
 * GameScreen.confirmPending before the item leaves whichever unit owns it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the selection state for one status screen; hero and portrait must be set before painting,
 * because paintStats and animatePortraits use both without null checks.
 */
public class MenuView {
	GameScreen gameCanvas;
	/**
	 * Unit whose status is shown; modes 0 to 2, the deputy list and tryOpenList all read it, and
	 * clearSelection sets it back to null.
	 */
	MonsterUnit hero = null;

	/**
	 * Both paintByMode and handleKey switch on this value; a value with no case there paints
	 * nothing and ignores keys.
	 */
	int mode = 0;
	/**
	 * Sprite for hero; clearSelection frees it only when gameCanvas.buildings is null.
	 */
	Animation portrait = null;

	/**
	 * Item the mode 9 menu acts on; openEquipMenu sets it and resetState clears it.
	 */
	ItemConfig equipItem = null;
	/**
	 * Commands of the mode 9 menu in display order; subCursor indexes it and confirmMenuAction
	 * matches on its exact text.
	 */
	String[] menuItems = null;
	/**
	 * Selected row on skill or equipment pages; on equipment pages row 0 is the weapon and row n
	 * is equipTypeIds[n - 1], and in mode 8 it picks the skill whose intro is shown.
	 */
	int cursor = 0;
	int subCursor = 0;
	/**
	 * Static, so every instance shares it; null means the next paint in mode 8 or 9 must wrap its
	 * text again and reset scrollOffset.
	 */
	static String[] wrappedLines = null;
	/**
	 * Index of the first wrapped line shown; the handlers keep it between 0 and
	 * wrappedLines.length - 1 by wrapping around.
	 */
	static int scrollOffset = 0;
	
	/**
	 * True while the deputy-info button below the stats page is highlighted; while it is set, mode
	 * 0 ignores page keys and fire opens the deputy list.
	 */
	boolean detailOpen = false;
	/**
	 * Highlighted row in the deputy list, indexing hero.deputies.
	 */
	int itemIndex;
	/**
	 * Deputy picked from the list; while it is non-null, resetState, handleKeyScroll and
	 * confirmMenuAction act on it instead of hero.
	 */
	MonsterUnit compareHero;
	/**
	 * Sprite created for compareHero when it is picked.
	 */
	Animation comparePortrait;

	public MenuView(GameScreen cv) {
		gameCanvas = cv;
	}

	/**
	 * Sets each portrait's frame from the global tick, moving one frame every four ticks and
	 * wrapping at the frame count Animation reports for index 0. For example tick 37 with 4 frames
	 * gives 37 / 4 = 9 and 9 % 4 = 1. The deputy's frame is set only when both the deputy and its
	 * sprite exist.
	 */
	void animatePortraits() {
		hero.animTick = GameScreen.animTick2 / 4
				% Animation.getFrameCount(portrait, 0);
		if (compareHero != null && comparePortrait != null) {
			compareHero.animTick = GameScreen.animTick2 / 4
					% Animation.getFrameCount(comparePortrait, 0);
		}
	}


	/**
	 * Draws nothing unless the game is in the status state; in that state painting goes to
	 * paintByMode.
	 */
	void paint(Graphics g) {
		switch (GameScreen.state) {
		case GameScreen.STATE_STATUS: {
			paintByMode(g);
			break;
		}
		}
	}

	/**
	 * Lays out the mode 0 page: the hero header on top, a left panel two fifths of the width for
	 * the portrait, and a right panel with five stat rows, both stopping above a bottom button
	 * strip. On a 240-wide canvas the panels are 96 and 144 wide. The strip is 90 high on canvases
	 * taller than 300 and 40 high otherwise.
	 */
	void paintStats(Graphics g) {

		g.getColor();
		int charHeight = GameCanvas.font.getHeight();
		int headerHeight = paintHeroHeader(g, hero);

		int leftW = (GameScreen.canvas.getWidth() / 5) * 2;
		int rightW = (GameScreen.canvas.getWidth() - leftW);
		int contentH = GameScreen.canvas.getHeight() - headerHeight;

		int aLeft = 0;
		int iLeft = aLeft + leftW;
		int top = headerHeight;

		int buttonHeight;
		if (GameScreen.canvas.getHeight() > 300)
			buttonHeight = 45 * 2;
		else
			buttonHeight = 20 * 2;

		// 左侧区域：
		GameScreen.drawPanel(g, aLeft, top, leftW, contentH-buttonHeight, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);

		int aX = leftW / 2;
		if (aX < 2)
			aX = 2;
		// The portrait is anchored a third of the way down the content area plus 15, horizontally
		// centred in the left panel but never closer than 2 to the edge.
		int aY = top + contentH / 3 + 15;
		Animation.paint(portrait, g, aX, aY, hero.animFrame, hero.animTick,false);

		// 右侧区域：
		GameScreen.drawPanel(g, iLeft, top, rightW, contentH-buttonHeight, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);

		// Stat rows start 18 in and 10 down from the right panel's corner and are 15 apart.
		int textX = iLeft + 3 + 15;
		int textY = top + 3 + 7;
		int addRight = 0, addDown = 0;

		// Each row draws its label and value, then compares the current value with its max. Below
		// max shows the down-arrow tile and the shortfall, above max shows the cursor tile and the
		// excess, and equal shows nothing. For example attack 40 with maxAttack 50 gives diff -10,
		// so a down arrow and 10 appear after the value. The tile frame flips every three ticks.
		addRight = paintStatLabel(g, textX, textY, hero.attack, 1);
		int diff = (hero.attack - hero.maxAttack);
		if (diff < 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.downArrowImage, iLeft + 6 + addRight + 15, textY,
					7, 9, GameScreen.animTick2 / 3 % 2);
			GameScreen.drawNumber(g, (long) Math.abs(diff), iLeft + 6 + addRight + 8 + 15, textY);
		} else if (diff > 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.cursorImage, iLeft + 6 + addRight + 15, textY,
					7, 9, GameScreen.animTick2 / 3 % 2);
			GameScreen.drawNumber(g, (long) Math.abs(diff), iLeft + 6 + addRight + 8 + 15, textY);
		}

		// The same pattern repeats for intelligence (stat code 5), defense (2), agility (6) and
		// critical (7), each 15 lower.
		addRight = paintStatLabel(g, textX, textY + 15, hero.intelligence, 5);
		diff = (hero.intelligence - hero.maxIntelligence);
		if (diff < 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.downArrowImage, iLeft + 6 + addRight + 15, textY + 15,
					7, 9, GameScreen.animTick2 / 3 % 2);
			GameScreen.drawNumber(g, (long) Math.abs(diff), iLeft + 6 + addRight + 8 + 15, textY + 15);
		} else if (diff > 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.cursorImage, iLeft + 6 + addRight + 15, textY + 15,
					7, 9, GameScreen.animTick2 / 3 % 2);
			GameScreen.drawNumber(g, (long) Math.abs(diff), iLeft + 6 + addRight + 8 + 15, textY + 15);
		}

		addRight = paintStatLabel(g, textX, textY + 15 * 2, hero.defense, 2);
		diff = (hero.defense - hero.maxDefense);
		if (diff < 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.downArrowImage, iLeft + 6 + addRight + 15, textY + 15 * 2,
					7, 9, GameScreen.animTick2 / 3 % 2);
			GameScreen.drawNumber(g, (long) Math.abs(diff), iLeft + 6 + addRight + 8 + 15, textY + 15 * 2);
		} else if (diff > 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.cursorImage, iLeft + 6 + addRight + 15, textY + 15 * 2,
					7, 9, GameScreen.animTick2 / 3 % 2);
			GameScreen.drawNumber(g, (long) Math.abs(diff), iLeft + 6 + addRight + 8 + 15, textY + 15 * 2);
		}

		addRight = paintStatLabel(g, textX, textY + 15 * 3, hero.agility, 6);
		diff = (hero.agility - hero.maxAgility);
		if (diff < 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.downArrowImage, iLeft + 6 + addRight + 15, textY + 15 * 3,
					7, 9, GameScreen.animTick2 / 3 % 2);
			GameScreen.drawNumber(g, (long) Math.abs(diff), iLeft + 6 + addRight + 8 + 15, textY + 15 * 3);
		} else if (diff > 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.cursorImage, iLeft + 6 + addRight + 15, textY + 15 * 3,
					7, 9, GameScreen.animTick2 / 3 % 2);
			GameScreen.drawNumber(g, (long) Math.abs(diff), iLeft + 6 + addRight + 8 + 15, textY + 15 * 3);
		}

		addRight = paintStatLabel(g, textX, textY+15*4, hero.critical, 7);
		diff = (hero.critical - hero.maxCritical);
		if (diff < 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.downArrowImage, iLeft + 6 + addRight + 15, textY + 15 * 4, 7, 9, GameScreen.animTick2/3%2);
			GameScreen.drawNumber(g, (long)Math.abs(diff), iLeft + 6 + addRight + 8 + 15, textY + 15 * 4);
		}
		else if (diff > 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.cursorImage, iLeft + 6 + addRight + 15, textY + 15 * 4, 7, 9, GameScreen.animTick2/3%2);
			GameScreen.drawNumber(g, (long)Math.abs(diff), iLeft + 6 + addRight + 8 + 15, textY + 15 * 4);
		}

		// Resets the clip to the whole canvas before the full-width button strip and the edge
		// arrows are drawn.
		g.setClip(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());

		// 下方按钮区域：

		GameScreen.drawPanel(g, 0, headerHeight+contentH-buttonHeight,
				GameScreen.canvas.getWidth(), buttonHeight, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
		// The deputy-info text is centred in the strip. While detailOpen it is drawn with outline
		// colours and a cursor that bobs between 20 and 17 pixels left of the text; otherwise it
		// is plain text.
		String command = "副将信息";
		if (detailOpen) {
			Util.drawOutlinedStringFont(
					g,command,
					(GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(command)) >> 1,
					headerHeight + contentH-buttonHeight + ((buttonHeight - GameCanvas.font.getHeight()) >> 1),
					0xC0, 0xFC, 0xF1,
					0x3, 0x51, 0x43,
					GameCanvas.font, 0);
			g.drawImage(GameScreen.cursorImage2,
			(GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(command)) / 2
			- 20
			+ GameScreen.animTick2 / 6 % 2 * 3,
			headerHeight + contentH
			- buttonHeight
			+ ((buttonHeight - GameCanvas.font.getHeight()) >> 1)
			+ ((charHeight - GameScreen.cursorImage2.getHeight()) / 2), 0);

		} else
			Util.drawColoredText(GameScreen.canvas,g, command,
					(GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(command)) >> 1,
					headerHeight + contentH - buttonHeight
							+ ((buttonHeight - GameCanvas.font.getHeight()) >> 1), 0);

		g.setColor(0xff, 0x00, 0x00);
		int cx = 0;
		// Page arrows sit at the vertical middle of both edges and shift by one pixel with the
		// tick, and a scroll arrow sits at the bottom centre.
		int cy = (GameScreen.canvas.getHeight() - 14) >> 1;
		Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, cx
				+ GameScreen.animTick2 / 3 % 2, cy, 8, 14, 0);

		Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow,
				GameScreen.canvas.getWidth() - 8 - GameScreen.animTick2 / 3 % 2, cy, 8, 14, 1);

		Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow,
				(GameScreen.canvas.getWidth() - 14) / 2, GameScreen.canvas.getHeight() - 9
						+ (GameScreen.animTick2 / 3 % 2), 14, 8, 1);

		GameScreen.drawOverlay(g, true, true);
	}
	    /**
	     * Builds the mode 10 menu. Each hero.deputies entry is an int pair of monster id and
	     * serial, matched against gameCanvas.activeUnits to get a display name. The box is the
	     * widest name plus 50 wide and one font line per deputy plus 20 high, centred on the
	     * canvas, with itemIndex highlighted. For example three deputies with a 16-pixel font give
	     * 48 + 20 = 68 pixels of height.
	     */
	    public void paintDeputyList(final Graphics g) {
	        final int size = this.hero.deputies.size();
	        final String[] cmds = new String[size];
	        int w = 0;
	        int h = 0;
	        int dx = -1;
	        int dy = -1;
	        for (byte flag = 0; flag < size; ++flag) {
	        	final int[] info = (int[])this.hero.deputies.elementAt(flag);
	        	final int sort = info[0];
	        	final int level = info[1];
	            MonsterUnit hero = null;
	            String szMenu = null;
	            // The first active unit with equal monsterId and serial supplies the row's name.
	            for (int k = 0; k < this.gameCanvas.activeUnits.size(); ++k) {
	                hero = (MonsterUnit)this.gameCanvas.activeUnits.elementAt(k);
	                if (hero.monsterId == sort && hero.serial == level) {
	                    szMenu = this.gameCanvas.getUnitName(hero, true);
	                    break;
	                }
	            }
	            cmds[flag] = szMenu;
	            final int width = GameCanvas.font.stringWidth(szMenu);
	            if (width >= w) {
	                w = width;
	            }
	        }
	        h = cmds.length * GameCanvas.font.getHeight();
	        w += 50;
	        h += 10 * 2;
	        int x = (GameScreen.canvas.getWidth() - w) >> 1;
	        int y = (GameScreen.canvas.getHeight() - h) >> 1;
	        
	        this.gameCanvas.drawMenuBox(g, cmds, x, y, w, h, itemIndex, null);
	    }
	/**
	 * Draws the mode 11 page for compareHero. The layout follows paintStats, but the panels run to
	 * the bottom, there is no button strip and the portrait is anchored two thirds down. Nothing
	 * is drawn if no deputy has been chosen.
	 */
	public void paintComparison(Graphics g) {
		if (compareHero == null) {
			return;
		}

		GameCanvas.font.getHeight();
		int headerHeight = paintHeroHeader(g, compareHero);

		int leftW = (GameScreen.canvas.getWidth() / 5) * 2;
		int rightW = (GameScreen.canvas.getWidth() - leftW);
		int contentH = GameScreen.canvas.getHeight() - headerHeight;

		int aLeft = 0;
		int iLeft = aLeft + leftW;
		int top = headerHeight;

		// 左侧区域：
		GameScreen.drawPanel(g, aLeft, top, leftW, contentH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);

		int aX = leftW / 2;
		if (aX < 2)
			aX = 2;
		int aY = top + (contentH / 3) * 2;
		Animation.paint(comparePortrait, g, aX, aY, compareHero.animFrame,compareHero.animTick,false);

		// 右侧区域：
		GameScreen.drawPanel(g, iLeft, top, rightW, contentH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
		int textX = iLeft + 3 + 15;
		int textY = top + 3 + 7;
		int addRight = 0, addDown = 0;
		// Uses the same five stat rows and above-max or below-max markers as the stats page.
		addRight = paintStatLabel(g, textX, textY, compareHero.attack, 1);
		int diff = (compareHero.attack - compareHero.maxAttack);
		if (diff < 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.downArrowImage,
					iLeft + 6 + addRight + 15, textY, 7, 9,
					GameScreen.animTick2 / 3 % 2);
			GameScreen.drawNumber(g, (long) Math.abs(diff),
					iLeft + 6 + addRight + 8 + 15, textY);
		} else if (diff > 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.cursorImage,
					iLeft + 6 + addRight + 15, textY, 7, 9,
					GameScreen.animTick2 / 3 % 2);
			GameScreen.drawNumber(g, (long) Math.abs(diff),
					iLeft + 6 + addRight + 8 + 15, textY);
		}
		addRight = paintStatLabel(g, textX, textY + 15, compareHero.intelligence, 5);
		diff = (compareHero.intelligence - compareHero.maxIntelligence);
		if (diff < 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.downArrowImage,
					iLeft + 6 + addRight + 15, textY + 15, 7, 9,
					GameScreen.animTick2 / 3 % 2);
			GameScreen.drawNumber(g, (long) Math.abs(diff),
					iLeft + 6 + addRight + 8 + 15, textY + 15);
		} else if (diff > 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.cursorImage,
					iLeft + 6 + addRight + 15, textY + 15, 7, 9,
					GameScreen.animTick2 / 3 % 2);

			GameScreen.drawNumber(g, (long) Math.abs(diff),
					iLeft + 6 + addRight + 8 + 15, textY + 15);
		}
		addRight = paintStatLabel(g, textX, textY + 15 * 2, compareHero.defense, 2);
		diff = (compareHero.defense - compareHero.maxDefense);
		if (diff < 0) {

			Util.drawTiled(GameScreen.canvas, g, GameScreen.downArrowImage,
					iLeft + 6 + addRight + 15, textY + 15 * 2, 7, 9,
					GameScreen.animTick2 / 3 % 2);

			GameScreen.drawNumber(g, (long) Math.abs(diff),
					iLeft + 6 + addRight + 8 + 15, textY + 15 * 2);
		} else if (diff > 0) {

			Util.drawTiled(GameScreen.canvas, g, GameScreen.cursorImage,
					iLeft + 6 + addRight + 15, textY + 15 * 2, 7, 9,
					GameScreen.animTick2 / 3 % 2);

			GameScreen.drawNumber(g, (long) Math.abs(diff),
					iLeft + 6 + addRight + 8 + 15, textY + 15 * 2);
		}

		addRight = paintStatLabel(g, textX, textY + 15 * 3,
				compareHero.agility, 6);
		diff = (compareHero.agility - compareHero.maxAgility);
		if (diff < 0) {

			Util.drawTiled(GameScreen.canvas, g, GameScreen.downArrowImage,
					iLeft + 6 + addRight + 15, textY + 15 * 3, 7, 9,
					GameScreen.animTick2 / 3 % 2);

			GameScreen.drawNumber(g, (long) Math.abs(diff),
					iLeft + 6 + addRight + 8 + 15, textY + 15 * 3);
		} else if (diff > 0) {

			Util.drawTiled(GameScreen.canvas, g, GameScreen.cursorImage,
					iLeft + 6 + addRight + 15, textY + 15 * 3, 7, 9,
					GameScreen.animTick2 / 3 % 2);

			GameScreen.drawNumber(g, (long) Math.abs(diff),
					iLeft + 6 + addRight + 8 + 15, textY + 15 * 3);
		}


		addRight = paintStatLabel(g, textX, textY + 15 * 4,
				compareHero.critical, 7);
		diff = (compareHero.critical - compareHero.maxCritical);
		if (diff < 0) {

			Util.drawTiled(GameScreen.canvas, g, GameScreen.downArrowImage,
					iLeft + 6 + addRight + 15, textY + 15 * 4, 7, 9,
					GameScreen.animTick2 / 3 % 2);

			GameScreen.drawNumber(g, (long) Math.abs(diff),
					iLeft + 6 + addRight + 8 + 15, textY + 15 * 4);
		} else if (diff > 0) {

			Util.drawTiled(GameScreen.canvas, g, GameScreen.cursorImage,
					iLeft + 6 + addRight + 15, textY + 15 * 4, 7, 9,
					GameScreen.animTick2 / 3 % 2);

			GameScreen.drawNumber(g, (long) Math.abs(diff),
					iLeft + 6 + addRight + 8 + 15, textY + 15 * 4);
		}
		
		// Only the two side page arrows are drawn on this page.
		Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow,
				0 + GameScreen.animTick2 / 3 % 2,
				(GameScreen.canvas.getHeight() - 14) >> 1, 8, 14, 0);

		Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow,
				GameScreen.canvas.getWidth() - 8 - GameScreen.animTick2 / 3 % 2,
				(GameScreen.canvas.getHeight() - 14) >> 1, 8, 14, 1);

		GameScreen.drawOverlay(g, true, true);
	}

	/**
	 * Drops the shown hero, releases item images and then requests garbage collection. The
	 * portrait sprite is cleared and dropped only when gameCanvas.buildings is null; otherwise the
	 * field keeps its reference.
	 */
	void clearSelection() {
		if (gameCanvas.buildings == null) {
			Animation.clear(portrait);
			portrait = null;
		}

		hero = null;
		ItemConfig.releaseImages();
		System.gc();
	}

	/**
	 * Draws the header panel, four font lines tall, for any unit and returns that height so
	 * callers can place their content below it. Row one holds the name and a growth label for
	 * growthClass 0, 1 or 2; other values show no label. Row two holds the HP pair and then the
	 * level, and row three the MP pair and then an experience bar. The previous colour is restored
	 * before returning.
	 */
	int paintHeroHeader(Graphics g, MonsterUnit unit) {
		int oldColor = g.getColor();
		int width = GameScreen.canvas.getWidth();
		int height = GameCanvas.font.getHeight();
		int headerHeight = (height) * 4;
		int gap = 18;
		int x = 0;
		int y = 0;
		GameScreen.drawPanel(g, x, y, width, headerHeight, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
		x += gap;
		y += 10;
		g.setColor(255, 255, 255);
		String name = gameCanvas.getUnitName(unit, true);
		Util.drawColoredText(GameScreen.canvas,g, name, x, y, 0);
		int nameWidth = GameCanvas.font.stringWidth(name);
		// The growth label starts 10 pixels past the name width plus twice the 18-pixel gap.
		nameWidth += gap * 2;
		MonsterUnit.getRace(unit.monsterId, gameCanvas);
		switch (unit.growthClass) {
		case 0: {

			Util.drawOutlinedStringFont(g,"低成长",x + nameWidth + 10, y,0xF6, 0xFD, 0xEC,0x30, 0x44, 0x16, GameCanvas.font,0);
			break;
		}
		case 1: {

			Util.drawOutlinedStringFont(g,"中成长",x + nameWidth + 10, y,0xE3, 0xFE, 0xC0,0x30, 0x44, 0x16, GameCanvas.font,0);
			break;
		}
		case 2: {

			Util.drawOutlinedStringFont(g,"高成长",x + nameWidth + 10, y,0xD2, 0xFC, 0x9B,0x30, 0x44, 0x16, GameCanvas.font,0);
			break;
		}
		}
		g.setColor(255, 255, 255);

		int width1 = paintStatLine(g, x, y + height, unit.hpMax, unit.hp, true);

		GameScreen.drawNumber(g, unit.level, x + 5 + width1, y + height);

		int width2 = paintStatLine(g, x, y + height * 2, unit.mpMax, unit.mp,false);
		gameCanvas.paintStatBar(g, x + 5 + width2, y + height * 2,
				unit.exp, unit.expToNextLevel);

		g.setColor(oldColor);

		return headerHeight;
	}

	/**
	 * Draws a label frame (0 when up is true, 1 otherwise), the current value, frame 10 of the
	 * digit strip and the maximum. It returns the width used so the caller can append more,
	 * computed as 30 plus the current value's drawn width plus 6 plus the maximum's drawn width.
	 */
	static int paintStatLine(Graphics g, int x, int y, int statMax, int statValue,
			boolean up) {
		int aX = 0;

		Util.drawTiled(GameScreen.canvas, g, GameScreen.letterImage, x, y, 27, 14, up ? 0 : 1);
		aX += 29 + 1;
		aX += GameScreen.drawNumber(g, statValue, x + aX, y + 2);
		Util.drawTiled(GameScreen.canvas, g, GameScreen.digitImage, x + aX, y + 1, 6, 9, 10);
		aX += 5 + 1;
		aX += GameScreen.drawNumber(g, statMax, x + aX, y + 2);

		return aX;
	}

	/**
	 * Draws the skill and equipment page of a unit for modes 1, 2, 12 and 13: the header, a skill
	 * list in the upper part and paintEquipment below it. The list scrolls so the cursor stays
	 * visible, and arrows show when rows are hidden above or below.
	 */
	void paintSkills(Graphics g, MonsterUnit aHero) {
		int oldColor = g.getColor();
		int charHeight = GameCanvas.font.getHeight();

		int headerHeight = paintHeroHeader(g, aHero);
		int contentH = GameScreen.canvas.getHeight() - headerHeight;
		g.setColor(0xff, 0xff, 0xff);
		int totalSkills = gameCanvas.countValidSkills(aHero);
		int totalH = contentH;
		// equipTopsnapshot is two thirds of contentH; the skill panel is drawn contentH - equipTop
		// tall and paintEquipment receives equipTop.
		int equipTop = contentH / 3 * 2;

		GameScreen.drawPanel(g, 0, headerHeight, GameScreen.canvas.getWidth(), contentH - equipTop, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);

		if (totalSkills > 0) {
			int top = 0, bottom = 0, skillIndex;
			// The visible row count is contentH divided by the font height, capped at the number
			// of skills.
			int paintCount = totalH / charHeight;
			paintCount = totalSkills > paintCount ? paintCount : totalSkills;
			// In equipment modes, or while the cursor is inside the first window, the list starts
			// at 0; otherwise it starts where the cursor becomes the last visible row. For example
			// 5 visible rows and cursor 7 give top 3 and bottom min(8, totalSkills).
			if (cursor < paintCount || mode == 2 || mode == 13) {
				top = 0;
				bottom = (top + paintCount) < totalSkills ? (top + paintCount) : totalSkills;
			} else {
				top = cursor - (paintCount - 1);
				bottom = (top + paintCount) < totalSkills ? (top + paintCount) : totalSkills;
			}
			int sx = 0, sy = 10 + headerHeight;
			for (skillIndex = top; skillIndex < bottom; skillIndex++) {
				final int skillId = aHero.actionSlots[skillIndex][0];
				// The row cursor is drawn only in skill modes 1 and 12, bobbing 3 pixels every six
				// ticks.
				if (cursor == skillIndex && (mode == 1 || mode == 12)) {
					g.drawImage(GameScreen.cursorImage2, sx + GameScreen.animTick2 / 6 % 2 * 3,
							sy + ((charHeight - GameScreen.cursorImage2.getHeight()) / 2), 0);
				}
				sx = 0;
				// The row text joins the skill title, the cost word and the energy cost of the
				// skill id held in the slot's first element.
				String skillTitle = EffectPlayer.fetchTitle(skillId, gameCanvas)
						+ " 消耗 " +  EffectPlayer.fetchEnergyCost(aHero.actionSlots[skillIndex][0], gameCanvas);

				g.setColor(255, 255, 255);
				Util.drawColoredText(GameScreen.canvas,g, skillTitle, sx + 30 + 20, sy, 0);

				sy += charHeight;
			}
			if (top > 0) {
				Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow,
						(GameScreen.canvas.getWidth() - 14) >> 1, headerHeight - 6
								- (GameScreen.animTick2 / 6 % 2) * 2, 14, 8, 0);
			}

			if (bottom < totalSkills) {
				Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow,
						(GameScreen.canvas.getWidth() - 14) >> 1, headerHeight + totalH
								- (GameScreen.animTick2 / 6 % 2) * 2, 14, 8, 1);
			}
		} else {
			// With no valid skills, a centred notice takes the place of the list.
			String statusMsg = "无特技";
			Util.drawColoredText(GameScreen.canvas,g, statusMsg,
					(GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(statusMsg)) >> 1, 20
							+ headerHeight, 0);
		}

		// 装备详细
		paintEquipment(g, equipTop, aHero);

		// These two arrows are drawn on every call, at the header's lower edge and at the canvas
		// bottom.
		Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow,
				(GameScreen.canvas.getWidth() - 14) / 2, headerHeight - 9
						+ GameScreen.animTick2 / 3 % 2, 14, 8, 0);
		Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow,
				(GameScreen.canvas.getWidth() - 14) / 2, GameScreen.canvas.getHeight() - 9
						+ GameScreen.animTick2 / 3 % 2, 14, 8, 1);

		GameScreen.drawOverlay(g, true, true);
		g.setColor(oldColor);
	}

	/**
	 * Lists the weapon and then one row per entry of equipTypeIds, each showing an icon, frame,
	 * coloured title and use count, or an empty-slot notice. It redraws the header to learn its
	 * height, then places its panel at header height plus half of top and runs it to the bottom of
	 * the canvas.
	 */
	void paintEquipment(Graphics g, int top, MonsterUnit aHero) {

		int oldColor = g.getColor();
		int charHeight = GameCanvas.font.getHeight();
		int headerHeight = paintHeroHeader(g, aHero);

		int height = GameScreen.canvas.getHeight() - headerHeight - top / 2;
		int y = headerHeight + top / 2;
		GameScreen.drawPanel(g, 0, y,  GameScreen.canvas.getWidth(), height, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);

		g.setColor(255, 255, 255);

		int x = 20;
		y +=  10;
		MonsterUnit unit = aHero;

		String stringValue = "武器：";
		Util.drawColoredText(GameScreen.canvas,g, stringValue, x, y, 0);

		x += 5;
		x += GameCanvas.font.stringWidth("武器:");
		int apx = x;

		if (unit.weapon != null) {
			int itemId = unit.weapon.itemId;
			Util.drawTiled(GameScreen.canvas, g, ItemConfig.loadItemImage(itemId, gameCanvas),
					apx, y, 16, 16, ItemConfig.getIconIndex(itemId,gameCanvas));

			g.drawImage(gameCanvas.itemFrameImage, apx, y, 0);
			apx += 16 + 2;
			int[] color = ItemConfig.getNameColor(itemId, gameCanvas);
			Util.drawOutlinedStringFont(g,ItemConfig.getItemTitle(
					unit.weapon, unit.weapon.itemId,gameCanvas), apx, y, color[0],
					color[1], color[2], 0x17, 0, 0x3e,GameCanvas.font, 0);

			g.setColor(255, 255, 255);

			apx += 5;
			apx += GameCanvas.font.stringWidth(ItemConfig.getItemTitle(
					unit.weapon,unit.weapon.itemId,gameCanvas));
			// The (charHeight - 12) / 2 offset centres a 12-high number vertically within a text
			// line.
			GameScreen.drawNumber(g, (long) unit.weapon.useCount, apx,
					y + (charHeight - 12) / 2);

		} else {
			Util.drawColoredText(GameScreen.canvas,g, "无装备", apx, y, 0);
		}


		int i ;int slot ;
		for (i = 0; i < unit.equipTypeIds.length; i++) {
			x = 20;
			y += charHeight;

			stringValue = ItemConfig.getTypeName(unit.equipTypeIds[i])+ "：";
			Util.drawColoredText(GameScreen.canvas,g, stringValue, x, y, 0);
			x += 5;
			x += GameCanvas.font.stringWidth(ItemConfig.getTypeName(unit.equipTypeIds[i]) + ":");
			apx = x;
			// Maps the row's equipment type to the unit's slot index before equipment is read.
			slot = MonsterUnit.indexOfEquipSlot(unit, unit.equipTypeIds[i]);
			if (unit.equipment[slot] != null) {
				int itemId = unit.equipment[slot].itemId;
				Util.drawTiled(GameScreen.canvas, g, ItemConfig.loadItemImage(itemId, gameCanvas),
						apx, y, 16, 16, ItemConfig.getIconIndex(itemId, gameCanvas));

				g.drawImage(gameCanvas.itemFrameImage, apx, y, 0);
				apx += 16 + 2;
				int[] color = ItemConfig.getNameColor(itemId, gameCanvas);
				Util.drawOutlinedStringFont(g,
						ItemConfig.getItemTitle(unit.equipment[slot],unit.equipment[slot].itemId,gameCanvas),
						apx, y, color[0], color[1], color[2], 0x17, 0,0x3e,
						GameCanvas.font, 0);

				g.setColor(255, 255, 255);

				apx += 5;
				apx += GameCanvas.font.stringWidth(ItemConfig.getItemTitle(
						unit.equipment[slot],unit.equipment[slot].itemId,gameCanvas));
				GameScreen.drawNumber(g, (long) unit.equipment[slot].useCount, apx, y
								+ (charHeight - 12) / 2);

			} else {
				Util.drawColoredText(GameScreen.canvas,
						g, "无装备", apx, y, 0);
			}

		}

		// The row cursor appears only in equipment modes 2 and 13, one font line lower per cursor
		// step, starting 10 below the panel top.
		if (mode == 2 || mode == 13) {
			g.drawImage(GameScreen.cursorImage2, 3 + GameScreen.animTick2 / 3 % 2,
					headerHeight + top / 2 + 10 + (cursor * charHeight), 0);

		}

		GameScreen.drawOverlay(g, true, true);
		g.setColor(oldColor);
	}

	/**
	 * Chooses the painter for the current mode. Modes 1 and 2 use paintSkills with hero, and 12
	 * and 13 use it with compareHero. Mode 8 receives compareHero, and paintDescription falls back
	 * to hero when that is null.
	 */
	void paintByMode(Graphics g) {
		switch (mode) {
		case 0: { // 状态
			paintStats(g);
			break;
		}

		case 8: { // 描述
			paintDescription(g, compareHero);

			break;
		}
		case 9: { // 道具菜单

			paintActionMenu(g);

			break;
		}
		case 10: {

			paintDeputyList(g);
			break;
		}
		case 11: { // 对照
			paintComparison(g);
			break;

		}
		case 12: // 对方特技
		case 13: { // 对方装备
			paintSkills(g, compareHero);
			break;

		}
		case 1: // 我方特技
		case 2: { // 我方装备
			paintSkills(g, hero);
			break;

		}
		}

	}

	/**
	 * Shows the intro text of the skill at cursor in a centred panel three lines plus 20 tall and
	 * 10 narrower than the canvas. Text is wrapped to canvas width minus 34 only when wrappedLines
	 * is null, so handlers must null it whenever the skill changes. Left and right arrows appear
	 * while scrollOffset can still move in that direction.
	 */
	void paintDescription(Graphics g, MonsterUnit aHero) {
		int charHeight = GameCanvas.font.getHeight();
		int width = GameScreen.canvas.getWidth() - 10;
		int height = charHeight * 3 + 10 + 10;
		int x = (GameScreen.canvas.getWidth() - width) >> 1;
		int y = (GameScreen.canvas.getHeight() - height) >> 1;
		int _top = y - 20;
		GameScreen.drawPanel(g, x, y, width, height, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
		final int oldColor = g.getColor();
		g.setColor(255, 255, 255);
		String szExplain = "";
		if (aHero == null) {
			aHero = hero;
		}
		if (wrappedLines == null) {
			wrappedLines = Util.wrapText(EffectPlayer.fetchIntro(aHero.actionSlots[this.cursor][0], gameCanvas), 
					GameScreen.canvas.getWidth() - 34, GameScreen.canvas);
			scrollOffset = 0; // 重置滚动位置
		}
		if (scrollOffset > 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow,
					x + 0 + GameScreen.animTick2 / 4 % 2*2, y+ (height - GameScreen.pageArrow.getHeight() >> 1), 8, 14, 0);
		}
		if (scrollOffset < wrappedLines.length - 1) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow,
					GameScreen.canvas.getWidth() - 8 - GameScreen.animTick2 / 4 % 2*2, y+ (height - GameScreen.pageArrow.getHeight() >> 1), 8, 14, 1);
		}
		// 绘制文本（每行文本绘制在面板内）
		int lineHeight = charHeight;
		// Counts the lines that fit after 3 pixels of padding; the leftover pixels are split above
		// the text. With a 16-pixel font the panel is 68 high, and 65 / 16 gives 4 lines with 1
		// spare pixel.
		int visibleLines = (height-3) / lineHeight; // 可显示的行数
		int extraSpace = height-3 - (visibleLines * lineHeight);
		int paddingTop = 3;
		int ox =  x;
		int oy =  y + paddingTop;
		for (int i = 0; i < visibleLines; i++) {
			// Rows past the last wrapped line are skipped, so the last page may be partly empty.
			if (scrollOffset + i < wrappedLines.length) {
				Util.drawColoredText(GameScreen.canvas, g, wrappedLines[scrollOffset + i], ox + 14, oy +3
						+ i * lineHeight + extraSpace/2, 0);
			}
		}

		g.setColor(oldColor);

		GameScreen.drawOverlay(g, true, true);
	}

	/**
	 * Draws the mode 9 view: a centred box of menuItems with subCursor highlighted, sized from the
	 * first item's width plus 40. Below it is a 40-pixel bottom panel with the wrapped intro of
	 * equipItem. That panel fits (40 - 3) / font height lines, for example 2 lines and 5 spare
	 * pixels with a 16-pixel font.
	 */
	void paintActionMenu(Graphics g) {

		int charHeight = GameCanvas.font.getHeight();
		int width = GameCanvas.font.stringWidth(menuItems[0]) + 5 * 8;
		int height = charHeight * menuItems.length + 10 + 10;
		int x = (GameScreen.canvas.getWidth() - width) >> 1;
		int padding = 40;
		int y = (GameScreen.canvas.getHeight() - padding - height) >> 1;

		gameCanvas.drawMenuBox(g, menuItems, x, y, width, height, subCursor, null);

		// 底部说明面板
		GameScreen.drawPanel(g, 0, GameScreen.canvas.getHeight() - padding, GameScreen.canvas.getWidth(),
				padding, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
		// As in paintDescription, wrapping happens only when wrappedLines is null and resets
		// scrollOffset.
		if (wrappedLines == null) {
			wrappedLines = Util.wrapText(
					ItemConfig.getItemIntro(equipItem, equipItem.itemId,gameCanvas),
					GameScreen.canvas.getWidth() - 34, GameScreen.canvas);
			scrollOffset = 0; // 重置滚动位置
		}
		if (scrollOffset > 0) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow,
					5 + GameScreen.animTick2 / 4 % 2*2, GameScreen.canvas.getHeight() - padding + (padding - GameScreen.pageArrow.getHeight() >> 1), 8, 14, 0);
		}
		if (scrollOffset < wrappedLines.length - 1) {
			Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow,
					GameScreen.canvas.getWidth() - 3 - GameScreen.animTick2 / 4 % 2*2, GameScreen.canvas.getHeight() - padding + (padding - GameScreen.pageArrow.getHeight() >> 1), 8, 14, 1);
		}
		// 绘制文本（每行文本绘制在面板内）
		int lineHeight = charHeight;
		int visibleLines = (padding-3) / lineHeight; // 可显示的行数
		int extraSpace = padding-3 - (visibleLines * lineHeight);
		int ox =  5;
		int oy =  GameScreen.canvas.getHeight() - padding;
		g.setColor(255, 255, 255);
		for (int i = 0; i < visibleLines; i++) {
			if (scrollOffset + i < wrappedLines.length) {
				Util.drawColoredText(GameScreen.canvas, g, wrappedLines[scrollOffset + i], ox + 14, oy +3
						+ i * lineHeight + extraSpace/2, 0);
			}
		}

	}

	/**
	 * Maps a stat code to its frame in the label strip (1 to 2, 2 to 4, 4 to 1, 5 to 3, 6 to 5, 7
	 * to 6, 10 to 0, and 0 for any other code), then draws the label and the value. It returns 29
	 * plus the value's drawn width so callers can place arrows after it.
	 */
	static int paintStatLabel(Graphics g, int x, int y, int value, int deputy) {
		int len = 0;
		int index = 0;
		// 属性编号对应的标签图帧
		switch (deputy) {
		case 1:
			index = 2;
			break;
		case 2:
			index = 4;
			break;
		case 4:
			index = 1;
			break;
		case 5:
			index = 3;
			break;
		case 6:
			index = 5;
			break;
		case 7:

			index = 6;
			break;
		case 10:

			index = 0;
			break;
		}
		int v ;
		Util.drawTiled(GameScreen.canvas, g, GameScreen.letterImage, x, y, 27, 14, index);
		len += 27 + 2;
		v = GameScreen.drawNumber(g, value, x + len, y + 2);
		len += v;
		return len;
	}

	/**
	 * Keys for mode 0. Codes 54/-4 and 52/-3 step through pages 0, 1 and 2 with wraparound and
	 * reset cursor, unless the button is highlighted. Codes 56/-2 highlight the deputy-info button
	 * and 50/-1 clear it. Fire opens the deputy list when the button is highlighted and closes the
	 * status screen otherwise. Code -7 first clears the highlight and closes the screen only when
	 * no highlight is set.
	 */
	void handleKeyDetail(int theAction) {
		switch (theAction) {
		case -7: {
			if (detailOpen) {
				detailOpen = false;
				break;
			}
			gameCanvas.closeUnitStatus();
			break;
		}
		case -6:
		case -5:
		case 53: {
			if (detailOpen) {
				tryOpenList();
				break;
			}
			gameCanvas.closeUnitStatus();
			break;
		}
		case -4:
		case 54: {
			if (detailOpen)
				break;
			mode++;
			if (mode >= 3)
				mode = 0;
			cursor = 0;
			break;
		}
		case -3:
		case 52: {
			if (detailOpen)
				break;
			mode--;
			if (mode < 0)
				mode = 2;
			cursor = 0;
			break;
		}
		case -2:
		case 56: {
			if (!detailOpen) {
				detailOpen = true;
			}
			break;
		}
		case -1:
		case 50: {
			if (detailOpen) {
				detailOpen = false;
			}
			break;
		}
		}

	}

	/**
	 * Keys for mode 12. Codes 56/-2 step through the deputy's skills and, past the last one, move
	 * to its equipment page (mode 13) at row 0; 50/-1 wrap to the last skill. Fire opens the
	 * description with fresh wrapping, or returns to the list when there are no skills, as -7
	 * does. Both page keys land on 11: 12 + 1 = 13 counts as past the end, and 12 - 1 = 11.
	 */
	public void handleKeyDeputySkills(int theAction) {
		int total = gameCanvas.countValidSkills(compareHero);
		switch (theAction) {
		case -7: {
			mode = 10;
			break;
		}
		case -6:
		case -5:
		case 53: {
			if (total <= 0) {
				mode = 10;
				break;
			}
			mode = 8;
			wrappedLines = null;
			break;
		}
		case -4:
		case 54: {
			mode++;
			if (mode >= 13)
				mode = 11;
			cursor = 0;
			break;
		}
		case -3:
		case 52: {
			mode--;
			if (mode < 11)
				mode = 13;
			cursor = 0;
			break;
		}
		case -2:
		case 56: {
			if (total == 0) {
				break;
			}
			cursor++;
			if (cursor >= total) {
				cursor = 0;
				mode = 13;
			}
			break;
		}
		case -1:
		case 50: {
			if (total == 0) {
				break;
			}
			cursor--;
			if (cursor < 0)
				cursor = total - 1;
			break;
		}
		}
	}

	/**
	 * Keys for mode 1. Codes 56/-2 step through skills and, past the last one, move to the
	 * equipment page at row 0; 50/-1 wrap to the last skill. Fire opens the description, or closes
	 * the screen when there are no skills. Both page keys land on mode 0: 1 + 1 = 2 wraps to 0,
	 * and 1 - 1 = 0 stays.
	 */
	void handleKeyHeroSkills(int theAction) {
		int total = gameCanvas.countValidSkills(hero);
		switch (theAction) {
		case -7: {
			gameCanvas.closeUnitStatus();
			break;
		}
		case -6:
		case -5:
		case 53: {
			if (total <= 0) {
				gameCanvas.closeUnitStatus();
				break;
			}
			mode = 8;
			wrappedLines = null;
			break;
		}
		case -4:
		case 54: {
			mode++;
			if (mode >= 2)
				mode = 0;
			cursor = 0;
			break;
		}
		case -3:
		case 52: {
			mode--;
			if (mode < 0)
				mode = 1;
			cursor = 0;
			break;
		}
		case -2:
		case 56: {
			if (total == 0) {
				break;
			}
			cursor++;
			if (cursor >= total) {
				cursor = 0;
				mode = 2;
			}
			break;
		}
		case -1:
		case 50: {
			if (total == 0) {
				break;
			}
			cursor--;
			if (cursor < 0)
				cursor = total - 1;
			break;
		}
		}

	}

	/**
	 * Stores the item and builds the mode 9 commands: unequip, then drop only when the item's
	 * ItemConfig.itemTypes entry is droppable, then back. These labels are the exact strings
	 * confirmMenuAction compares against. subCursor is reset by the slot selectors before they
	 * call this method, not here.
	 */
	void openEquipMenu(ItemConfig item) {
		equipItem = item;
		Vector commands = new Vector();
		int limit = 0;
		commands.addElement("卸下装备");
		limit = ItemConfig.getTypeIndex(item.itemId, gameCanvas);
		// 可丢弃的装备才提供丢弃选项
		if (ItemConfig.itemTypes[limit].isDroppable) {
			commands.addElement("丢弃装备");
		}
		commands.addElement("返回");

		menuItems = new String[commands.size()];
		commands.copyInto(menuItems);
		commands.removeAllElements();
		commands = null;
		mode = 9;

	}

	/**
	 * Opens the item menu for the hero row under the cursor. Row 0 reads weapon and row n reads
	 * equipment[n - 1] directly; an empty slot leaves the mode unchanged.
	 */
	void selectEquipSlot() {
		subCursor = 0;

		ItemConfig item = null;

		switch (cursor) {
		case 0:
			item = hero.weapon;
			break;
		default:
			item = hero.equipment[cursor - 1];
		}

		if (item != null) {
			openEquipMenu(item);
		}
	}

	/**
	 * Works like selectEquipSlot but reads compareHero, so confirmMenuAction later acts on the
	 * deputy.
	 */
	void selectCompareSlot() {
		subCursor = 0;

		ItemConfig item = null;

		switch (cursor) {
		case 0:
			item = compareHero.weapon;
			break;
		default:
			item = compareHero.equipment[cursor - 1];
		}

		if (item != null) {
			openEquipMenu(item);
		}
	}

	/**
	 * Keys for mode 13. Codes 56/-2 cycle rows 0 to equipTypeIds.length, one more than the type
	 * count so the weapon row is included; 50/-1 at row 0 step back to mode 12. Both page keys
	 * also give mode 12. Fire opens the item menu for the row, and -7 returns to the deputy list.
	 */
	public void handleKeyDeputyEquip(int theAction) {
		switch (theAction) {
		case -7: {
			mode = 10;
			break;
		}
		case -6:
		case -5:
		case 53: {
			selectCompareSlot();
			break;
		}
		case -4:
		case 54: {
			mode--;
			cursor = 0;
			break;
		}
		case -3:
		case 52: {
			mode--;
			if (mode < 11)
				mode = 13;
			cursor = 0;
			break;
		}
		case -2:
		case 56: {
			cursor++;
			if (cursor >= compareHero.equipTypeIds.length + 1)
				cursor = 0;
			break;
		}
		case -1:
		case 50: {
			cursor--;
			if (cursor < 0) {
				cursor = 0;
				mode--;
			}
			break;
		}
		}
	}

	/**
	 * Keys for mode 2, mirroring handleKeyDeputyEquip for hero. Both page keys and 50/-1 at row 0
	 * lead to mode 1, and -7 closes the status screen.
	 */
	void handleKeyHeroEquip(int theAction) {
		switch (theAction) {
		case -7: {
			gameCanvas.closeUnitStatus();
			break;
		}
		case -6:
		case -5:
		case 53: {
			selectEquipSlot();
			break;
		}
		case -4:
		case 54: {
			mode--;
			cursor = 0;
			break;
		}
		case -3:
		case 52: {
			mode--;
			if (mode < 0)
				mode = 2;
			cursor = 0;
			break;
		}
		case -2:
		case 56: {
			cursor++;
			if (cursor >= hero.equipTypeIds.length + 1)
				cursor = 0;
			break;
		}
		case -1:
		case 50: {
			cursor--;
			if (cursor < 0) {
				cursor = 0;
				mode--;
			}
			break;
		}
		}

	}

	/**
	 * Sends a key code to the handler for the current mode, matching the cases in paintByMode so
	 * each page answers its own keys.
	 */
	void handleKey(int theAction) {
		switch (mode) {
			case 0: {
				handleKeyDetail(theAction);
				break;
			}
			case 8: {
				handleKeyScroll(theAction);
				break;
			}
			case 9: {
				handleKeyMenu(theAction);
				break;
			}
			case 2: {
				handleKeyHeroEquip(theAction);
				break;
			}
			case 1: {
				handleKeyHeroSkills(theAction);
				break;
			}
			case 10:
				this.handleKeyDeputyList(theAction);
				break;
			case 11:
				this.handleKeyPreview(theAction);
				break;
			case 12: {
				handleKeyDeputySkills(theAction);
				break;
			}
			case 13: {
				handleKeyDeputyEquip(theAction);
				break;
			}

		}
	}
	/**
	 * Keys for mode 11. Right or down codes move to mode 12, and left or up codes wrap to 13; each
	 * resets cursor. Code -7 drops the chosen deputy and its sprite and returns to the list.
	 */
	public void handleKeyPreview(int action) {
		switch (action) {
			case -7: {
				this.compareHero = null;
				this.comparePortrait = null;
				this.mode = 10;
				break;
			}
			case -4:
			case -2:
			case 54:
			case 56: {
				++this.mode;
				if (this.mode >= 14) {
					this.mode = 11;
				}
				this.cursor = 0;
				break;
			}
			case -3:
			case -1:
			case 50:
			case 52: {
				--this.mode;
				if (this.mode < 11) {
					this.mode = 13;
				}
				this.cursor = 0;
				break;
			}
		}
	}
	/**
	 * Keys for mode 10. Direction codes move itemIndex with wraparound over hero.deputies, and -7
	 * returns to stats and drops compareHero. Fire finds the active unit whose monsterId and
	 * serial match the selected entry, makes it compareHero with a newly created sprite and opens
	 * mode 11.
	 */
	public void handleKeyDeputyList(final int action) {
		final int total = this.hero.deputies.size();
		switch (action) {
			case -7: {
				this.mode = 0;
				this.compareHero = null;
				break;
			}
			case -4:
			case 54:
			case -2:
			case 56: {
				++this.itemIndex;
				if (this.itemIndex > total - 1) {
					this.itemIndex = 0;
					break;
				}
				break;
			}
			case -3:
			case 52:
			case -1:
			case 50: {
				--this.itemIndex;
				if (this.itemIndex < 0) {
					this.itemIndex = total - 1;
					break;
				}
				break;
			}
			case 53:
			case -6:
			case -5: {
				this.mode = 11;
				final int[] info = (int[])this.hero.deputies.elementAt(this.itemIndex);
				final int sort = info[0];
				final int level = info[1];
				for (byte flag = 0; flag < this.gameCanvas.activeUnits.size(); ++flag) {
					final MonsterUnit npc = (MonsterUnit)this.gameCanvas.activeUnits.elementAt(flag);
					if (npc.monsterId == sort && npc.serial == level) {
						this.compareHero = npc;
						break;
					}
				}
				this.comparePortrait = MonsterUnit.createSprite(this.compareHero.monsterId, this.gameCanvas);
				break;
			}
		}
	}
	/**
	 * Closes the item menu and its text and returns to the equipment page of the unit on show: 13
	 * when a deputy is chosen, 2 otherwise.
	 */
	void resetState() {
		menuItems = null;
		equipItem = null;
		wrappedLines  = null;
		mode = compareHero != null ? 13 : 2;
	}

	/**
	 * Keys for mode 8. Fire or -7 returns to the skill page of the unit on show and nulls
	 * wrappedLines so the next text is wrapped again. Codes 54/-4 and 52/-3 scroll one line with
	 * wraparound; with 3 lines, offset 2 plus one gives 3, which wraps to 0.
	 */
	void handleKeyScroll(int theAction) {
		switch (theAction) {
			case -7:
			case -6:
			case -5:
			case 53: {
				if (compareHero != null)
					mode = 12;
				else
					mode = 1;
				wrappedLines = null;
				break;
			}
			case -4:
			case 54: {
				scrollOffset++; // 向下滚动
				if (scrollOffset >= wrappedLines.length) {
					scrollOffset = 0;
				}
				break;
			}
			case -3:
			case 52: {
				scrollOffset--; // 向上滚动
				if (scrollOffset < 0) {
					scrollOffset = wrappedLines.length - 1;
				}
				break;
			}
		}
	}

	/**
	 * Keys for mode 9. Codes 56/-2 and 50/-1 move subCursor with wraparound over menuItems, and
	 * 54/-4 and 52/-3 scroll the intro text as handleKeyScroll does. Fire runs the selected
	 * command, and -7 leaves as the back command does.
	 */
	void handleKeyMenu(int theAction) {
		switch (theAction) {
			case -7: {
				resetState();
				break;
			}
			case -6:
			case -5:
			case 53: {
				confirmMenuAction();
				break;
			}
			case -4:
			case 54: {
				scrollOffset++; // 向下滚动
				if (scrollOffset >= wrappedLines.length) {
					scrollOffset = 0;
				}
				break;
			}
			case -3:
			case 52: {
				scrollOffset--; // 向上滚动
				if (scrollOffset < 0) {
					scrollOffset = wrappedLines.length - 1;
				}
				break;
			}
			case -2:
			case 56: {
				subCursor++;
				if (subCursor >= menuItems.length) {
					subCursor = 0;
				}
				break;
			}
			case -1:
			case 50: {
				subCursor--;
				if (subCursor < 0) {
					subCursor = menuItems.length - 1;
				}
				break;
			}
		}
	}

	/**
	 * Runs the highlighted command on compareHero when it is set, else on hero. Unequip and drop
	 * each take two calls: while GameScreen.confirmPending is false the call only shows a
	 * confirmation prompt, and a call made while it is true clears the flag and acts. Both actions
	 * clear the weapon or the slot found for the item's type, refresh the owner's stats, return to
	 * the equipment page and show a message. Only unequip appends the item to the inventory list
	 * for its type.
	 */
	void confirmMenuAction() {
		String command = menuItems[subCursor];
		MonsterUnit owner = compareHero != null ? compareHero : hero;

		if (command.equals("返回")) {
			resetState();
		} else if (command.equals("卸下装备")) {
			if (!GameScreen.confirmPending) {
				GameScreen.showConfirm("是否确定卸下 "
								+ ItemConfig.getItemTitle(equipItem, equipItem.itemId,gameCanvas) + " ?");
			} else {
				GameScreen.confirmPending = false;
				int theCode = ItemConfig.getTypeIndex(equipItem.itemId, gameCanvas);
				// Weapons are held in their own field; other items are located by type through
				// indexOfEquipSlot.
				if (ItemConfig.isWeapon(equipItem.itemId,gameCanvas)) {
					owner.weapon = null;
				}
				else {
					int index = MonsterUnit.indexOfEquipSlot(owner, theCode);
					owner.equipment[index] = null;
				}

				MonsterUnit.refreshStats(owner);

				Vector sub = gameCanvas.getItems(ItemConfig.getTypeIndex(
						equipItem.itemId,gameCanvas));
				// The item is added to the inventory list for its type before resetState runs,
				// because resetState nulls equipItem.
				sub.addElement(equipItem);
				resetState();
				GameScreen.showMessage("已经卸下放回行囊", null);
			}
		} else if (command.equals("丢弃装备")) {

			if (!GameScreen.confirmPending) {
				GameScreen.showConfirm("是否确定丢弃 "
								+ ItemConfig.getItemTitle(equipItem, equipItem.itemId,
								gameCanvas) + " ?");
			} else {
				GameScreen.confirmPending = false;
				int theCode = ItemConfig.getTypeIndex(equipItem.itemId,gameCanvas);
				if (ItemConfig.isWeapon(equipItem.itemId,gameCanvas)) {
					owner.weapon = null;
				}
				else {
					int index = MonsterUnit.indexOfEquipSlot(owner, theCode);
					owner.equipment[index] = null;
				}

				MonsterUnit.refreshStats(owner);
				resetState();
				GameScreen.showMessage("已经丢弃",
						null);
			}
		}
	}

	/**
	 * Opens the deputy list only when the hero has at least one deputy; otherwise it shows a
	 * message with the hero's monster name and leaves the mode unchanged. itemIndex keeps its
	 * previous value either way.
	 */
	public void tryOpenList() {
		if(hero.deputies.size() <= 0) {
			GameScreen.showMessage("“" +
							MonsterUnit.getName(hero.monsterId, gameCanvas)
							+ "”无副将",
					null);
			return;
		}
		mode = 10;
	}
}
