/*
 * Runs a grid-based dungeon game on a MIDP GameCanvas, where the player steps one cell at a time
 * and turns between four facings. One animation thread calls tick() and then draw() every frame,
 * and the static gameMode picks both the logic step and what gets painted. Key events arrive on
 * the system thread and are queued in the 32-slot gameAction ring, which tick and getKeys drain in
 * order. Purchase and unlock screens put an SWBuy form on the display and stop the thread;
 * commandAction brings the canvas back and restarts it. Game state lives in static fields that
 * these methods share and hand to View and Standard.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas owns the game loop as its Runnable and also receives the purchase form's commands, so
 * one object drives both play and the unlock flow.
 */
class GMCanvas extends GameCanvas implements Runnable, CommandListener {
  /**
   * Frame period in milliseconds. It is not final because GM_TITLE lowers it to 44 and GM_INIT
   * sets it back to 200. run() waits this value plus one, minus the time the frame's work took.
   */
  private static int MILLIS_PER_TICK = 200;
  /**
   * Facings are numbered clockwise, so turning right adds one and turning left subtracts one with
   * wrap-around. manHit and drawComp do arithmetic on these values modulo 4.
   */
  static final int NORTH = 0;
  static final int EAST = 1;
  static final int SOUTH = 2;
  static final int WEST = 3;
  /**
   * Sixteen inventory slots. Slots 0 to 7 form the pack and 8 to 15 the equipped panel, split at
   * STAND_INV. Slot 9 serves as the drop square, and slot 12 (MAX_INV - 4) is the hand that
   * drawHand paints on the background.
   */
  static final int MAX_INV = 16;
  static final int STAND_INV = MAX_INV >> 1;
  private static final int LAST_LEVEL = 30;
  private static final int LOCKED_LAST_LEVEL = 2;

  // game states
  public static final int GM_SPLASH = 0;
  /**
   * State codes for the tick and draw switches. draw() and storeGame treat GM_EXIT through
   * GM_CHECK_VALID_PAY as one numeric range, and draw() also tests GM_WAIT_BUY through
   * GM_WAIT_VALID_PAY. Renumbering these changes which screens get the menu, the overlays and
   * saving.
   */
  public static final int GM_FIRST = 1;
  public static final int GM_INIT = 2;
  public static final int GM_PLAY = 3;
  public static final int GM_LEVEL_COMP = 4;
  public static final int GM_GAME_OVER = 5;
  public static final int GM_INIT_LEVEL = 6;
  public static final int GM_LOSE_LIFE = 7;
  public static final int GM_TITLE = 8;
  public static final int GM_TITLE2 = 9;
  public static final int GM_GAME_COMPLETE = 11;
  public static final int GM_INV = 12;
  public static final int GM_MAP = 13;
  private static final int GM_EXIT = 14;
  private static final int GM_CHOOSE_BUY = 15;
  private static final int GM_CHOOSE_BUY_EXIT = 16;
  private static final int GM_WAIT_BUY = 17;
  private static final int GM_WAIT_BUY_EXIT = 18;
  private static final int GM_SEND_SMS = 19;
  private static final int GM_START_VALID_PAY = 20;
  private static final int GM_WAIT_VALID_PAY = 21;
  private static final int GM_CHECK_VALID_PAY = 22;

  /**
   * The purchase form on screen, or null. commandAction nulls it after any command that returns to
   * the canvas, and GM_WAIT_BUY creates a fresh one when it needs the form again.
   */
  private SWBuy swbuy;
  /**
   * Created in GM_FIRST. The buy and payment states poll its unlocked, isConnect, status,
   * uploadDone and errorCode fields each tick rather than blocking on it.
   */
  private SW sw;
  /**
   * Frames left for the blinking "Unlocked" or "Demo" line at the bottom of the screen. draw()
   * decrements it each frame, payment results set it to 100, and starting a game from the menu
   * sets it to 0.
   */
  public static int unlockedCnt = 0;
  private final DHMidlet midlet;
  /**
   * run() loops only while this field equals its own thread. stop() ends the loop by nulling it,
   * and start() replaces it with a new thread.
   */
  private Thread animationThread = null;
  /**
   * While true, tick() skips the game step and only feeds the pause menu from input slot 2.
   */
  private boolean isPaused = false;
  /**
   * True while the in-game menu is drawn over play. It blocks soft-key screen changes, counts menu
   * entry 0 as enabled (continue), and relabels entry 5.
   */
  private boolean forceMenu = false;

  // language object

  public static Dictionary dict;

  /**
   * Left null when the media Player class is missing, so every sound call in this class checks for
   * null first.
   */
  public static GameEffects ge;

  public static Standard stan = new Standard();

  /**
   * Set by GM_EXIT. While it stays true, run() calls midlet.menuListQuit after every frame.
   */
  public boolean quit = false;
  public static boolean bContinue = false;
  /**
   * Set on the first start() only, so the switch to full-screen mode happens once.
   */
  public Canvas canvas = null;

  public static boolean noSound = true;

  // map handling
  public static final int TILE_WIDTH = 16;
  public static final int TILE_HEIGHT = 16;
  public static final int MAP_TILE_WIDTH = 16;
  public static int xDisplay = 0;
  public static int yDisplay = 0;
  public static int DISPLAY_WIDTH;
  public static int DISPLAY_HEIGHT;
  public static int WIDTH_IN_TILES;
  public static int HEIGHT_IN_TILES;
  public static int MAP_TILE_HEIGHT;
  public static int MAP_PIXEL_WIDTH = 0;
  public static int MAP_PIXEL_HEIGHT = 0;
  public static int[] animTile = new int[LAST_LEVEL];
  /**
   * Screen size in pixels, read in GM_SPLASH and again in GM_FIRST. All layout derives from it,
   * including which of the three view sizes setupView picks.
   */
  public static int VIS_WIDTH;
  public static int VIS_HEIGHT;

  /**
   * imageTitle and imageIc are loaded in GM_SPLASH; imageBg, imageInv and imageInv2 are loaded by
   * setupView for the chosen layout. imageInv and imageBg are sprite sheets, drawn at an offset
   * through a clip rectangle so that only one tile shows.
   */
  public static Image imageTitle;
  public static Image imageInv;
  public static Image imageInv2;
  public static Image imageBg;
  public static Image imageIc;

  // input handling
  private static boolean[] upPressed = new boolean[3];
  private static boolean[] upHeld = new boolean[3];
  private static boolean[] downPressed = new boolean[3];
  private static boolean[] downHeld = new boolean[3];
  private static boolean[] leftPressed = new boolean[3];
  private static boolean[] leftHeld = new boolean[3];
  private static boolean[] rightPressed = new boolean[3];
  private static boolean[] rightHeld = new boolean[3];
  private static boolean[] firePressed = new boolean[3];
  private static boolean[] fireHeld = new boolean[3];
  private static boolean[] firing = new boolean[3];
  public static boolean[] bLeftPressed = new boolean[3];
  public static boolean[] bRightPressed = new boolean[3];
  /**
   * Bit mask of the one action getKeys took from the ring this frame, in GameCanvas *_PRESSED
   * bits, or 0 when the ring was empty.
   */
  public static int keyStates = 0;

  public static int thisDude = 0;
  public static int otherDude = 1;

  public static int loseLife;

  /**
   * Counts unpaused ticks. States reset it to 0 when entered, so "tickCount == 1" marks a state's
   * first tick, and several draw paths time their animations from it.
   */
  public static int tickCount = 0;

  public static int gameMode = GM_SPLASH;
  public static boolean clearSoftKey;

  // options
  public static final Font GAME_FONT = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final int fontHeight = GAME_FONT.getHeight();
  /**
   * Number of entries per menu page; updateMenu wraps option within MAX_OPTIONS[optionPage]. Page
   * 0 has six entries, one per options[0..5].
   */
  public static final byte[] MAX_OPTIONS = { 6, 3, 5 };
  public static int option = 1;
  public static int optionPage = 0;
  /**
   * Enable flags for the page-0 menu entries as updateMenu handles them: 0 continue, 1 new game, 2
   * sound, 3 load, 4 save, 5 quit or back. Save is turned on only once a level has been set up,
   * and off again on death, demo level end or return to the title.
   */
  public static boolean[] options = new boolean[7];

  public static int[] menuS = { 0, 9630, 15582, 15582, 9630, 0, 0, 8192,
      14188, 16384, 14188, 8192, 0 };
  public static int[] menuC = { 16384, 13255, 5063, -5063, -13255, -16384,
      16384, 14188, 8192, 0, -8192, -14188, -16384 };

  public static View view;
  public static int rowBorder, colBorder;

  /**
   * Ring buffer of queued actions. keyPressed increments gameActionCount and masks it with 31
   * before writing; readers advance gameActionCurrent the same way before reading, and equal
   * indices mean empty. If 32 presses pile up unread, the count lands back on the read index and
   * the queue looks empty. In GM_PLAY and GM_INV one tick can take two entries: one in the state's
   * handler and one in getKeys.
   */
  public static int[] gameAction = new int[32];
  public static int gameActionCount;
  public static int gameActionCurrent;

  // player and monster handling
  public static int xMap, yMap;
  /**
   * itemX/itemY is the pixel corner of the floor-item square. xEnd/yEnd is the exit cell that
   * completes the level.
   */
  public static int itemX, itemY, xEnd, yEnd;
  /**
   * A new game starts with 32 of 63 HP. The bars draw HP >> 2 pixels wide, so 63 HP fills 15 of 16
   * pixels.
   */
  public static int HP, maxHP;

  /**
   * Player stats. After an attack, iRecovery is set to iDex and counts down one per play tick,
   * blocking further attacks until it reaches 0. drawStats shows Dex as 30 - iDex, and setStats
   * changes these stats as equipment moves.
   */
  public static int iDex, iAtt, iDef, iHit, iRecovery;

  /**
   * A nonzero showText selects the message Dictionary.GAME + showText. textTimer counts drawn
   * frames until draw() clears the message.
   */
  public static int showText;
  public static int textTimer;
  public static boolean showItem = false;
  public static boolean clearItem = false;
  /**
   * The facing the compass was last drawn for. draw() redraws the compass whenever this differs
   * from direction.
   */
  public static int compassDirec;
  public static int direction = NORTH;

  /**
   * Equipped slot for each item group, where group is (itemType - 1) >> 3. Group 1 goes to slot
   * 12, the hand. Group 4 is placed in slot 13 or 14 instead, and group 5 is used where it is.
   * Group 6 maps to 64, past the last slot, so a use request leaves that item in place.
   */
  public static int[] itemHold = { 8, 12, 11, 10, 13, 9, 64, 15, 12 };

  // description text index for each item type
  public static byte[] itemDsc = { 1, 2, 3, 0, 0, 0, 0, 0, 4, 5, 6, 7, 0, 0,
      0, 0, 8, 9, 10, 0, 0, 0, 0, 0, 11, 12, 13, 0, 0, 0, 0, 0, 14, 15, 16,
      17, 0, 0, 0, 0, 18, 19, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 21,
      22, 0, 0, 0, 0, 0, 0, 23, 24, 25, 26, 27, 28, 29, 0 };

  /**
   * Current level, starting at 1. setupView passes (gameLevel + 1) >> 1 to View.initLevel, so
   * levels 1 and 2 map to 1 and levels 3 and 4 map to 2. Reaching level 6 sends the game back to
   * the title.
   */
  public static byte gameLevel;
  /**
   * Text box over the game while non-null. While it is set, play turns stop, soft keys don't
   * switch screens, and up, down and fire scroll or close it.
   */
  public static StringBuffer storyBuf;
  public static byte[] bStory;

  /**
   * Current soft-key labels, stored as the offset from Dictionary.MENU_0 plus one, so 0 means no
   * label. drawSoftKey receives them minus one.
   */
  public static int iLeft = 0;
  public static int iRight = 0;

  /**
   * Asks draw() to repaint the soft-key bar once; draw() clears it after painting.
   */
  public static boolean newHelp = false;
  /**
   * redrawBG asks for a full background repaint on the next frame. availBG is true for the two
   * layouts that have a panel image below the view.
   */
  public static boolean redrawBG;
  public static boolean availBG;
  /**
   * Set by the menu before GM_INIT. bLoadQuik resumes the quick save and bLoadGame loads the saved
   * game. GM_INIT_LEVEL passes !bLoadGame to Standard.getGame to choose between them, and clears
   * both afterwards.
   */
  public static boolean bLoadQuik = false;
  public static boolean bLoadGame = false;
  /**
   * fpsCount counts frames in the current window of about one second. run() copies it into fps,
   * which draw() prints at the top-left.
   */
  public long fps = 0;

  public long fpsCount = 0;

  /**
   * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased, which feed
   * the input queue.
   */
  GMCanvas(DHMidlet midlet) {
    super(false);
    this.midlet = midlet;
    gameMode = GM_SPLASH;
  }

  /**
   * Clears the matching bit. getKeys overwrites keyStates every tick, so this only matters between
   * ticks.
   */
  public void keyReleased(int key) {
    switch (getGameAction(key)) {
      case GameCanvas.UP:
        keyStates &= ~GameCanvas.UP_PRESSED;
        break;
      case GameCanvas.LEFT:
        keyStates &= ~GameCanvas.LEFT_PRESSED;
        break;
      case GameCanvas.RIGHT:
        keyStates &= ~GameCanvas.RIGHT_PRESSED;
        break;
      case GameCanvas.DOWN:
        keyStates &= ~GameCanvas.DOWN_PRESSED;
        break;
      case GameCanvas.FIRE:
        keyStates &= ~GameCanvas.FIRE_PRESSED;
        break;
    }
  }

  /**
   * Touch maps to keys by screen half. x below 120 acts as star, which queues fire; x above 120
   * acts as pound, which cycles play, inventory and map. A tap at exactly x = 120 does nothing.
   */
  protected void pointerPressed(int x, int y) {
    if (x < 120)
      keyPressed(Canvas.KEY_STAR);
    if (x > 120)
      keyPressed(Canvas.KEY_POUND);

  }

  /**
   * Runs on the system event thread, so apart from screen switches it only queues actions for
   * tick(). The right soft key cycles GM_PLAY to GM_INV to GM_MAP and back to GM_PLAY. In the
   * inventory, when the right label reads DROP, it instead queues fire with forceDrop set. In
   * other states it toggles the pause menu, and the left soft key on the map opens it.
   */
  public void keyPressed(int key) {
    int action = -1;

    if ((key == Standard.RIGHT_SOFTKEY1 || key == Standard.RIGHT_SOFTKEY2)
        && !forceMenu && storyBuf == null) {

      if (gameMode == GM_PLAY) {
        itemCurrent = 0;
        itemSelect = -1;
        gameMode = GM_INV;
        setRight(Dictionary.MAP);
        forceDrop = false;
      } else if (gameMode == GM_INV) {
        if (iRight == Dictionary.DROP) {
          forceDrop = true;
          // Increment, mask to 0..31, then write. Readers advance their index the same way, so
          // they read exactly the slot written here.
          gameActionCount++;
          gameActionCount &= 31;
          gameAction[gameActionCount] = GameCanvas.FIRE_PRESSED;
        } else {
          gameMode = GM_MAP;
          tickCount = 0;
          setRight(Dictionary.GAME);
        }

      } else if (gameMode == GM_MAP) {
        gameMode = GM_PLAY;
        setRight(Dictionary.INV);
      } else {
        changePause();
      }
    } else if ((key == Standard.LEFT_SOFTKEY1 || key == Standard.LEFT_SOFTKEY2)
        && gameMode == GM_MAP && !forceMenu && storyBuf == null) {
      changePause();
    } else {
      // The left soft key acts as fire. Number keys 1, 3, 7, 9, star and pound keep their raw key
      // codes, which don't collide with the small GameCanvas action constants in the switch below.
      if ((key == Standard.LEFT_SOFTKEY1 || key == Standard.LEFT_SOFTKEY2)) {
        action = GameCanvas.FIRE;

      } else if (key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM3
          || key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM9
          || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
        action = key;
      } else {
        action = getGameAction(key);
      }
      switch (action) {
        case GameCanvas.FIRE:
          gameActionCount++;
          gameActionCount &= 31;
          gameAction[gameActionCount] = GameCanvas.FIRE_PRESSED;
          break;
        case GameCanvas.UP:
          gameActionCount++;
          gameActionCount &= 31;
          gameAction[gameActionCount] = GameCanvas.UP_PRESSED;
          break;
        case GameCanvas.DOWN:
          gameActionCount++;
          gameActionCount &= 31;
          gameAction[gameActionCount] = GameCanvas.DOWN_PRESSED;
          break;
        case GameCanvas.LEFT:
          gameActionCount++;
          gameActionCount &= 31;
          gameAction[gameActionCount] = GameCanvas.LEFT_PRESSED;
          break;
        case GameCanvas.RIGHT:
          gameActionCount++;
          gameActionCount &= 31;
          gameAction[gameActionCount] = GameCanvas.RIGHT_PRESSED;
          break;
        // Keys 1 and 7 strafe left and keys 3 and 9 strafe right, relative to facing, because
        // tick() turns GAME_A and GAME_B into sideways steps.
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM7:
          gameActionCount++;
          gameActionCount &= 31;
          gameAction[gameActionCount] = GameCanvas.GAME_A_PRESSED;
          break;
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM9:
          gameActionCount++;
          gameActionCount &= 31;
          gameAction[gameActionCount] = GameCanvas.GAME_B_PRESSED;
          break;
        // Pound repeats the right-soft-key cycle, but without the forceMenu and storyBuf checks
        // that guard the soft key.
        case Canvas.KEY_POUND:
          if (gameMode == GM_PLAY) {
            itemCurrent = 0;
            itemSelect = -1;
            gameMode = GM_INV;
            setRight(Dictionary.MAP);
            forceDrop = false;
          } else if (gameMode == GM_INV) {
            if (iRight == Dictionary.DROP) {
              forceDrop = true;
              gameActionCount++;
              gameActionCount &= 31;
              gameAction[gameActionCount] = GameCanvas.FIRE_PRESSED;
            } else {
              gameMode = GM_MAP;
              tickCount = 0;
              setRight(Dictionary.GAME);
            }
          } else if (gameMode == GM_MAP) {
            gameMode = GM_PLAY;
            setRight(Dictionary.INV);
          } else {
            changePause();
          }
          break;
        case Canvas.KEY_STAR:
          gameActionCount++;
          gameActionCount &= 31;
          gameAction[gameActionCount] = GameCanvas.FIRE_PRESSED;
          break;
      }
    }
  }

  /**
   * Toggles pause, except on the splash screens. Pausing only takes effect in game states: on
   * GM_TITLE, GM_TITLE2, GM_FIRST or GM_SPLASH, forceMenu comes out false and isPaused is set back
   * to false. Pausing from play stops sound and puts the cursor on entry 0. Leaving a forced menu
   * sets clearSoftKey. newHelp is set either way so the soft-key bar repaints.
   */
  public void changePause() {
    if (gameMode != GM_FIRST && gameMode != GM_SPLASH)
      isPaused = !isPaused;
    if (isPaused) {
      if (ge != null)
        ge.stopSound();
      forceMenu = gameMode != GM_TITLE && gameMode != GM_TITLE2
          && gameMode != GM_FIRST && gameMode != GM_SPLASH;
      if (forceMenu) {
        option = 0;
      } else {
        isPaused = false;
      }
    } else {
      if (forceMenu) {
        clearSoftKey = true;
      }
      forceMenu = false;
    }
    newHelp = true;
  }

  /**
   * Each call starts a new loop thread; any older thread exits at its next check because
   * animationThread no longer equals it. The closing changePause toggles pause, so from a running
   * game state it opens the menu, while on title screens it has no lasting effect.
   */
  public synchronized void start() {
    if (canvas == null) {
      setFullScreenMode(true);
      canvas = this;
    }
    animationThread = new Thread(this);
    animationThread.start();

    changePause();
  }

  /**
   * Stops sound and lets the loop end after its current frame. It does not wait for the thread to
   * finish.
   */
  public synchronized void stop() {
    if (ge != null)
      ge.stopSound();
    animationThread = null;
  }

  /**
   * Frame loop: tick, then draw and flush while the canvas is shown. GM_SPLASH and GM_FIRST also
   * tick while hidden so start-up finishes; other states freeze while another screen, such as the
   * purchase form, is current. animationThread is checked again after tick() because tick can call
   * stop() when it shows a form, and then nothing is drawn.
   */
  public void run() {
    Thread thread = Thread.currentThread();
    // used to keep framerate consistent
    long nextTick = 0;
    long startTime = System.currentTimeMillis();
    long endTime;
    long ofps = 0;
    long lastTickTime = 0;

    while (thread == animationThread) {
      long startTickTime = System.currentTimeMillis();

      if (isShown()) {
        tick();
        if (animationThread != null) {
          draw();
          flushGraphics();
        }
      } else if (gameMode == GM_FIRST || gameMode == GM_SPLASH)
        tick();

      if (quit)
        midlet.menuListQuit();

      endTime = System.currentTimeMillis();
      // Once more than 1000 ms have passed since startTime, the frames counted in that window
      // become fps and counting restarts.
      if (endTime - startTime > 1000) {
        startTime = System.currentTimeMillis();
        fps = fpsCount;
        fpsCount = 0;
      } else
        fpsCount++;
      try {
        // Pads each frame to MILLIS_PER_TICK + 1 ms: with a 200 ms period and 30 ms of work, the
        // wait is 171 ms. A slower frame waits only 2 ms. timing keeps the wait that was used.
        if (endTime - startTickTime < MILLIS_PER_TICK + 1) {
          synchronized (this) {
            this.wait(MILLIS_PER_TICK + 1 - ((endTime - startTickTime)));
          }
          timing = MILLIS_PER_TICK + 1 - ((endTime - startTickTime));
        } else {
          synchronized (this) {
            this.wait(2);
          }
          timing = 0;
        }

      } catch (InterruptedException ignore) {
      }
    }
  }

  public long timing = 0;

  /**
   * Handles the purchase form. OK on the first page (status 0) moves the form to its confirm page
   * and stays there. Any other command returns to the canvas. The mode first falls back to title
   * or exit unless status is 3. Then "yes" on status 1 sends the SMS, on status 2 starts payment
   * validation, and on status 3 fetches purchase info; "no", OK or back on status 3 go to title or
   * exit. Status 3 keeps gameMode unchanged so those last tests can still tell the buy path from
   * the exit path.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == SWBuy.ok && swbuy.status == 0) {
      swbuy.setupConfirm();
    } else {
      if (gameMode == GM_CHECK_VALID_PAY) {
        gameMode = GM_TITLE2;
      } else if (swbuy.status != 3) {
        gameMode = (gameMode == GM_WAIT_BUY ? GM_TITLE : GM_EXIT);
      }
      tickCount = 0;
      if (c == SWBuy.yes && swbuy.status == 1) {
        sw.sendSMS();
        gameMode = GM_SEND_SMS;
      } else if (c == SWBuy.yes && swbuy.status == 2) {
        gameMode = GM_START_VALID_PAY;
        StringBuffer buf = new StringBuffer(GMCanvas.dict
            .getString(Dictionary.INT_CONN));
        Standard.wrapperLines(GMCanvas.GAME_FONT, fontHeight, buf,
            VIS_WIDTH - 24, (VIS_HEIGHT >> 1) - 8);
      } else if (c == SWBuy.yes && swbuy.status == 3) {
        sw.getBuyInfo();
        gameMode = gameMode == GM_CHOOSE_BUY ? GM_WAIT_BUY : GM_WAIT_BUY_EXIT;
      } else if ((c == SWBuy.no && swbuy.status == 3)
          || ((c == SWBuy.ok || c == SWBuy.back) && swbuy.status == 3)) {
        gameMode = gameMode == GM_CHOOSE_BUY ? GM_TITLE : GM_EXIT;
      }

      // Restores the canvas and detaches the form. start() runs changePause, so isPaused is forced
      // to false afterwards and the game resumes unpaused either way.
      Display.getDisplay(midlet).setCurrent(this);
      swbuy.setCommandListener(null);
      swbuy.setItemStateListener(null);
      swbuy = null;
      if (animationThread == null)
        start();
      isPaused = false;
    }
  }

  /**
   * One game step for the current gameMode, after which getKeys latches input for the next frame.
   * While paused, only the menu runs.
   */
  void tick() {
    if (!isPaused) {
      tickCount++;
      switch (gameMode) {
        // Loads the title images and screen size only, so draw() can show the title. The rest of
        // the set-up runs in GM_FIRST on the next tick.
        case GM_SPLASH:
          imageTitle = DHMidlet.createImage("/t.png");
          imageIc = DHMidlet.createImage("/ic.png");
          VIS_WIDTH = getWidth();
          VIS_HEIGHT = getHeight();
          gameMode = GM_FIRST;
          break;
        case GM_FIRST:
          // Probes for the javax.microedition.media.Player class. If it is missing, ge stays null
          // and noSound is true.
          try {
            Class.forName("javax.microedition.media.Player");
            ge = new GameEffects();
            noSound = false;
          } catch (ClassNotFoundException e) {
            noSound = true;
          }
          if (ge != null) {
            GameEffects.soundOn = true;
          }
          // When the game isn't unlocked, unlockedCnt = 100 makes draw() blink "Demo" for 100
          // frames.
          sw = new SW(midlet, 2, 10000);
          sw.init();
          if (!sw.unlocked)
            unlockedCnt = 100;

          VIS_WIDTH = getWidth();
          VIS_HEIGHT = getHeight();
          rowBorder = 0;
          colBorder = 0;
          itemX = 0;
          itemY = VIS_HEIGHT - 12;

          // Enables all six page-0 entries, then turns Save off.
          for (int i = 0; i < MAX_OPTIONS[0]; i++)
            options[i] = true;
          // no saving until a game is running
          options[4] = false;

          Standard.setSoftKey(this);
          gameMode = GM_TITLE;
          tickCount = 0;
          break;
        // Fresh game: level 1, empty inventory and starting stats. The ring indices are reset so
        // presses made on the menu aren't replayed in play. The frame period returns to 200 ms
        // from the title's 44.
        case GM_INIT:
          if (ge != null)
            ge.stopSound();
          // reset all variables for new game

          gameLevel = 1;
          for (int i = 0; i < MAX_INV; i++)
            invItem[i] = '\0';
          HP = 32;
          maxHP = 63;
          iDex = 10;
          iDef = 5;
          iAtt = 6;

          gameActionCount = 0;
          gameActionCurrent = 0;
          gameMode = GM_INIT_LEVEL;
          tickCount = 0;
          MILLIS_PER_TICK = 200;
          break;
        case GM_PLAY:
          boolean bPlayTurn = true;
          // Story box open. Up and down scroll one line per new press, within 0 to totLines -
          // showLines. Fire closes the box and asks for a background repaint. No play turn runs
          // this tick.
          if (storyBuf != null) {
            if (upPressed[0] && !upHeld[0] && Standard.strtLine > 0)
              Standard.strtLine--;
            else if (downPressed[0]
                && !downHeld[0]
                && (Standard.strtLine < Standard.totLines - Standard.showLines))
              Standard.strtLine++;
            if (firePressed[0] && !fireHeld[0]) {
              storyBuf = null;
              redrawBG = true;
            }
            bPlayTurn = false;
          }

          if (bPlayTurn) {
            // oldX/oldY keep the cell from before this turn for checkMap. backX/backY is the
            // candidate cell the action steps to.
            int oldX = xMap, oldY = yMap;
            int backX = xMap, backY = yMap;
            if (iRecovery > 0)
              iRecovery--;

            // Takes one queued action. Steps are relative to facing: facing EAST, up gives x + 1,
            // down gives x - 1, strafe left (GAME_A) gives y - 1, and strafe right (GAME_B) gives
            // y + 1.
            if (gameActionCurrent != gameActionCount) {
              gameActionCurrent++;
              gameActionCurrent &= 31;
              if (gameAction[gameActionCurrent] == GameCanvas.UP_PRESSED) {
                if (direction == NORTH)
                  backY--;
                else if (direction == EAST)
                  backX++;
                else if (direction == SOUTH)
                  backY++;
                else if (direction == WEST)
                  backX--;
              }

              if (gameAction[gameActionCurrent] == GameCanvas.DOWN_PRESSED) {
                if (direction == NORTH)
                  backY++;
                else if (direction == EAST)
                  backX--;
                else if (direction == SOUTH)
                  backY--;
                else if (direction == WEST)
                  backX++;
              }

              if (gameAction[gameActionCurrent] == GameCanvas.GAME_A_PRESSED) {
                if (direction == NORTH)
                  backX--;
                else if (direction == EAST)
                  backY--;
                else if (direction == SOUTH)
                  backX++;
                else if (direction == WEST)
                  backY++;
              }
              if (gameAction[gameActionCurrent] == GameCanvas.GAME_B_PRESSED) {
                if (direction == NORTH)
                  backX++;
                else if (direction == EAST)
                  backY++;
                else if (direction == SOUTH)
                  backX--;
                else if (direction == WEST)
                  backY--;
              }

              // The move happens only when the candidate differs from the current cell and
              // View.moveCollision reports no block there. Any message on screen is dismissed.
              if ((xMap != backX || yMap != backY)
                  && !view.moveCollision(backX, backY)) {
                xMap = backX;
                yMap = backY;
                showText = 0;
              }

              // Turning wraps around: left from NORTH gives WEST, and right from WEST gives NORTH.
              if (gameAction[gameActionCurrent] == GameCanvas.LEFT_PRESSED) {
                direction--;
                if (direction < NORTH)
                  direction = WEST;
                showText = 0;
              }
              if (gameAction[gameActionCurrent] == GameCanvas.RIGHT_PRESSED) {
                direction++;
                if (direction > WEST)
                  direction = NORTH;
                showText = 0;
              }

              // Fire attacks first. While recovering, success is 0, which skips both branches, so
              // the press does nothing. A result of -1 means attackMon found nothing to hit. The
              // press then tries a door, then a special square (whose text shows for 30 frames),
              // and flags a floor item when bit 0 of mapItem is set. Any other result is the
              // damage dealt: it is shown and starts a recovery of iDex ticks.
              if (gameAction[gameActionCurrent] == GameCanvas.FIRE_PRESSED) {
                int success;
                if (iRecovery != 0)
                  success = 0;
                else
                  success = view.attackMon(xMap, yMap, iAtt, iDex, false);
                if (success == -1) {
                  if (view.doorOpenClose(xMap, yMap, false) == 0) {
                    showText = view.checkSpecial(xMap, yMap, false);
                    if (showText != 0)
                      textTimer = 30;
                    showItem = (view.mapItem[xMap][yMap] & 1) != 0;
                  }
                } else if (iRecovery <= 0) {
                  iHit = success;
                  iRecovery = iDex;
                  if (ge != null)
                    ge.playSwoosh();
                }
              }
            }

            // Demo limit: without unlock, standing on cell (23, 10) ends the level, which
            // GM_LEVEL_COMP turns into the purchase offer.
            if (xMap == 23 && yMap == 10 && !sw.unlocked) {
              gameMode = GM_LEVEL_COMP;
              tickCount = 0;
            } else if (xMap == xEnd && yMap == yEnd) {
              gameMode = GM_LEVEL_COMP;
              tickCount = 0;
              // take all items with you
              for (int i = 0; i < MAX_INV; i++) {
                if (invItem[i] != 0)
                  invItem[i] = view.itemType[invItem[i] - 1];
                if (invItem[i] == 49)
                  invItem[i] = 0;
              }
              Standard.storeGame(true, this, view);
            } else {
              // On a move, the old cell is updated first, then the new one, whose result says
              // whether a floor item should be shown.
              if (xMap != oldX | yMap != oldY) {
                view.checkMap(oldX, oldY, false);
                showItem = view.checkMap(xMap, yMap, true);
              }
              view.doorUpdate();
              view.lineOfSight(xMap, yMap, direction);

              // check all the monsters (and dead monsters) in the view
              view.ai();
            }
          }
          // Runs even while a story box is open and picks the left soft-key label. It is ATTACK
          // when the probe attackMon(..., true) returns 1, else OPTIONS plus a nonzero door code,
          // else ATTACK plus a special-square code, or 0 for no label. Each break skips the
          // lower-priority checks.
          if (view != null) {
            int bFight = view.attackMon(xMap, yMap, iAtt, iDex, true);
            if (bFight == 1) {
              setLeft(Dictionary.ATTACK);
              break;
            }
            int bDoor = view.doorOpenClose(xMap, yMap, true);
            if (bDoor != 0) {
              setLeft(Dictionary.OPTIONS + bDoor);
              break;
            }
            bFight = view.checkSpecial(xMap, yMap, true);
            if (bFight != 0)
              bFight += Dictionary.ATTACK;
            setLeft(bFight);
          }
          break;
        case GM_LEVEL_COMP:

          // In demo mode a completed level leads to the purchase offer: Continue and Save are
          // disabled, the cursor goes to New Game and the soft keys are cleared. Otherwise the
          // level number goes up and view is dropped, so setupView builds a new View.
          if (!sw.unlocked) {
            gameMode = GM_CHOOSE_BUY;
            options[0] = false;
            options[4] = false;
            option = 1;
            optionPage = 0;
            view = null;
            tickCount = 0;
            setLeft(0);
            setRight(0);
            break;
          }

          gameLevel++;
          view = null;
          gameMode = GM_INIT_LEVEL;
          tickCount = 0;
          gameActionCount = 0;
          gameActionCurrent = 0;
          break;

        // Game over goes straight to the purchase step. GM_CHOOSE_BUY moves on to the title when
        // the game is unlocked or no pay screen is wanted.
        case GM_GAME_OVER: {
          gameMode = GM_CHOOSE_BUY;
          StringBuffer buf = new StringBuffer(GMCanvas.dict
              .getString(Dictionary.INT_CONN));
          Standard.wrapperLines(GMCanvas.GAME_FONT, fontHeight, buf,
              VIS_WIDTH - 24, (VIS_HEIGHT >> 1) - 8);
          tickCount = 0;
          break;
        }
        // Two phases. On tick 1 of a new game or level (not a load), up to 512 bytes of
        // "/<level>.txt" are read as the story. A shorter file ends in EOFException, which keeps
        // the bytes read and leaves the rest of the array zero. A missing resource gives a null
        // stream, so readFully fails and the story is dropped. During this frame draw() shows the
        // story with "Loading..."; the level itself is built on the next tick.
        case GM_INIT_LEVEL:
          if (tickCount == 1 && !bLoadQuik && !bLoadGame) {
            bStory = new byte[512];
            DataInputStream dis = null;
            try {
              dis = new DataInputStream(getClass()
                  .getResourceAsStream("/" + gameLevel + ".txt"));
              dis.readFully(bStory);
              dis.close();
              dis = null;
            } catch (EOFException eof) {
            } catch (Exception e) {
              bStory = null;
            } finally {
              try {
                if (dis != null)
                  dis.close();
              } catch (Exception e) {
              }
            }

            storyBuf = null;
            if (bStory != null) {
              // start of game storyBuf
              storyBuf = new StringBuffer(Dictionary.fromUTF8(bStory));
              Standard.strtLine = 0;
              Standard.wrapperLines(GMCanvas.GAME_FONT, fontHeight, storyBuf,
                  VIS_WIDTH - 24, (VIS_HEIGHT >> 1) - 8);
            }
            bStory = null;

          } else {
            // Level 6 returns to the title and drops any queued input, so play ends after level 5.
            if (gameLevel == 6) {
              gameActionCurrent = gameActionCount;
              gameMode = GM_TITLE;
            } else {
              // A load reads the save once before setupView, with no View yet. Unless gameMode is
              // then GM_LEVEL_COMP, it reads again below with the new View.
              if (bLoadQuik || bLoadGame)
                Standard.getGame(!bLoadGame, this, null, false);
              setupView();
              for (int i = 0; i < 4; i++) {
                showBlood[i][BLOOD] = 0;
                showBlood[i][COUNT] = 0;
              }

              // Carried items are stored in the last MAX_INV item slots of the new View, and the
              // inventory keeps 1-based indices to them. For example, with i = 3 the item goes to
              // View index MAX_ITEMS - 13, and invItem[3] becomes MAX_ITEMS - 12. Level 1 of a
              // fresh game finds nothing here because GM_INIT emptied the inventory.
              if ((!bLoadQuik && !bLoadGame) || gameMode == GM_LEVEL_COMP) {
                if (gameLevel != 1 || gameMode == GM_LEVEL_COMP) {
                  for (int i = 0; i < MAX_INV; i++) {
                    if (invItem[i] != 0) {
                      // carried items go into the last item slots
                      view.itemType[(View.MAX_ITEMS - MAX_INV) + i] = invItem[i];
                      // not to be shown
                      view.itemX[(View.MAX_ITEMS - MAX_INV) + i] = 'A';
                      // inventory holds 1-based item indices
                      invItem[i] = (byte) (((View.MAX_ITEMS - MAX_INV) + i) + 1);
                    }
                  }
                }
                iHit = -1;
                iRecovery = 0;
              } else {
                Standard.getGame(!bLoadGame, this, view, true);
              }

              // createMap gets true only for a real load. It gets false for a fresh level or a
              // load that resumes at level completion.
              view.createMap((bLoadQuik || bLoadGame)
                  && gameMode != GM_LEVEL_COMP);
              bLoadQuik = bLoadGame = false;

              // clear inventory choice
              itemCurrent = 0;
              itemSelect = -1;

              gameActionCount = 0;
              gameActionCurrent = 0;

              // enter play mode

              redrawBG = availBG;
              // redrawBG follows availBG, so the layout without a panel image doesn't call
              // drawBackground from this point.
              showHP = true;
              showText = 0;
              textTimer = 0;
              showItem = false;
              // + binds tighter than &, so this is (direction + 1) & 3. That value always differs
              // from direction, which makes the first play frame draw the compass.
              compassDirec = direction + 1 & 3;

              gameMode = GM_PLAY;
              tickCount = 0;
              // Saving becomes possible only once a level is running.
              options[4] = true;
              setRight(Dictionary.INV);
            }
          }
          break;
        // Death animation: the first xSize / 5 entries of view.itemType become column heights for
        // draw(). They stay 0 through tick 7, then each grows by View.getRandomInt(0, 2) per tick;
        // a 160-pixel view gives 32 columns. A fire press after tick 20 (read from the last
        // consumed ring entry), or reaching tick 121, ends it with GM_GAME_OVER.
        case GM_LOSE_LIFE:
          for (int i = 0; i < view.xSize / 5; i++) {
            view.itemType[i] = tickCount < 8 ? 0
                : (byte) (view.itemType[i] + View.getRandomInt(0, 2));
          }
          if ((tickCount > 20
              && gameAction[gameActionCurrent] == GameCanvas.FIRE_PRESSED)
              || tickCount > 120) {
            gameMode = GM_GAME_OVER;
          }
          break;
        // Builds the 18 menu text images once. The tick-1 block reloads the saved Continue and
        // Load flags and, when options[2] is on, the sound setting; it also sets 44 ms frames and
        // resets the bottom ticker. Entering with tickCount above 0 skips all of that and the
        // pending-payment check, as the payment results do by setting tickCount to 1.
        case GM_TITLE:
          optionPage = 0;
          if (Standard.imageText[0] == null) {
            for (int i = 0; i < 18; i++) {
              StringBuffer buf = new StringBuffer(GMCanvas.dict
                  .getString(Dictionary.MENU_0 + i));
              Standard.createImageText(i, GAME_FONT, buf);
            }
          }
          if (tickCount == 1) {
            // pick up game data
            StringBuffer key = new StringBuffer("DUNS");
            options[0] = Standard.getValue(Standard.GM_CONT, key);
            options[3] = Standard.getValue(Standard.GM_LOAD, key);
            if (options[2])
              GameEffects.soundOn = Standard.getValue(Standard.GM_SOUND, key);

            MILLIS_PER_TICK = 44;

            Standard.tickerX = VIS_WIDTH + 8;
            Standard.tickerY = VIS_HEIGHT - fontHeight;
            Standard.tickerStartChar = 0;
            Standard.tickerEndChar = 0;
            Standard.tickerBuf = null;
            // The midlet's size property must match the screen: 160 needs a width of at least 160,
            // and 80 needs less. On a mismatch the ticker shows a warning and entries 0 to 4 are
            // disabled, leaving entry 5 selected.
            if (midlet.sizeProperty != null) {
              if ((Integer.parseInt(midlet.sizeProperty) == 160 && VIS_WIDTH < 160)
                  || (Integer.parseInt(midlet.sizeProperty) == 80 && VIS_WIDTH >= 160)) {
                Standard.tickerBuf = new StringBuffer(
                    "   You have downloaded the wrong version for your mobile. Please delete this and download the correct version.   ");
                for (int i = 0; i < MAX_OPTIONS[0] - 1; i++)
                  options[i] = false;
                option = 5;
              } else
                Standard.tickerBuf = new StringBuffer(
                    "   Dark Horde            Game Design & Programming: J Doe        Graphics: K Roe        (c)Sample Studio   ");
            } else
              Standard.tickerBuf = new StringBuffer(
                  "   Dark Horde            Game Design & Programming: J Doe        Graphics: K Roe        (c)Sample Studio   ");
          }
          // A payment left pending is checked first. A licence form replaces the canvas, the loop
          // stops, and the game waits paused in GM_CHECK_VALID_PAY until commandAction.
          if (tickCount == 1 && sw.paymentPending) {
            sw.paymentPending = false;
            gameMode = GM_CHECK_VALID_PAY;
            swbuy = new SWBuy();
            swbuy.setupLicRequest(sw.licCode);

            swbuy.setCommandListener(this);
            swbuy.setItemStateListener(swbuy);
            Display.getDisplay(midlet).setCurrent(swbuy);
            tickCount = 0;
            stop();
            isPaused = true;
          } else {
            gameMode = GM_TITLE2;
          }
          break;
        // The menu reacts from the second tick on, and only to new presses in input slot 0.
        case GM_TITLE2:
          if (tickCount > 1)
            updateMenu(upPressed[0] && !upHeld[0], downPressed[0]
                && !downHeld[0], firePressed[0] && !fireHeld[0]);
          break;

        case GM_GAME_COMPLETE:
          if (tickCount == 1) {
            StringBuffer buf = new StringBuffer(dict.getString(Dictionary.
                COMP2));
            Standard.wrapperLines(GAME_FONT, fontHeight, buf,
                (VIS_WIDTH - 20), (4 * fontHeight + 4));
          } else {
            if ((tickCount >> 1) > (fontHeight * (Standard.totLines + 14))) {
              tickCount = 0;
              gameMode = GM_GAME_OVER;
            }
          }
          break;
        // Inventory grid: row r holds pack slots 2r and 2r+1 on the left panel and slots 8+2r and
        // 9+2r on the right. Up and down move by two and wrap within a panel, so up from 0 gives 6
        // and down from 15 gives 9.
        case GM_INV:
          if (gameActionCurrent != gameActionCount) {
            gameActionCurrent++;
            gameActionCurrent &= 31;

            if (gameAction[gameActionCurrent] == GameCanvas.UP_PRESSED) {
              // cursor up, wraps to the bottom row
              if ((itemCurrent) == 0 || (itemCurrent) == 1
                  || (itemCurrent) == 8 || (itemCurrent) == 9) {
                itemCurrent += 6;
              } else
                itemCurrent -= 2;
            }

            if (gameAction[gameActionCurrent] == GameCanvas.DOWN_PRESSED) {
              // cursor down, wraps to the top row
              if ((itemCurrent) == 6 || (itemCurrent) == 7
                  || (itemCurrent) == 14 || (itemCurrent) == 15) {
                itemCurrent -= 6;
              } else
                itemCurrent += 2;
            }

            // Bit 0 of the slot number is the column and bit 3 the panel, so left and right walk
            // four columns across both panels with wrap-around. Left from 2 gives 11, left from 10
            // gives 3, right from 1 gives 8, and right from 9 gives 0.
            if (gameAction[gameActionCurrent] == GameCanvas.LEFT_PRESSED) {
              // cursor left, wraps between the two panels
              if (((itemCurrent) & 9) == 0)
                itemCurrent += 9;
              else if (((itemCurrent) & 9) == 8)
                itemCurrent -= 7;
              else
                itemCurrent--;
            }

            if (gameAction[gameActionCurrent] == GameCanvas.RIGHT_PRESSED) {
              // cursor right, wraps between the two panels
              if (((itemCurrent) & 9) == 1)
                itemCurrent += 7;
              else if (((itemCurrent) & 9) == 9)
                itemCurrent -= 9;
              else
                itemCurrent++;
            }
            // Fire, or a forced drop from the right soft key. A first press selects a slot, never
            // the drop square. A second press on the same slot uses, equips or drops it, a press
            // on another slot swaps the two, and one on the drop square drops a selected item.
            if (gameAction[gameActionCurrent] == GameCanvas.FIRE_PRESSED
                || forceDrop) {
              int selType = -1, curType = -1;
              boolean doIt = false;
              // save current inside this
              int tempCurrent = itemCurrent;
              // slot 9 is the drop square
              if (itemSelect == -1) {
                if (itemCurrent != 9)
                  itemSelect = itemCurrent;
              } else if (itemSelect == itemCurrent) {
                // use, equip or drop the selected item
                if (itemCurrent == MAX_INV - 4) {
                  showHand = true;
                }
                if (invItem[itemCurrent] == 0) {
                  // can't use no item
                  itemSelect = -1;
                } else if (itemSelect < MAX_INV >> 1 && !forceDrop) {
                  selType = invItem[itemSelect] == 0 ? -1
                      : (view.itemType[invItem[itemSelect] - 1] - 1) >> 3;
                  if (selType == 4) {
                    itemCurrent = invItem[MAX_INV - 3] == 0 ? MAX_INV - 3
                        : MAX_INV - 2;
                  } else
                    itemCurrent = (selType == 5) ? itemSelect
                        : itemHold[selType];
                  if (itemCurrent > MAX_INV - 1) {
                    itemCurrent = itemSelect;
                  } else {
                    curType = invItem[itemCurrent] == 0 ? -1
                        : (view.itemType[invItem[itemCurrent] - 1] - 1) >> 3;
                    doIt = true;
                  }
                } else {
                  // can always drop an item on the ground
                  itemCurrent = 9;
                  doIt = true;
                }

              } else if ((itemCurrent != 9 || invItem[itemSelect] != 0) && !forceDrop) {
                selType = invItem[itemSelect] == 0 ? -1
                    : (view.itemType[invItem[itemSelect] - 1] - 1) >> 3;
                curType = invItem[itemCurrent] == 0 ? -1
                    : (view.itemType[invItem[itemCurrent] - 1] - 1) >> 3;
                doIt = true;

                // moving into or out of the equipped slots needs the right slot
                if ((itemCurrent >= (MAX_INV >> 1)
                    || itemSelect >= (MAX_INV >> 1)) && itemCurrent != 9) {
                  if (selType == 4
                      && (itemCurrent != MAX_INV - 3 && itemCurrent != MAX_INV - 2))
                    doIt = false;
                  else if (selType != -1 && itemCurrent >= (MAX_INV >> 1)
                      && itemCurrent != itemHold[selType])
                    doIt = false;

                  if (curType == 4
                      && (itemSelect != MAX_INV - 3 && itemSelect != MAX_INV - 2))
                    doIt = false;
                  else if (curType != -1 && itemSelect >= (MAX_INV >> 1)
                      && itemSelect != itemHold[curType])
                    doIt = false;
                }
              }
              // attempt swap
              if (doIt) {
                // special item hand
                if (itemCurrent == MAX_INV - 4 || itemSelect == MAX_INV - 4)
                  showHand = true;

                // A group-5 item used in place is consumed only when HP is below maxHP, restoring
                // 10 HP capped at maxHP: HP 58 becomes 63. At full HP the item stays, and the
                // selection clears below.
                if (selType == 5
                    && itemCurrent == itemSelect
                    && !forceDrop) {
                  if (HP < maxHP) {
                    // drink the potion
                    invItem[itemSelect] = 0;
                    HP += 10;
                    if (HP > maxHP)
                      HP = maxHP;
                    showHP = true;
                  }
                } // backpack drop item on map
                else if (itemCurrent == 9 || forceDrop) {
                  setStats();
                  view.dropItem(xMap, yMap, invItem[itemSelect] - 1, true);
                  showItem = true;
                  invItem[itemSelect] = 0;
                  itemSelect = -1;

                } else {
                  // setStats must run before the exchange because it reads the items in both
                  // slots.
                  setStats();
                  // two items in inventory
                  byte temp = invItem[itemCurrent];
                  invItem[itemCurrent] = invItem[itemSelect];
                  invItem[itemSelect] = temp;
                }

                // item swap completed
                itemSelect = -1;
                // The equip path moved itemCurrent to the target slot, so the cursor goes back to
                // where the player pressed.
                itemCurrent = tempCurrent;
              }
            }
          }

          // Soft-key labels follow the cursor: DROP on the drop square, SELECT with nothing
          // selected, USE and DROP on a selected pack slot, DROP on a selected equipped slot, and
          // MOVE otherwise.
          if (itemCurrent == 9) {
            setLeft(Dictionary.DROP);
            setRight(Dictionary.MAP);
          } else if (itemSelect == -1) {
            setLeft(Dictionary.SELECT);
            setRight(Dictionary.MAP);
          } else if (itemSelect == itemCurrent) {
            if (itemSelect < (MAX_INV >> 1)) {
              setLeft(Dictionary.USE);
              setRight(Dictionary.DROP);
            } else {
              setLeft(Dictionary.DROP);
              setRight(Dictionary.MAP);
            }
          } else {
            setLeft(Dictionary.MOVE);
            setRight(Dictionary.MAP);
          }
          // forceDrop lasts one tick only and applies to whichever action that tick consumed.
          forceDrop = false;
          break;
        case GM_MAP:
          if (iLeft != Dictionary.OPTIONS)
            setLeft(Dictionary.OPTIONS);
          break;
        case GM_EXIT:
          quit = true;
          break;
        // In demo mode with a pay screen wanted, once SW is idle (not connecting, status 0) the
        // buy form replaces the canvas and the loop stops until commandAction. Otherwise the game
        // goes to the title, or exits when it came from the quit entry.
        case GM_CHOOSE_BUY:
        case GM_CHOOSE_BUY_EXIT:
          if (!sw.unlocked && sw.showPayScreen) {
            if (!sw.isConnect && sw.status == 0) {
              swbuy = new SWBuy();
              swbuy.setupBuyRequest("www.studio.example", imageIc);
              swbuy.setCommandListener(this);
              swbuy.setItemStateListener(swbuy);
              Display.getDisplay(midlet).setCurrent(swbuy);
              stop();
              isPaused = true;
            }
          } else {
            gameMode = gameMode == GM_CHOOSE_BUY ? GM_TITLE : GM_EXIT;
            tickCount = 0;
          }
          break;

        // Polls until the purchase-info request finishes. On success the form returns, filled from
        // sw.bufCountry. On an error the game falls back to title or exit. commandAction nulls
        // swbuy, so it is recreated here when needed.
        case GM_WAIT_BUY:
        case GM_WAIT_BUY_EXIT:
          if (!sw.isConnect && sw.uploadDone) {
            sw.status = 0;
            if (sw.errorCode == 0) {
              if (swbuy == null)
                swbuy = new SWBuy();
              swbuy.updatePopup(sw.bufCountry);
              swbuy.setCommandListener(this);
              swbuy.setItemStateListener(swbuy);
              Display.getDisplay(midlet).setCurrent(swbuy);
              stop();
              isPaused = true;
            } else {
              gameMode = gameMode == GM_WAIT_BUY ? GM_TITLE : GM_EXIT;
              tickCount = 0;
            }
          }
          break;

        // Waits for the SMS upload. Success moves to payment validation. Failure returns to the
        // title with tickCount 1 and a 100-frame status line.
        case GM_SEND_SMS:
          StringBuffer buf = new StringBuffer(GMCanvas.dict
              .getString(Dictionary.INT_CONN));
          Standard.wrapperLines(GMCanvas.GAME_FONT, fontHeight, buf,
              VIS_WIDTH - 24, (VIS_HEIGHT >> 1) - 8);
          if (!sw.isConnect && sw.uploadDone) {
            if (sw.errorCode == 0) {
              gameMode = GM_START_VALID_PAY;
              sw.status = 0;
            } else {
              sw.status = 0;
              gameMode = GM_TITLE;
              tickCount = 1;
              unlockedCnt = 100;
            }
          }
          break;

        // Validation starts once SW is idle; GM_WAIT_VALID_PAY then polls for its end.
        case GM_START_VALID_PAY:
          if (!sw.isConnect && sw.status == 0) {
            sw.validatePayment();
            gameMode = GM_WAIT_VALID_PAY;
          }
          break;
        // Whatever the result, the title comes back with the status line, and draw() chooses
        // "Unlocked" or "Demo" from sw.unlocked.
        case GM_WAIT_VALID_PAY:
          if (!sw.isConnect && sw.uploadDone) {
            sw.status = 0;
            gameMode = GM_TITLE;
            tickCount = 1;
            unlockedCnt = 100;
          }
          break;
      }
      // Consumes one more queued action into input slot 0, which the menu and story box read on
      // the next tick.
      getKeys(true);
    } else { // paused: only the menu reacts
      updateMenu(upPressed[2] && !upHeld[2], downPressed[2] && !downHeld[2],
          firePressed[2] && !fireHeld[2]);
      getKeys(false);
    }
  }

  /**
   * Moves the cursor and runs the chosen entry. On page 0, up and down skip disabled entries, with
   * entry 0 counted as enabled in the forced menu. The loop runs at most MAX_OPTIONS times, so it
   * ends even if every entry is off. Example: with options F,T,T,F,F,T and option 1, up gives 0,
   * which is disabled, then -1 wraps to 5, which is enabled, so option becomes 5.
   */
  private void updateMenu(boolean up, boolean down, boolean fire) {
    if (optionPage <= 2) {
      if (up) {
        option--;
        for (int i = 0; i < MAX_OPTIONS[optionPage]; i++) {
          if (option < 0)
            option = MAX_OPTIONS[optionPage] - 1;
          if (option >= MAX_OPTIONS[optionPage])
            option = 0;
          if ((options[option] || (optionPage != 0 || (forceMenu && option == 0))))
            break;
          option--;
        }
      }

      if (down) {
        option++;
        for (int i = 0; i < MAX_OPTIONS[optionPage]; i++) {
          if (option < 0)
            option = MAX_OPTIONS[optionPage] - 1;
          if (option >= MAX_OPTIONS[optionPage])
            option = 0;
          if ((options[option] || (optionPage != 0 || (forceMenu && option == 0))))
            break;
          option++;
        }
      }
    }
    if (fire) {
      switch (option) {
        // From the title, Continue starts GM_INIT with the quick save. From the pause menu it just
        // resumes, and restarts the full map paint when on the map.
        case 0: // continue
          if (optionPage == 0) {
            if (!forceMenu) {
              bLoadGame = false;
              bLoadQuik = true;
              gameMode = GM_INIT;
              unlockedCnt = 0;
            } else {
              changePause();
              if (gameMode == GM_MAP)
                tickCount = 0;
              redrawBG = true;
            }
          } else if (optionPage == 1) {
          }
          break;
        // New Game closes a forced menu first; GM_INIT then resets everything, and view is
        // dropped.
        case 1: // new game
          if (optionPage == 0) {
            if (forceMenu)
              changePause();
            gameMode = GM_INIT;
            tickCount = 0;
            view = null;
            unlockedCnt = 0;
          }
          break;
        // Flips sound and stores the setting. A storage error is ignored, so the toggle still
        // applies for this session.
        case 2: // sound
          GameEffects.soundOn = !GameEffects.soundOn;
          StringBuffer key = new StringBuffer("DUNS");

          try {
            Standard
                .setValue(Standard.GM_SOUND, GameEffects.soundOn, key);
          } catch (Exception e) {
          }
          break;
        // Load closes a forced menu, then GM_INIT restores the saved game rather than the quick
        // save.
        case 3: // load
          if (forceMenu)
            changePause();
          bLoadGame = true;
          bLoadQuik = false;
          gameMode = GM_INIT;
          view = null;
          tickCount = 0;
          unlockedCnt = 0;
          break;
        // Calls storeGame(false), which does nothing on title and payment screens, then resumes
        // and asks for a full repaint.
        case 4: // save
          storeGame(false);
          changePause();
          if (gameMode == GM_MAP)
            tickCount = 0;
          redrawBG = true;
          break;
        // In the pause menu this returns to the title with Continue and Save off. On the title it
        // goes to the purchase offer before exiting (GM_CHOOSE_BUY_EXIT).
        case 5: // back to title or quit
          if (forceMenu) {
            changePause();
            options[0] = false;
            options[4] = false;
            option = 1;
            optionPage = 0;
            gameMode = GM_TITLE;
            view = null;
            tickCount = 0;
            setLeft(0);
            setRight(0);
          } else {
            view = null;
            gameMode = GM_CHOOSE_BUY_EXIT;
            StringBuffer buf = new StringBuffer(dict
                .getString(Dictionary.INT_CONN));
            Standard.wrapperLines(GMCanvas.GAME_FONT,
                fontHeight, buf, VIS_WIDTH - 24, (VIS_HEIGHT >> 1) - 8);
          }
          break;
      }
    }
  }

  private void playInput(int x, int y) {

  }

  /**
   * Takes at most one queued action into keyStates and updates the pressed and held flags of slot
   * 0 (running) or slot 2 (paused). Example: fire queued on two frames in a row gives pressed true
   * and held false, then both true, so a "pressed and not held" test fires once. With the ring
   * empty, all flags clear.
   */
  private void getKeys(boolean active) {

    int index;
    if (active)
      index = 0;
    else
      index = 2;

    if (gameActionCount != gameActionCurrent) {
      gameActionCurrent++;
      gameActionCurrent &= 31;
      keyStates = gameAction[gameActionCurrent];
    } else
      keyStates = 0;

    // Up counts only while down is absent, and the same holds for the other axis pair.
    if ((keyStates & GameCanvas.UP_PRESSED) != 0
        && (keyStates & GameCanvas.DOWN_PRESSED) == 0) {
      if (upPressed[index])
        upHeld[index] = true;
      else
        upHeld[index] = false;

      upPressed[index] = true;

    } else {
      upPressed[index] = false;
      upHeld[index] = false;
    }

    if ((keyStates & GameCanvas.DOWN_PRESSED) != 0
        && (keyStates & GameCanvas.UP_PRESSED) == 0) {
      if (downPressed[index])
        downHeld[index] = true;
      else
        downHeld[index] = false;

      downPressed[index] = true;

    } else {
      downPressed[index] = false;
      downHeld[index] = false;
    }

    if ((keyStates & GameCanvas.LEFT_PRESSED) != 0
        && (keyStates & GameCanvas.RIGHT_PRESSED) == 0) {
      if (leftPressed[index])
        leftHeld[index] = true;
      else
        leftHeld[index] = false;

      leftPressed[index] = true;

    } else {
      leftPressed[index] = false;
      leftHeld[index] = false;
    }
    if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0
        && (keyStates & GameCanvas.LEFT_PRESSED) == 0) {
      if (rightPressed[index])
        rightHeld[index] = true;
      else
        rightHeld[index] = false;

      rightPressed[index] = true;

    } else {
      rightPressed[index] = false;
      rightHeld[index] = false;
    }
    if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
      if (firePressed[index])
        fireHeld[index] = true;
      else
        fireHeld[index] = false;

      firePressed[index] = true;

    } else {
      firePressed[index] = false;
      fireHeld[index] = false;
    }
  }

  private void drawTitle(Graphics g) {

    if (imageTitle != null) {
      g.drawImage(imageTitle, getWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP);
    }

  }

  /**
   * Paints into the GameCanvas buffer that run() flushes. Much of the play screen is drawn
   * incrementally: the background only when redrawBG is set, the HP bar when showHP is set, and
   * the soft keys when newHelp is set. Pixels from earlier frames stay unless a flag asks for a
   * repaint.
   */
  private void draw() {
    Graphics g = getGraphics();
    g.setFont(GAME_FONT);
    g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);
    if (gameMode == GM_TITLE || gameMode == GM_SPLASH || gameMode == GM_FIRST) {
      g.setColor(0x000000);
      g.fillRect(0, 0, VIS_WIDTH, VIS_HEIGHT);
      drawTitle(g);
      return;
    } else if (gameMode == GM_TITLE2 || (gameMode >= GM_EXIT && gameMode <= GM_WAIT_VALID_PAY)) {
      g.setColor(0x000000);
      g.fillRect(0, 0, VIS_WIDTH, VIS_HEIGHT);
      drawTitle(g);
      drawMenu(g);
      Standard.drawTicker(g, GAME_FONT, -1, VIS_WIDTH);
    } else if (gameMode == GM_INV) {
      if (redrawBG)
        drawBackground(g);
      view.showView(g);
      drawInv(g);
    } else if (gameMode == GM_MAP) {
      // draw the explored map
      int cellSize = view.xSize == 160 ? 3 : 2;
      int mapX = view.xLoc + view.xSize - ((View.MAP_WIDTH * cellSize) + 4);
      int mapY = view.yLoc + ((view.ySize - (View.MAP_WIDTH * cellSize)) >> 1);
      if (mapY < 0)
        mapY = 0;

      g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);

      if (tickCount == 1) {
        if (redrawBG)
          drawBackground(g);
        g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);
        if (view != null)
          view.showView(g);
        g.setColor(0x113355);
        g.fillRect(mapX, mapY, (View.MAP_WIDTH * cellSize),
            (View.MAP_WIDTH * cellSize));
        for (int i = 0; i <= View.MAP_WIDTH * cellSize / 8; i++) {
          g.setColor(0x165080);
          g.drawLine(mapX, (mapY + (i << 3)), mapX
              + (View.MAP_WIDTH * cellSize), (mapY + (i << 3)));
          g.drawLine(mapX + (i << 3), mapY, mapX + (i << 3), (mapY
              + (View.MAP_WIDTH * cellSize)));
        }
        for (int i = 0; i < View.MAP_WIDTH; i++) {
          for (int j = 0; j < View.MAP_WIDTH; j++) {
            // Only cells with bit 4 set in mapItem are painted. A cell with both bits of 0x11 set
            // is white, one with a single bit light blue, and an empty cell beside any nonzero
            // neighbour black.
            if ((view.mapItem[i][j] & 4) != 0) {
              if ((view.mapOne[i + (j * View.MAP_WIDTH)] & 0x11) != 0) {
                if ((view.mapOne[i + (j * View.MAP_WIDTH)] & 0x11) == 0x11)
                  g.setColor(255, 255, 255);
                else
                  g.setColor(115, 172, 211);
                g.fillRect(i * cellSize + mapX, j * cellSize + mapY, cellSize,
                    cellSize);
              }
              // empty square next to a solid one
              else if (
              (i != 0 && view.mapOne[i + j * View.MAP_WIDTH - 1] != 0)
                  || (i != View.MAP_WIDTH - 1 && view.mapOne[i + j
                      * View.MAP_WIDTH + 1] != 0)
                  || (j != 0 && view.mapOne[i + j * View.MAP_WIDTH
                      - View.MAP_WIDTH] != 0)
                  || (j != View.MAP_WIDTH - 1 && view.mapOne[i + j
                      * View.MAP_WIDTH + View.MAP_WIDTH] != 0)) {
                g.setColor(0, 0, 0);
                g.fillRect(i * cellSize + mapX, j * cellSize + mapY, cellSize,
                    cellSize);
              }
            }
          }
        }
      }
      if ((tickCount & 8) == 0)
        g.setColor(0, 0, 255);
      else
        g.setColor(115, 172, 211);
      g.fillRect(xMap * cellSize + mapX, yMap * cellSize + mapY, cellSize,
          cellSize);
      drawStats(g);
    } else if (gameMode == GM_INIT) {
      g.setColor(0x000000);
      g.fillRect(0, 0, VIS_WIDTH, VIS_HEIGHT);
    } else if (gameMode == GM_INIT || (gameMode == GM_INIT_LEVEL && tickCount == 0)
        || view == null || gameMode == GM_LOSE_LIFE) {
      // nothing to draw yet
    } else {
      // Play screen: after tick 1, or while a story box is open, the view image is rebuilt from
      // position and facing, then blitted, with the overlays drawn after.
      if (redrawBG)
        drawBackground(g);
      g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);
      if (view != null) {
        if (storyBuf != null || tickCount > 1) {
          view.getMap(direction, xMap, yMap);
          view.floorToView();
          view.getRayCast();
          view.doRayCast();
          view.getObjectMap(direction);
        }
        view.showView(g);
      }

      // The floor-item square is drawn while showItem holds. Once showItem goes false, clearItem
      // paints the background over the square once.
      if (showItem) {
        g.setClip(itemX, itemY, invSquareSize, invSquareSize);
        g.drawImage(imageInv, itemX - invSquareSize, itemY - (invSquareSize
            * 5), Graphics.TOP | Graphics.LEFT);
        clearItem = true;
      } else if (clearItem) {
        if (availBG) {
          g.setClip(itemX, itemY, invSquareSize, invSquareSize);
          g.drawImage(imageBg, colBorder, rowBorder + view.ySize + 2,
              Graphics.LEFT | Graphics.TOP);
        }
        clearItem = false;
      }

      // During recovery, the last damage number sits in a 16-pixel square at the view centre.
      if (iRecovery > 0) {
        // show the hit value in the middle of the view
        int mx = ((view.xSize - 16) >> 1) + view.xLoc;
        int my = ((view.ySize - 16) >> 1) + view.yLoc;
        g.setClip(mx, my, 16, 16);
        g.drawImage(imageInv, mx - (invSquareSize + invSquareSize), my
            - (invSquareSize * 5), Graphics.TOP
            | Graphics.LEFT);
        StringBuffer buf = new StringBuffer("");
        buf.append(iHit);
        g.setClip(mx - 8, my - 8, 32, 32);
        g.setColor(0xffffff);
        g.drawString(buf.toString(), mx + 8, (my + 8) - (fontHeight >> 1),
            Graphics.TOP | Graphics.HCENTER);
      }
      if (compassDirec != direction)
        drawComp(g);
      // The message clears after textTimer more drawn frames.
      if (showText != 0) {
        int mx = (view.xSize >> 1) + view.xLoc;
        int my = availBG ? view.yLoc + view.ySize
            - (fontHeight + 2) : (VIS_HEIGHT - 5);
        StringBuffer buf = new StringBuffer("");
        buf.append(dict.getString(Dictionary.GAME + showText));
        drawSmallText(g, mx, my, buf, 0);
        clrInvTxt = true;
        if (textTimer == 0) {
          showText = 0;
        } else
          textTimer--;
      }
      // active scroll icons
      int sx = ((view.xLoc + view.xSize) - (invSquareSize >> 1));
      int sy = colBorder + 2;
      for (int i = 0; i < view.scrolls.length; i++) {
        if (view.scrolls[i] > 16 || (view.scrolls[i] & 2) != 0) {

          g.setClip(sx, sy, (invSquareSize >> 1), invSquareSize >> 1);
          g.drawImage(imageInv, sx - ((i & 1) * (invSquareSize >> 1)), sy
              - ((invSquareSize * (2 + 1)) + ((i >> 1) * (invSquareSize >> 1))),
              Graphics.TOP | Graphics.LEFT);
        }
        if (view.scrolls[i] != 0) {
          view.scrolls[i]--;
          sy += (invSquareSize >> 1);
        }
      }
    }

    if (showHand && availBG && view != null) {
      drawHand(g);
      showHand = false;
    }
    // HP bar: green above 32, yellow above 16, red otherwise. It is HP >> 2 pixels wide, with
    // black filling the rest of 16 pixels, so HP 40 gives 10 green and 6 black pixels.
    if ((showHP || !availBG) && view != null) {
      if (availBG) {
        int mx = view.xSize == 160 ? view.xLoc + 4 : view.xLoc + 1;
        int my = view.xSize == 160 ?
        view.yLoc + view.ySize + 26 : view.yLoc + view.ySize + 20;
        g.setClip(mx, my, 32, 4);
        // draw your HP bar
        if (HP > 0) {
          if (HP > 32)
            g.setColor(0, 255, 0);
          else if (HP > 16)
            g.setColor(255, 255, 0);
          else
            g.setColor(255, 0, 0);
          g.fillRect(mx, my, HP >> 2, 4);
        }
        if (HP < 64) {
          g.setColor(0, 0, 0);
          g.fillRect(mx + (HP >> 2), my, (16 - (HP >> 2)), 4);
        }
      } else if ( gameMode != GM_INV) {
        g.setClip(0, 16, 16, 2);
        g.setColor(0, 0, 0);
        g.fillRect(0, 16, 16, 2);
        if (HP > 32)
          g.setColor(0, 255, 0);
        else if (HP > 16)
          g.setColor(255, 255, 0);
        else
          g.setColor(255, 0, 0);
        g.fillRect(0, 16, (HP >> 2), 4);

      }
      showHP = false;
    }

    // Damage numbers per side. Each shows for COUNT frames, shifted 4 pixels toward its side, and
    // its last frame repaints the panel instead. When the SOUTH counter runs out, showHP asks for
    // the HP bar again.
    int dist = 4;
    if (view != null) {
      for (int i = 0; i < 4; i++) {
        if (showBlood[i][COUNT] > 0) {
          int mx = (availBG ? view.xLoc + 4 : 0);
          int my = (availBG ? view.yLoc + view.ySize + 6 : 0);
          // side.
          switch (i) {
            case NORTH:
              my -= dist;
              break;
            case EAST:
              mx += dist;
              break;
            case SOUTH:
              my += dist;
              break;
            case WEST:
              mx -= dist;
              break;
          }

          g.setClip(mx, my, 16, 16);
          if (showBlood[i][COUNT] == 1) {
            if (availBG) {
              g.drawImage(imageBg, colBorder, rowBorder + view.ySize + 2,
                  Graphics.LEFT | Graphics.TOP);
            }
          } else {
            g.drawImage(imageInv, mx - ((invSquareSize << 1)),
                my - (invSquareSize * 5), Graphics.TOP
                    | Graphics.LEFT);
            StringBuffer buf = new StringBuffer("");
            buf.append(showBlood[i][BLOOD]);
            g.setClip(mx - 8, my - 8 - 1, 32, 32);
            g.setColor(0xffffff);
            g.drawString(buf.toString(), mx + 8, (my + 8 + 1)
                - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
          }
          showBlood[i][COUNT]--;
          if (i == SOUTH && showBlood[i][COUNT] == 0)
            showHP = true;

        }
      }
    }

    // Death screen: one 5 px column per itemType entry set by GM_LOSE_LIFE, each clipped to its
    // current height below rowBorder.
    if (gameMode == GM_LOSE_LIFE && tickCount >= 1 && view != null) {

      for (int i = 0; i < view.xSize / 5; i++) {
        int mx = i * 5 + colBorder;
        int my = availBG ? view.itemType[i] + rowBorder : (view.itemType[i]);
        int mys = my - 5;
        if (mys < rowBorder)
          g.setClip(mx, rowBorder, 5, my - rowBorder);
        else
          g.setClip(mx, mys, 5, 5);

        if (view.xSize == 160) {
          g.drawImage(imageInv, mx - ((invSquareSize << 1) + 6), mys - 110,
              Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawImage(imageInv, mx - ((invSquareSize << 1) + 6), mys - 74,
              Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    // Story box, with "Loading..." under it while the level is still being built in GM_INIT_LEVEL.
    if (storyBuf != null) {
      Standard.boxWrap(g, GAME_FONT, fontHeight, storyBuf, 8, VIS_HEIGHT
          >> 2, VIS_WIDTH - 16, VIS_HEIGHT >> 1);
      if (gameMode != GM_PLAY) {
        g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);
        g.drawString("Loading...", VIS_WIDTH >> 1, (VIS_HEIGHT >> 2)
            + (VIS_HEIGHT >> 1) + fontHeight, Graphics.HCENTER | Graphics.TOP);
      }
    }

    if (gameMode == GM_INIT_LEVEL && tickCount > 0) {
    }
    if (gameMode != GM_LEVEL_COMP && gameMode == GM_GAME_COMPLETE) {
    }
    // Progress overlay for GM_WAIT_BUY through GM_WAIT_VALID_PAY. The two validation states show
    // "Validating Payment.", GM_SEND_SMS shows "Sending SMS.", and the two buy-wait states show
    // the INT_CONN text.
    if (gameMode >= GM_WAIT_BUY && gameMode <= GM_WAIT_VALID_PAY) {
      if (gameMode >= GM_START_VALID_PAY) {
        StringBuffer buf = new StringBuffer("Validating Payment.");

        Standard.boxWrap(g, GAME_FONT, fontHeight, buf, 8, VIS_HEIGHT >> 2,
            VIS_WIDTH - 16, VIS_HEIGHT >> 1);
        drawProgress(g, 8, VIS_HEIGHT - (VIS_HEIGHT >> 2) + 2, VIS_WIDTH - 16,
            4);
      } else if (gameMode == GM_SEND_SMS) {
        StringBuffer buf = new StringBuffer("Sending SMS.");

        Standard.boxWrap(g, GAME_FONT, fontHeight, buf, 8, VIS_HEIGHT >> 2,
            VIS_WIDTH - 16, VIS_HEIGHT >> 1);
        drawProgress(g, 8, VIS_HEIGHT - (VIS_HEIGHT >> 2) + 2, VIS_WIDTH - 16,
            4);
      } else {
        StringBuffer buf = new StringBuffer(GMCanvas.dict
            .getString(Dictionary.INT_CONN));

        Standard.boxWrap(g, GAME_FONT, fontHeight, buf, 8, VIS_HEIGHT >> 2,
            VIS_WIDTH - 16, VIS_HEIGHT >> 1);
        drawProgress(g, 8, VIS_HEIGHT - (VIS_HEIGHT >> 2) + 2, VIS_WIDTH - 16,
            4);
      }
    } else if (unlockedCnt > 0) {
      if ((unlockedCnt & 8) == 8) {
        g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);
        g.setColor(0xffffff);
        if (sw.unlocked)
          g.drawString("Unlocked", (VIS_WIDTH >> 1), VIS_HEIGHT - fontHeight
              - 1, Graphics.HCENTER | Graphics.BOTTOM);
        else
          g.drawString("Demo", (VIS_WIDTH >> 1), VIS_HEIGHT - fontHeight - 1,
              Graphics.HCENTER | Graphics.BOTTOM);
      }
      unlockedCnt--;
    }

    // The pause menu is drawn over whatever screen the current state painted.
    if (forceMenu)
      drawMenu(g);
    // The soft-key bar is painted only in layouts with a panel image.
    if (availBG&&newHelp) {
      drawSoftKey(g, iLeft - 1, iRight - 1);
      newHelp = false;
    }

    g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);
    g.setColor(0xffffff);

    // The frame rate from run() is drawn at the top-left every frame.
    StringBuffer buf = new StringBuffer("");
    buf.append(fps);
    buf.append("fps");
    g.drawString(buf.toString(), 1, 1, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * A 4-pixel block moves one pixel per tick inside a 1-pixel frame and restarts near the left
   * end. With nWidth 160 and tickCount 156, progressX is 157; 157 plus 6 exceeds 160, so it
   * becomes -3 and is clamped to 0.
   */
  static void drawProgress(Graphics g, int x, int y, int nWidth, int nHeight) {
    g.setClip(x, y, nWidth, nHeight);
    g.setColor(0x606060); // single pixel frame around
    g.drawRect(x, y, nWidth - 1, nHeight - 1);
    // moving progress block
    g.setColor(0xe00000);
    int progressX = tickCount + 1;
    // reset to beginning of bar if we have reached the end
    while (progressX + 6 > nWidth) {
      progressX = progressX - nWidth;
    }
    if (progressX < 0)
      progressX = 0;
    g.fillRect(x + progressX + 1, y + 1, 4, nHeight - 2);
  }

  /**
   * Stats box on the map screen, sized to the width of "Dex: 88". Dex is shown as 30 - iDex, so
   * equipment that lowers iDex raises the displayed Dex.
   */
  void drawStats(Graphics g) {
    int y = view.yLoc;
    int x = view.xLoc + 5;
    g.setColor(0x113355);
    g.fillRect(x - 2, y + fontHeight - 1,
        GAME_FONT.stringWidth("Dex: 88") + 4, ((fontHeight + 1) << 2) + 2);
    g.setColor(0x165080);
    g.drawRect(x - 2, y + fontHeight - 1,
        GAME_FONT.stringWidth("Dex: 88") + 4, ((fontHeight + 1) << 2) + 2);

    g.setColor(0xffffff);
    g.drawString("Hit: " + HP, x, y += fontHeight + 1, Graphics.TOP
        | Graphics.LEFT);
    g.drawString("Att: " + iAtt, x, y += fontHeight + 1, Graphics.TOP
        | Graphics.LEFT);
    g.drawString("Def: " + iDef, x, y += fontHeight + 1, Graphics.TOP
        | Graphics.LEFT);
    g.drawString("Dex: " + (30 - iDex), x, y += fontHeight + 1, Graphics.TOP
        | Graphics.LEFT);
  }

  /**
   * Full repaint: clear to black, draw the panel image and hand, then the title strip when the top
   * border has at least 28 pixels, then the compass. It sets showHP and newHelp, which later parts
   * of the same draw() call pick up.
   */
  void drawBackground(Graphics g) {
    g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, VIS_WIDTH, VIS_HEIGHT);
    g.setClip(view.xLoc, rowBorder + view.ySize + 2, imageBg.getWidth(),
        imageBg.getHeight() - compassHeight);
    if (availBG) {
      g.drawImage(imageBg, colBorder, rowBorder + view.ySize + 2, Graphics.LEFT
          | Graphics.TOP);
      drawHand(g);
    }
    redrawBG = false;
    showHP = true;
    newHelp = true;
    // top border with title
    if (rowBorder >= 28) {
      g.setClip(0, rowBorder - 29, VIS_WIDTH, 28);
      g.drawImage(imageTitle, VIS_WIDTH >> 1, rowBorder - 29, Graphics.HCENTER
          | Graphics.TOP);
      g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);
    }
    drawComp(g);

    g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);

  }

  /**
   * Repaints the panel under the hand square, then draws the item in slot 12 or the empty-hand
   * icon. Item sprites sit in imageInv at column 1 + (group & 1) and row group >> 1.
   */
  void drawHand(Graphics g) {
    if(view == null) return;
    
    int mx = view.xSize == 160 ? colBorder + 25
        : (colBorder + 19);
    int my = rowBorder + view.ySize + 6;
    g.setClip(mx, my, invSquareSize, invSquareSize);
    g.drawImage(imageBg, colBorder, rowBorder + view.ySize + 2, Graphics.LEFT
        | Graphics.TOP);
    if (invItem[MAX_INV - 4] != 0) {
      int type = view.itemType[invItem[MAX_INV - 4] - 1] - 1;
      type = type >> 3;
      g.drawImage(imageInv, mx - invSquareSize - ((type & 1) * invSquareSize),
          my - ((type >> 1) * invSquareSize), Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(imageInv, mx, my - (invSquareSize * 2), Graphics.TOP
          | Graphics.LEFT);
    }
  }

  /**
   * The compass strip lies in imageBg, and shifting it left by direction times the frame size
   * shows one facing. In the 160 layout, EAST draws it 13 pixels further left than NORTH.
   */
  static void drawComp(Graphics g) {
    // draw moving compass
    compassDirec = direction;
    int cx, cy, ch, cj;
    if (view.xSize == 160) {
      cx = view.xLoc + 83;
      cy = view.yLoc + view.ySize + 15;
      ch = 13;
      cj = 32;
    } else {
      cx = view.xLoc + 62;
      cy = view.yLoc + view.ySize + 11;
      ch = 11;
      cj = 24;
    }
    g.setClip(cx, cy, ch, ch);
    int cxq = cx - ((compassDirec) * ch);

    g.drawImage(imageBg, cxq, (cy - cj), Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Inventory screen: slot frames (a selected slot shows the sheet one square lower), the panel
   * image, item sprites, the red cursor, then text for the item under the cursor. The item's group
   * picks the stat table and type & 7 picks the entry. Helmet and sword tables hold two values per
   * entry and the ring table three, hence the index 3 * type. yDex is negated so the line shows
   * the effect on displayed Dex.
   */
  static void drawInv(Graphics g) {

    for (int i = 0; i < MAX_INV; i++) {
      int xx = invSquareXY[i][0];
      int yy = invSquareXY[i][1];
      g.setClip(xx, yy, invSquareSize, invSquareSize);
      if (itemSelect == i)
        g.drawImage(imageInv, xx, yy - invSquareSize, Graphics.TOP
            | Graphics.LEFT);
      else
        g.drawImage(imageInv, xx, yy, Graphics.TOP | Graphics.LEFT);
    }
    // setup where to draw
    int iix = view.xSize == 160 ? 66 + view.xLoc
        : (46 + view.xLoc);
    int iiy = view.xSize == 160 ? view.yLoc + 8
        : view.yLoc + 3;
    g.setClip(iix, iiy, imageInv2.getWidth(), imageInv2.getHeight());
    g.drawImage(imageInv2, iix, iiy, Graphics.TOP | Graphics.LEFT);

    // special inventory handling for items
    for (int i = 0; i < MAX_INV; i++) {
      if (invItem[i] != 0) {
        int type = view.itemType[invItem[i] - 1] - 1;
        type = type >> 3;
        int xx = invSquareXY[i][0];
        int yy = invSquareXY[i][1];
        g.setClip(xx, yy, invSquareSize, invSquareSize);
        g.drawImage(imageInv, xx - invSquareSize - ((type & 1) * invSquareSize),
            yy - ((type >> 1) * invSquareSize), Graphics.TOP | Graphics.LEFT);
      }
    }
    // cursor
    g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);
    int xx = invSquareXY[itemCurrent][0];
    int yy = invSquareXY[itemCurrent][1];
    g.setColor(0xFF0000);
    g.drawRect(xx, yy, invSquareSize - 1, invSquareSize - 1);
    int mx = (view.xSize >> 1) + view.xLoc;
    int my = availBG ? view.yLoc + view.ySize
        - (fontHeight << 1) : (VIS_HEIGHT - 14);
    if (invItem[itemCurrent] != 0) {
      StringBuffer buf = new StringBuffer("");
      StringBuffer buf2 = new StringBuffer("");
      int type = view.itemType[invItem[itemCurrent] - 1] - 1;
      int bonusType = type >> 3;

      int yAtt = 0;
      int yDef = 0;
      int yDex = 0;
      buf.append(dict.getString(Dictionary.TEXT_DEX + itemDsc[type]));
      drawSmallText(g, mx, my, buf, 0);
      type = type & 7;

      // stat bonuses of the item under the cursor
      if (bonusType == 0 || bonusType == 7) { // helmet
        yDef += view.helmet[(type << 1)];
        yDex -= view.helmet[(type << 1) + 1];
      } else if (bonusType == 1) { // sword
        yAtt += view.sword[(type << 1)];
        yDex -= view.sword[(type << 1) + 1];
      } else if (bonusType == 2 || bonusType == 3) {
        yDef += view.sword[(type << 1)];
        yDex -= view.sword[(type << 1) + 1];
      } else if (bonusType == 4) { // ring
        yAtt += view.ring[(type << 1) + type];
        yDef += view.ring[(type << 1) + type + 1];
        yDex -= view.ring[(type << 1) + type + 2];
      }
      yDex = -(yDex);
      if (yAtt != 0) {
        buf2.append(dict.getString(Dictionary.TEXT_ATT));
        if (yAtt > 0)
          buf2.append("+");
        buf2.append(yAtt);
        buf2.append(" ");
      }
      if (yDef != 0) {
        buf2.append(dict.getString(Dictionary.TEXT_DEF));
        if (yDef > 0)
          buf2.append("+");
        buf2.append(yDef);
        buf2.append(" ");
      }
      if (yDex != 0) {
        buf2.append(dict.getString(Dictionary.TEXT_DEX));
        if (yDex > 0)
          buf2.append("+");
        buf2.append(yDex);
      }

      drawSmallText(g, mx, my + fontHeight, buf2, 0);
      clrInvTxt = true;
    }
  }

  /**
   * Draws one line of text, or two when the text is wider than the screen minus both borders,
   * split at the first space. With no space, the whole text stays on the first line and the second
   * is empty. A black copy one pixel down-right gives a shadow, and in the inventory seven more
   * black copies outline the text. Color 0 is white, 1 steps from red toward yellow over 16 levels
   * of colorCycle, and 2 is cyan. Returns the extra height: fontHeight + 1 when wrapped, else 0.
   */
  public static int drawSmallText(Graphics g, int mx, int my, StringBuffer buf,
      int color) {

    int wrapStart;
    int wrapEnd = 0;
    boolean bWrap = false;
    wrapStart = wrapEnd;
    if (GAME_FONT.stringWidth(buf.toString()) > VIS_WIDTH - (colBorder << 1)) {
      bWrap = true;
      while (wrapEnd < buf.length() && buf.charAt(wrapEnd) != ' ')
        wrapEnd++;
    } else
      wrapEnd = buf.length();

    g.setClip(0, 0, VIS_WIDTH, VIS_HEIGHT);
    for (int wr = 0; wr <= (bWrap ? 1 : 0); wr++) {
      // draw correctly with wrap;
      g.setColor(0x000000);
      if (wr == 0) {
        g.drawString(buf.toString().substring(wrapStart, wrapEnd), mx + 1,
            (my + 1), Graphics.TOP | Graphics.HCENTER);
        if (gameMode == GM_INV) {
          // add that shadow
          g.drawString(buf.toString().substring(wrapStart, wrapEnd), mx, (my + 1),
              Graphics.TOP | Graphics.HCENTER);
          g.drawString(buf.toString().substring(wrapStart, wrapEnd), mx - 1,
              (my + 1), Graphics.TOP | Graphics.HCENTER);
          g.drawString(buf.toString().substring(wrapStart, wrapEnd), mx - 1,
              (my), Graphics.TOP | Graphics.HCENTER);
          g.drawString(buf.toString().substring(wrapStart, wrapEnd), mx - 1,
              (my - 1), Graphics.TOP | Graphics.HCENTER);
          g.drawString(buf.toString().substring(wrapStart, wrapEnd), mx,
              (my - 1), Graphics.TOP | Graphics.HCENTER);
          g.drawString(buf.toString().substring(wrapStart, wrapEnd), mx + 1,
              (my - 1), Graphics.TOP | Graphics.HCENTER);
          g.drawString(buf.toString().substring(wrapStart, wrapEnd), mx + 1,
              (my), Graphics.TOP | Graphics.HCENTER);
        }
      } else {
        g.drawString(buf.toString().substring(wrapEnd, buf.length()), mx + 1,
            (my + 1), Graphics.TOP | Graphics.HCENTER);
      }

      switch (color) {
        case 0:
          g.setColor(255, 255, 255);
          break;
        case 1:
          colorCycle += colorInc;
          if (colorCycle == 15) {
            colorInc = -1;
          }
          if (colorCycle == 0)
            colorInc = 1;
          g.setColor(255, colorCycle << 4, 0);
          break;
        case 2:
          g.setColor(0, 255, 255);
          break;
      }

      if (wr == 0) {
        g.drawString(buf.toString().substring(wrapStart, wrapEnd), mx, my,
            Graphics.TOP | Graphics.HCENTER);
      } else {
        g.drawString(buf.toString().substring(wrapEnd, buf.length()), mx, my,
            Graphics.TOP | Graphics.HCENTER);
      }
      my += fontHeight + 1;
    }

    // height of the extra wrapped line
    return (bWrap ? 1 : 0) * (fontHeight + 1);
  }

  /**
   * Shared pulse state for color 1, stepped once per line drawn and bouncing between 0 and 15.
   */
  public static int colorCycle = 0, colorInc = 1;

  public void drawCredit(Graphics g) {

  }

  /**
   * showHP asks draw() to repaint the HP bar and showHand the hand square; draw() clears each
   * after painting.
   */
  public static boolean showHP = true;
  public static boolean showHand = true;

  /**
   * In the pause menu, entries start below the view top. On the title they sit above the bottom of
   * the screen but start no lower than 10 pixels above the title image's lower edge. Disabled
   * entries are not drawn, while the cursor still matches each entry by its own index. The sound
   * entry shows one of two labels by soundOn, and entry 5 in the pause menu takes its label from
   * Dictionary.QUIT. Needs Standard.imageText built by GM_TITLE, and a View when forced.
   */
  public void drawMenu(Graphics g) {
    int th = Standard.imageText[0].getHeight();
    int max;
    int start;
    switch (optionPage) {
      case 1:
        max = MAX_OPTIONS[1];
        start = 8;
        break;
      default:
        max = MAX_OPTIONS[0];
        start = 0;
        break;
    }
    int y = forceMenu ? view.yLoc + 8 : (VIS_HEIGHT - ((6 + fontHeight) * max));
    if (!forceMenu && y > (imageTitle.getHeight() - 10))
      y = (imageTitle.getHeight() - 10);
    for (int i = start; i < max + start; i++) {
      if (options[i] || (forceMenu && i == 0)) {
        y += 6 + fontHeight;
        int optionText = i;
        if (forceMenu && i == 5)
          optionText = Dictionary.QUIT - 1;
        if (i == 2) {
          optionText = GameEffects.soundOn ? Dictionary.MENU_5 : Dictionary.MENU_8;
        }
        if (i - start == option) {
          g.setColor(0x4040c0);
          g.fillRoundRect((VIS_WIDTH >> 1)
              - (Standard.imageText[optionText].getWidth() >> 1) - 4, y,
              Standard.imageText[optionText].getWidth() + 8, Standard.imageText[optionText].getHeight(), 8, 8);
          g.setColor(0xffffff);
          g.drawString(dict.getString(Dictionary.MENU_0 + optionText),
              (VIS_WIDTH >> 1), y + 1, Graphics.TOP | Graphics.HCENTER);
        } else {
          g.setColor(0x101050);
          g.fillRoundRect((VIS_WIDTH >> 1)
              - (Standard.imageText[optionText].getWidth() >> 1) - 4, y,
              Standard.imageText[optionText].getWidth() + 8, fontHeight + 2, 8, 8);
          g.setColor(0xc0c0c0);
          g.drawString(dict.getString(Dictionary.MENU_0 + optionText),
              (VIS_WIDTH >> 1), y + 1, Graphics.TOP | Graphics.HCENTER);
        }
      }
    }
  }

  /**
   * Clears the bottom bar; under the pause menu it stays blank. A negative index means no label on
   * that side.
   */
  public void drawSoftKey(Graphics g, int left, int right) {
    g.setColor(0x000000);
    g.setClip(0, VIS_HEIGHT - (fontHeight + 1), VIS_WIDTH, fontHeight + 1);
    g.fillRect(0, VIS_HEIGHT - (fontHeight + 1), VIS_WIDTH, fontHeight + 1);
    if (forceMenu) {
      return;
    }
    g.setColor(0x303060);
    if (left >= 0)
      g.fillRect(0, VIS_HEIGHT - (fontHeight + 1),
          GAME_FONT.stringWidth(dict.getString(Dictionary.MENU_0 + left)) + 2,
          fontHeight + 1);
    if (right >= 0)
      g
          .fillRect(VIS_WIDTH
              - (GAME_FONT.stringWidth(dict.getString(Dictionary.MENU_0 + right)) + 2),
              VIS_HEIGHT - (fontHeight + 1),
              GAME_FONT.stringWidth(dict.getString(Dictionary.MENU_0 + right)) + 2,
              fontHeight + 1);
    g.setColor(0xf0f0f0);
    if (left >= 0)
      g.drawString(dict.getString(Dictionary.MENU_0 + left), 0, VIS_HEIGHT
          - fontHeight, Graphics.TOP | Graphics.LEFT);
    if (right >= 0)
      g.drawString(dict.getString(Dictionary.MENU_0 + right), VIS_WIDTH
          - (GAME_FONT.stringWidth(dict.getString(Dictionary.MENU_0 + right))),
          VIS_HEIGHT - fontHeight, Graphics.TOP | Graphics.LEFT);

  }

  static void setPosition() {

  }

  static void collTest() {

  }

  public void restartLevel(int level) {
  }

  /**
   * Does nothing on title or payment screens. Otherwise it passes the current View, or null when
   * there is none.
   */
  public void storeGame(boolean bReal) {
    if (gameMode != GM_TITLE && gameMode != GM_TITLE2
        && (gameMode < GM_EXIT || gameMode > GM_CHECK_VALID_PAY)) {
      if (view != null)
        Standard.storeGame(bReal, this, view);
      else
        Standard.storeGame(bReal, this, null);
    }
  }

  /**
   * Builds the View once per level, since view is dropped between levels. It picks the layout,
   * loads its images, computes slot positions and converts four textures from the level images,
   * then always calls initLevel. On a 176x208 screen the 160 layout gives colBorder 8 and
   * rowBorder 16. On a 128x160 screen the 120 layout gives 4 and 28, just enough for the title
   * strip.
   */
  void setupView() {
    byte level = (byte) ((gameLevel + 1) >> 1);
    if (view == null) {
      int panelX = 96;
      int panelY = 70;
      View.PERSPECTIVE = 64;
      View.PERSP_OFFSET = 672;
      // Three layouts. Width 160 or more: a 160x144 view with a 32 px panel below and 24 px slots.
      // Height 128 or more: a 120x80 view with 24 px below and 16 px slots. Anything else keeps
      // 96x70 with no background image (availBG false). Both narrow layouts take the 120x80 images.
      if (VIS_WIDTH >= 160) {
        panelX = 160;
        panelY = 144;
        colBorder = (VIS_WIDTH - panelX) >> 1;
        rowBorder = (VIS_HEIGHT - (panelY + 32)) >> 1;
        View.PERSPECTIVE = 128;
        View.PERSP_OFFSET = 1344;
        availBG = true;
        itemX = 132 + colBorder;
        imageBg = DHMidlet.createImage("/b2.png");
        // all inventory items the same size
        imageInv = DHMidlet.createImage("/ib.png");
        // all inventory images held in view
        imageInv2 = DHMidlet.createImage("/i4.png");
        compassHeight = 13;
        invSquareSize = 24;
      } else if (VIS_HEIGHT >= 128) {
        panelX = 120;
        panelY = 80;
        colBorder = (VIS_WIDTH - panelX) >> 1;
        rowBorder = (VIS_HEIGHT - (panelY + 24)) >> 1;
        availBG = true;
        itemX = 99 + colBorder;
      }
      if (VIS_WIDTH < 160) {
        imageBg = DHMidlet.createImage("/b1.png");
        // all inventory items the same size
        imageInv = DHMidlet.createImage("/is.png");
        // all inventory images held in view
        imageInv2 = DHMidlet.createImage("/i3.png");
        compassHeight = 11;
        invSquareSize = 16;
      }

      int dx = panelX == 160 ? 4 : 2;
      int hx = availBG ? 0 : 18;
      int hy = availBG ? 0 : 12;
      // Row i places slots 2i and 2i+1 at the left, slot 8+2i after two squares, and slot 9+2i at
      // a fixed offset (98 or 68) past one more square. With 16-pixel squares and dx 2, row 0 sits
      // at rowBorder + 4 and slot 1 at colBorder + 22.
      for (int i = 0; i < 4; i++) {
        invSquareXY[(i << 1)][0] = colBorder + 4;
        invSquareXY[(i << 1)][1] = rowBorder + dx + dx
            + ((invSquareSize + dx) * i);
        invSquareXY[(i << 1) + 1][0] = colBorder + 4 + (invSquareSize + dx);
        invSquareXY[(i << 1) + 1][1] = rowBorder + dx + dx
            + ((invSquareSize + dx) * i);
        invSquareXY[(i << 1) + MAX_INV - (4 << 1)][0] = colBorder + 10
            + (invSquareSize + dx << 1);
        invSquareXY[(i << 1) + MAX_INV - (4 << 1)][1] = rowBorder + dx + dx
            + ((invSquareSize + dx) * i);
        invSquareXY[(i << 1) + MAX_INV - (4 << 1) + 1][0] = (panelX == 160 ? 62 + 36
            : 36 + 32);
        invSquareXY[(i << 1) + MAX_INV - (4 << 1) + 1][0] += colBorder
            + (invSquareSize + dx);
        invSquareXY[(i << 1) + MAX_INV - (4 << 1) + 1][1] = rowBorder + dx + dx
            + ((invSquareSize + dx) * i);
      }
      view = new View(panelX, panelY, colBorder, rowBorder);
      view.initTile();

      // Levels 1 to 3 use 2.png and 4.png, and later levels use 3.png and 5.png. Slots 2 and 3
      // come from the same image at offsets 0 and 64, and bigMon is set after level 3.
      int imageIndex = gameLevel < 4 ? 0 : 1;
      Image img = DHMidlet.createImage("/1.png");
      int[] result = new int[64 * 64];
      view.convertImage(0, img, result, 0 << 6);

      img = DHMidlet.createImage("/" + (2 + imageIndex) + ".png");
      view.convertImage(1, img, result, 0 << 6);
      img = DHMidlet.createImage("/" + (4 + imageIndex) + ".png");
      view.convertImage(2, img, result, 0 << 6);
      view.convertImage(3, img, result, 1 << 6);
      view.bigMon = gameLevel > 3;
      view.setColorDepth();
      view.init();
    }
    view.initLevel(level);
    if (availBG)
      itemY = view.yLoc + view.ySize + 6;
  }

  /**
   * Applies a hit on the player from direction dir. HP is clamped at 0, and the game turns to
   * GM_LOSE_LIFE only when HP goes below 0. The damage number shows on the side the hit came
   * from, relative to the facing.
   */
  public static void manHit(int dir, int hit, int time, int strength) {
    int subs = 0;
    if (hit != 0)
      subs = calcHit(hit, strength, iDef, 10, false, true);
    HP -= subs;
    showHP = true;
    if (HP < 0) {
      HP = 0;
      options[4] = false;
      gameMode = GM_LOSE_LIFE;
      tickCount = 0;
    }
    {
      // show damage inflicted on the side it came from
      int side = dir;
      side -= direction;
      side &= 3;
      side += 2;
      side &= 3;
      showBlood[side][BLOOD] = subs;
      showBlood[side][COUNT] = time;
      if (subs > 0 && ge != null)
        ge.playHit();
    }
  }

  // random damage reduced by the defender's stat
  public static int calcHit(int attack, int strength, int stat, int tile,
      boolean bMonster, boolean bPlayer) {
    // Damage is drawn from getRandomInt(rem, attack - stat + rem) and clamped at 0. A monster
    // under scroll 2 raises both ends by rem: attack 20 and stat 6 give rem 7 and the range 7..21.
    // A player under scroll 1 counts stat 1.5 times, so iDef 6 makes the upper end 20 - 9 = 11.
    int rem = 0;

    if (bMonster && view.scrolls[2] > 0) {
      rem = (attack - stat) >> 1;
    }

    // A negative draw is clamped to 0, so a well-defended target takes no damage rather than
    // gaining HP.
    int damage = View.getRandomInt(rem,
        attack - ((bPlayer  && view.scrolls[1] > 0) ? stat + (stat >> 1)
            : stat) + rem);
    if (damage < 0)
      damage = 0;
    return damage;
  }
  /**
   * Column indices for showBlood: [side][BLOOD] is the number shown and [side][COUNT] the frames
   * left.
   */
  public static final int COUNT = 1;
  public static final int BLOOD = 0;

  public static int[][] showBlood = new int[4][2];

  public static boolean clrInvTxt = false;

  /**
   * 0 means empty. During a level, entries are 1-based View item indices; between leaving a level
   * and GM_INIT_LEVEL, they hold raw item types.
   */
  public static byte[] invItem = new byte[MAX_INV];
  /**
   * Square size and compass frame size for the layout: 24 and 13 for the 160 layout, 16 and 11
   * otherwise.
   */
  public static int invSquareSize, compassHeight;

  /**
   * Pixel top-left of each slot, filled in by setupView.
   */
  public static int[][] invSquareXY = new int[MAX_INV][2];

  // player pick up item handling
  // item has been selected for either switching out or use.
  public static int itemCurrent, itemSelect;

  /**
   * Set by the DROP soft key so the next fire acts as a drop; GM_INV clears it every tick.
   */
  public static boolean forceDrop = false;

/**
 * Adjusts iAtt, iDef and iDex for a move between itemSelect and itemCurrent, and must run before
 * invItem changes. The first block adds the bonuses of an item entering an equipped slot; the
 * second removes those of an item leaving one for the pack or the drop square. A swap can run
 * both. Example: raw type 10 (group 1, entry 1) moved from slot 3 to slot 12 adds sword[2] to iAtt
 * and subtracts sword[3] from iDex, and any item already in slot 12 has its bonuses removed.
 */
public void setStats(){
  int selType = invItem[itemSelect] == 0 ? -1
      : ((view.itemType[invItem[itemSelect] - 1] - 1) >> 3);
  int curType = invItem[itemCurrent] == 0 ? -1
      : ((view.itemType[invItem[itemCurrent] - 1] - 1) >> 3);
  if(
      (selType>=0&&
      (itemCurrent >= STAND_INV &&  itemCurrent != 9 &&itemSelect<STAND_INV ))
      || (curType>=0&&itemSelect>=STAND_INV && itemCurrent<STAND_INV))
  {
    // add stats of the item being equipped
    int add = itemCurrent >= STAND_INV ? (view.itemType[invItem[itemSelect] - 1] - 1) & 7
        : (view.itemType[invItem[itemCurrent] - 1] - 1) & 7;
    int sel = itemCurrent >= STAND_INV ? selType
        : curType;
    if (sel == 0 || sel == 7) { // helmet
      iDef += view.helmet[(add << 1)];
      iDex -= view.helmet[(add << 1) + 1];
    } else if (sel == 1) { // sword
      iAtt += view.sword[(add << 1)];
      iDex -= view.sword[(add << 1) + 1];
    } else if (sel == 2 || sel == 3) {
      iDef += view.sword[(add << 1)];
      iDex -= view.sword[(add << 1) + 1];
    } else if (sel == 4) { // ring
      iAtt += view.ring[(add << 1) + add];
      iDef += view.ring[(add << 1) + add + 1];
      iDex -= view.ring[(add << 1) + add + 2];
    }
  }
  if(
      (selType>=0&&(itemSelect>=STAND_INV && (itemCurrent<STAND_INV||itemCurrent==9)))
      || (curType>=0&&(itemCurrent>=STAND_INV && itemSelect<STAND_INV))
      )
  {
    // must swap stats for item out of pack
    int add = itemSelect >= STAND_INV ? (view.itemType[invItem[itemSelect] - 1] - 1) & 7
        : (view.itemType[invItem[itemCurrent] - 1] - 1) & 7;
    int sel = itemSelect >= STAND_INV ? selType
        : curType;
    if (sel == 0 || sel == 7) { // helmet
      iDef -= view.helmet[(add << 1)];
      iDex += view.helmet[(add << 1) + 1];
    } else if (sel == 1) { // sword
      iAtt -= view.sword[(add << 1)];
      iDex += view.sword[(add << 1) + 1];
    } else if (sel == 2 || sel == 3) {
      iDef -= view.sword[(add << 1)];
      iDex += view.sword[(add << 1) + 1];
    } else if (sel == 4) { // ring
      iAtt -= view.ring[(add << 1) + add];
      iDef -= view.ring[(add << 1) + add + 1];
      iDex += view.ring[(add << 1) + add + 2];
    }
  }
}
/**
 * Sets the value only when it changes, so the soft-key bar isn't repainted every tick.
 */
public void setLeft(int val){
  if(iLeft!=val){
    iLeft = val;
    newHelp = true;
  }
}
public void setRight(int val){
  if(iRight!=val){
    iRight = val;
    newHelp = true;
  }
}
}
