/*
 * Shows a list of full-screen images in turn, then loads the game's data tables while a progress
 * bar fills. loadFrames must run first. It loads the images named by the canvas's imagePaths and
 * sets GameScreen.state to 92, which paint checks before drawing them. advance then runs once per
 * tick. After the last image it runs the loading sequence and hands control to phase 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSlideshow implements Screen {
   GameCanvas game;
   int frameCounter = 0;
   /**
    * Kept by getInstance and cleared by release, so the next getInstance builds a new object with
    * frameIndex 0.
    */
   static ImageSlideshow instance = null;
   Image[] frames;
   int frameIndex = 0;

   public static ImageSlideshow getInstance(GameCanvas canvas) {
      if (instance == null) {
         instance = new ImageSlideshow(canvas);
      }
      return instance;
   }

   public void onKey(int key) {
   }

   public void release() {
      // Dropping the images, the shared instance and the path list before System.gc lets their
      // memory be reclaimed.
      this.frames = null;
      instance = null;
      this.game.imagePaths = null;
      System.gc();
   }

   public void loadFrames() {
      // Each path gets a leading slash, so "a.png" is loaded as "/a.png".
      this.frames = new Image[this.game.imagePaths.length];
      for (int i = 0; i < this.frames.length; ++i) {
         this.frames[i] = Util.loadImage(this.frames[i], "/".concat(String.valueOf(String.valueOf(this.game.imagePaths[i]))));
      }
      GameScreen.loadArrowImages();
      // Progress restarts at 5 here. runInitSequence then adds 95 more (five steps of 10, seven of
      // 5 and a final 10), so the two sum to 100.
      GameScreen.resetLoadProgress();
      GameScreen.advanceLoading(5, false);
      GameScreen.state = 92;
   }

   void runInitSequence() {
      GameScreen.loadMapManTable();
      GameScreen.advanceLoading(10, false);
      GameScreen.loadManTable();
      GameScreen.advanceLoading(10, false);
      ItemEntry.load(this.game);
      GameScreen.advanceLoading(10, false);
      ItemConfig.loadItemTable(this.game);
      GameScreen.advanceLoading(10, false);
      MonsterUnit.loadMonsterData(this.game);
      GameScreen.advanceLoading(10, false);
      WorldMapView.loadPoints(this.game);
      GameScreen.advanceLoading(5, false);
      GameScreen.advanceLoading(5, false);
      GameScreen.advanceLoading(5, false);
      MonsterImageTable.loadMonsterImages(this.game);
      GameScreen.advanceLoading(5, false);
      TileMap.loadMapNames(this.game);
      GameScreen.advanceLoading(5, false);
      MenuScreen2.loadExitList(this.game);
      GameScreen.advanceLoading(5, false);
      GameScreen.loadHints(this.game);
      GameScreen.advanceLoading(5, false);
      CreditsScreen.load(this.game);
      GameScreen.advanceLoading(10, true);
   }

   // Each frame stays for 65 ticks; after the last one the game data is loaded.
   public void advance() {
      // With no images, loading starts on the first tick instead of waiting.
      if (this.frames.length <= 0) {
         this.runInitSequence();
         this.game.nextPhase = 1;
         this.game.phaseTimer = 0;
         return;
      }
      // With three images, frameIndex reaches 3 and loading starts on the 195th call.
      if (++this.frameCounter >= 65) {
         ++this.frameIndex;
         this.frameCounter = 0;
         if (this.frameIndex >= this.frames.length) {
            this.runInitSequence();
            this.game.nextPhase = 1;
            this.game.phaseTimer = 0;
         }
      }
   }

   void drawFrame(Graphics g) {
      if (GameScreen.state == 92) {
         if (this.frames.length <= 0) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
         } else {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
            // Subtraction binds tighter than >>, so x is (canvasWidth - imageWidth) / 2. A 200
            // wide image on a 240 wide canvas lands at 20.
            g.drawImage(this.frames[this.frameIndex], this.game.getWidth() - this.frames[this.frameIndex].getWidth() >> 1, this.game.getHeight() - this.frames[this.frameIndex].getHeight() >> 1, 0);
         }
      }
   }

   public void paint(Graphics g) {
      switch (GameScreen.state) {
         case GameScreen.STATE_LOADING:
            GameScreen.paintLoading(g);
            break;
         case 92:
            this.drawFrame(g);
            break;
         default:
            break;
      }
   }

   public void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      // The clip limits drawing to width by height at (x, y). Shifting the image by -srcX, -srcY
      // places its point (srcX, srcY) at (x, y), so only that region shows.
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 0);
      // The full-canvas clip is restored so later drawing is not cut to this region.
      g.setClip(0, 0, this.game.getWidth(), this.game.getHeight());
   }

   public ImageSlideshow(GameCanvas game) {
      this.game = game;
   }

   public void skipToEnd(int key) {
      if (GameScreen.state == 92) {
         // Any value of 65 or more makes the next advance move on by one image, so a key skips
         // only the current image, and only while state is 92.
         this.frameCounter = 999;
      }
   }

   public void onShow() {
   }

   public void onHide() {
   }

}
