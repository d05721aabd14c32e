/*
 * Runs the main-menu front end as one Screen: a sound prompt, an animated title sequence, the menu
 * itself, scrolling help, about, intro and credits text, a music on/off box, and an exit page
 * showing a randomly chosen advertisement. keyPressed, update and paint each switch on the shared
 * GameScreen.state, so whatever sets that number decides which handlers run next. The open methods
 * set it, along with any scroll fields the target painter reads. Within state 21 a second counter,
 * stage, drives the title animation and the monster-parade scenes, and updateStage advances it
 * once per update. Text screens share the static scrollLines, and a null value tells the next
 * paint to wrap its text again.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements the Screen callbacks; one instance is shared through getInstance, while the
 * text-scroll and exit-list fields are static and outlive it.
 */
public class MenuScreen2 implements Screen
{
  /**
   * Animations for the parade slots; index i pairs with monsterPositions[i].
   */
  Animation[]    sprites              = null;
  /**
   * Per slot: [0] is the x the sprite stops at and [1] its current x, which moveMonsters lowers by
   * 10 each tick until it reaches [0].
   */
  int[][]        monsterPositions     = null;
  /**
   * Strip of 79x40 tiles for the group icon; the parade painters pick the tile from stage / 100,
   * with group 4 mapped to tile 0.
   */
  Image          iconStrip            = null;
  Image          attackImage;
  Image          background           = null;
  GameCanvas     canvas;
  /**
   * Raw text for paintIntro and paintCredits, wrapped into scrollLines on their first scrolling
   * frame.
   */
  String         introText            = null;

  int            fontSize             = 14;
  int            spareIndex;

  /**
   * Parallel arrays filled by loadExitList, one slot per advertisement; a null or empty
   * exitImageUrls makes the exit menu item quit directly.
   */
  static String  exitImageUrls[]      = null;
  static String  exitUrls[]           = null;
  static String  exitIntroTexts[]     = null;

  /**
   * State of the exit page chosen by openExitScreen; exitTextY is the y of the first text line and
   * moves up one pixel per update.
   */
  Image          exitImage            = null;
  String         exitUrl              = "";
  int            exitTextY            = 0;
  String         exitLines[]          = null;

  static MenuScreen2  instance             = null;

  /**
   * Loads the list of exit advertisements from the "/exiturl" text.
   * Format: an "@count=N" line, then for every entry an "@img=", an "@url="
   * and an "@intro=" line, each ended by "\r\n".
   */
  static void loadExitList( GameCanvas cv )
  {
    // Each value runs from just after its '=' to the next CRLF, so the file must use \r\n line
    // ends; for example "@count=3\r\n" gives count 3 and three slots in each array.
    String body = cv.readText( "/exiturl" );

    int idx = 0;
    int newidx = 0;
    idx = body.indexOf( "@count" );
    int pos = body.indexOf( "=", idx );
    newidx = body.indexOf( "\r\n", pos );
    int count = Integer.parseInt( body.substring( pos + 1, newidx ) );

    exitImageUrls = new String[ count ];
    exitUrls = new String[ count ];
    exitIntroTexts = new String[ count ];

    // Each img search starts after the previous entry's intro line, and url and intro are searched
    // after img, so every entry must list img, url and intro in that order.
    for( int i = 0; i < count; i++ )
    {
      idx = body.indexOf( "@img=", newidx );
      pos = body.indexOf( "=", idx );
      int trailing = body.indexOf( "\r\n",
                                   pos );
      String img = body.substring( pos + 1,
                                   trailing );
      idx = body.indexOf( "@url=", pos );
      pos = body.indexOf( "=", idx );
      trailing = body.indexOf( "\r\n",
                          pos );
      String url = body.substring( pos + 1,
                                   trailing );
      idx = body.indexOf( "@intro=", pos );
      pos = body.indexOf( "=", idx );
      newidx = body.indexOf( "\r\n",
                             pos );
      String intro = body.substring( pos + 1,
                                     newidx );

      exitImageUrls[ i ] = img;
      exitUrls[ i ] = url;
      exitIntroTexts[ i ] = intro;
    }
  }

  int            idleTimer            = 0;
  int            pauseTimer           = 0;
  int            reserveTimer         = 0;

  /**
   * Global tick counter that update wraps to 0 after 1000; paintHelpText uses (animTick / 6) % 2
   * to bob its arrows by one pixel every six ticks.
   */
  static int     animTick             = 0;
  /**
   * Sub-state inside menu state 21: 0 to 3 run the title animation, 9 flashes the screen, and 100
   * to 401 are parade scenes whose hundreds digit picks the group (x00 slides monsters in, x01
   * spreads them apart).
   */
  int            stage                = 0;
  /**
   * Highlighted menu row, 0 to menuItemCount - 1; paintMenuText also uses it as the tile index
   * into menuTextImage.
   */
  int            selectedIndex        = 0;
  /**
   * Wrapped lines of whichever text screen is open; null means the next paint must wrap again.
   */
  static String  scrollLines[]        = null;
  /**
   * First wrapped line shown by the help and about box; the credits and intro painters keep it at
   * 0.
   */
  static int     scrollLineIndex;
  /**
   * Frames left in the opening strip effect of intro and credits; scrolling starts once it drops
   * below 0.
   */
  int            fadeTimer;
  /**
   * Y of the first text line in intro and credits; it starts at the screen height and falls each
   * frame.
   */
  int            scrollY;
  /**
   * Row in the music box: 0 is the on/off toggle, 1 is back.
   */
  static int     musicMenuIndex;

  int            unusedCount          = 0;
  /**
   * Animation frame counter, wrapped at 1000; sprites advance one frame every three ticks.
   */
  int            frame                = 0;
  /**
   * Six rows normally, seven in wide layout, which makes row 6 selectable.
   */
  int            menuItemCount         = 6;
  MenuPanel      menuPanel;
  /**
   * In stages 0 and 1 this is the number of title rows revealed; in stage 3 it is the y at which
   * menuPanel draws the title.
   */
  int            titleY               = 0;

  int            itemSpacing          = 20;
  /**
   * Slot currently sliding in; paintAttackScene draws every slot up to and including it.
   */
  int            monstersShown        = 0;
  /**
   * State restored when a help or about box is closed.
   */
  static int     returnScreen;
  int            unusedSlot;

  /**
   * Ticks spent in stage 1; stage 2 begins on the 16th.
   */
  int            introTimer           = 0;
  int            waitTimer;
  /**
   * Vertical spread of the parade rows, and a tick counter in stage 9.
   */
  int            offsetY              = 0;
  Image          introImage;

  public MenuScreen2( GameCanvas cv )
  {
    canvas = cv;

    // Wide layout adds the seventh row, handled as item 6 in handleMainMenuKey.
    if( GameCanvas.wideLayout )
    {
      menuItemCount = 7;
    }
  }

  public static MenuScreen2 getInstance( GameCanvas cv )
  {
    // Only the first caller's canvas is kept; later arguments are ignored until release clears
    // instance.
    if( instance == null )
    {
      instance = new MenuScreen2( cv );
    }
    return instance;
  }

  public void onShow()
  {
  }

  public void onHide()
  {
  }

  /**
   * Loads the menu images and sets starting positions for the stage 2 animation; it must run
   * before paintStage, which reads every image loaded here.
   */
  void initMainMenu()
  {
    // A stored non-empty pay value is parsed into PayScreen.payAmount; a non-numeric value makes
    // parseInt throw NumberFormatException.
    String pay = Util.loadString( GameCanvas.storePrefix + "pay" );

    if( ( pay != null ) && !pay.equals( "" ) )
    {
      PayScreen.payAmount = Integer.parseInt( pay );
      System.out.println( pay );
    }

    if( menuPanel == null )
    {
      menuPanel     = new MenuPanel();
    }

    selectedIndex = 0;
    stage         = 2;
    // The advanceLoading calls are spread between the image loads, and only the final one passes
    // true.
    GameScreen.advanceLoading( 3, false );
    introTimer    = 0;
    GameScreen.advanceLoading( 3, false );

    int columnCount = canvas.getWidth() / itemSpacing;

    GameScreen.advanceLoading( 3, false );
    GameScreen.advanceLoading( 3, false );
    GameScreen.advanceLoading( 3, false );
    GameScreen.advanceLoading( 4, false );
    GameScreen.advanceLoading( 4, false );
    GameScreen.advanceLoading( 4, false );

    titleImage = Util.loadImage( titleImage,  "/mainmenu/title.png" );

    GameScreen.advanceLoading( 3, false );

    menuTextImage = Util.loadImage( menuTextImage,
                                    "/mainmenu/menutext.png" );
    GameScreen.advanceLoading( 2, false );
    GameScreen.advanceLoading( 2, false );

    menuBackground = Util.loadImage( menuBackground,
                                     "/mainmenu/menubg.png" );
    GameScreen.advanceLoading( 6, false );

    womanImage = Util.loadImage( womanImage, "/mainmenu/woman.png" );

    GameScreen.advanceLoading( 5, false );

    manImage = Util.loadImage( manImage, "/mainmenu/man.png" );

    GameScreen.advanceLoading( 4, false );
    GameScreen.advanceLoading( 5, true );
    waitTimer     = 0;
    // Everything starts off screen: the title above the top edge, the woman past the right edge
    // and the man past the left edge.
    titleY        = 0 - titleImage.getHeight();
    womanX        = canvas.getWidth();
    manX          = 0 - manImage.getWidth();

    // pending holds the music choice made at the sound prompt or in the music box.
    if( GameScreen.pending )
    {
      GameScreen.soundPlayer.playMusic( 1 );
    }
    else
    {
      GameScreen.soundPlayer.stop();
    }
  }

  Image          titleImage            = null;
  Image          menuTextImage         = null;
  Image          menuBackground        = null;
  Image          womanImage            = null;
  Image          manImage              = null;
  int            womanX;
  int            manX;

  static void handleScrollKey( int k )
  {
    switch( k )
    {
    case -7:
    case -6:
    case -5:
    case 53:
      // Clearing scrollLines makes the next text screen wrap its own text.
      GameScreen.dialogText = null;
      scrollLines   = null;
      GameScreen.state      = returnScreen;
      break;
    case -2:
    case 56:
      if( scrollLines != null )
      {
        scrollLineIndex++;

        if( scrollLineIndex > ( scrollLines.length - 1 ) )
        {
          scrollLineIndex = 0;
        }
      }
      break;
    case -1:
    case 50:
      if( scrollLines != null )
      {
        scrollLineIndex--;

        if( scrollLineIndex < 0 )
        {
          scrollLineIndex = scrollLines.length - 1;
        }
      }
       break;
    }
  }

  /**
   * Routes the key by the shared state; states 77, 81 and 82 are the scrolling intro and credits,
   * which only accept a skip.
   */
  public void keyPressed( int k )
  {
    switch( GameScreen.state )
    {
    case 0:
      handleSoundPromptKey( k );
      break;
    case 21:
      handleMainMenuKey( k );
      break;
    case GameScreen.STATE_MESSAGE:
      GameScreen.messageKey( k );
      break;
    case 78:
    case 79:
      handleScrollKey( k );
      break;
    case 77:
    case 81:
    case 82:
      skipScroll( k );
      break;
    case 80:
      handleMusicMenuKey( k );
      break;
    case 93:
      handleExitKey( k );
    }
  }

  /**
   * Sets scrollY far below -900, so the painter stops drawing text and its end test passes for any
   * text under about 10000 pixels tall. A key pressed during the opening strip effect has no
   * effect, because the first scrolling frame resets scrollY to the screen height.
   */
  void skipScroll( int k )
  {
    switch( k )
    {
    case -7:
    case -6:
    case -5:
    case 53:
      scrollY   = -9999;
      break;
    }
  }

  /**
   * Hands over to canvas state 10 after freeing canvas images and the game screen cache; menuPanel
   * is dropped so initMainMenu builds a new one later.
   */
  void continueSavedGame()
  {
    canvas.state = 10;
    canvas.releaseImages();
    ((GameScreen)canvas.screen).clearCache();
    menuPanel = null;
  }

  void handleMainMenuKey( int k )
  {
    // Any key before stage 3 skips the animation and puts the figures and title at their final
    // positions without acting on the key.
    if( stage != 3 )
    {
      stage    = 3;
      manX     = 28;
      womanX   = 120;
      titleY   = 11;
    }
    else
    {
      switch( k )
      {
      case -6:
      case -5:
      case 53:
        // Index 0 resets house state and opens the intro, 1 continues a saved game, 2 opens the
        // music box, 3 help, 4 about, 5 the exit page, and 6, reachable only in wide layout, opens
        // the configured URL.
        switch( selectedIndex )
        {
        case 0:
          HouseMenu.resetHouse();
          // The result is ignored, but the call still opens the record store with create set, so
          // the store exists afterwards.
          hasSavedGame();
          GameScreen.levelScale = 0;

          openIntro( canvas );
          menuPanel = null;

          break;
        case 1:
          if( hasSavedGame() )
          {
            continueSavedGame();
          }
          else
          {
            GameScreen.showMessage( "当前无记录", null );
          }
          break;
        case 2:
          openMusicMenu( GameScreen.state );
          break;
        case 3:
          openHelp( canvas );
          break;
        case 4:
          openAbout( canvas );
          break;
        case 5:
          // With no exit list loaded, or an empty one, this item quits at once.
          if( ( exitImageUrls != null ) && ( exitImageUrls.length > 0 ) )
          {
            openExitScreen();
          }
          else
          {
            canvas.exit();
          }

          menuPanel = null;

          break;
        case 6:
          try
          {
            // A ConnectionNotFoundException is ignored, so the menu stays as it is.
            canvas.midlet.platformRequest( GameCanvas.moreGamesUrl );
          }
          catch( ConnectionNotFoundException e )
          {
          }
        }

        break;
      case -4:
      case -2:
      case 54:
      case 56:
        // Moves wrap at menuItemCount; with 6 rows, down from 5 gives 0 and up from 0 gives 5.
        selectedIndex++;

        if( selectedIndex >= menuItemCount )
        {
          selectedIndex = 0;
        }
        break;
      case -3:
      case -1:
      case 50:
      case 52:
        selectedIndex--;

        if( selectedIndex < 0 )
        {
          selectedIndex = menuItemCount - 1;
        }
        break;
      }
    }
  }

  /**
   * True only when the save store holds at least one record; any exception while opening or
   * counting yields false, and a missing store is created.
   */
  boolean hasSavedGame()
  {
    try
    {
      RecordStore rs = null;
      rs = RecordStore.openRecordStore( GameCanvas.storePrefix + "Game", true );
      if( rs.getNumRecords() > 0 )
      {
        rs.closeRecordStore();
        rs = null;
        return true;
      }
      rs.closeRecordStore();
      rs = null;
    }
    catch( Exception e )
    {
    }
    return false;
  }

  public void onKeyReleased( int k )
  {
  }

  /**
   * Called once per frame: first the opening effect for fadeTimer frames, then text scrolling up 2
   * pixels a frame in a column with 5-pixel margins. When the last line has passed the top margin
   * it clears scrollLines and sets canvas state 1 with scene 21.
   */
  void paintCredits( Graphics g )
  {
    int oldColor = g.getColor();
    g.setColor( 0, 0, 0 );
    g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );

    Font f = GameCanvas.font;

    int lineHeight = f.getHeight();
    int textWidth = canvas.getWidth() - 5;
    textWidth -= 5;

    // Number of 10-pixel columns, rounded up: a width of 176 gives 17, plus 1 for the leftover 6
    // pixels, so 18.
    int columns = canvas.getWidth() / 10;

    if( ( canvas.getWidth() % 10 ) != 0 )
    {
      ++columns;
    }

    int extraHeight = 5;

    // Each opening frame draws a black strip fadeTimer wide and 5 tall at the left of every column
    // and returns early; starting from 10 this lasts 11 frames.
    if( fadeTimer >= 0 )
    {
      for( int col = 0; col < columns; col++ )
      {
        g.fillRect( col * 10, 0, fadeTimer, extraHeight );
      }

      --fadeTimer;
      return;
    }
    else
    {
      int visibleHeight = canvas.getHeight();
      visibleHeight -= extraHeight;
      int remainder = ( visibleHeight - 3 ) / lineHeight;
      remainder *= lineHeight;
      remainder = ( visibleHeight - 3 ) - remainder;

      // Centres the column: (width - (width - 10)) / 2 puts the text at x = 5.
      int textX = canvas.getWidth() - textWidth;
      textX = ( textX ) >> 1;

      // The first scrolling frame wraps introText and starts the text at the bottom edge.
      if( scrollLines == null )
      {
        scrollLines   = Util.wrapText( introText, textWidth, GameScreen.canvas );
        scrollLineIndex = 0;
        scrollY       = canvas.getHeight();
      }

      if( scrollY > -900 )
      {
        g.setClip( 0, extraHeight, canvas.getWidth(), visibleHeight );
        g.setColor( 255, 255, 255 );

        for( int i = 0; i < scrollLines.length; i++ )
        {
          // Only lines whose y lies between one line above the top margin and one line below the
          // bottom are drawn.
          if( ( ( scrollY + ( ( i ) * lineHeight ) ) > ( extraHeight - lineHeight ) ) &&
              ( ( scrollY + ( ( i ) * lineHeight ) ) < ( ( canvas.getHeight() + lineHeight ) ) ) )
          {
            g.drawString( scrollLines[ scrollLineIndex + i ], textX,
                          ( scrollY + ( ( i ) * lineHeight ) ), 0 );
          }
        }

        g.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );
      }

      scrollY -= 2;

      // Ends once the bottom of the block, scrollY plus lines times line height, rises above the
      // 5-pixel margin; 40 lines of 16 pixels end when scrollY goes below -635.
      if( scrollY < ( extraHeight - ( scrollLines.length * lineHeight ) ) )
      {
        scrollLines   = null;
        canvas.state  = 1;
        canvas.sceneId = 21;
      }
    }

    GameScreen.drawOverlay( g, true, true );
    g.setColor( oldColor );
  }

  /**
   * Same opening effect and scroll as paintCredits, but with 15-pixel margins, one pixel of scroll
   * per frame and introImage pinned at the top over a black band.
   */
  void paintIntro( Graphics g )
  {
    int oldColor = g.getColor();
    g.setColor( 0, 0, 0 );
    g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );

    Font f = GameCanvas.font;

    int lineHeight = f.getHeight();
    int textWidth = canvas.getWidth() - 15;
    textWidth -= 15;

    int columns = canvas.getWidth() / 10;

    if( ( canvas.getWidth() % 10 ) != 0 )
    {
      ++columns;
    }

    int extraHeight = 5;

    if( fadeTimer >= 0 )
    {
      for( int col = 0; col < columns; col++ )
      {
        g.fillRect( col * 10, 0, fadeTimer, extraHeight );
      }

      --fadeTimer;
      return;
    }
    else
    {
      int visibleHeight = canvas.getHeight();
      visibleHeight -= extraHeight;

      if( scrollLines == null )
      {
        scrollLines   = Util.wrapText( introText, textWidth, GameScreen.canvas );
        scrollLineIndex = 0;
        scrollY       = canvas.getHeight();
      }

      int remainder = ( visibleHeight - 3 ) / lineHeight;
      remainder *= lineHeight;
      remainder = ( visibleHeight - 3 ) - remainder;

      // (width - (width - 30)) / 2 puts the text at x = 15.
      int textX = canvas.getWidth() - textWidth;
      textX = ( textX ) >> 1;

      if( scrollY > -900 )
      {
        g.setClip( 0, extraHeight, canvas.getWidth(), visibleHeight );
        g.setColor( 255, 255, 255 );

        for( int i = 0; i < scrollLines.length; i++ )
        {
          if( ( ( scrollY + ( ( i ) * lineHeight ) ) > ( extraHeight - lineHeight ) ) &&
              ( ( scrollY + ( ( i ) * lineHeight ) ) < ( ( canvas.getHeight() + lineHeight ) ) ) )
          {
            g.drawString( scrollLines[ scrollLineIndex + i ], textX,
                          ( scrollY + ( ( i ) * lineHeight ) ), 0 );
          }
        }

        g.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );
      }
      // Painted after the text, so the band of 30 plus the image height hides lines that pass
      // under the picture; the image is centred at y 10.
      g.setColor( 0 );
      g.fillRect( 0, 0, GameScreen.canvas.getWidth(), ( 30 + introImage.getHeight() ) );
      g.drawImage( introImage,
                   ( ( ( GameScreen.canvas.getWidth() - introImage.getWidth() ) >> 1 ) ),
                   10, 0 );

      --scrollY;

      // Ends when the text's bottom rises above 20 plus the image height; with an 80-pixel image
      // and 30 lines of 16 pixels that is when scrollY drops below -380. The text and image are
      // then dropped and canvas state 0 is set.
      if( scrollY < ( 20 + introImage.getHeight() - ( scrollLines.length * lineHeight ) ) )
      {
        scrollLines   = null;
        introText = null;
        introImage = null;
        canvas.state  = 0;
      }
    }

    GameScreen.drawOverlay( g, true, true );
    g.setColor( oldColor );
  }

  /**
   * Saves the current state for handleScrollKey, puts the help text minus its first character into
   * dialogText and opens state 78.
   */
  static void openHelp( GameCanvas cv )
  {
    returnScreen  = GameScreen.state;

    String helpText = cv.readText( "help" );

    GameScreen.dialogText = helpText.substring( 1, helpText.length() );
    helpText = null;
    GameScreen.state      = 78;
    scrollLines   = null;
  }

  void openAbout( GameCanvas cv )
  {
    returnScreen = GameScreen.state;

    String getText = cv.readText( "/tt" );

    String tag = "@about=";
    int idx = getText.indexOf( tag, 0 );
    int from = getText.indexOf( "=", idx );
    idx = getText.indexOf( "\r\n", from );
    String response = getText.substring( from + 1, idx );

    GameScreen.dialogText = response;
    response = null;
    GameScreen.state = 79;
    scrollLines = null;
  }

  /**
   * Draws the help (78) or about (79) box: a panel inset 5 pixels with different colour arguments
   * per state, scroll arrows when lines lie above or below, and as many wrapped lines as fit,
   * starting at scrollLineIndex.
   */
  static void paintHelpText( Graphics g )
  {

    int boxHeight = GameScreen.canvas.getHeight() - 10;
    int boxWidth = GameScreen.canvas.getWidth() - 10;
    int boxX = ( GameScreen.canvas.getWidth() - boxWidth ) >> 1;
    int boxY = ( GameScreen.canvas.getHeight() - boxHeight ) >> 1;

    int lineHeight = GameCanvas.font.getHeight();

    if( GameScreen.state == 78 )
    {
      GameScreen.drawPanel( g, boxX, boxY, boxWidth, boxHeight, 0, 0, 100, 0xFFFFFFFF, 0xFFFFFFFF, 200, 3, 2, true, false, 0 );
    }
    else
    {
      GameScreen.drawPanel( g, boxX, boxY, boxWidth, boxHeight, 100, 0, 0, 200, 0xFFFFFFFF, 0xFFFFFFFF, 3, 2, true, false, 0 );
    }

    if( scrollLines == null )
    {
      scrollLines = Util.wrapText( GameScreen.dialogText, boxWidth - 18, GameScreen.canvas );
      scrollLineIndex = 0;
    }

    if( scrollLineIndex > 0 )
    {
      // The up arrow appears only when lines are hidden above; (animTick / 6) % 2 bobs it by one
      // pixel.
      Util.drawTiled( GameScreen.canvas, g, GameScreen.scrollArrow, boxX + ( ( boxWidth - 14 ) >> 1 ), boxY + ( ( animTick / 6 ) % 2 ), 14, 8, 0 );
    }

    if( scrollLineIndex < ( scrollLines.length - 1 ) )
    {
      Util.drawTiled( GameScreen.canvas, g, GameScreen.scrollArrow, boxX + ( ( boxWidth - 14 ) >> 1 ), boxY + ( boxHeight - 8 ) - ( ( animTick / 6 ) % 2 ), 14, 8, 1 );
    }

    // Counts the lines that fit and the leftover pixels; half the leftover centres the block. For
    // a 198-pixel box with 16-pixel lines, 195 / 16 gives 12 lines and 3 spare, so the block
    // shifts by 1.
    int totalLines = ( boxHeight - 3 ) / lineHeight;
    int yOffset = boxHeight - 3 - ( totalLines * lineHeight );
    g.setColor( 255, 255, 255 );

    for( int i = 0; i < totalLines; i++ )
    {
      // Stops near the end of the text so the index stays inside scrollLines.
      if( ( scrollLineIndex + i ) >= scrollLines.length )
      {
        break;
      }
      Util.drawColoredText( GameScreen.canvas, g, scrollLines[ scrollLineIndex + i ], boxX + 15,
                            boxY + 13 + ( i * lineHeight ) + ( yOffset / 2 ), 0 );
    }

    GameScreen.drawOverlay( g, true, true );
  }

  /**
   * Picks the painter from the shared state; unlisted states draw nothing.
   */
  public void paint( Graphics g )
  {
    switch( GameScreen.state )
    {
    case 0:
      paintSoundPrompt( g );
      break;
    case 21:
      paintStage( g );
      break;
    case GameScreen.STATE_MESSAGE:
      GameScreen.paintMessage( g );
      break;
    case GameScreen.STATE_TIMED_MESSAGE:
      GameScreen.paintMessage( g );
      break;
          case GameScreen.STATE_LOADING:
              GameScreen.paintLoading(g);
              break;
      case 78:
      case 79:
          paintHelpText( g );
          break;
      case 81:
      case 82:
        paintCredits( g );
        break;
      case 83:
        PayScreen.paint( g );
        break;
      case 77:
        paintIntro( g );
        break;
      case 80:
          paintMusicMenu( g );
          break;
      case 93:
          paintExitScreen( g );
          break;
    }
  }

  /**
   * Draws only the top titleY rows of the title at (5, 5), so slideTitle reveals it a strip at a
   * time.
   */
  void paintTitle( Graphics g )
  {
    Util.drawRegion( g, titleImage, 0, 0, titleImage.getWidth(), titleY, 0, 5, 5, 0 );
  }

  /**
   * Flicker frame for stage 1: draws the title, then a random 0 covers the screen in white, a 1 in
   * black, and any other value leaves the title showing.
   */
  void paintFade( Graphics g )
  {
    Util.drawRegion( g, titleImage, 0, 0, titleImage.getWidth(), titleY, 0, 5, 5, 0 );
    int oldColor = g.getColor();
    int flash = Util.randomInt( GameScreen.random, 3 );

    if( flash == 0 )
    {
      g.setColor( 255, 255, 255 );
      g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
    }
    else
    {
      if( flash == 1 )
      {
        g.setColor( 0, 0, 0 );
        g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
      }
    }
  }

  /**
   * menuTextImage holds one 25-pixel tile per row, and the tile for selectedIndex is drawn centred
   * near the bottom. For a 208-pixel screen and a 150-pixel strip, y = 198 - (12 + 31) = 155.
   */
  void paintMenuText( Graphics g )
  {
    int titleX = 36;
    int margin = 11;
    menuPanel.paint( g, titleImage, false, 2, 0, 0, titleImage.getWidth(),
                     titleImage.getHeight(), titleX, titleY, 0 );

    int x = ( canvas.getWidth() - menuTextImage.getWidth() ) / 2;
    int y = canvas.getHeight() - 10;
    y -= ( ( ( menuTextImage.getHeight() / 6 ) / 2 ) + 21 + 10 );

    Util.drawTiled( canvas, g, menuTextImage, x, y, menuTextImage.getWidth(),
                    25, selectedIndex );
  }

  /**
   * Clears to black, then paints state 21 by stage; each case matches a step in updateStage.
   */
  void paintStage( Graphics g )
  {
    int oldColor = g.getColor();
    g.setColor( 0, 0, 0 );
    g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );

    switch( stage )
    {
    case 0:
      g.drawImage( menuBackground, ( ( canvas.getWidth() - menuBackground.getWidth() ) / 2 ),
                   ( ( canvas.getHeight() - menuBackground.getHeight() ) / 2 ), 0 );
      g.drawImage( womanImage, canvas.getWidth() - womanImage.getWidth(),
                   canvas.getHeight() - womanImage.getHeight(), 0 );
      paintTitle( g );
      break;
    case 1:
      g.drawImage( menuBackground, ( ( canvas.getWidth() - menuBackground.getWidth() ) / 2 ),
                   ( ( canvas.getHeight() - menuBackground.getHeight() ) / 2 ), 0 );
      g.drawImage( womanImage, canvas.getWidth() - womanImage.getWidth(),
                   canvas.getHeight() - womanImage.getHeight(), 0 );
      paintFade( g );
      break;
    case 2:
      g.drawImage( menuBackground, ( ( canvas.getWidth() - menuBackground.getWidth() ) / 2 ),
                   ( ( canvas.getHeight() - menuBackground.getHeight() ) / 2 ), 0 );
      g.fillRect( 0, 0, GameScreen.canvas.getWidth(),
                  GameScreen.canvas.getHeight() );
      g.drawImage( womanImage, womanX, canvas.getHeight() - womanImage.getHeight(), 0 );
      g.drawImage( manImage, manX, canvas.getHeight() - manImage.getHeight(), 0 );
      break;
    case 3:
      g.drawImage( menuBackground, ( ( canvas.getWidth() - menuBackground.getWidth() ) / 2 ),
                   ( ( canvas.getHeight() - menuBackground.getHeight() ) / 2 ), 0 );
      g.drawImage( womanImage, womanX, canvas.getHeight() - womanImage.getHeight(), 0 );
      g.drawImage( manImage, manX, canvas.getHeight() - manImage.getHeight(), 0 );
      paintMenuText( g );
      break;
    case 9:
        // Stage 9 flashes black or white at random each frame.
        if( Util.randomInt( GameScreen.random, 2 ) == 0 )
        {
          g.setColor( 0, 0, 0 );
          g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
        }
        else
        {
          g.setColor( 255, 255, 255 );
          g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
        }
      break;
    case 100:
    case 200:
    case 300:
    case 400:
      paintAttackScene( g );
      break;

    case 101:
    case 201:
    case 301:
    case 401:
      paintMonsterScene( g );
      break;
    }

    g.setColor( oldColor );
  }

  /**
   * Spread-out frame of a parade: even slots sit 20 pixels plus offsetY below the two-thirds line
   * and odd slots the same distance above, so the rows part as updateMonsterWave raises offsetY.
   */
  void paintMonsterScene( Graphics g )
  {
    g.drawImage( background, 0, 0, 0 );

    for( int i = 0; i < monsterPositions.length; i++ )
    {
      Animation.paint( sprites[ i ],
                       g,
                       monsterPositions[ i ][ 1 ],

                       ( canvas.getHeight() / 3 * 2 ) + ( ( ( i % 2 ) == 0 ) ? 1 : -1 ) * offsetY + ( ( ( i %
                       2 ) == 0 ) ? 1 : -1 ) *
                       20,
                       0,
                       ( frame / 3 ) %
                       Animation.getFrameCount( sprites[ i ],
                                                0 ), false );
    }

    // Group index from the hundreds digit; groups 1 to 3 keep their number as the tile and group 4
    // uses tile 0.
    int bmpId = stage / 100;
    String toa = "";
    if( bmpId == 1 )
    {
      bmpId = 1;
      toa = "敏捷矫健，聪慧的人众。";
    }
    else if( bmpId == 2 )
    {
      bmpId = 2;
      toa = "力大无比的兽众。";
    }
    else if( bmpId == 3 )
    {
      bmpId = 3;
      toa = "擅长运用法术的神众";
    }
    else if( bmpId == 4 )
    {
      bmpId = 0;
      toa = "强大生命力的鬼众";
    }

    Util.drawTiled( canvas, g, iconStrip, 0, 0, 79, 40, bmpId );

    int fontHeight = GameCanvas.font.getHeight();
    int width = GameCanvas.font.stringWidth( toa );
    // Caption panel is text width plus 10 by font height plus 6 in the bottom-right corner, and
    // the text is drawn 5 pixels in from its left edge.
    GameScreen.drawPanel( g, canvas.getWidth() - width - 10, canvas.getHeight() -
                      fontHeight - 6, width + 10, fontHeight + 6, 0, 0, 0,
                      0, 0, 0, 2, 2, false, false, 0 );
    g.setColor( 255, 255, 255 );
    g.drawString( toa, ( canvas.getWidth() - width ) - 5,
                  ( canvas.getHeight() -
                    fontHeight ) - 3, 0 );
  }

  /**
   * Slide-in frame of a parade: slots up to monstersShown are drawn at their current x, each with
   * attackImage 20 pixels to its left, 20 pixels below the two-thirds line for even slots and
   * above it for odd ones.
   */
  void paintAttackScene( Graphics g )
  {
    g.drawImage( background, 0, 0, 0 );

    // odd slots first, then even slots on top
    for( int i = 1; i < monsterPositions.length; i += 2 )
    {
      if( i <= monstersShown )
      {
        g.drawImage( attackImage, ( monsterPositions[ i ][ 1 ] - 20 ),
                     ( ( canvas.getHeight() /
                         3 * 2 ) - ( attackImage.getHeight() /
                                     2 ) + ( ( ( i % 2 ) == 0 ) ? 1 : -1 ) * 20 ), 0 );

        Animation.paint( sprites[ i ],
                         g,
                         monsterPositions[ i ][ 1 ],

                         ( canvas.getHeight() / 3 * 2 ) + ( ( ( i % 2 ) == 0 ) ? 1 : -1 ) *

                         20,
                         0,
                         ( frame / 3 ) %
                         Animation.getFrameCount( sprites[ i ],
                                                  0 ), false );
      }
    }

    for( int i = 0; i < monsterPositions.length; i += 2 )
    {
      if( i <= monstersShown )
      {
        g.drawImage( attackImage, ( monsterPositions[ i ][ 1 ] - 20 ),
                     ( ( canvas.getHeight() /
                         3 * 2 ) - ( attackImage.getHeight() /
                                     2 ) + ( ( ( i % 2 ) == 0 ) ? 1 : -1 ) * 20 ), 0 );

        Animation.paint( sprites[ i ],
                         g,
                         monsterPositions[ i ][ 1 ],

                         ( canvas.getHeight() / 3 * 2 ) + ( ( ( i % 2 ) == 0 ) ? 1 : -1 ) *

                         20,
                         0,
                         ( frame / 3 ) %
                         Animation.getFrameCount( sprites[ i ],
                                                  0 ), false );
      }
    }

    // Same icon and caption choice as paintMonsterScene.
    int bmpId = stage / 100;
    String toa = "";
    if( bmpId == 1 )
    {
      bmpId = 1;
      toa = "敏捷矫健，聪慧的人众。";
    }
    else if( bmpId == 2 )
    {
      bmpId = 2;
      toa = "力大无比的兽众。";
    }
    else if( bmpId == 3 )
    {
      bmpId = 3;
      toa = "擅长运用法术的神众";
    }
    else if( bmpId == 4 )
    {
      bmpId = 0;
      toa = "强大生命力的鬼众";
    }

    Util.drawTiled( canvas, g, iconStrip, 0, 0, 79, 40, bmpId );

    int fontHeight = GameCanvas.font.getHeight();
    int width = GameCanvas.font.stringWidth( toa );
    GameScreen.drawPanel( g, canvas.getWidth() - width - 10, canvas.getHeight() -
                      fontHeight - 6, width + 10, fontHeight + 6, 0, 0, 0,
                      0, 0, 0, 2, 2, false, false, 0 );
    g.setColor( 255, 255, 255 );
    g.drawString( toa, ( canvas.getWidth() - width ) - 5,
                  ( canvas.getHeight() -
                    fontHeight ) - 3, 0 );
  }

  /**
   * Frees parade assets and menu images and clears the shared instance, so the next getInstance
   * builds a new screen whose images come only from initMainMenu.
   */
  public void release()
  {
    monsterPositions = null;
    attackImage     = null;
    background      = null;

    if( sprites != null )
    {
      for( int index = 0; index < sprites.length; index++ )
      {
        if( sprites[ index ] != null )
        {
          Animation.clear( sprites[ index ] );
        }
      }
    }

    System.gc();
    titleImage        = null;
    menuTextImage     = null;
    menuBackground    = null;
    womanImage        = null;
    manImage          = null;
    scrollLines       = null;
    instance          = null;
    System.gc();
  }

  public void onPause()
  {
  }

  /**
   * Stage 1 lasts until introTimer, which initMainMenu resets, passes 15.
   */
  void updateFadeIn()
  {
    introTimer++;

    if( introTimer > 15 )
    {
      stage = 2;
    }
  }

  /**
   * Stage 0 reveals 5 more title rows per tick, clamps titleY to the full height and then moves to
   * stage 1.
   */
  void slideTitle()
  {
    titleY += 5;

    if( titleY >= titleImage.getHeight() )
    {
      titleY = titleImage.getHeight();
      stage  = 1;
    }
  }

  /**
   * Advances state 21 by one tick: frame wraps to 0 after 1000, then the current stage steps its
   * animation.
   */
  void updateStage()
  {
    frame++;

    if( frame > 1000 )
    {
      frame = 0;
    }

    switch( stage )
    {
    case 0:
      slideTitle();
      break;
    case 1:
      updateFadeIn();
      break;
    // Stage 2 has two phases: the man moves right 10 pixels a tick until his x reaches the screen
    // width, then the woman moves left until she is fully past the left edge, which starts stage
    // 3.
    case 2:
      if( manX < GameScreen.canvas.getWidth() )
      {
        manX += 10;
        break;
      }

      if( womanX > ( 0 - womanImage.getWidth() ) )
      {
        womanX -= 10;
        stage = womanX <= ( 0 - womanImage.getWidth() ) ? 3 : 2;
      }
      break;
    // Stage 3 moves the woman right to x 120 and the man left to x 28 at 8 pixels a tick, clamping
    // each; once both have arrived the title drops 10 pixels a tick to y 11, and then waitTimer
    // counts to 10.
    case 3:
      if( womanX < 120 )
      {
        womanX += 8;

        if( womanX >= 120 )
        {
          womanX = 120;
        }
      }

      if( manX > 28 )
      {
        manX -= 8;

        if( manX <= 28 )
        {
          manX = 28;
        }
      }

      if( ( ( womanX == 120 ) && ( manX == 28 ) ) )
      {
        if( titleY < 11 )
        {
          titleY += 10;
          titleY = titleY >= 11 ? 11 : titleY;
        }

        if( ( titleY == 11 ) &&
            ( waitTimer < 10 ) )
        {
           ++waitTimer;
        }
      }
      break;
    // offsetY passes 10 after 11 ticks, and the title sequence restarts at stage 0.
    case 9:
      offsetY++;

      if( offsetY > 10 )
      {
        stage = 0;
      }
      break;
    case 100:
    case 200:
    case 300:
    case 400:
      moveMonsters();
      break;
    case 101:
    case 201:
    case 301:
    case 401:
      updateMonsterWave();
      break;
    }
  }

  /**
   * Stages x01 spread the rows 15 pixels a tick; once offsetY reaches two thirds of the height the
   * stage moves to the next group's x00 (101 to 200), or from 401 through 500 to stage 9.
   */
  void updateMonsterWave()
  {
    offsetY += 15;

    if( offsetY >= canvas.getHeight() / 3 * 2 )
    {
      stage = 100 * ( ( stage / 100 ) + 1 );

      if( stage == 500 )
      {
        stage     = 9;
        offsetY   = 0;
      }
      else
      {
        // Loads the next group: old sprites are cleared, stages 200, 300 and 400 each load a
        // background, and every slot gets a fresh sprite parked just off the right edge.
        GameScreen.advanceLoading( 5, false );

        for( int i = 0; i < sprites.length; i++ )
        {
          if( sprites[ i ] != null )
          {
            Animation.clear( sprites[ i ] );
          }
        }

        GameScreen.advanceLoading( 5, false );
        monstersShown = 0;

        // Consecutive slots take consecutive ids, wrapping from 16 to 1; in the god group any slot
        // that would get id 6 takes 7.
        int monsterId = Util.randomInt( GameScreen.random, 16 ) + 1;
        int variant = 3;
        String filename = "monster";
        background = null;
        GameScreen.advanceLoading( 5, false );

        switch( stage )
        {
        case 200:
          background = Util.loadImage( background, "/attack/dong.png" );
          break;
        case 300:
          filename = "god";
          background = Util.loadImage( background, "/mainmenu/menubg.png" );
          break;
        case 400:
          background = Util.loadImage( background, "/attack/xuedi.png" );
          filename = "ghost";
          break;
        }

        GameScreen.advanceLoading( 5, false );

        for( int i = 0; i < sprites.length; i++ )
        {
          GameScreen.advanceLoading( 5, false );
          // Slot i stops at i * spacing + spacing / 2, so slot 2 with spacing 20 stops at 50; it
          // starts at the width plus half a spacing.
          monsterPositions[ i ][ 0 ] = ( ( i * itemSpacing ) + ( itemSpacing / 2 ) );
          monsterPositions[ i ][ 1 ] = canvas.getWidth() + ( itemSpacing /
              2 );

          if( ( monsterId == 6 ) && filename.equals( "god" ) )
          {
            ++monsterId;
          }

          sprites[ i ] = new Animation( "/monster/" + filename + "/" + monsterId + "_" +
                                        variant + ".ani" );

          if( ++monsterId > 16 )
          {
            monsterId = 1;
          }
        }

        GameScreen.advanceLoading( 5, true );
        GameScreen.state = 21;
      }
    }
  }

  /**
   * Stages x00 move only the current slot, 10 pixels left per tick; on reaching its stop x it is
   * clamped there and the next slot starts. After the last slot the stage moves to x01 with
   * offsetY reset.
   */
  void moveMonsters()
  {
    // monstersShown must be below the slot count here; updateMonsterWave resets it to 0 before
    // each group.
    monsterPositions[ monstersShown ][ 1 ] -= 10;

    if( monsterPositions[ monstersShown ][ 1 ] <= monsterPositions[
        monstersShown ][ 0 ] )
    {
      monsterPositions[ monstersShown ][ 1 ] = monsterPositions[
          monstersShown ][ 0 ];
      monstersShown++;

      if( monstersShown >= monsterPositions.length )
      {
        stage++;
        offsetY = 0;
      }
    }
  }

  /**
   * animTick advances on every tick and wraps after 1000; states 21, 80, the message states and 93
   * then each take their own step.
   */
  public void update()
  {
    animTick++;

    if( animTick > 1000 )
    {
      animTick = 0;
    }

    switch( GameScreen.state )
    {
    case 21:
      updateStage();
      break;
    case 80:
      GameScreen.animTick2++;

      if( GameScreen.animTick2 > 1000 )
      {
        GameScreen.animTick2 = 0;
      }
      break;

    case GameScreen.STATE_MESSAGE:
      GameScreen.tickMessage();
      break;

    case GameScreen.STATE_TIMED_MESSAGE:
       GameScreen.tickTimedMessage();
       break;

    case 93:
       scrollExitText();
       break;
    }
  }

  /**
   * The question is centred on a black screen, with one label in each bottom corner and a centred
   * hint; handleSoundPromptKey maps the keys.
   */
  void paintSoundPrompt( Graphics g )
  {
    g.setColor( 0, 0, 0 );
    g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
    g.setColor( 0xffffff );

    int fontHeight = GameCanvas.font.getHeight();

    String s = "是否开启音乐？";
    int x = GameCanvas.font.stringWidth( s );
    x = ( canvas.getWidth() - x ) >> 1;

    g.drawString( s, x, ( canvas.getHeight() - fontHeight ) >> 1, 0 );

    s = "是";
    x = 0;

    g.drawString( s, x, canvas.getHeight() - fontHeight, 0 );

    s = "否";
    g.drawString( s, canvas.getWidth() - GameCanvas.font.stringWidth( s ),
                  canvas.getHeight() - fontHeight, 0 );

    s = "默认否";

    x      = canvas.getWidth() - GameCanvas.font.stringWidth( s );
    x      = ( x ) >> 1;

    g.drawString( s, x, canvas.getHeight() - fontHeight, 0 );
  }

  void openMainMenu()
  {
    initMainMenu();
    GameScreen.state = 21;
  }

  /**
   * initMainMenu already sets stage 2, so this behaves like openMainMenu.
   */
  void startMenuSlide()
  {
    openMainMenu();
    stage = 2;
  }

  void openSoundPrompt()
  {
    GameScreen.state = 0;
  }

  /**
   * Key -6 turns music on and -7, -5 or 5 turn it off; either way the main menu opens, and other
   * keys keep the prompt.
   */
  void handleSoundPromptKey( int k )
  {
    switch( k )
    {
    case -6:
      GameScreen.pending = true;
      openMainMenu();
      break;
    case -7:
    case -5:
    case 53:
      GameScreen.pending = false;
      openMainMenu();
      break;
    default:
      break;
    }
  }

  /**
   * Opens the credits in state 82 with the opening effect reset; the first scrolling frame
   * replaces scrollY with the screen height.
   */
  void openCredits()
  {
    introText = canvas.readText( "/credits" );
    GameScreen.state = 82;
    scrollLines = null;
    scrollY     = 0;
    fadeTimer   = 10;
  }

  void openStartScreen()
  {
    GameScreen.state = 1;
    scrollLines = null;
    scrollY     = 0;
    fadeTimer   = 10;
  }

  /**
   * Loads the intro text, minus its first character, and the picture, then opens state 77;
   * paintIntro frees both when the text has finished.
   */
  void openIntro( GameCanvas cv )
  {
    introText = cv.readText( "/intro" );
    introImage = Util.loadImage( introImage, "/cg.png" );
    introText = introText.substring( 1, introText.length() );

    GameScreen.state    = 77;
    scrollLines = null;
    scrollY     = 0;
    fadeTimer   = 10;
  }

  /**
   * Picks an advertisement at random, loads its image, keeps its URL and wraps its text to the
   * width minus 10, starting it at the bottom edge; the caller has checked that the list is
   * non-empty.
   */
  void openExitScreen()
  {
    int index = Util.randomInt( GameScreen.random, exitImageUrls.length );
    exitTextY = canvas.getHeight();

    String url = "";

    exitImage = Util.loadImage( exitImage, exitImageUrls[ index ] );
    exitUrl = exitUrls[ index ];
    exitLines = Util.wrapText( exitIntroTexts[ index ], canvas.getWidth() - 10, GameScreen.canvas );
    GameScreen.state = 93;
  }

  /**
   * Text is drawn first, then a 60-pixel black band at the top with the centred image and a
   * one-line bar at the bottom with the two labels, so the text shows only between them.
   */
  void paintExitScreen( Graphics g )
  {
    int oldColor = g.getColor();
    g.setColor( 0, 0, 0 );
    g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );

    g.setColor( 255, 255, 255 );

    Font f       = GameCanvas.font;

    int lineHeight        = f.getHeight();
    int line          = 0;

    while( line < exitLines.length )
    {
      g.drawString( exitLines[ line ], 5, this.exitTextY + ( line * lineHeight ), 0 );
      ++line;
    }

    g.setColor( 0, 0, 0 );
    g.fillRect( 0, 0, canvas.getWidth(), 60 );
    if( exitImage != null )
    {
      g.drawImage( exitImage, ( ( canvas.getWidth() - exitImage.getWidth() ) / 2 ), 0, 0 );
    }
    g.fillRect( 0, canvas.getHeight() -
                lineHeight, canvas.getWidth(), lineHeight );
    g.setColor( 0xffffff );

    String s = "去看看";
    int x   = 0;
    g.drawString( s, x, canvas.getHeight() -
                  lineHeight, 0 );

    s = "退出";
    x = canvas.getWidth() -
         GameCanvas.font.stringWidth( s );
    g.drawString( s, x, canvas.getHeight() -
                  lineHeight, 0 );
    g.setColor( oldColor );
  }

  /**
   * Moves the text up a pixel per tick and sends it back to the bottom once its last line passes
   * above the 60-pixel band; with 5 lines of 16 pixels that happens below y -20.
   */
  void scrollExitText()
  {
    exitTextY--;
    int lineHeight = GameCanvas.font.getHeight();

    if( exitTextY < ( 60 - ( exitLines.length * lineHeight ) ) )
    {
      exitTextY = canvas.getHeight();
    }
  }

  /**
   * Key -7 quits; -6, -5 and 5 quit and then ask the platform to open the advertisement's URL,
   * with errors from either call ignored.
   */
  void handleExitKey( int k )
  {
    switch( k )
    {
    case -7:
      try
      {
        canvas.exit();
      }
      catch( Exception e )
      {
      }

      break;
    case -6:
    case -5:
    case 53:
      try
      {
        canvas.exit();
      }
      catch( Exception e )
      {
      }

      try
      {
        canvas.midlet.platformRequest( this.exitUrl );
      }
      catch( ConnectionNotFoundException e )
      {
      }
    default:
      break;
    }
  }

  /**
   * Draws a 140-pixel box with two rows: the music row shows the current setting, with bobbing
   * arrows while selected, and the back row sits below it. The cursor is drawn musicMenuIndex rows
   * down.
   */
  static void paintMusicMenu( Graphics g )
  {
    int oldColor = g.getColor();
    int boxWidth = 140;

    Font f = GameCanvas.font;
    int itemHeight = f.getHeight();
    int boxHeight = ( itemHeight * 2 ) + 15;
    int boxX = ( GameScreen.canvas.getWidth() - boxWidth ) >> 1;
    int boxY = ( GameScreen.canvas.getHeight() - boxHeight ) >> 1;

    GameScreen.drawPanel( g, boxX, boxY, boxWidth, boxHeight, 100, 0, 0, 250, -1, -1, 3, 2, true, false, 0 );

    int itemX = boxX + 20;
    int dy = 0;
    g.setColor( 255, 255, 255 );

    String s = "音乐";
    Util.drawColoredText( GameScreen.canvas, g, s, itemX + 5, boxY + 8 + dy, 
                          0 );

    itemX += 70;

    if( musicMenuIndex == 0 )
    {
      Util.drawTiled( GameScreen.canvas, g, GameScreen.pageArrow,
                      ( itemX + ( -5 ) ) + ( ( GameScreen.animTick2 / 5 ) % 2 ),
                      boxY + 8 + dy +
                      ( ( itemHeight -
                          GameScreen.pageArrow.getHeight() ) >> 1 ), 8,
                      14, 0 );
    }

    s = ( GameScreen.pending == true ) ? "开启" : "关闭";
    itemX += 10;

    Util.drawOutlinedString( g, s, itemX + ( -5 ), boxY + 8 + dy,
                             0xe096f8, 0x5e2a6f, 0 );

    itemX += GameCanvas.font.stringWidth( s ) + 2;

    if( musicMenuIndex == 0 )
    {
      Util.drawTiled( GameScreen.canvas, g, GameScreen.pageArrow,
                      ( ( itemX - 5 ) - ( ( GameScreen.animTick2 / 5 ) % 2 ) ),
                      boxY + 8 + dy +
                      ( ( itemHeight -
                          GameScreen.pageArrow.getHeight() ) >> 1 ), 8,
                      14, 1 );
    }

    dy       += itemHeight;
    s        = "返回";
    itemX    = boxX + 20;

    Util.drawColoredText( GameScreen.canvas, g, s, itemX + 5, boxY + 8 + dy,
                          0 );

    dy    = musicMenuIndex * itemHeight;
    itemX = boxX + 3;
    g.drawImage( GameScreen.cursorImage2, itemX + ( ( GameScreen.animTick2 / 5 ) % 2 ),
                 boxY + 5 + dy + ( ( itemHeight - GameScreen.cursorImage2.getHeight() ) >> 1 ), 0 );
    GameScreen.drawOverlay( g, true, true );
    g.setColor( oldColor );
  }

  /**
   * Remembers the caller's state in GameScreen.returnState so back or -7 can restore it, and
   * starts on the toggle row.
   */
  static void openMusicMenu( int v )
  {
    GameScreen.returnState = v;
    musicMenuIndex = 0;
    GameScreen.state = 80;
  }

  /**
   * Key -7 returns; select toggles music on row 0 or returns on row 1; left and right (4 and 6)
   * toggle only on row 0; up and down (2 and 8) move between the two rows with wrap-around.
   */
  static void handleMusicMenuKey( int k )
  {
    switch( k )
    {
    case -7:
      GameScreen.state = GameScreen.returnState;
      break;

    case -6:
    case -5:
    case 53:
      switch( musicMenuIndex )
      {
      case 0:
        // The toggle takes effect at once: the music starts when enabled and stops when disabled.
        GameScreen.pending = !GameScreen.pending;

        if( GameScreen.pending )
        {
          GameScreen.soundPlayer.playMusic( -1 );
        }
        else
        {
          GameScreen.soundPlayer.stop();
        }
        break;

      case 1:
        GameScreen.state = GameScreen.returnState;
        break;

      default:
        break;
      }

      break;

    case -4:
    case 54:
      switch( musicMenuIndex )
      {
      case 0:
        GameScreen.pending = !GameScreen.pending;
        if( GameScreen.pending )
        {
          GameScreen.soundPlayer.playMusic( -1 );
        }
        else
        {
          GameScreen.soundPlayer.stop();
        }
        break;

      default:
        break;
      }
      break;

    case -3:
    case 52:
      switch( musicMenuIndex )
      {
      case 0:
        GameScreen.pending = !GameScreen.pending;
        if( GameScreen.pending )
        {
          GameScreen.soundPlayer.playMusic( -1 );
        }
        else
        {
          GameScreen.soundPlayer.stop();
        }
        break;

      default:
        break;
      }
      break;

    case -2:
    case 56:
      musicMenuIndex++;

      if( musicMenuIndex > 1 )
      {
        musicMenuIndex = 0;
      }
      break;

    case -1:
    case 50:
      musicMenuIndex--;

      if( musicMenuIndex < 0 )
      {
        musicMenuIndex = 1;
      }
      break;
    }
  }
}
