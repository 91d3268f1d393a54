/*
 * Runs a portrait 360x640 tower-defence game on a MIDP GameCanvas. run() is queued again through
 * Display.callSerially about every 40 ms, and like paint and the key and pointer handlers it
 * branches on the shared static screenState; nextPhase names the state to enter after a slide, a
 * dialog or the start prompt. Key and touch input is turned into shared flags and keyMask bits
 * that the per-state handlers read, and most touch zones reuse the key path by calling keyPressed
 * with a number key. Towers, units, waves, projectiles, effects, particles and arcs live in
 * fixed-size parallel static arrays where -1979 marks an empty slot, and resetAllState, writeState
 * and readState rebuild or store them together. Settings and the saved game use record stores "A"
 * and "C", high scores are read from "B", texts come from the "/s.b" resource, levels from
 * "/<n>.b" files, and sound plays through MMAPI players.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The canvas is its own Runnable and PlayerListener: run() is the game tick it queues on the
 * display thread with callSerially, and playerUpdate tracks which sound-effect player is busy.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   /**
    * run() swaps this image as the splash advances ("/p.png", then "/s.png"), and the startup,
    * menu and level-choice screens draw it centred. It is set to null before each load so the old
    * image can be collected first.
    */
   public static Image titleImage;

   /**
    * Shared scratch text. loadText and looked-up strings are put here before openDialog or the
    * text pages wrap it. Many draw methods (drawValueBox, drawPriceTag, layoutPanel) overwrite it,
    * so callers wrap it right after filling it, as openDialog and activateSelection do.
    */
   public static final StringBuffer textBuffer = new StringBuffer();
   
   public static final StringBuffer labelBuffer = new StringBuffer();
   
   /**
    * Indexed by resource number: loadImages stores the file "/<id>" at images[id], so the slots of
    * ids not in the load list stay null.
    */
   public static Image[] images = new Image[61];
   /**
    * createSprites allocates 61 slots, and initResources fills only the indexes it slices. Every
    * tower or unit of one kind paints through the same Sprite object from here.
    */
   public static Sprite[] sprites = null;
   /**
    * imageCount and imageIndex drive the loading bar that drawStartupScreen shows in state 17.
    */
   public int imageCount = 0;
   public int imageIndex = 0;
   /**
    * Size of one glyph cell of the digit strip images[10]. The strip holds 14 cells in the order
    * drawNumber looks them up, and initResources sets these once.
    */
   public static int charWidth;
   public static int charHeight;
   /**
    * Text values by key for getText; lookupText itself does not use this cache.
    */
   public Hashtable cache = new Hashtable();
   public static Font font = Font.getFont(0, 0, 8);
   public static int fontHeight = font.getHeight();
   
   /**
    * State codes in this class: 1 and 2 splash images, 17 loading, 20 sound prompt, 3 main menu, 4
    * picker slide, 9 level choice, 10 options, 11 high scores, 13 text pages, 14 start prompt, 6
    * play, 7 next level, 8 supplies, 18 pause, 19 options while paused, 21 to 23 panel idle,
    * message and sliding, 24 and 25 dialog shown and sliding, 15 and 16 end of game. State 0
    * applies while another screen is current or after exit.
    */
   public static int screenState;
   /**
    * The state that a slide (4), the dialog (25) or the start prompt (14) hands control to when it
    * ends. Callers set it before they start any of these.
    */
   public static int nextPhase;
   /**
    * The state the pause menu returns to. writeState stores it and readState loads it back into
    * nextPhase, so a continued game leaves the start prompt for the supplies panel when that was
    * saved, and for play otherwise.
    */
   public static int resumeState;
   /**
    * Milliseconds left on the current splash image. run() subtracts 40 per tick, and a select key
    * or a tap sets it to 0 to skip the image.
    */
   public static int splashTimer = 3000;
   /**
    * Time of the last handled tick. run() queues itself again without doing any work until 40 ms
    * have passed since this time.
    */
   private static long lastFrameTime = 0L;
   /**
    * Game action of the last key, or 9999 for none. The value 9999 matches no action that
    * updateKeyFlags tests.
    */
   public static int lastGameAction = 9999;
   /**
    * Pending cursor moves and select presses, set by handleGameKeys and used up by updateMapCursor
    * on the next play tick.
    */
   public static int keyMask = 0;
   /**
    * True from a key press until its release. While it is false, every flag that updateKeyFlags
    * computes is false.
    */
   public static boolean keysActive = false;
   public static int lastKeyCode = 0;
   /**
    * Navigation flags that updateKeyFlags recomputes. Each handler recomputes them from its own
    * keyCode before reading them.
    */
   public static boolean backPressed;
   public static boolean rightSoftPressed;
   public static boolean selectPressed;
   public static boolean leftPressed;
   public static boolean rightPressed;
   public static boolean upPressed;
   public static boolean downPressed;
   public static boolean zeroPressed;
   /**
    * Last pointer position. handleDrag scrolls by the difference from it, so every press stores it
    * first.
    */
   public int lastPointerX;
   public int lastPointerY;
   /**
    * Horizontal inset of the menu boxes. drawBackground sets 45 here and 90 (both sides) in
    * marginTotal, and a box drawn before any menu background uses 0.
    */
   public int marginLeft = 0;
   
   public int marginTotal = 0;
   /**
    * Loaded once, on the first paint that happens while the screen is wider than it is tall.
    */
   public Image rotateImage = null;
   
   /**
    * Positions of the picker arrows. drawMainMenu and drawPauseMenu write them and handleMenuTouch
    * reads them, so the hit areas follow the last drawn frame.
    */
   public int pickerLeftArrowX;
   public int pickerRightArrowX;
   public int pickerArrowY;
   public int screenWidth = 360;
   /**
    * Record store handles. Each load or save call opens and closes its store, so between calls a
    * handle may still refer to a closed store.
    */
   public static RecordStore settingsStore = null;
   public static RecordStore saveStore = null;
   /**
    * Parallel lists of names and Integer scores. sortScores keeps them ordered high to low and
    * trims them to five entries.
    */
   public Vector scoreNames = new Vector();
   public Vector scoreValues = new Vector();
   
   public static final Random random = new Random();
   
   /**
    * Saved with the other settings by saveSettings. playSound does nothing while this is false.
    */
   public static boolean sfxEnabled;
   
   /**
    * Level passed to VolumeControl.setLevel, from 0 to 100. It is stored as a byte.
    */
   public static byte sfxVolume;

   /**
    * Priority of the last sound started. While either effect player is still running, playSound
    * refuses a new sound unless its priority is higher than this.
    */
   private int lastSoundPriority = 0;
   
   /**
    * Two sound-effect slots. Each slot has its player, the path the player was built for, and
    * whether it is playing as reported through playerUpdate.
    */
   private Player[] players = new Player[2];
   private String[] playerFiles = new String[2];
   private boolean[] playerActive = new boolean[2];
   
   /**
    * playMusic does nothing while this is false, and turning it off in the options also stops the
    * current music.
    */
   public static boolean musicEnabled;
   
   public static byte musicVolume;

   /**
    * The single music player. Each playMusic call replaces it, and stopMusic sets it to null.
    */
   private Player currentPlayer = null;
   
   /**
    * vibrate() checks this flag, so turning vibration on with right or select in the options gives
    * a 200 ms buzz.
    */
   public static boolean vibrationEnabled;
   
   /**
    * High-score screen. createHighScoreScreen builds it when it is shown, and showGame drops it,
    * as does finishGame when no score qualifies.
    */
   public LevelData highScoreScreen = null;
   
   /**
    * Side margin of the high-score panel; innerWidth is the width left between both margins.
    */
   public int margin = 5;
   public int innerWidth = 360 - 2 * margin;
   /**
    * Size of the map grid in 40-pixel cells, and the cells themselves. Value 2 marks a cell under
    * a tower; other values come from section 1 of the level file. Cells holding 1 or 2 refuse a
    * new tower.
    */
   public static int mapColumns;
   public static int mapRows;
   public static byte[][] map = null;
   /**
    * loadLevel rebuilds these for every level; the layer manager holds only the tile layer.
    */
   public LayerManager layerManager;
   public TiledLayer mapLayer;
   
   /**
    * Up to 50 timed sprite animations. The type picks the sprite, the age counts up from minus the
    * start delay, and a type of -1979 marks a free slot.
    */
   public static int[] effectType = new int[50];
   public static int[] effectX = new int[50];
   public static int[] effectY = new int[50];
   public static int[] effectAge = new int[50];
   public static int[] effectLifetime = new int[50];
   public static int effectTick = 0;
   /**
    * Upper limit on lives plus rating points ordered together in the supplies panel before the
    * coming wave.
    */
   public static int supplyLimit;
   /**
    * Counts ordered in the supplies panel and their unit prices; commitCounters charges for them
    * and applies them.
    */
   public static int livesToBuy;
   public static int ratingToBuy;
   public static int lifePrice;
   public static int ratingPrice;
   /**
    * Per-tower data in 200 slots, all indexed by tower slot. spriteX -1979 marks a free slot, and
    * the other arrays are read only for slots whose spriteX is set.
    */
   public static int[] spriteX = new int[200];
   public static int[] spriteY = new int[200];
   public static int[] spriteW = new int[200];
   public static int[] spriteH = new int[200];
   public static int[] spriteFacing = new int[200];
   /**
    * Tower kind, 0 to 5, and level, 0 to 2. The compute* methods derive range, damage, fire
    * interval, shot step, power and targets from these two values.
    */
   public static int[] towerKinds = new int[200];
   public static int[] towerLevels = new int[200];
   public static int[] spriteRadius = new int[200];
   public static int[] spriteDamage = new int[200];
   public static int[] spriteFireInterval = new int[200];
   /**
    * Ticks until the next shot, counted down in updateSprites. spriteDelay holds the ticks a new
    * tower waits, hidden, before it starts.
    */
   public static int[] spriteTimer = new int[200];
   public static int[] spriteShotStep = new int[200];
   public static int[] towerPower = new int[200];
   public static int[] spriteTargetMask = new int[200];
   public static int[] spriteDelay = new int[200];
   /**
    * True while a kind 4 or kind 5 tower is winding up its shot.
    */
   public static boolean[] towerCharging = new boolean[200];
   /**
    * Sixteen rating steps of 5 points each. Each entry of 1 adds one buildable tower kind in
    * getUnlockedWeight and is drawn as a wide tick in the summary. The five 1s keep the weight,
    * and so the build cursor, within kinds 0 to 5.
    */
   public static int[] barPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
   /**
    * Sprite of each tower slot. Towers of one kind share a single Sprite, so the frame and
    * position are set right before every paint.
    */
   public static Sprite[] towerSprites = new Sprite[200];
   /**
    * Tower slots in paint order, sorted by spriteY ascending and packed at the front, with -1979
    * after the last entry.
    */
   public static int[] drawOrder = new int[200];
   /**
    * Slot of the tower under the map cursor, or -1979 when there is none.
    */
   public static int selectedTower;
   /**
    * Which panel is shown: 0 build, 1 upgrade with the sub-panel out, 2 supplies, 3 actions of a
    * placed tower, 4 sell, 5 power summary.
    */
   public static int panelMode;

   /**
    * The panel choice: the tower kind in mode 0, and the row in mode 2 (0 rating, 1 lives).
    */
   public static int cursor;
   /**
    * Panel position and size in screen pixels. panelY is animated from 640 up to its open height
    * and back down.
    */
   public static int panelX;
   public static int panelY;
   public static int panelWidth;
   public static int panelHeight;
   public static int menuTop;
   public static int menuBottom;
   /**
    * closePanel sets this so that updateTransition slides the panel down instead of up.
    */
   public static boolean panelClosing;
   /**
    * Sub-panel x while it exists, and -1979 while it is not shown. It slides between subPanelOpenX
    * - subPanelWidth and subPanelOpenX.
    */
   public static int subPanelX;
   public static int subPanelOffsetY;
   
   public static int subPanelWidth;
   public static int subPanelHeight;
   public static int subPanelOpenX;
   public static boolean subPanelClosing;
   
   /**
    * Width of a five-digit number box, set by layoutPanel.
    */
   public static int valueBoxWidth;
   /**
    * Values of the tower shown in the panel, filled by loadTowerStats. The next* fields hold the
    * level above and are refreshed only while that level is below 3.
    */
   public static int itemLevel;
   public static int itemDamage;
   public static int itemRadius;
   public static int itemFireSpeed;
   public static int itemPower;
   public static int nextDamage;
   public static int nextRadius;
   public static int nextFireSpeed;
   public static int nextPower;
   public static int itemPrice;
   public static int nextPrice;
   public static int itemSpriteIndex;
   public static int iconWidth;
   public static int iconHeight;
   public static int itemTargetMask;
   public static int scoreBonus;
   public static String itemName;
   
   /**
    * Set when the supplies panel opens if rating 75 or lives 100 is already reached; the matching
    * row is then hidden.
    */
   public static boolean ratingMaxed;
   public static boolean livesMaxed;
   /**
    * Unlocked weight at the moment the panel opened. The build cursor may not go past it, and
    * commitCounters compares it with the new weight to detect an unlock.
    */
   public static int maxBuildKind;
   /**
    * Off-screen images the panels are rendered into, once per change, by renderPanel and
    * openSubPanel; paint only copies them.
    */
   public static Image panelImage = null;
   public static Image subPanelImage = null;
   /**
    * Result of the last panel action: 0 done, 1 not enough money, 2 not enough power.
    */
   public byte actionError;
   /**
    * Milliseconds the panel error message stays up, counted down by 40 per tick in state 22.
    */
   public int messageTimer;
   
   /**
    * Height kept clear under the open panel; layoutPanel sets it with the rest of the panel
    * layout.
    */
   public static int bottomBarHeight;
   /**
    * Title-bar arrow positions inside the panel image. drawTitleBar records them, and
    * handlePanelPointer offsets them by panelX and panelY for its hit tests.
    */
   public static int leftArrowX;
   public static int rightArrowX;

   /**
    * Also records the preview sprite spot (drawItemDetails), the supplies +/- buttons
    * (drawSupplies) and the dialog box geometry set by layoutDialog and openDialog.
    */
   public static int arrowY, previewX, previewY, minusButtonX, plusButtonX, ratingButtonsY, livesButtonsY, dialogX, dialogY, dialogWidth;
   public static int dialogHeight;
   public static boolean dialogClosing;
   /**
    * Speaker image position. It slides in before the dialog box and out after it.
    */
   public static int portraitX;
   public static int portraitY;
   public static int portraitWidth;
   public static int portraitHeight;
   /**
    * Set once the dialog box has slid away, so that animateDialog then slides the portrait out
    * instead of in.
    */
   public static boolean dialogBoxClosed;
   /**
    * Text area inside the dialog box, derived in layoutDialog.
    */
   public static int textIndent;
   
   public static int textOffsetY;
   public static int textWidth;
   public static int textHeight;
   /**
    * When set, each line of the dialog text is centred.
    */
   public static boolean dialogCentered;
   /**
    * Map cursor top-left and camera offset in world pixels, followed by the player's score, money,
    * lives and rating.
    */
   public static int selectionX, selectionY, scrollX, scrollY, score, money, lives, rating;
   /**
    * powerBalance is generator output minus tower draw. computePowerBalance recomputes it after
    * every change to the towers.
    */
   public static int powerBalance, animPhase, animCountdown;
   public static int panelHeight2 = 280;
   public static int heroSize;
   public static int panelSelected = 0;
   /**
    * Per-unit data in 40 slots; unitX -1979 marks a free slot. Positions are kept in tenths of a
    * pixel in unitXTenths and unitYTenths and copied to whole pixels each tick.
    */
   public static int[] unitX = new int[40];
   public static int[] unitY = new int[40];
   public static byte[] unitWaypoint = new byte[40];
   public static byte[] unitSpeed = new byte[40];
   public static int[] unitW = new int[40];
   public static int[] unitH = new int[40];
   public static byte[] unitKind = new byte[40];
   public static int[] unitDelay = new int[40];
   public static byte[] unitBounty = new byte[40];
   public static int[] unitXTenths = new int[40];
   public static int[] unitYTenths = new int[40];
   public static byte[] unitDirection = new byte[40];
   public static byte[] unitCategory = new byte[40];
   public static byte[] unitFlags = new byte[40];
   public static int[] unitHealth = new int[40];
   public static Sprite[] unitSprites = new Sprite[40];
   public static int[] unitMaxHealth = new int[40];
   public static int hudX;
   
   /**
    * Units of the current wave still waiting to enter, and the ticks until the next one may enter.
    */
   public static int unitsToSpawn;
   public static int spawnTimer;
   /**
    * Wave table from the level file, up to 60 waves in file order. Each health/bounty entry packs
    * the bounty above bit 16 and the health below it, and -1979 marks an unused slot.
    */
   public static int[] waveHealthBounty = new int[60];
   public static byte[] waveKind = new byte[60];
   public static byte[] waveUnitCount = new byte[60];
   public static byte[] waveCategory = new byte[60];
   public static byte[] waveSpeed = new byte[60];
   /**
    * Waves queued so far. The current wave is index wavesStarted - 1.
    */
   public static int wavesStarted;
   /**
    * Per-projectile data in 30 slots. projKinds -1979 marks a free slot, and the kind equals the
    * firing tower's kind.
    */
   public static int[] projKinds = new int[30];
   public static int[] projStartX = new int[30];
   public static int[] projStartY = new int[30];
   public static int[] projTargetX = new int[30];
   public static int[] projTargetY = new int[30];
   public static int[] projDistance = new int[30];
   public static int[] projCurrentX = new int[30];
   public static int[] projCurrentY = new int[30];
   public static int[] projSteps = new int[30];
   public static int[] projDamage = new int[30];
   public static int[] projSources = new int[30];
   public static int[] projTargetUnits = new int[30];
   /**
    * Small coloured squares whose velocity and acceleration are in tenths of a pixel per tick;
    * particleX -1979 marks a free slot.
    */
   public static int[] particleX = new int[200];
   public static int[] particleY = new int[200];
   public static int[] particleVelocityX = new int[200];
   public static int[] particleVelocityY = new int[200];
   public static int[] particleAccelX = new int[200];
   public static int[] particleAccelY = new int[200];
   public static int[] particleColor = new int[200];
   public static int[] particleSize = new int[200];
   public static int[] particleTicksLeft = new int[200];
   public static Image[] particleImages = new Image[200];
   /**
    * Ellipse arcs drawn around points, such as range rings. Each has optional life, blink and
    * rotation timers, which are off while they hold -1979.
    */
   public static int[] arcX = new int[200];
   public static int[] arcY = new int[200];
   public static int[] arcRadiusX = new int[200];
   public static int[] arcRadiusY = new int[200];
   public static int[] arcStartAngle = new int[200];
   public static int[] arcSweep = new int[200];
   public static int[] arcColor = new int[200];
   public static int[] arcTicksLeft = new int[200];
   public static boolean[] arcVisible = new boolean[200];
   public static int[] arcOwner = new int[200];
   public static int[] arcRotatePeriod = new int[200];
   public static int[] arcRotateTimer = new int[200];
   public static int[] arcRotateStep = new int[200];
   public static int[] arcBlinkOnTicks = new int[200];
   public static int[] arcBlinkOffTicks = new int[200];
   public static int[] arcBlinkTimer = new int[200];
   /**
    * Set once initResources has run, so state 17 loads images only on its first tick.
    */
   public static boolean resourcesLoaded = false;
   /**
    * Whether store "C" holds a saved game. It is refreshed each time the main menu opens.
    */
   public static boolean saveAvailable;
   public static boolean keyUp;
   public static boolean keyDown;
   public static boolean keyLeft;
   public static boolean keyRight;
   public static boolean keyFire;

   /**
    * Current level, 0 to 3, which also selects the "/<n>.b" level file.
    */
   public static int levelIndex;
   /**
    * Waves started in the current level; the top bar shows this value plus one.
    */
   public static int waveNumber;
   /**
    * Highest level index offered in the level choice; it is saved with the settings.
    */
   public static int maxUnlockedLevel = 3;
   /**
    * Level size in cells, taken from the level file, and the map size in pixels.
    */
   public static int levelColumns;
   public static int levelRows;
   public static int mapWidthPx;
   public static int mapHeightPx;
   /**
    * Ask drawWorld to repaint the top or bottom bar on the next frame; drawWorld clears each flag
    * after painting.
    */
   public static boolean topBarDirty;
   public static boolean bottomBarDirty;
   /**
    * Height of the top bar, also used as the height of the bottom bar.
    */
   public static int topBarHeight = 24;
   /**
    * Path points in world pixels, in walking order from index 0. reloadLevel clears them, so
    * countActive(pathX) gives the number of points in this level.
    */
   public static int[] pathX = new int[15];
   public static int[] pathY = new int[15];
   
   /**
    * Wrapped lines of the text currently shown (text pages, dialog or panel message) and their
    * paging state.
    */
   public Vector lines;
   public int linesPerPage;
   public int currentPage;
   public int totalPages;
   /**
    * Wave number whose story text, if any, is shown on the next play tick, or -1979 for none.
    */
   public int pendingEvent;
   public TextWrapper textWrapper = null;
   /**
    * Item of the main or pause menu shown in the picker; both menus share this index.
    */
   public static int cursorIndex;
   /**
    * Row of the options screen: 0 vibration, 1 music, 2 sound.
    */
   public static int optionsIndex;
   private Vector menuItems = null;
   private Vector pauseMenuItems = null;
   /**
    * pickerShown and bottomInset drive the slide of the bottom menu picker in state 4; a larger
    * bottomInset moves the picker higher.
    */
   public static boolean pickerShown;
   public static int bottomInset;
   /**
    * Set when buying rating unlocked a new tower kind; play shows a message for it on its next
    * tick.
    */
   public static boolean unlockMessagePending;
   
   /**
    * Loads each listed image in turn, repainting and servicing the repaint before every load so
    * the loading bar follows imageIndex. The file name is the id itself with a leading slash.
    */
   private void loadImages(byte[] ids) {
      int length = ids.length;
      this.imageCount = length;

      for(int index = 0; index < length; ++index) {
         this.imageIndex = index;
         this.repaint();
         this.serviceRepaints();
         System.gc();
         images[ids[index]] = loadImage("/" + ids[index]);
      }

   }

   /**
    * Runs once, from state 17. It starts the menu music, loads every image, then slices the sheets
    * into sprites; the second and third createSprite arguments are the frame columns and rows of
    * each sheet.
    */
   private void initResources() {
      this.playMenuMusic();
      // Each id is loaded into images at its own index, so the order of this list only decides the
      // order of the loading bar.
      this.loadImages(new byte[]{0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 31, 33, 35, 37, 39, 41, 51, 43, 45, 47, 49, 53, 55, 57, 59, 60, 58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 36, 38, 34, 32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12});
      createSprites();
      // images[10] is the digit strip, and its 14 cells match the 14 characters drawNumber knows.
      charWidth = images[10].getWidth() / 14;
      charHeight = images[10].getHeight();
      // Unit sheets run from 11 to 25 in steps of 2, one per unit kind, as setUnitSprite picks
      // them. Their frames are directions taken modulo the frame count.
      sprites[11] = createSprite(images[11], 2, 1);
      sprites[13] = createSprite(images[13], 4, 1);
      sprites[15] = createSprite(images[15], 4, 1);
      sprites[17] = createSprite(images[17], 4, 1);
      sprites[19] = createSprite(images[19], 4, 1);
      sprites[21] = createSprite(images[21], 4, 1);
      sprites[23] = createSprite(images[23], 4, 1);
      sprites[25] = createSprite(images[25], 4, 2);
      sprites[4] = createSprite(images[4], 3, 1);
      sprites[6] = createSprite(images[6], 3, 1);
      // Tower sheets have three columns, one per level, and one row per facing. sprites[8] has two
      // facings and sprites[7] four, matching what aimSprite sets for kinds 2 and 3.
      sprites[8] = createSprite(images[8], 3, 2);
      sprites[7] = createSprite(images[7], 3, 4);
      sprites[5] = createSprite(images[5], 3, 1);
      sprites[3] = createSprite(images[3], 3, 1);
      // Five frames, one per top-bar and bottom-bar counter icon, as drawHudCounter picks its
      // frame.
      sprites[29] = createSprite(images[29], 5, 1);
      sprites[35] = createSprite(images[35], 2, 1);
      sprites[41] = createSprite(images[41], 2, 1);
      sprites[51] = createSprite(images[51], 2, 1);
      sprites[43] = createSprite(images[43], 2, 1);
      sprites[49] = createSprite(images[49], 2, 1);
      sprites[57] = createSprite(images[57], 2, 2);
      sprites[54] = createSprite(images[54], 2, 1);
      sprites[60] = createSprite(images[60], 4, 1);
      sprites[52] = createSprite(images[52], 2, 1);
      sprites[50] = createSprite(images[50], 2, 1);
      sprites[42] = createSprite(images[42], 2, 1);
      sprites[40] = createSprite(images[40], 2, 1);
      sprites[34] = createSprite(images[34], 2, 1);
      sprites[32] = createSprite(images[32], 2, 1);
      sprites[30] = createSprite(images[30], 2, 1);
      sprites[28] = createSprite(images[28], 2, 1);
      sprites[26] = createSprite(images[26], 2, 1);
      sprites[24] = createSprite(images[24], 2, 1);
      sprites[22] = createSprite(images[22], 2, 1);
      sprites[1] = createSprite(images[1], 3, 1);
      sprites[9] = createSprite(images[9], 3, 1);
      sprites[20] = createSprite(images[20], 3, 1);
      sprites[18] = createSprite(images[18], 2, 4);
      sprites[16] = createSprite(images[16], 2, 4);
      sprites[14] = createSprite(images[14], 4, 1);
      sprites[12] = createSprite(images[12], 4, 1);
      resourcesLoaded = true;
   }

   private static void createSprites() {
      sprites = new Sprite[61];
   }

   // Looks up a text entry by key in the "/s.b" resource; null when missing or unreadable.
   private String lookupText(String key) {
      InputStream stream = null;

      notFound: {
         String value;
         try {
            // The resource holds an int count followed by that many key/value pairs written as
            // modified UTF-8 strings. It is opened and scanned from the start on every call.
            stream = this.getClass().getResourceAsStream("/s.b");
            DataInputStream input = new DataInputStream(stream);
            int count = input.readInt();

            do {
               // A count of zero or less, or reaching the end of the pairs without a match, leaves
               // the labelled block and returns null.
               if(count <= 0) {
                  break notFound;
               }

               String entryKey = input.readUTF();
               String entryValue = input.readUTF();
               if(entryKey.equals(key)) {
                  // Surrounding whitespace is trimmed from the stored value.
                  value = entryValue.trim();
                  return value;
               }

               --count;
            } while(true);
         } catch (Throwable e) {
            // Any failure gives null. This includes a missing resource: the stream is then null
            // and the first read throws.
            value = null;
         } finally {
            if(stream != null) {
               try {
                  stream.close();
               } catch (Throwable ignored) {
               }
            }

         }

         return value;
      }

      return null;
   }

   /**
    * Found results are cached per key, so each key scans the resource at most once. A missing key
    * gives null and is not cached, as a Hashtable holds no null, so it is looked up again.
    */
   private String getText(String key) {
      if(this.cache.containsKey(key)) {
         return (String)this.cache.get(key);
      } else {
         String result = this.lookupText(key);
         if(result != null) {
            this.cache.put(key, result);
         }
         return result;
      }
   }

   /**
    * Unknown ids give an empty path. The same id always yields the same string literal object,
    * which playSound relies on when it compares paths with !=.
    */
   private static String getSoundPath(int soundId) {
      return (soundId == 0?"/mu.wav":(soundId == 1?"/md.wav":(soundId == 2?"/e.wav":(soundId == 3?"/s.wav":(soundId == 4?"/b.wav":(soundId == 5?"/c.wav":""))))));
   }
   
   /**
    * Stops the music, then plays effect 0 on slot 0. With effects off, playSound returns at once
    * and nothing is heard.
    */
   private void previewSound() {
      this.stopMusic();
      this.playSound(0, 0, 0);
   }

   private void playLevelCompleteMusic() {
      // Played once (loop count 1) when a level ends; game over does the same with its own file.
      this.playMusic("/mlc.mid", 1);
   }

   private void playGameOverMusic() {
      this.playMusic("/mgo.mid", 1);
   }
   
   private void playMenuMusic() {
      // Music starts only when none is running, so returning to the menu does not restart the
      // tune.
      if(!this.isMusicPlaying()) {
         // A loop count of -1 makes the player repeat until it is stopped.
         this.playMusic("/mm.mid", -1);
      }

   }

   /**
    * Centres the text within the current clip rectangle, so callers set the clip to the area to
    * centre in; y is the top of the text.
    */
   private static void drawCenteredText(String text, int y, Graphics graphics) {
      graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2, y, 20);
   }

   /**
    * Draws 3 pixels inside the left edge of the clip.
    */
   private static void drawLeftText(String text, int y, Graphics graphics) {
      graphics.drawString(text, graphics.getClipX() + 3, y, 20);
   }

   /**
    * Right-aligns the text 3 pixels inside the right edge of the clip.
    */
   private static void drawRightText(String text, int y, Graphics graphics) {
      graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3), y, 20);
   }

   /**
    * Draws digits and the signs "/x$%" from the glyph strip images[10]. Any other character, such
    * as a space, only moves x on by 3 pixels. The clip in force on entry is restored at the end.
    */
   private static void drawNumber(String text, int x, int y, Graphics graphics) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      Image image = images[10];
      int cellWidth = images[10].getWidth() / 14;
      int cellHeight = images[10].getHeight();

      for(int i = 0; i < text.length(); ++i) {
         // Position in the strip: for example '1' is 0, '0' is 9 and '$' is 12.
         int index = "1234567890/x$%".indexOf(text.charAt(i));
         if(index < 0) {
            x += 3;
         } else {
            // Clipping to one cell and shifting the strip left by index cells shows only that
            // glyph. For example, index 12 with 5-pixel cells draws the strip 60 pixels left of x.
            graphics.setClip(x, y, cellWidth, cellHeight);
            graphics.drawImage(image, x - cellWidth * index, y, 20);
            // One pixel of gap between glyphs, which is why width sums elsewhere use charWidth + 1
            // per digit.
            x += cellWidth + 1;
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Decodes one-, two- and three-byte UTF-8 sequences into chars and drops the byte order mark
    * U+FEFF. Each lead byte must be followed by its continuation bytes.
    */
   private static String decodeUtf8(byte[] bytes) {
      int length = bytes.length;
      char[] chars = new char[length];
      int count = 0;

      for(int i = 0; i < length; ++i) {
         int codePoint = bytes[i] & 255;
         if(codePoint >= 128) {
            if(codePoint < 224) {
               ++i;
               // Two-byte form: five bits come from the lead byte and six from the next. For
               // example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
               codePoint = (codePoint & 31) << 6 | bytes[i] & 63;
            } else {
               ++i;
               // Three-byte form: four bits come from the lead byte and six from each of the next
               // two bytes.
               codePoint = (codePoint & 15) << 12 | (bytes[i] & 63) << 6;
               ++i;
               codePoint |= bytes[i] & 63;
               // The mark only appears in this branch because its UTF-8 form is three bytes long.
               if(codePoint == '\ufeff') {
                  continue;
               }
            }
         }

         chars[count++] = (char)codePoint;
      }

      // Only the chars written are kept, since multi-byte sequences give fewer chars than bytes.
      return new String(chars, 0, count);
   }

   /**
    * One game tick on the display thread. Every branch that keeps the game running queues run()
    * again with callSerially, so the loop lasts only while some code keeps queuing it.
    */
   public final void run() {
      Thread.yield();
      // Less than 40 ms have passed since the last handled tick, so run() queues itself again
      // without work. This spaces ticks about 40 ms apart.
      if(System.currentTimeMillis() - lastFrameTime < 40L) {
         Display.getDisplay(MainMidlet.instance).callSerially(this);
      } else if(Display.getDisplay(MainMidlet.instance).getCurrent() != this) {
         return;
      } else {
         // Menu states (3, 9, 10, 13, 18, 19), the idle panel (21) and the shown dialog (24) have
         // no branch, so the loop pauses there. Each handled input queues it again through
         // resetInput.
         switch(screenState) {
         case 1:
            // Splash states 1 and 2 count splashTimer down 40 per tick, so 3000 gives roughly 75
            // ticks, about three seconds. The next image is then loaded and the state advances 1
            // to 2 to 17.
            if(splashTimer > 0) {
               splashTimer -= 40;
            } else {
               titleImage = null;
               System.gc();
               titleImage = loadImage("/p.png");
               screenState = 2;
               splashTimer = 3000;
               this.repaint();
            }

            Display.getDisplay(MainMidlet.instance).callSerially(this);
            break;
         case 2:
            if(splashTimer > 0) {
               splashTimer -= 40;
            } else {
               titleImage = null;
               System.gc();
               titleImage = loadImage("/s.png");
               screenState = 17;
               splashTimer = 3000;
               this.repaint();
            }

            Display.getDisplay(MainMidlet.instance).callSerially(this);
            break;
         // Picker slide: updateFade moves the picker and switches to nextPhase when the slide is
         // done.
         case 4:
            this.updateFade();
            this.repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            break;
         // These states run their logic, then fall through into the repaint and re-queue they
         // share with state 14, which only waits for input.
         case 6:
         case 7:
         case 8:
         case 22:
         case 23:
         case 25:
            this.updateCurrentState();
         case 14:
            this.repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            break;
         case 15:
         case 16:
            // States 15 and 16 do not requeue here, so finishGame is responsible for
            // continuing the loop.
            this.finishGame();
            break;
         case 17:
            // The first tick of the loading screen loads everything at once, repainting the
            // loading bar between images; later ticks only count the timer down.
            if(!resourcesLoaded) {
               this.playMenuMusic();
               this.initResources();
            }

            if(splashTimer > 0) {
               splashTimer -= 40;
               Display.getDisplay(MainMidlet.instance).callSerially(this);
            } else {
               // openMainMenu queues run() itself, so this path returns without updating
               // lastFrameTime.
               this.openMainMenu();
               return;
            }
         }

         lastFrameTime = System.currentTimeMillis();
      }
   }

   /**
    * Recomputes every navigation flag from a raw key code, and from lastGameAction, which holds the
    * game action of the last key. Both numeric keys (2/4/5/6/8) and game actions count. All flags
    * are false unless keysActive is set.
    */
   private static void updateKeyFlags(int keyCode) {
      // Math.abs lets codes -6 and 6 count as the same soft key.
      backPressed = keysActive && Math.abs(keyCode) == Math.abs(-6);
      rightSoftPressed = keysActive && Math.abs(keyCode) == Math.abs(-7);
      // Game actions 8, 2, 5, 1 and 6 are Canvas FIRE, LEFT, RIGHT, UP and DOWN. Codes 53, 52, 54,
      // 50 and 56 are the number keys 5, 4, 6, 2 and 8, and 48 is key 0.
      selectPressed = keysActive && (keyCode == 53 || lastGameAction == 8);
      leftPressed = keysActive && (keyCode == 52 || lastGameAction == 2);
      rightPressed = keysActive && (keyCode == 54 || lastGameAction == 5);
      upPressed = keysActive && (keyCode == 50 || lastGameAction == 1);
      downPressed = keysActive && (keyCode == 56 || lastGameAction == 6);
      zeroPressed = keysActive && keyCode == 48;
   }

   private void clearKeyState() {
        // 9999 matches no key code or game action tested anywhere, so every flag becomes false.
        lastKeyCode = 9999;
        lastGameAction = 9999;
        updateKeyFlags(9999);
   }

   /**
    * Called after a handler acts on a press. It clears lastGameAction, so handlers later in
    * keyPressed's chain no longer see a game-action key, though the number-key code they receive
    * as an argument still matches. It also repaints and queues a tick.
    */
   private void resetInput() {
        this.clearKeyState();
        this.repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
   }
   
   /**
    * Map input during play (6), with the panel idle (21) and with the dialog shown (24). Key codes
    * become keyMask bits that updateMapCursor uses up on the next play tick.
    */
   private void handleGameKeys(int keyCode) {
      updateKeyFlags(keyCode);
      switch(screenState) {
      case 6:
      case 21:
      case 24:
         if(keyCode == 57) {
            // Key 9: 96 sets down and right, and -7 (which is ~6) clears up and left.
            keyMask |= 96;
            keyMask &= -7;
         } else if(keyCode == 51) {
            // Key 3: 34 sets up and right, and -69 (~68) clears down and left.
            keyMask |= 34;
            keyMask &= -69;
         } else if(keyCode == 55) {
            // Key 7: 68 sets down and left, and -35 (~34) clears up and right.
            keyMask |= 68;
            keyMask &= -35;
         } else if(keyCode == 49) {
            // Key 1: 6 sets up and left, and -97 (~96) clears down and right.
            keyMask |= 6;
            keyMask &= -97;
         } else if(keyCode == 56 || lastGameAction == 6) {
            keyMask |= 64;
         } else if(keyCode == 50 || lastGameAction == 1) {
            keyMask |= 2;
         } else if(keyCode == 52 || lastGameAction == 2) {
            keyMask |= 4;
            keyMask &= -33;
         } else if(keyCode == 54 || lastGameAction == 5) {
            keyMask |= 32;
            keyMask &= -5;
         } else if(keyCode == 53 || lastGameAction == 8) {
            // Adding 256 counts presses. updateMapCursor acts once for any count of 256 or more
            // and then keeps only the low 8 bits.
            keyMask += 256;
         }

         // Key -7 opens the pause menu from play and from the idle panel, but not while the dialog
         // is shown.
         if(rightSoftPressed && screenState != 24 && screenState != 25) {
            this.openPauseMenu();
            return;
         }
         break;
      case 14:
         if(selectPressed) {
            // Leaving the start prompt goes to the supplies state 8 when that is next, and to play
            // in every other case.
            screenState = nextPhase;
            if(screenState != 8) {
               screenState = 6;
            }

            this.resetInput();
            return;
         }
      }

   }

   private void handleKeyRelease(int keyCode) {
      updateKeyFlags(keyCode);
   }

   /**
    * Drags scroll the camera only during play, by the finger's movement since the last press or
    * drag event, and stay within the map limits.
    */
   private void handleDrag(int pointerX, int pointerY) {
      if(screenState == 6) {
         if(mapWidthPx > 360) {
            // The drag delta is taken from the previous pointer position stored in
            // lastPointerX/lastPointerY, which are then updated below.
            scrollX += lastPointerX - pointerX;
            if(scrollX < 0) {
               scrollX = 0;
            }

            // The right limit keeps a full 360-pixel-wide view inside the map.
            if(scrollX > mapWidthPx - 360) {
               scrollX = mapWidthPx - 360;
            }
         }

         // The view height is the screen minus the top and bottom bars: 640 - 48 = 592 with
         // 24-pixel bars.
         if(mapHeightPx > 640 - 2 * topBarHeight) {
            scrollY += lastPointerY - pointerY;
            if(scrollY < 0) {
               scrollY = 0;
            }

            if(scrollY > mapHeightPx - 640 + 2 * topBarHeight) {
               scrollY = mapHeightPx - 640 + 2 * topBarHeight;
            }
         }

         this.lastPointerX = pointerX;
         this.lastPointerY = pointerY;
         this.repaint();
      }
   }

   /**
    * Touch for play, the start prompt and other states. It returns true when it used the press;
    * the default case only stores the position as the base of a later drag.
    */
   private boolean handlePointerPress(int pointerX, int pointerY) {
      switch(screenState) {
      case 6:
         // The 40x36 box in the bottom-left corner of the 360x640 screen opens panel mode 5.
         if(pointInRect(pointerX, pointerY, 0, 604, 40, 36)) {
            this.openPanel(5);
            this.resetInput();
            return true;
         } else if(!pointInRect(pointerX, pointerY, 0, 0, 360, topBarHeight) && !pointInRect(pointerX, pointerY, 0, 640 - topBarHeight, 360, topBarHeight)) {
            this.lastPointerX = pointerX;
            this.lastPointerY = pointerY;
            int oldSelectionX = selectionX;
            int oldSelectionY = selectionY;
            // Snaps the tap so the 80x80 two-by-two cursor sits over it, with the 20-pixel shift
            // choosing the nearest 40-pixel cell edge. For example, a tap at x 130 with scrollX 0
            // gives (110 / 40) * 40 = 80, a cursor spanning 80 to 160.
            selectionX = (pointerX + scrollX - 20) / 40 * 40;
            selectionY = (pointerY - topBarHeight + scrollY - 20) / 40 * 40;
            if(selectionX < 0) {
               selectionX = 0;
            }

            // The cursor covers two cells, so its top-left may go no closer than 80 pixels to the
            // map's right and bottom edges.
            if(selectionX > mapWidthPx - 80) {
               selectionX = mapWidthPx - 80;
            }

            if(selectionY < 0) {
               selectionY = 0;
            }

            if(selectionY > mapHeightPx - 80) {
               selectionY = mapHeightPx - 80;
            }

            // Tapping the already selected cell acts as the select key; tapping a new cell moves
            // the selection and selects the tower there, if any.
            if(oldSelectionX == selectionX && oldSelectionY == selectionY) {
               this.keyPressed(KEY_NUM5);
            } else {
               selectTower(findSpriteAt(selectionX, selectionY));
            }

            return true;
         }

         // A tap on the top or bottom bar, outside the corner button, acts as key -7, which pauses
         // the game in state 6.
         this.keyPressed(-7);
         return true;
      case 14:
         // Any tap on the start prompt acts as the select key.
         this.keyPressed(KEY_NUM5);
         return true;
      default:
         this.lastPointerX = pointerX;
         this.lastPointerY = pointerY;
         return false;
      }
   }

   /**
    * Game actions are not looked up for the soft keys -6 and -7, so lastGameAction stays 9999 for
    * them. The handlers then run in fixed order, each seeing the same updated flags.
    */
   public final void keyPressed(int keyCode) {
      keysActive = true;
      lastKeyCode = keyCode;
      lastGameAction = 9999;
      if(Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7)) {
         lastGameAction = this.getGameAction(lastKeyCode);
      }

      // All four handlers run on each press, in this order. Each returns at once unless
      // screenState is one of the states it handles.
      this.handleDialogKeys(lastKeyCode);
      this.handlePanelKeys(lastKeyCode);
      this.handleMenuKeys(lastKeyCode);
      this.handleGameKeys(lastKeyCode);
   }

   /**
    * Runs on key release. Select skips a splash or the loading wait. In the sound prompt (20), key
    * -6 turns music and effects on and -7 turns them off; both save the settings and start the
    * splash.
    */
   private void handleStartupKeys(int keyCode) {
      switch(screenState) {
      case 1:
      case 2:
      case 17:
         if(selectPressed) {
            splashTimer = 0;
         }
         break;
      case 20:
         if(Math.abs(keyCode) == Math.abs(-6)) {
            musicEnabled = true;
            sfxEnabled = true;
            saveSettings();
            screenState = 1;
            splashTimer = 3000;
         }

         if(Math.abs(keyCode) == Math.abs(-7)) {
            musicEnabled = false;
            sfxEnabled = false;
            saveSettings();
            screenState = 1;
            splashTimer = 3000;
         }

         // Any key in state 20 also clears the flags and queues a tick.
         this.resetInput();
      }

   }

   /**
    * Pointer version of skipping the splash. It returns true so the tap goes no further.
    */
   private static boolean skipSplash() {
      switch(screenState) {
      case 1:
      case 2:
      case 17:
         splashTimer = 0;
         return true;
      default:
         return false;
      }
   }

    /**
     * Runs the main-menu item at cursorIndex: 0 continue the save, 1 new game, 2 text pages from
     * "/ins-touch.d", 3 options, 4 high scores, 5 exit. The items that set nextPhase and enter
     * state 4 let the picker slide out before the new screen appears.
     */
    private void activateSelection() {
        if (cursorIndex == 0) {
            // Continue: the music stops and the saved game is read, then the start prompt (state
            // 14) waits for a key.
            stopMusic();
            continueGame();
            topBarDirty = true;
            bottomBarDirty = true;
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }
        if (cursorIndex == 1) {
            // In the level choice the same item confirms the highlighted level.
            if (screenState == 9) {
                stopMusic();
                startNewGame();
                return;
            }
            // With only level 0 unlocked, the new game starts at once instead of opening the level
            // choice (state 9).
            if (maxUnlockedLevel == 0) {
                levelIndex = 0;
                stopMusic();
                startNewGame();
                return;
            }
            nextPhase = 9;
            screenState = 4;
            return;
        }
        if (cursorIndex == 2) {
            lines = null;
            System.gc();
            loadText("/ins-touch.d");
            int lineH = fontHeight + 1;
            // Lines that fit between the frame, the title row and the soft-key row. With
            // fontHeight 16, lineH is 17 and 640 - 51 - 24 = 565 pixels remain, so 565 / 17 = 33
            // lines per page.
            linesPerPage = (640 - (5 + (lineH + 6) + (fontHeight + 2) + 5) - 24) / lineH;
            textWrapper.reset();
            if (!MainMidlet.useAlternateWrap) {
                // 330 pixels is the text width inside the 340-pixel page frame that drawPagedList
                // draws.
                lines = textWrapper.wrap(textBuffer.toString(), 330);
            } else {
                lines = textWrapper.wrapChars(textBuffer.toString(), 330);
                // The alternate wrapping path also prints each wrapped line with its index to
                // standard output.
                for (int i = 0; i < lines.size(); i++) {
                    System.out.println(new StringBuffer().append(i).append(": ").append(lines.elementAt(i)).toString());
                }
            }
            // Page count rounds up over all lines, as drawPagedList starts page n at line
            // n * linesPerPage. For 32 lines and 10 lines per page: 4 pages.
            totalPages = lines.size() / linesPerPage + (lines.size() % linesPerPage > 0 ? 1 : 0);
            currentPage = 0;
            nextPhase = 13;
            screenState = 4;
            return;
        }
        if (cursorIndex == 3) {
            nextPhase = 10;
            screenState = 4;
            return;
        }
        if (cursorIndex == 4) {
            nextPhase = 11;
            screenState = 4;
            return;
        }
        if (cursorIndex == 5) {
            // State 0 matches no branch of run(), so the loop stops before the MIDlet exits.
            screenState = 0;
            MainMidlet.exit();
        }
    }

    /**
     * Runs the pause-menu item at cursorIndex: 0 resume, 1 restart the level, 2 options (state
     * 19), 3 save and return to the main menu.
     */
    private void activatePauseSelection() {
        if (cursorIndex == 0) {
            bottomBarDirty = true;
            // Pausing from the options screen records 19, so resuming maps it back to play.
            screenState = resumeState;
            if (screenState == 19) {
                screenState = 6;
            }
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }
        if (cursorIndex == 1) {
            nextPhase = 6;
            // restartLevel enters the start prompt, and setting nextPhase to 6 first makes that
            // prompt lead back to play.
            restartLevel();
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }
        if (cursorIndex == 2) {
            nextPhase = 19;
            screenState = 4;
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }
        if (cursorIndex == 3) {
            saveGame();
            stopMusic();
            openMainMenu();
            // openMainMenu has already checked for the save just written, so the picker points at
            // continue when that save exists and at new game otherwise.
            cursorIndex = saveAvailable ? 0 : 1;
        }
    }

    private void handleMenuKeys(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screenState) {
            case 3:
                if (leftPressed) {
                    // The wrap target is 0 only when saveAvailable is set, otherwise 1, so item 0
                    // cannot be reached while no save is available.
                    if (cursorIndex > (saveAvailable ? 0 : 1)) {
                        cursorIndex--;
                    } else {
                        cursorIndex = menuItems.size() - 1;
                    }
                    resetInput();
                    return;
                }
                if (rightPressed) {
                    // Right wraps from the last item back to the same lowest index that left uses.
                    cursorIndex = cursorIndex < menuItems.size() - 1 ? cursorIndex + 1 : saveAvailable ? 0 : 1;
                    resetInput();
                    return;
                }
                if (selectPressed) {
                    activateSelection();
                    // Exit leaves state 0, and the reset is skipped.
                    if (screenState != 0) {
                        resetInput();
                        return;
                    }
                }
                break;
            case 9:
                if (downPressed) {
                    // levelIndex cycles over 0..maxUnlockedLevel inclusive, so there are maxUnlockedLevel + 1
                    // choices.
                    if (levelIndex < maxUnlockedLevel) {
                        levelIndex++;
                    } else {
                        levelIndex = 0;
                    }
                    resetInput();
                    return;
                }
                if (upPressed) {
                    if (levelIndex > 0) {
                        levelIndex--;
                    } else {
                        levelIndex = maxUnlockedLevel;
                    }
                    resetInput();
                    return;
                }
                if (selectPressed) {
                    // Confirming reuses the new-game branch of activateSelection, which is cursor
                    // index 1.
                    cursorIndex = 1;
                    activateSelection();
                    resetInput();
                    return;
                }
                if (backPressed) {
                    nextPhase = 3;
                    screenState = 4;
                    resetInput();
                    return;
                }
                break;
            case 10:
            case 19:
                if (upPressed) {
                    if (optionsIndex > 0) {
                        optionsIndex--;
                    } else {
                        optionsIndex = 2;
                    }
                    resetInput();
                }
                if (downPressed) {
                    if (optionsIndex < 2) {
                        optionsIndex++;
                    } else {
                        optionsIndex = 0;
                    }
                    resetInput();
                }
                // Right, left and select all toggle the highlighted setting. Only right also
                // previews the sound setting, and only right and select buzz when vibration is
                // turned on.
                if (rightPressed) {
                    // optionsIndex only cycles through 0..2 via up and down.
                    if (optionsIndex == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (screenState == 10) {
                            playMenuMusic();
                        }
                    }
                    if (optionsIndex == -1) {
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (optionsIndex == 2) {
                        sfxEnabled = !sfxEnabled;
                        previewSound();
                    }
                    if (optionsIndex == -1) {
                        if (sfxVolume < 100) {
                            sfxVolume += 5;
                        }
                        previewSound();
                    }
                    if (optionsIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate(200);
                        }
                    }
                    resetInput();
                }
                if (leftPressed) {
                    if (optionsIndex == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (screenState == 10) {
                            playMenuMusic();
                        }
                    }
                    if (optionsIndex == -1) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (optionsIndex == 2) {
                        sfxEnabled = !sfxEnabled;
                    }
                    if (optionsIndex == -1) {
                        if (sfxVolume > 0) {
                            sfxVolume -= 5;
                        }
                        previewSound();
                    }
                    if (optionsIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                    }
                    resetInput();
                }
                if (selectPressed) {
                    if (optionsIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate(200);
                        }
                    }
                    if (optionsIndex == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (screenState == 10) {
                            playMenuMusic();
                        }
                    }
                    if (optionsIndex == 2) {
                        sfxEnabled = !sfxEnabled;
                    }
                    resetInput();
                }
                // Back discards the changes: the stored settings are read again before leaving.
                if (backPressed) {
                    stopMusic();
                    loadSettings();
                    if (screenState == 10) {
                        // The main-menu picker comes back on the options item.
                        cursorIndex = 3;
                        openMainMenu();
                    }
                    if (screenState == 19) {
                        openPauseMenu();
                    }
                    resetInput();
                }
                // Key -7 keeps the changes by writing them to store "A". Either way the caller's
                // menu opens again with its picker.
                if (rightSoftPressed) {
                    saveSettings();
                    if (screenState == 10) {
                        cursorIndex = 3;
                        openMainMenu();
                    }
                    if (screenState == 19) {
                        openPauseMenu();
                    }
                }
                break;
            case 13:
                if (downPressed) {
                    // Down and up page within 0 to totalPages - 1; at either end the key does
                    // nothing more.
                    if (currentPage < totalPages - 1) {
                        currentPage++;
                        resetInput();
                        return;
                    }
                    break;
                }
                if (upPressed) {
                    if (currentPage > 0) {
                        currentPage--;
                        resetInput();
                        return;
                    }
                    break;
                }
                if (!selectPressed && !backPressed) {
                    break;
                }
                // Select or back returns to the main menu with the picker on the text-page item.
                cursorIndex = 2;
                openMainMenu();
                resetInput();
                return;
            case 18:
                if (leftPressed) {
                    if (cursorIndex > 0) {
                        cursorIndex--;
                    } else {
                        // Pause-menu navigation wraps at both ends, with 0 as the lowest index.
                        cursorIndex = pauseMenuItems.size() - 1;
                    }
                    resetInput();
                }
                if (rightPressed) {
                    if (cursorIndex < pauseMenuItems.size() - 1) {
                        cursorIndex++;
                    } else {
                        cursorIndex = 0;
                    }
                    resetInput();
                }
                if (selectPressed) {
                    activatePauseSelection();
                    resetInput();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns taps on menu screens into key presses so the key handlers do the work. itemHeight and
     * barY match the soft-key row of drawSoftKeyLabel.
     */
    private boolean handleMenuTouch(int x, int y) {
        int itemHeight = fontHeight + 2;
        int barY = 640 - itemHeight - 4;
        switch (screenState) {
            case 3:
            case 18:
                // Touch zones around the left picker arrow, the right one and between them are mapped
                // to the number keys 4, 6 and 5, so they reuse the key path.
                if (pointInRect(x, y, pickerLeftArrowX - 13, pickerArrowY - 9, 52, 36)) {
                    keyPressed(KEY_NUM4);
                    return true;
                }
                if (pointInRect(x, y, pickerRightArrowX - 13, pickerArrowY - 9, 52, 36)) {
                    keyPressed(KEY_NUM6);
                    return true;
                }
                if (pointInRect(x, y, pickerLeftArrowX + 52, pickerArrowY - 9, pickerRightArrowX - 13 - (pickerLeftArrowX + 52), 36)) {
                    keyPressed(KEY_NUM5);
                    return true;
                }
            // Level rows: a tap on the highlighted row confirms it, and a tap on another row only
            // highlights it. States 3 and 18 also reach this test when the tap misses the picker
            // zones.
            case 9:
                int cellH = fontHeight + 3;
                // Rows are centred vertically, and the first row sits one title row (cellH + 5)
                // below the top. For fontHeight 16 and maxUnlockedLevel 3: cellH 19, block 100, start
                // 270, first row at 294.
                int cellY = (640 - (cellH * (maxUnlockedLevel + 2) - 1 + 4 + 2)) / 2 + (cellH + 5);
                for (int row = 0; row <= maxUnlockedLevel; row++) {
                    if (pointInRect(x, y, 0, cellY, 360, cellH)) {
                        if (levelIndex == row) {
                            keyPressed(KEY_NUM5);
                            // The tap is used up here, or the level intro it opens takes it too.
                            return true;
                        } else {
                            levelIndex = row;
                            repaint();
                        }
                    }
                    cellY += cellH;
                }
                break;
            case 13:
                // Text pages: the top half of the screen pages up, and the lower half above the
                // soft-key row pages down.
                if (pointInRect(x, y, 0, 0, 360, 320)) {
                    keyPressed(KEY_NUM2);
                    return true;
                }
                if (pointInRect(x, y, 0, 320, 360, 320 - (640 - barY))) {
                    keyPressed(KEY_NUM8);
                    return true;
                }
                if (pointInRect(x, y, 0, barY, 144, 640 - barY)) {
                    keyPressed(-6);
                    return true;
                }
            case 10:
            case 19:
                // Same geometry as drawOptionsMenu, so each row-high band is one option; a tap on
                // the highlighted option selects it.
                int headerHeight = itemHeight + 4 + 2;
                int startY = (640 - (headerHeight + itemHeight + itemHeight + itemHeight)) / 2 + (itemHeight + 5);
                if (pointInRect(x, y, 0, startY, 360, itemHeight)) {
                    if (optionsIndex == 0) {
                        keyPressed(KEY_NUM5);
                    } else {
                        optionsIndex = 0;
                        repaint();
                    }
                }
                int secondY = startY + itemHeight;
                if (pointInRect(x, y, 0, secondY, 360, itemHeight)) {
                    if (optionsIndex == 1) {
                        keyPressed(KEY_NUM5);
                    } else {
                        optionsIndex = 1;
                        repaint();
                    }
                }
                if (pointInRect(x, y, 0, secondY + itemHeight, 360, itemHeight)) {
                    if (optionsIndex == 2) {
                        keyPressed(KEY_NUM5);
                    } else {
                        optionsIndex = 2;
                        repaint();
                    }
                }
                // The left and right 144-pixel soft-key areas act as keys -6 and -7.
                if (pointInRect(x, y, 0, barY, 144, 640 - barY)) {
                    keyPressed(-6);
                    return true;
                }
                if (pointInRect(x, y, 216, barY, 144, 640 - barY)) {
                    keyPressed(-7);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Clears the keyMask bits the press set, marks keys inactive and then runs the release
     * handlers. The game action is looked up again because lastGameAction may have been cleared
     * since the press.
     */
    public final void keyReleased(int keyCode) {
        lastGameAction = 9999;
        // soft keys have no game action
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            lastGameAction = getGameAction(keyCode);
        }
        if (keyCode == 57) {
            // Each release clears the bits the matching press set in handleGameKeys; for example,
            // key 9 clears 0x60, down and right.
            keyMask &= ~0x60;
        } else if (keyCode == 51) {
            keyMask &= ~0x22;
        } else if (keyCode == 55) {
            keyMask &= ~0x44;
        } else if (keyCode == 49) {
            keyMask &= ~6;
        } else if (keyCode != 56 && lastGameAction != 6) {
            if (keyCode != 50 && lastGameAction != 1) {
                if (keyCode != 52 && lastGameAction != 2) {
                    if (keyCode != 54 && lastGameAction != 5) {
                        if (keyCode == 53 || lastGameAction == 8) {
                            keyMask &= ~0x100;
                        }
                    } else {
                        keyMask &= ~0x20;
                    }
                } else {
                    keyMask &= ~4;
                }
            } else {
                keyMask &= ~2;
            }
        } else {
            keyMask &= ~0x40;
        }
        // The startup-key and release handlers run only after the mask and the active flag are updated,
        // so they see the released state.
        keysActive = false;
        handleStartupKeys(keyCode);
        handleKeyRelease(keyCode);
    }

    public final void pointerDragged(int x, int y) {
        handleDrag(x, y);
    }

    public final void pointerPressed(int x, int y) {
        boolean handled;
        // Handlers are tried in order until one claims the press. During the splash a tap only
        // skips it.
        if (!(handled = skipSplash())) {
            handled = handleMenuTouch(x, y);
        }
        if (!handled) {
            handled = handlePointerPress(x, y);
        }
        if (!handled) {
            handled = handleDialogPointer(x, y);
        }
        if (!handled) {
            // handlePanelPointer comes last, so its result is not needed.
            handlePanelPointer(x, y);
        }
        // Whatever handled the press, taps in the lower corners also act as releases of keys -6
        // and -7; in the sound prompt such a tap answers it.
        if (pointInRect(x, y, 0, 480, 90, 160)) {
            keyReleased(-6);
        }
        if (pointInRect(x, y, 270, 480, 90, 160)) {
            keyReleased(-7);
        }
    }

    // Draws a jittered line in 8.8 fixed point, each segment in colorA or colorB at random.
    private static void drawSketchLine(Graphics graphics, int maxSkip, int x0, int y0, int x1, int y1, int colorA, int colorB) {
        // Steps one pixel at a time along the longer axis. The endpoints must differ, since steps
        // is a divisor, and maxSkip must be above zero.
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
        int skip = randomBelow(maxSkip);
        // (dx << 16) / (steps << 8) is dx / steps in 8.8 fixed point; for example, dx 50 over 100
        // steps gives 128, half a pixel per step.
        int stepX = (dx << 8 << 8) / (steps << 8);
        int stepY = (dy << 8 << 8) / (steps << 8);
        int fx = x0 << 8;
        int fy = y0 << 8;
        for (int step = 1; step <= steps; step++) {
            fx += stepX;
            fy += stepY;
            // A segment is drawn only every few steps, a random count below maxSkip. It runs from
            // the last jittered point to the current point moved by -3 to 3 pixels.
            if (skip > 0) {
                skip--;
            } else {
                skip = randomBelow(maxSkip);
                int nx = (fx >> 8) + randomSigned(4);
                int ny = (fy >> 8) + randomSigned(4);
                graphics.setColor(randomBelow(2) == 0 ? colorA : colorB);
                graphics.drawLine(x0, y0, nx, ny);
                x0 = nx;
                y0 = ny;
            }
        }
    }

    /**
     * Repeats image index along a row (horizontal) or a column, clipped to length or span; the
     * unused size is passed as -1979. The loop draws one copy past the end, which the clip hides.
     * Afterwards the clip is reset to the whole screen, not to the caller's clip.
     */
    private static void drawTiledImage(Graphics graphics, int index, int x, int y, int length, int span, boolean horizontal) {
        int width = images[index].getWidth();
        int height = images[index].getHeight();
        if (horizontal) {
            graphics.setClip(x, y, length, height);
            int px = x;
            while (true) {
                graphics.drawImage(images[index], px, y, 20);
                if (px >= x + length) {
                    break;
                }
                px += width;
            }
        } else {
            graphics.setClip(x, y, width, span);
            int py = y;
            while (true) {
                graphics.drawImage(images[index], x, py, 20);
                if (py >= y + span) {
                    break;
                }
                py += height;
            }
        }
        graphics.setClip(0, 0, 360, 640);
    }

    /**
     * Sprite version of drawTiledImage: paints the same frame repeatedly along a row or column,
     * with the same clip handling.
     */
    private static void drawTiledSprite(Graphics graphics, int index, int frame, int x, int y, int length, int span, boolean horizontal) {
        int width = sprites[index].getWidth();
        int height = sprites[index].getHeight();
        if (horizontal) {
            graphics.setClip(x, y, length, height);
            int px = x;
            while (true) {
                sprites[index].setFrame(frame);
                sprites[index].setPosition(px, y);
                sprites[index].paint(graphics);
                if (px >= x + length) {
                    break;
                }
                px += width;
            }
        } else {
            graphics.setClip(x, y, width, span);
            int py = y;
            while (true) {
                sprites[index].setFrame(frame);
                sprites[index].setPosition(x, py);
                sprites[index].paint(graphics);
                if (py >= y + span) {
                    break;
                }
                py += height;
            }
        }
        graphics.setClip(0, 0, 360, 640);
    }

    /**
     * Startup screens: the splash images (1, 2), loading with its progress bar (17) and the sound
     * prompt (20).
     */
    private void drawStartupScreen(Graphics graphics) {
        switch (screenState) {
            case 1:
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);
                if (titleImage != null) {
                    graphics.drawImage(titleImage, 180, 320, 3);
                    return;
                }
                break;
            case 17:
                int progressW;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);
                if (titleImage != null) {
                    graphics.drawImage(titleImage, 180, 320, 3);
                }
                // loading progress bar
                if (imageCount > 0 && imageIndex < imageCount - 1) {
                    // The bar is drawn only while images remain to load; once the last image has
                    // started loading it is no longer shown.
                    graphics.setColor(0);
                    graphics.drawLine(42, 594, 318, 594);
                    graphics.drawLine(42, 603, 318, 603);
                    graphics.drawLine(41, 595, 41, 603);
                    graphics.drawLine(318, 595, 318, 603);
                    graphics.setColor(7838123);
                    graphics.fillRect(42, 595, 276, 8);
                    // The fraction imageIndex / (imageCount - 1) in 8.8 fixed point, multiplied by
                    // 270 << 8 (69120) and shifted back, gives the filled width of the 270-pixel
                    // bar. For example, 29 of 58 gives 128, then 135 pixels.
                    progressW = (imageIndex << 8 << 8) / (imageCount - 1 << 8) * 69120 >> 8 >> 8;
                    graphics.setColor(16429315);
                    graphics.fillRect(45, 596, progressW, 6);
                    graphics.setColor(16711679);
                    graphics.fillRect(45, 597, progressW, 2);
                    graphics.setColor(1301);
                    graphics.fillRect(45 + progressW, 596, 270 - progressW, 2);
                    graphics.setColor(2374727);
                    graphics.fillRect(45 + progressW, 597, 270 - progressW, 5);
                }
                break;
            case 20:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);
                graphics.setColor(16777215);
                // The prompt and its two soft-key labels come from the text resource; the answer
                // is handled on key release in handleStartupKeys.
                drawCenteredText(lookupText("59"), (640 - fontHeight) / 2, graphics);
                textBuffer.setLength(0);
                textBuffer.append(lookupText("62"));
                drawLeftText(textBuffer.toString(), 640 - fontHeight - 1, graphics);
                textBuffer.setLength(0);
                textBuffer.append(lookupText("63"));
                drawRightText(textBuffer.toString(), 640 - fontHeight - 1, graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Menu screens. paint calls this after drawGameScreen, so in states 18 and 19 the pause menu
     * and the pause options appear on top of the game world.
     */
    private void drawMenuScreen(Graphics graphics) {
        switch (screenState) {
            case 3:
                drawBackground(graphics);
                drawMainMenu(graphics);
                return;
            case 4:
                // During the slide, the menu whose picker moves is drawn: the main menu on the way to
                // 3, 9, 10, 11 and 13, the pause menu on the way to 18 and 19.
                switch (nextPhase) {
                    case 3:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        drawBackground(graphics);
                        drawMainMenu(graphics);
                        return;
                    case 18:
                    case 19:
                        drawPauseMenu(graphics);
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                drawBackground(graphics);
                drawLevelSelect(graphics);
                break;
            case 10:
                drawBackground(graphics);
                drawOptionsMenu(graphics);
                return;
            case 13:
                drawBackground(graphics);
                drawPagedList(graphics);
                return;
            case 18:
                drawPauseMenu(graphics);
                return;
            case 19:
                drawOptionsMenu(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Draws a 144-pixel label box on the bottom row, at the left (x 0) or the right (x 216), with
     * lower-cased text. The clip is narrowed to the box so drawCenteredText centres the text in
     * it, and then reset to the whole screen.
     */
    private void drawSoftKeyLabel(Graphics graphics, String text, boolean left) {
        int lineH = fontHeight + 2;
        int labelX = left ? 0 : 216;
        int labelY = 640 - lineH - 4;
        graphics.setClip(0, 0, 360, 640);
        graphics.setColor(4877712);
        graphics.fillRect(labelX, labelY, 144, lineH + 4);
        graphics.setClip(labelX, labelY, 144, lineH + 4);
        graphics.setColor(16777215);
        drawCenteredText(text.toLowerCase(), 640 - lineH + 1, graphics);
        graphics.setClip(0, 0, 360, 640);
        graphics.setColor(0);
        graphics.drawLine(labelX, labelY, labelX + 144 - 1, labelY);
        graphics.drawLine(labelX, labelY + 1, labelX + 144 - 1, labelY + 1);
        graphics.setColor(16777215);
        graphics.drawLine(labelX, labelY + 3, labelX + 144 - 1, labelY + 3);
        // The end-cap sprite is used only when the text row is short enough. Taller fonts get two
        // plain divider lines instead.
        if (fontHeight + 3 < 50) {
            if (left) {
                sprites[42].setFrame(1);
                sprites[42].setPosition(labelX + 144, labelY);
            } else {
                sprites[42].setFrame(0);
                sprites[42].setPosition(labelX - 28, labelY);
            }
            sprites[42].paint(graphics);
            return;
        }
        if (left) {
            graphics.setColor(0);
            graphics.drawLine(labelX + 144 - 1, labelY, labelX + 144 - 1, 640);
            graphics.drawLine(labelX + 144, labelY, labelX + 144, 640);
            return;
        }
        graphics.setColor(0);
        graphics.drawLine(labelX, labelY, labelX, 640);
        graphics.drawLine(labelX + 1, labelY, labelX + 1, 640);
    }

    private void drawFooter(Graphics graphics) {
        drawSoftKeyLabel(graphics, lookupText("52"), true);
    }

    /**
     * Draws a framed, lower-cased title bar centred in the area below the top bar. Its width comes
     * from marginLeft and marginTotal as drawBackground last set them (0 until a menu background
     * has been drawn).
     */
    private void drawTitleBox(Graphics graphics, String text) {
        int baseY = (640 - fontHeight + topBarHeight) / 2;
        int boxH = fontHeight + 8;
        if (boxH < 19) {
            boxH = 19;
        }
        int boxY = (baseY - (boxH - fontHeight) / 2) - 2;
        graphics.setColor(4877712);
        int boxW = 360 - marginTotal;
        graphics.fillRect(marginLeft, boxY, boxW, boxH);
        graphics.setColor(0);
        graphics.drawLine(marginLeft + 1, boxY, (marginLeft + boxW) - 1, boxY);
        graphics.drawLine(marginLeft, boxY + 1, marginLeft, (boxY + boxH) - 1);
        graphics.drawLine(marginLeft + boxW, boxY + 1, marginLeft + boxW, (boxY + boxH) - 1);
        graphics.drawLine(marginLeft + 1, boxY + boxH, (marginLeft + boxW) - 1, boxY + boxH);
        graphics.setColor(11125211);
        graphics.drawLine(marginLeft + 1, boxY + 2, (marginLeft + boxW) - 2, boxY + 2);
        graphics.drawLine(marginLeft + 1, boxY + 4, (marginLeft + boxW) - 2, boxY + 4);
        graphics.drawLine(marginLeft + 2, boxY + 1, marginLeft + 2, (boxY + boxH) - 2);
        graphics.drawLine(marginLeft + 4, boxY + 1, marginLeft + 4, (boxY + boxH) - 2);
        graphics.drawLine(marginLeft + 6, boxY + 1, marginLeft + 6, (boxY + boxH) - 2);
        graphics.drawLine(marginLeft + boxW - 2, boxY + 2, marginLeft + boxW - 2, (boxY + boxH) - 2);
        graphics.drawLine(marginLeft + 2, (boxY + boxH) - 2, (marginLeft + boxW) - 2, (boxY + boxH) - 2);
        graphics.drawImage(images[39], marginLeft - 1, boxY - 1, 20);
        graphics.drawImage(images[38], (marginLeft + boxW) + 2, boxY - 1, 24);
        graphics.setColor(16777215);
        drawCenteredText(text.toLowerCase(), baseY, graphics);
    }

    /**
     * Clears the screen to black, draws the title image centred and sets the menu margins (45 on
     * each side) that the menu boxes drawn after it in the same frame use.
     */
    private void drawBackground(Graphics graphics) {
        marginLeft = 45;
        marginTotal = marginLeft * 2;
        graphics.setClip(0, 0, 360, 640);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 640);
        if (titleImage != null) {
            graphics.drawImage(titleImage, 180, 320, 3);
        }
    }

    /**
     * Lower-cases the text into textBuffer and centres it within clipX to clipX + clipW, one pixel
     * below y. The clip stays narrowed afterwards.
     */
    private void drawClippedText(Graphics graphics, String text, int y, int clipX, int clipW) {
        graphics.setClip(clipX, 0, clipW, 640);
        textBuffer.setLength(0);
        textBuffer.append(text.toLowerCase());
        graphics.setColor(16777215);
        drawCenteredText(textBuffer.toString(), y + 1, graphics);
    }

    private void drawTextAtRow(Graphics graphics, String text, int y) {
        drawClippedText(graphics, text, y, marginLeft, 360 - marginTotal);
    }

    /**
     * A level-choice row: two divider lines above it and, when the row is selected, a filled
     * highlight behind the centred text.
     */
    private void drawLevelRow(Graphics graphics, String text, int y, boolean selected) {
        int x0 = marginLeft + 7;
        int w = 360 - marginTotal - 9;
        graphics.setColor(0);
        graphics.drawLine(x0, y - 2, 360 - x0 + 4, y - 2);
        graphics.setColor(7047850);
        graphics.drawLine(x0, y - 1, 360 - x0 + 4, y - 1);
        graphics.setColor(0);
        if (selected) {
            graphics.setColor(16419586);
            graphics.fillRect(x0, y - 1, w, fontHeight + 2);
            graphics.setColor(15750144);
            graphics.drawLine(x0, y - 1, 360 - x0 + 4, y - 1);
            graphics.setColor(16777215);
        }
        drawCenteredText(text.toLowerCase(), y, graphics);
    }

    private void drawOptionRow(final Graphics graphics, final String label, final String value, final int y, final boolean selected) {
        // The label area starts 7 px inside the left margin. marginTotal shrinks its width from the
        // right.
        final int rowX = this.marginLeft + 7;
        final int rowWidth = 360 - this.marginTotal - 9;
        graphics.setClip(rowX, 0, rowWidth, 640);
        graphics.setColor(0);
        graphics.drawLine(rowX, y - 1, 360 - rowX + 4, y - 1);
        graphics.setColor(7047850);
        graphics.drawLine(rowX, y, 360 - rowX + 4, y);
        graphics.setColor(0);
        if (selected) {
            graphics.setColor(16419586);
            graphics.fillRect(rowX, y, rowWidth, fontHeight + 1);
            graphics.setColor(15750144);
            graphics.drawLine(rowX, y, 360 - rowX + 4, y);
            graphics.setColor(16777215);
        }
        drawLeftText(label.toLowerCase(), y, graphics);
        graphics.setClip(this.marginLeft, 0, 360 - this.marginTotal, 640);
        drawRightText(value.toLowerCase(), y, graphics);
        graphics.setColor(0);
    }
    /**
     * Bottom picker of the main menu: a 268x50 box between end caps, with the current item centred
     * between two arrows. Its y is 590 - bottomInset, so during the slide an inset of -50 puts it
     * at 640, off screen, and an inset of 10 puts it at 580.
     */
    private void drawMainMenu(final Graphics graphics) {
        final int y = 590 - bottomInset;
        sprites[40].setFrame(0);
        sprites[40].setPosition(0, y + 14);
        sprites[40].paint(graphics);
        sprites[40].setFrame(1);
        sprites[40].setPosition(342, y + 14);
        sprites[40].paint(graphics);
        sprites[42].setFrame(0);
        sprites[42].setPosition(18, y);
        sprites[42].paint(graphics);
        sprites[42].setFrame(1);
        sprites[42].setPosition(314, y);
        sprites[42].paint(graphics);
        graphics.setColor(4877712);
        graphics.fillRect(46, y, 268, 50);
        graphics.setColor(0);
        graphics.drawLine(46, y, 314, y);
        graphics.drawLine(46, y + 1, 314, y + 1);
        graphics.drawLine(46, 640 - bottomInset - 1, 314, 640 - bottomInset - 1);
        graphics.drawLine(46, 640 - bottomInset - 2, 314, 640 - bottomInset - 2);
        graphics.setColor(11125211);
        graphics.drawLine(46, y + 3, 314, y + 3);
        graphics.drawLine(46, 640 - bottomInset - 4, 314, 640 - bottomInset - 4);
        final int textY = y + (50 - fontHeight) / 2;
        graphics.setColor(2574443);
        graphics.fillRect(74, textY - 1, 212, fontHeight + 1);
        graphics.setColor(1651286);
        graphics.drawLine(74, textY - 1, 285, textY - 1);
        graphics.drawLine(74, textY + fontHeight, 285, textY + fontHeight);
        graphics.setClip(74, y, 212, 50);
        graphics.setColor(16777215);
        drawCenteredText(this.menuItems.elementAt(cursorIndex).toString(), textY, graphics);
        graphics.setClip(0, 0, 360, 640);
        // The arrow positions are stored for handleMenuTouch's hit tests.
        this.pickerLeftArrowX = 48;
        this.pickerArrowY = y + 16;
        sprites[41].setFrame(0);
        sprites[41].setPosition(this.pickerLeftArrowX, this.pickerArrowY);
        sprites[41].paint(graphics);
        this.pickerRightArrowX = 286;
        sprites[41].setFrame(1);
        sprites[41].setPosition(this.pickerRightArrowX, this.pickerArrowY);
        sprites[41].paint(graphics);
    }
    /**
     * Draws the text-page frame, its title, the lines of the current page between up and down
     * markers, and the back label. With more than one page it also draws an "n/m" page label on
     * the right.
     */
    private void drawPagedList(final Graphics graphics) {
        // This is the index of the first line on the current page. currentPage is 0-based.
        final int pageStart = this.currentPage * this.linesPerPage;
        final int rowHeight = fontHeight + 1;
        // Frame height is the page's lines plus the title row and margins. For example, 33 lines
        // with fontHeight 16 give 33 * 17 + 23 + 24 + 7 = 615.
        int height = this.linesPerPage * rowHeight + (rowHeight + 6) + 24;
        height += 7;
        graphics.setColor(4877712);
        graphics.fillRect(10, 5, 340, height);
        graphics.setColor(0);
        graphics.drawLine(11, 5, 349, 5);
        graphics.drawLine(10, 6, 10, 5 + height - 1);
        graphics.drawLine(350, 6, 350, 5 + height - 1);
        graphics.drawLine(11, 5 + height, 349, 5 + height);
        graphics.setColor(11125211);
        graphics.drawLine(11, 7, 348, 7);
        graphics.drawLine(11, 9, 348, 9);
        graphics.drawLine(12, 6, 12, 5 + height - 2);
        graphics.drawLine(14, 6, 14, 5 + height - 2);
        graphics.drawLine(16, 6, 16, 5 + height - 2);
        graphics.drawLine(348, 7, 348, 5 + height - 2);
        graphics.drawLine(12, 5 + height - 2, 348, 5 + height - 2);
        graphics.drawImage(images[39], 9, 4, 20);
        graphics.drawImage(images[38], 352, 4, 24);
        drawClippedText(graphics, this.lookupText("41"), 9, 10, 340);
        graphics.setColor(0);
        graphics.drawLine(17, 11 + rowHeight, 347, 11 + rowHeight);
        final int top = 4 + (rowHeight + 4);
        sprites[51].setFrame(1);
        sprites[51].setPosition(171, 5 + top);
        sprites[51].paint(graphics);
        graphics.setClip(0, 0, 360, 640);
        graphics.setColor(16777215);
        this.textWrapper.dirty = false;
        this.textWrapper.mode = 1;
        // Lines start at index pageStart and fill a 330 px wide area. The height passed leaves out the
        // title row and the bottom margins.
        this.textWrapper.drawLines(this.lines, pageStart, 20, 5 + top + 12, 330, height - rowHeight - 7 - 24, graphics);
        sprites[51].setFrame(0);
        sprites[51].setPosition(171, 5 + top + 12 + this.linesPerPage * rowHeight);
        sprites[51].paint(graphics);
        this.drawFooter(graphics);
        if (this.totalPages > 1) {
            textBuffer.setLength(0);
            textBuffer.append(this.currentPage + 1);
            textBuffer.append("/");
            textBuffer.append(this.totalPages);
            drawSoftKeyLabel(graphics, textBuffer.toString(), false);
        }
    }
    /**
     * Options box: a title plus three rows (vibration, music, sound) with their on/off texts, the
     * back label on the left and the save label on the right.
     */
    private void drawOptionsMenu(final Graphics graphics) {
        final int lineHeight = fontHeight + 2;
        final int headerHeight = lineHeight + 4 + 2;
        this.drawFooter(graphics);
        drawSoftKeyLabel(graphics, this.lookupText("51"), false);
        graphics.setClip(this.marginLeft - 1, 0, 360 - this.marginLeft + 2, 640);
        final int height = headerHeight + lineHeight + lineHeight + lineHeight;
        final int top = (640 - height) / 2;
        final int width = 360 - this.marginTotal;
        graphics.setColor(4877712);
        graphics.fillRect(this.marginLeft, top, width, height);
        graphics.setColor(0);
        graphics.drawLine(this.marginLeft + 1, top, this.marginLeft + width - 1, top);
        graphics.drawLine(this.marginLeft, top + 1, this.marginLeft, top + height - 1);
        graphics.drawLine(this.marginLeft + width, top + 1, this.marginLeft + width, top + height - 1);
        graphics.drawLine(this.marginLeft + 1, top + height, this.marginLeft + width - 1, top + height);
        graphics.setColor(11125211);
        graphics.drawLine(this.marginLeft + 1, top + 2, this.marginLeft + width - 2, top + 2);
        graphics.drawLine(this.marginLeft + 1, top + 4, this.marginLeft + width - 2, top + 4);
        graphics.drawLine(this.marginLeft + 2, top + 1, this.marginLeft + 2, top + height - 2);
        graphics.drawLine(this.marginLeft + 4, top + 1, this.marginLeft + 4, top + height - 2);
        graphics.drawLine(this.marginLeft + 6, top + 1, this.marginLeft + 6, top + height - 2);
        graphics.drawLine(this.marginLeft + width - 2, top + 2, this.marginLeft + width - 2, top + height - 2);
        graphics.drawLine(this.marginLeft + 2, top + height - 2, this.marginLeft + width - 2, top + height - 2);
        graphics.drawImage(images[39], this.marginLeft - 1, top - 1, 20);
        graphics.drawImage(images[38], this.marginLeft + width + 2, top - 1, 24);
        this.drawTextAtRow(graphics, this.lookupText("39"), top + 4);
        final int firstRowY = top + (lineHeight + 5);
        // Prints the highlighted row index to standard output on each paint.
        System.out.println(new StringBuffer().append("selectedOptionsMenuItem: ").append(optionsIndex).toString());
        // This is the top of the selected row, 1 px above it. Each row's y is tested against a
        // span of lineHeight + 1, so for optionsIndex 0..2 exactly one row matches. For example,
        // with lineHeight 16 and optionsIndex 1, only the row at firstRowY + 16 falls in
        // [firstRowY + 15, firstRowY + 31].
        final int selectedRowTop = firstRowY + optionsIndex * lineHeight - 1;
        graphics.setColor(0);
        this.drawOptionRow(graphics, this.lookupText("46"), vibrationEnabled ? this.lookupText("53") : this.lookupText("54"), firstRowY, firstRowY >= selectedRowTop && firstRowY <= selectedRowTop + lineHeight);
        final int secondRowY = firstRowY + lineHeight;
        this.drawOptionRow(graphics, this.lookupText("47"), musicEnabled ? this.lookupText("53") : this.lookupText("54"), secondRowY, secondRowY >= selectedRowTop && secondRowY <= selectedRowTop + lineHeight);
        final int thirdRowY = secondRowY + lineHeight;
        this.drawOptionRow(graphics, this.lookupText("49"), sfxEnabled ? this.lookupText("53") : this.lookupText("54"), thirdRowY, thirdRowY >= selectedRowTop && thirdRowY <= selectedRowTop + lineHeight);
    }
    /**
     * Same picker as drawMainMenu, showing the pause items. It prints its y to standard output on
     * each paint. The arrows are drawn at the same x as in drawMainMenu (48 and 286), but only
     * pickerArrowY is stored here.
     */
    private void drawPauseMenu(final Graphics graphics) {
        graphics.setClip(0, 0, 360, 640);
        final int y = 590 - bottomInset;
        System.out.println(new StringBuffer().append("menuPosY: ").append(y).toString());
        sprites[40].setFrame(0);
        sprites[40].setPosition(0, y + 14);
        sprites[40].paint(graphics);
        sprites[40].setFrame(1);
        sprites[40].setPosition(342, y + 14);
        sprites[40].paint(graphics);
        sprites[42].setFrame(0);
        sprites[42].setPosition(18, y);
        sprites[42].paint(graphics);
        sprites[42].setFrame(1);
        sprites[42].setPosition(314, y);
        sprites[42].paint(graphics);
        graphics.setColor(4877712);
        graphics.fillRect(46, y, 268, 50);
        graphics.setColor(0);
        graphics.drawLine(46, y, 314, y);
        graphics.drawLine(46, y + 1, 314, y + 1);
        graphics.drawLine(46, 640 - bottomInset - 1, 314, 640 - bottomInset - 1);
        graphics.drawLine(46, 640 - bottomInset - 2, 314, 640 - bottomInset - 2);
        graphics.setColor(11125211);
        graphics.drawLine(46, y + 3, 314, y + 3);
        graphics.drawLine(46, 640 - bottomInset - 4, 314, 640 - bottomInset - 4);
        final int textY = y + (50 - fontHeight) / 2;
        graphics.setColor(2574443);
        graphics.fillRect(74, textY - 1, 212, fontHeight + 1);
        graphics.setColor(1651286);
        graphics.drawLine(74, textY - 1, 285, textY - 1);
        graphics.drawLine(74, textY + fontHeight, 285, textY + fontHeight);
        graphics.setClip(74, y, 212, 50);
        graphics.setColor(16777215);
        // This reads the same cursorIndex as the main menu, so it must also be in range for
        // pauseMenuItems.
        drawCenteredText(this.pauseMenuItems.elementAt(cursorIndex).toString(), textY, graphics);
        graphics.setClip(0, 0, 360, 640);
        this.pickerArrowY = y + 16;
        sprites[41].setFrame(0);
        sprites[41].setPosition(48, this.pickerArrowY);
        sprites[41].paint(graphics);
        sprites[41].setFrame(1);
        sprites[41].setPosition(286, this.pickerArrowY);
        sprites[41].paint(graphics);
    }
    private void drawLevelSelect(final Graphics graphics) {
        final int rowHeight = fontHeight + 3;
        // The height covers the title plus maxUnlockedLevel + 1 items, plus the border. With maxUnlockedLevel 3
        // and fontHeight 14: 17 * 5 - 1 + 6 = 90.
        final int height = rowHeight * (maxUnlockedLevel + 2) - 1 + 4 + 2;
        this.drawFooter(graphics);
        graphics.setClip(this.marginLeft - 1, 0, 360 - this.marginLeft + 2, 640);
        final int top = (640 - height) / 2;
        final int width = 360 - this.marginTotal;
        graphics.setColor(4877712);
        graphics.fillRect(this.marginLeft, top, width, height);
        graphics.setColor(0);
        graphics.drawLine(this.marginLeft + 1, top, this.marginLeft + width - 1, top);
        graphics.drawLine(this.marginLeft, top + 1, this.marginLeft, top + height - 1);
        graphics.drawLine(this.marginLeft + width, top + 1, this.marginLeft + width, top + height - 1);
        graphics.drawLine(this.marginLeft + 1, top + height, this.marginLeft + width - 1, top + height);
        graphics.setColor(11125211);
        graphics.drawLine(this.marginLeft + 1, top + 2, this.marginLeft + width - 2, top + 2);
        graphics.drawLine(this.marginLeft + 1, top + 4, this.marginLeft + width - 2, top + 4);
        graphics.drawLine(this.marginLeft + 2, top + 1, this.marginLeft + 2, top + height - 2);
        graphics.drawLine(this.marginLeft + 4, top + 1, this.marginLeft + 4, top + height - 2);
        graphics.drawLine(this.marginLeft + 6, top + 1, this.marginLeft + 6, top + height - 2);
        graphics.drawLine(this.marginLeft + width - 2, top + 2, this.marginLeft + width - 2, top + height - 2);
        graphics.drawLine(this.marginLeft + 2, top + height - 2, this.marginLeft + width - 2, top + height - 2);
        graphics.drawImage(images[39], this.marginLeft - 1, top - 1, 20);
        graphics.drawImage(images[38], this.marginLeft + width + 2, top - 1, 24);
        this.drawTextAtRow(graphics, this.lookupText("11"), top + 4);
        int rowY = top + (rowHeight + 5);
        // The loop runs maxUnlockedLevel + 1 times, but only indices 0..3 have text. A larger maxUnlockedLevel
        // would add blank rows while the box still grows.
        for (int i = 0; i <= maxUnlockedLevel; ++i) {
            switch (i) {
                // The row is highlighted when its index equals levelIndex.
                case 0 -> this.drawLevelRow(graphics, this.lookupText("8"), rowY, i == levelIndex);
                case 1 -> this.drawLevelRow(graphics, this.lookupText("7"), rowY, i == levelIndex);
                case 2 -> this.drawLevelRow(graphics, this.lookupText("6"), rowY, i == levelIndex);
                case 3 -> this.drawLevelRow(graphics, this.lookupText("5"), rowY, i == levelIndex);
                default -> { }
            }
            rowY += rowHeight;
        }
    }
    /**
     * World screens. States 21 and 23 draw the world and then the panel; state 22 redraws only the
     * panel while its message shows.
     */
    private void drawGameScreen(final Graphics graphics) {
        switch (screenState) {
            case 4:
                if (nextPhase != 18 && nextPhase != 19) {
                    break;
                }
                this.drawWorld(graphics);
                return;
            case 6:
            case 18:
            case 19:
                this.drawWorld(graphics);
                return;
            case 14:
                this.drawWorld(graphics);
                this.drawStartPrompt(graphics);
                return;
            case 21:
            case 23:
                this.drawWorld(graphics);
                this.drawPanelByMode(graphics);
                return;
            case 22:
                this.drawPanelByMode(graphics);
                return;
            // These states draw the world first and the dialog over it, so the dialog stays on top.
            case 24:
            case 25:
                this.drawWorld(graphics);
                this.drawDialog(graphics);
                break;
            default:
                break;
        }
    }
    /**
     * Draws frame `iconFrame` of sprites[29] as an icon 30 px left of the box at (x, y), fills a
     * width by height box, and puts images[31] at its right end. Anchor 20 is TOP|LEFT.
     */
    private static void drawHudCounter(final Graphics graphics, final int iconFrame, final int x, final int y, final int width, final int height) {
        sprites[29].setFrame(iconFrame);
        sprites[29].setPosition(x - 30, y);
        sprites[29].paint(graphics);
        graphics.setColor(1651286);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
        graphics.drawLine(x + width, y, x + width, y + height - 1);
        graphics.drawImage(images[31], x + width, y, 20);
    }

    private void drawWaveCounter(final Graphics graphics, final int y, final int width) {
        // labelBuffer is shared by every counter method and each call overwrites it, so its text
        // is only valid until the next counter is drawn.
        GameScreen.labelBuffer.setLength(0);
        GameScreen.labelBuffer.append(GameScreen.waveNumber + 1);
        final int length = GameScreen.labelBuffer.length();
        final int boxX = 35;
        drawHudCounter(graphics, 0, boxX, y, width, 20);
        // This centres the digits in the box, with each digit taking charWidth + 1 px. With width
        // 45, two digits and charWidth 5, the text starts 35 + (45 - 12) / 2 = 51. The value is
        // shown 1-based.
        final int textX = boxX + (width - length * (GameScreen.charWidth + 1)) / 2;
        final int textY = y + (20 - GameScreen.charHeight) / 2;
        drawNumber(GameScreen.labelBuffer.toString(), textX, textY, graphics);
    }
    private void drawLivesCounter(final Graphics graphics, final int y, final int width) {
        GameScreen.labelBuffer.setLength(0);
        GameScreen.labelBuffer.append(GameScreen.lives);
        final int length = GameScreen.labelBuffer.length();
        // This centres the box, with the 30 px icon on its left. With width 45, (360 - 45 + 30) / 2
        // = 172.
        final int boxX = (360 - width + 30) / 2;
        drawHudCounter(graphics, 1, boxX, y, width, 20);
        final int textX = boxX + (width - length * (GameScreen.charWidth + 1)) / 2;
        final int textY = y + (20 - GameScreen.charHeight) / 2;
        drawNumber(GameScreen.labelBuffer.toString(), textX, textY, graphics);
    }
    private void drawMoneyCounter(final Graphics graphics, final int y, final int width) {
        GameScreen.labelBuffer.setLength(0);
        GameScreen.labelBuffer.append(GameScreen.money);
        final int length = GameScreen.labelBuffer.length();
        // The box's right edge sits 5 px from the screen edge. With width 45 the box starts at 310.
        final int boxX = 355 - width;
        drawHudCounter(graphics, 2, boxX, y, width, 20);
        final int textX = boxX + (width - length * (GameScreen.charWidth + 1)) / 2;
        final int textY = y + (20 - GameScreen.charHeight) / 2;
        drawNumber(GameScreen.labelBuffer.toString(), textX, textY, graphics);
    }
    private void drawPowerCounter(final Graphics graphics, final int y, final int width) {
        GameScreen.labelBuffer.setLength(0);
        GameScreen.labelBuffer.append(GameScreen.powerBalance);
        final int length = GameScreen.labelBuffer.length();
        // The box is placed at 205 - width but never right of the centred position. With width 45, 160
        // is below 172 and is kept.
        int boxX = 205 - width;
        if (boxX > (360 - width + 30) / 2) {
            boxX = (360 - width + 30) / 2;
        }
        drawHudCounter(graphics, 3, boxX, y, width, 20);
        final int textX = boxX + (width - length * (GameScreen.charWidth + 1)) / 2;
        final int textY = y + (20 - GameScreen.charHeight) / 2;
        drawNumber(GameScreen.labelBuffer.toString(), textX, textY, graphics);
    }
    private void drawScoreCounter(final Graphics graphics, final int y, final int width) {
        GameScreen.labelBuffer.setLength(0);
        GameScreen.labelBuffer.append(GameScreen.score);
        final int length = GameScreen.labelBuffer.length();
        final int boxX = 355 - width;
        drawHudCounter(graphics, 4, boxX, y, width, 20);
        final int textX = boxX + (width - length * (GameScreen.charWidth + 1)) / 2;
        final int textY = y + (20 - GameScreen.charHeight) / 2;
        drawNumber(GameScreen.labelBuffer.toString(), textX, textY, graphics);
    }
    /**
     * Paints the map layer, then units, towers, health bars, projectiles and effects in that
     * order, each clipped to the band between the two bars.
     */
    private void drawWorld(final Graphics graphics) {
        graphics.setClip(0, GameScreen.topBarHeight, 360, 640 - 2 * GameScreen.topBarHeight);
        // The world is shifted up by the camera and down by the top bar, so world row scrollY
        // lands just under the bar.
        this.layerManager.paint(graphics, -GameScreen.scrollX, -GameScreen.scrollY + GameScreen.topBarHeight);
        graphics.setClip(0, GameScreen.topBarHeight, 360, 640 - 2 * GameScreen.topBarHeight);
        // Units come first so that towers and health bars appear over them.
        drawUnits(graphics);
        drawSprites(graphics);
        drawHealthBars(graphics);
        drawProjectiles(graphics);
        drawWorldEffects(graphics);
        // The top and bottom bars are only repainted when flagged as changed.
        if (GameScreen.topBarDirty) {
            graphics.setClip(0, 0, 360, GameScreen.topBarHeight);
            graphics.setColor(4877712);
            graphics.fillRect(0, 0, 360, GameScreen.topBarHeight);
            graphics.setColor(11125211);
            graphics.drawLine(0, GameScreen.topBarHeight - 3, 360, GameScreen.topBarHeight - 3);
            graphics.setColor(0);
            graphics.drawLine(0, GameScreen.topBarHeight - 1, 360, GameScreen.topBarHeight - 1);
            graphics.setClip(0, 0, 360, GameScreen.topBarHeight);
            // Top bar: the wave, lives and money counters, each 45 pixels wide, at the left, the
            // centre and the right.
            this.drawWaveCounter(graphics, 1, 45);
            this.drawLivesCounter(graphics, 1, 45);
            this.drawMoneyCounter(graphics, 1, 45);
            GameScreen.topBarDirty = false;
        }
        if (GameScreen.bottomBarDirty) {
            graphics.setClip(0, 640 - GameScreen.topBarHeight, 360, GameScreen.topBarHeight);
            graphics.setColor(4877712);
            graphics.fillRect(0, 640 - GameScreen.topBarHeight, 360, GameScreen.topBarHeight);
            graphics.setColor(11125211);
            graphics.drawLine(0, 640 - GameScreen.topBarHeight + 2, 360, 640 - GameScreen.topBarHeight + 2);
            graphics.setColor(0);
            graphics.drawLine(0, 640 - GameScreen.topBarHeight, 360, 640 - GameScreen.topBarHeight);
            graphics.setClip(0, 640 - GameScreen.topBarHeight, 360, GameScreen.topBarHeight);
            // The bottom bar counters start 3 px below the bar's top edge. The right one is twice as
            // wide, 90 px against 45.
            this.drawPowerCounter(graphics, 640 - GameScreen.topBarHeight + 3, 45);
            this.drawScoreCounter(graphics, 640 - GameScreen.topBarHeight + 3, 90);
            GameScreen.bottomBarDirty = false;
        }
        // The cursor and the corner button come last so nothing in the world covers them.
        this.drawMapCursor(graphics);
        drawCornerButton(graphics);
        drawCornerButtonIcon(graphics);
    }
    private void drawStartPrompt(final Graphics graphics) {
        graphics.setColor(0);
        this.drawTitleBox(graphics, this.lookupText("60"));
    }

    /**
     * In portrait each of the three draw methods paints only in its own states, in the order
     * world, menus, startup. In landscape the game is replaced by a centred image from "/rot.png".
     */
    public final void paint(final Graphics graphics) {
        graphics.setFont(GameScreen.font);
        if (this.getWidth() <= this.getHeight()) {
            this.drawGameScreen(graphics);
            this.drawMenuScreen(graphics);
            this.drawStartupScreen(graphics);
            return;
        }
        if (this.rotateImage == null) {
            this.rotateImage = loadImage("/rot.png");
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.rotateImage != null) {
            graphics.drawImage(this.rotateImage, this.getWidth() / 2, this.getHeight() / 2, 3);
        }
    }

	/**
	 * Defaults: effects and music on at volume 50, and vibration on.
	 */
	private static void resetSettings() {
        sfxEnabled = true;
        sfxVolume = 50;
        musicEnabled = true;
        musicVolume = 50;
        vibrationEnabled = true;
    }
    /**
     * Writes the current settings as the first record of store "A", only when the store is empty.
     * The layout is sfxEnabled, sfxVolume, musicEnabled, musicVolume, vibrationEnabled, then
     * maxUnlockedLevel as an int; loadSettings and saveSettings use the same order. Errors are
     * ignored.
     */
    private static void createSettingsRecord() {
        try {
            settingsStore = RecordStore.openRecordStore("A", true);
            if (settingsStore.getNumRecords() == 0) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(sfxEnabled);
                dataOutputStream.writeByte(sfxVolume);
                dataOutputStream.writeBoolean(musicEnabled);
                dataOutputStream.writeByte(musicVolume);
                dataOutputStream.writeBoolean(vibrationEnabled);
                dataOutputStream.writeInt(maxUnlockedLevel);
                settingsStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            settingsStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    // Reads the settings record; falls back to defaults and a new record when it cannot be read.
    private void loadSettings() {
        boolean loaded = false;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            final RecordEnumeration records = settingsStore.enumerateRecords(null, null, false);
            // Only the first record the enumeration returns is read.
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(settingsStore.getRecord(records.nextRecordId())));
            sfxEnabled = dataInputStream.readBoolean();
            sfxVolume = dataInputStream.readByte();
            musicEnabled = dataInputStream.readBoolean();
            musicVolume = dataInputStream.readByte();
            vibrationEnabled = dataInputStream.readBoolean();
            maxUnlockedLevel = dataInputStream.readInt();
            // The stored highest unlocked level is read and then replaced: the value used is
            // always 3, whatever was saved.
            maxUnlockedLevel = 3;
            loaded = true;
            settingsStore.closeRecordStore();
        }
        catch (Exception ex) {
        	loaded = false;
            // A store that opened but could not be read is closed again.
            try {
                settingsStore.closeRecordStore();
            } catch (Exception closeEx) {
            }
        }
        if (!loaded) {
            resetSettings();
            createSettingsRecord();
        }
    }
    /**
     * Overwrites record 1, which is the id the first record added to a new store receives. If the
     * store is missing, nothing is written.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(sfxEnabled);
            dataOutputStream.writeByte(sfxVolume);
            dataOutputStream.writeBoolean(musicEnabled);
            dataOutputStream.writeByte(musicVolume);
            dataOutputStream.writeBoolean(vibrationEnabled);
            dataOutputStream.writeInt(maxUnlockedLevel);
            settingsStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            settingsStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Serialises the running game in a fixed order that readState mirrors field for field, so any
     * change here needs the same change there. Values written with writeByte keep only their low 8
     * bits.
     */
    private void writeState(DataOutputStream stream) throws IOException {
        int i;
        stream.writeInt(levelIndex);
        stream.writeInt(waveNumber);
        // resumeState is stored here, and readState loads it into nextPhase.
        stream.writeInt(resumeState);
        stream.writeInt(selectionX);
        stream.writeInt(selectionY);
        stream.writeInt(scrollX);
        stream.writeInt(scrollY);
        stream.writeInt(score);
        stream.writeInt(money);
        stream.writeInt(lives);
        stream.writeInt(rating);
        stream.writeInt(wavesStarted);
        // -1979 marks an empty slot; only occupied slots store their details
        for (i = 0; i < 40; i++) {
            stream.writeInt(unitX[i]);
            if (unitX[i] != -1979) {
                stream.writeInt(unitY[i]);
                stream.writeByte(unitWaypoint[i]);
                stream.writeByte(unitSpeed[i]);
                stream.writeByte(unitKind[i]);
                stream.writeByte(unitDelay[i]);
                stream.writeByte(unitBounty[i]);
                stream.writeByte(unitDirection[i]);
                stream.writeByte(unitCategory[i]);
                stream.writeByte(unitFlags[i]);
                stream.writeInt(unitHealth[i]);
                stream.writeInt(unitMaxHealth[i]);
            }
        }
        stream.writeInt(unitsToSpawn);
        for (i = 0; i < 30; i++) {
            stream.writeInt(projKinds[i]);
            if (projKinds[i] != -1979) {
                stream.writeInt(projStartX[i]);
                stream.writeInt(projStartY[i]);
                stream.writeInt(projTargetX[i]);
                stream.writeInt(projTargetY[i]);
                stream.writeInt(projDistance[i]);
                stream.writeInt(projCurrentX[i]);
                stream.writeInt(projCurrentY[i]);
                stream.writeInt(projSteps[i]);
                stream.writeInt(projDamage[i]);
                stream.writeInt(projTargetUnits[i]);
            }
        }
        // Only position, type, level, timer, delay and charging flag are stored per occupied slot;
        // readState rebuilds the other per-slot values from type and level.
        for (i = 0; i < 200; i++) {
            stream.writeInt(spriteX[i]);
            if (spriteX[i] != -1979) {
                stream.writeInt(spriteY[i]);
                stream.writeByte(towerKinds[i]);
                stream.writeByte(towerLevels[i]);
                stream.writeInt(spriteTimer[i]);
                stream.writeByte(spriteDelay[i]);
                stream.writeBoolean(towerCharging[i]);
            }
        }
        // The map is written column by column, mapRows bytes per column; both counts must already
        // hold the same values when reading, since they are not stored.
        for (i = 0; i < mapColumns; i++) {
            for (int j = 0; j < mapRows; j++) {
                stream.writeByte(map[i][j]);
            }
        }
        stream.writeInt(supplyLimit);
        stream.writeInt(pendingEvent);
    }

    /**
     * Replaces the saved game. The old store is deleted first, so the new one holds a single
     * record, which loadGame reads as the first record.
     */
    private void saveGame() {
        deleteSave();
        try {
            // The store is created if missing, since it was just deleted.
            saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeState(dos);
            byte[] data = baos.toByteArray();
            saveStore.addRecord(data, 0, data.length);
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            // An open store cannot be deleted, so it is closed first.
            try {
                saveStore.closeRecordStore();
            } catch (Exception closeEx) {
            }
            deleteSave();
        } finally {
            // Closing a second time after an earlier close throws, which the empty catch absorbs;
            // this close matters only when an error skipped both.
            RecordStore rs = saveStore;
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Errors are ignored, including the store not existing.
     */
    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception ex) {
        }
    }

    /**
     * Restores a game written by writeState. The level index comes first so resetAllState can load
     * that level's map, path and wave table. This sets mapColumns and mapRows before the map bytes
     * are read and supplies the defaults that the rest of the stream then overwrites.
     */
    private void readState(DataInputStream stream) throws IOException {
        int i;
        levelIndex = stream.readInt();
        resetAllState();
        waveNumber = stream.readInt();
        // The saved resumeState becomes nextPhase, the state the start prompt leaves into.
        nextPhase = stream.readInt();
        selectionX = stream.readInt();
        selectionY = stream.readInt();
        scrollX = stream.readInt();
        scrollY = stream.readInt();
        score = stream.readInt();
        money = stream.readInt();
        lives = stream.readInt();
        rating = stream.readInt();
        wavesStarted = stream.readInt();
        for (i = 0; i < 40; i++) {
            unitX[i] = stream.readInt();
            if (unitX[i] != -1979) {
                unitY[i] = stream.readInt();
                unitWaypoint[i] = stream.readByte();
                unitSpeed[i] = stream.readByte();
                unitKind[i] = stream.readByte();
                unitDelay[i] = stream.readByte();
                unitBounty[i] = stream.readByte();
                unitDirection[i] = stream.readByte();
                unitCategory[i] = stream.readByte();
                unitFlags[i] = stream.readByte();
                unitHealth[i] = stream.readInt();
                unitMaxHealth[i] = stream.readInt();
                // Sub-pixel progress is not saved, so positions restart at whole pixels.
                unitXTenths[i] = unitX[i] * 10;
                unitYTenths[i] = unitY[i] * 10;
                // The sprite and size are rebuilt from the kind, since Sprite objects are not
                // saved.
                setUnitSprite(i);
                measureUnit(i);
            }
        }
        unitsToSpawn = stream.readInt();
        for (i = 0; i < 30; i++) {
            projKinds[i] = stream.readInt();
            if (projKinds[i] != -1979) {
                projStartX[i] = stream.readInt();
                projStartY[i] = stream.readInt();
                projTargetX[i] = stream.readInt();
                projTargetY[i] = stream.readInt();
                projDistance[i] = stream.readInt();
                projCurrentX[i] = stream.readInt();
                projCurrentY[i] = stream.readInt();
                projSteps[i] = stream.readInt();
                projDamage[i] = stream.readInt();
                projTargetUnits[i] = stream.readInt();
            }
        }
        // drawOrder is rebuilt: each loaded tower is placed, then sorted into place by its y.
        clearSlots(drawOrder);
        for (i = 0; i < 200; i++) {
            spriteX[i] = stream.readInt();
            if (spriteX[i] != -1979) {
                spriteY[i] = stream.readInt();
                towerKinds[i] = stream.readByte();
                towerLevels[i] = stream.readByte();
                spriteTimer[i] = stream.readInt();
                spriteDelay[i] = stream.readByte();
                towerCharging[i] = stream.readBoolean();
                // Stats are recomputed from kind and level, so the tables in the compute* methods
                // decide them for loaded games too.
                spriteRadius[i] = computeRadius(towerKinds[i], towerLevels[i]);
                spriteDamage[i] = computeDamage(towerKinds[i], towerLevels[i]);
                spriteFireInterval[i] = computeFireInterval(towerKinds[i], towerLevels[i]);
                spriteShotStep[i] = computeShotStep(towerKinds[i]);
                towerPower[i] = computePower(towerKinds[i], towerLevels[i]);
                spriteTargetMask[i] = computeTargetMask(towerKinds[i]);
                assignSpriteImage(i);
                computeSpriteSize(i);
                drawOrder[i] = i;
                resortDrawOrder(i);
            }
        }
        for (i = 0; i < mapColumns; i++) {
            for (int j = 0; j < mapRows; j++) {
                map[i][j] = stream.readByte();
            }
        }
        supplyLimit = stream.readInt();
        pendingEvent = stream.readInt();
        // powerBalance is not saved; it follows from the loaded towers.
        powerBalance = computePowerBalance();
    }

    /**
     * Reads the first record of store "C" into the game. Errors are swallowed, leaving whatever
     * readState had set before the failure.
     */
    private void loadGame() {
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = saveStore.enumerateRecords(null, null, false);
            byte[] data = saveStore.getRecord(re.nextRecordId());
            readState(new DataInputStream(new ByteArrayInputStream(data)));
            saveStore.closeRecordStore();
        } catch (Exception ex) {
        } finally {
            RecordStore rs = saveStore;
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * True only when store "C" exists and holds at least one record; a missing store counts as no
     * save. Leaves saveStore null afterwards.
     */
    private static boolean hasSave() {
        boolean hasRecords = false;
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = saveStore.enumerateRecords(null, null, false);
            hasRecords = re.numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception ex) {
            hasRecords = false;
        }
        RecordStore rs = saveStore;
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        saveStore = null;
        System.gc();
        return hasRecords;
    }

    private void clearScores() {
        this.scoreNames.removeAllElements();
        this.scoreValues.removeAllElements();
    }

    /**
     * Five default entries, which loadScores later replaces when store "B" holds records.
     */
    private void initScores() {
        clearScores();
        addScore("stellar", 1000);
        addScore("stellar", 5000);
        addScore("stellar", 10000);
        addScore("stellar", 15000);
        addScore("stellar", 20000);
        sortScores(this.scoreValues, this.scoreNames);
    }

    private void addScore(String name, int score) {
        this.scoreNames.addElement(name);
        this.scoreValues.addElement(new Integer(score));
    }

    /**
     * Swaps entries a and b in both parallel lists, so names stay with their scores.
     */
    private static void swapScores(Vector scores, Vector names, int a, int b) {
        Integer first = (Integer) scores.elementAt(a);
        Integer second = (Integer) scores.elementAt(b);
        String name = (String) names.elementAt(a);
        String otherName = (String) names.elementAt(b);
        Integer firstCopy = new Integer(first.intValue());
        String nameCopy = new String(name);
        scores.setElementAt(second, a);
        names.setElementAt(otherName, a);
        scores.setElementAt(firstCopy, b);
        names.setElementAt(nameCopy, b);
        System.gc();
    }

    /**
     * Exchange sort, highest first: each later entry greater than the one at i is swapped into
     * position i. Anything past the fifth entry is then removed.
     */
    private void sortScores(Vector scores, Vector names) {
        for (int i = 0; i < scores.size() - 1; i++) {
            for (int j = i + 1; j < scores.size(); j++) {
                Integer current = (Integer) scores.elementAt(i);
                Integer other = (Integer) scores.elementAt(j);
                if (other.intValue() > current.intValue()) {
                    swapScores(scores, names, i, j);
                }
            }
        }
        if (scores.size() > 5) {
            do {
                scores.removeElementAt(5);
                names.removeElementAt(5);
            } while (scores.size() > 5);
        }
    }

    /**
     * Replaces the default scores with the records of store "B", each a UTF name followed by an
     * int score, then sorts and trims them. A missing or empty store leaves the defaults in place.
     */
    private void loadScores() {
        RecordStore scoreStore = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            scoreStore = RecordStore.openRecordStore("B", false);
            if (scoreStore.getNumRecords() > 0) {
                clearScores();
                try {
                    RecordEnumeration re = scoreStore.enumerateRecords(null, null, false);
                    do {
                        byte[] data = scoreStore.getRecord(re.nextRecordId());
                        bais = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bais);
                        dis.reset();
                        String name = dis.readUTF();
                        int score = dis.readInt();
                        addScore(name, score);
                        bais = null;
                        dis = null;
                    } while (re.hasNextElement());
                    System.gc();
                    sortScores(this.scoreValues, this.scoreNames);
                } catch (RecordStoreNotOpenException ex) {
                }
            }
        } catch (IOException ex) {
        } catch (RecordStoreException ex) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ex) {
                }
            }
            if (scoreStore != null) {
                try {
                    scoreStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
        }
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Returns null when the image cannot be created. The collector is run before and after the
     * load.
     */
    private static Image loadImage(String path) {
        Image image = null;
        collectGarbage();
        try {
            image = Image.createImage(path);
        } catch (Throwable th) {
        }
        collectGarbage();
        return image;
    }

    /**
     * columns and rows are the number of frames across and down; each frame is the image size divided by
     * them, e.g. a 120x40 image with 3 and 1 gives 40x40 frames. Returns null if the image is null
     * or a count is zero.
     */
    private static Sprite createSprite(Image image, int columns, int rows) {
        Sprite sprite = null;
        try {
            int frameWidth = image.getWidth() / columns;
            int frameHeight = image.getHeight() / rows;
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception ex) {
        }
        return sprite;
    }

    /**
     * Reads the whole resource into textBuffer as UTF-8 text. The chars are read with the
     * platform's default encoding and turned back into bytes with the same encoding, and
     * decodeUtf8 then decodes those bytes. A relative path such as "13.d" resolves at the root
     * because this class is in the default package.
     */
    private boolean loadText(String path) {
        boolean loaded = false;
        textBuffer.setLength(0);
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(path);
            InputStreamReader isr = new InputStreamReader(is);
            int c = isr.read();
            while (c != -1) {
                textBuffer.append((char) c);
                c = isr.read();
            }
            loaded = true;
            collectGarbage();
        } catch (Exception ex) {
        }
        try {
            // is is null when the resource is missing. The failed close is then ignored, and
            // textBuffer ends up empty.
            is.close();
        } catch (Exception ex) {
        }
        String content = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(content);
        collectGarbage();
        return loaded;
    }

    /**
     * True when the box, in world pixels, overlaps the visible part of the map. Touching edges
     * count as overlapping, and the bottom test uses 640 - topBarHeight as the view's height.
     */
    private static boolean overlapsView(int x, int y, int width, int height) {
        if (x > scrollX + 360) {
            return false;
        }
        if (x + width < scrollX) {
            return false;
        }
        if (y > (scrollY + 640) - topBarHeight) {
            return false;
        }
        if (y + height < scrollY) {
            return false;
        }
        return true;
    }

    /**
     * Both edges are inclusive, so the hit area is width + 1 by height + 1 pixels; for example,
     * every x from 0 to 40 hits a 40-wide rectangle at 0.
     */
    public static final boolean pointInRect(int px, int py, int rx, int ry, int width, int height) {
        if (px >= rx && px <= rx + width) {
            if (py >= ry && py <= ry + height) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Java's % keeps the sign of nextInt(), so the result lies between -(range - 1) and range - 1;
     * randomSigned(4) gives -3 to 3.
     */
    private static int randomSigned(int range) {
        return random.nextInt() % range;
    }

    /**
     * Gives 0 to range - 1, so randomBelow(1) is always 0. range must not be 0.
     */
    private static int randomBelow(int range) {
        return Math.abs(random.nextInt() % range);
    }

    /**
     * Marks a sound slot busy when its player starts and free at the end of its media. playSound
     * checks these flags before starting another sound.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event == "started") {
            for (int i = 0; i < 2; i++) {
                if (player == this.players[i]) {
                    this.playerActive[i] = true;
                }
            }
        }
        if (event == "endOfMedia") {
            for (int i = 0; i < 2; i++) {
                if (player == this.players[i]) {
                    this.playerActive[i] = false;
                }
            }
        }
    }

    /**
     * Plays effect soundId on player slot 0 or 1. Every call in this class passes priority 0, so
     * no new sound starts while either player is still playing.
     */
    private void playSound(int slot, int soundId, int priority) {
        if (!sfxEnabled) {
            return;
        }
        String resourcePath = getSoundPath(soundId);
        try {
            // a sound of equal or higher priority is still playing
            for (int i = 0; i < 2; i++) {
                if (this.players[i] != null && this.playerActive[i] && priority <= this.lastSoundPriority) {
                    return;
                }
            }
            // A slot built for another file is stopped and closed before a new player is made.
            // Paths compare by reference, which works because getSoundPath returns the same
            // literal for the same id.
            if (this.playerFiles[slot] != resourcePath && this.players[slot] != null) {
                stopPlayer(this.players[slot]);
                closePlayer(this.players[slot]);
                this.players[slot] = null;
            }
            if (this.players[slot] == null) {
                InputStream stream = getClass().getResourceAsStream(resourcePath);
                this.playerFiles[slot] = resourcePath;
                this.players[slot] = Manager.createPlayer(stream, "audio/x-wav");
                this.players[slot].addPlayerListener(this);
                // VolumeControl is only available once the player is realized, so realize comes
                // before getControl below.
                this.players[slot].realize();
                this.players[slot].prefetch();
            } else {
                stopPlayer(this.players[slot]);
            }
            VolumeControl volume = (VolumeControl) this.players[slot].getControl("VolumeControl");
            volume.setLevel(sfxVolume);
            this.players[slot].start();
            this.lastSoundPriority = priority;
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the music player with one for resourcePath and starts it with loopCount. Failures
     * are ignored.
     */
    private void playMusic(String resourcePath, int loopCount) {
        if (!musicEnabled) {
            return;
        }
        stopMusic();
        try {
            InputStream stream = getClass().getResourceAsStream(resourcePath);
            this.currentPlayer = Manager.createPlayer(stream, "audio/midi");
            this.currentPlayer.realize();
            this.currentPlayer.prefetch();
            setMusicVolume(musicVolume);
            this.currentPlayer.setLoopCount(loopCount);
            this.currentPlayer.start();
        } catch (Exception ex) {
        }
    }

    private void setMusicVolume(int level) {
        if (this.currentPlayer != null) {
            VolumeControl volume = (VolumeControl) this.currentPlayer.getControl("VolumeControl");
            volume.setLevel(level);
        }
    }

    /**
     * True only while the music player is running (Player.STARTED).
     */
    private boolean isMusicPlaying() {
        if (this.currentPlayer == null) {
            return false;
        }
        if ((this.currentPlayer.getState() & Player.STARTED) == Player.STARTED) {
            return true;
        }
        return false;
    }

    private static void vibrate(int duration) {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(MainMidlet.instance).vibrate(duration);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops, frees and closes the music player, then drops it, so isMusicPlaying returns false
     * afterwards.
     */
    public final void stopMusic() {
        try {
            if (this.currentPlayer != null) {
                this.currentPlayer.stop();
                this.currentPlayer.deallocate();
                this.currentPlayer.close();
                this.currentPlayer = null;
                collectGarbage();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops a running player, then spins until its state is no longer STARTED.
     */
    private static void stopPlayer(Player player) {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception ex) {
                }
            }
            while (player.getState() == Player.STARTED) {
            }
        }
    }

    private static void closePlayer(Player player) {
        player.close();
    }

    /**
     * Builds the high-score screen with the panel geometry that paintPanel also uses. Rows are
     * fontHeight + 6 tall and at most 6 fit, so with fontHeight 16 the rows take 132 pixels,
     * centred from y 254.
     */
    private void createHighScoreScreen() {
        this.innerWidth = 360 - (this.margin * 2);
        int padding = getRowPadding() * 2;
        int rowHeight = padding + font.getHeight();
        int maxVisible = (600 / rowHeight) > 6 ? 6 : 600 / rowHeight;
        int rowsHeight = maxVisible * rowHeight;
        // -6 and -7 are the key codes this class treats as back and the right soft key.
        this.highScoreScreen = new LevelData("StarDefence", this, font, -6, -7, 1, this.margin, (640 - rowsHeight) / 2, this.innerWidth, rowsHeight, getWidth(), getHeight());
        this.highScoreScreen.setTitleX(this.margin + 7);
        this.highScoreScreen.setTitleY(((640 - rowsHeight) / 2) + fontHeight + 3 + 1);
        this.highScoreScreen.setTextX(this.margin + 7);
        this.highScoreScreen.setTextY(this.highScoreScreen.titleY + (getTextInset() * 2) + font.getHeight() + 2);
        this.highScoreScreen.titleColor = 16777215;
        this.highScoreScreen.textColor = 16777215;
        this.highScoreScreen.barX = this.margin + 10;
        this.highScoreScreen.barY = (640 - rowsHeight) + (font.getHeight() * 3) + fontHeight + 3;
        this.highScoreScreen.barWidth = this.innerWidth - 20;
        this.highScoreScreen.barColor = 16419586;
    }

    /**
     * Uses the same row and height rules as createHighScoreScreen so the frame lines up with the panel
     * laid out there.
     */
    public final void paintPanel(Graphics g) {
        drawBackground(g);
        int padding = getRowPadding() * 2;
        int rowHeight = padding + font.getHeight();
        int maxVisible = (600 / rowHeight) > 6 ? 6 : 600 / rowHeight;
        int rowsHeight = maxVisible * rowHeight;
        int panelTop = (640 - rowsHeight) / 2;
        int bodyTop = panelTop - 4;
        int bodyHeight = rowsHeight + 6;
        // The frame top sits one title row above the body. With fontHeight 16 the body starts at
        // 250 and the frame at 231, 157 pixels tall.
        int frameTop = bodyTop - (fontHeight + 3);
        int frameHeight = bodyHeight + (fontHeight + 3);
        g.setColor(4877712);
        g.fillRect(this.margin, frameTop, this.innerWidth, frameHeight);
        g.setColor(0);
        g.drawLine(this.margin + 1, frameTop, (this.margin + this.innerWidth) - 1, frameTop);
        g.drawLine(this.margin, frameTop + 1, this.margin, (frameTop + frameHeight) - 1);
        g.drawLine(this.margin + this.innerWidth, frameTop + 1, this.margin + this.innerWidth, (frameTop + frameHeight) - 1);
        g.drawLine(this.margin + 1, frameTop + frameHeight, (this.margin + this.innerWidth) - 1, frameTop + frameHeight);
        g.setColor(11125211);
        g.drawLine(this.margin + 1, frameTop + 2, (this.margin + this.innerWidth) - 2, frameTop + 2);
        g.drawLine(this.margin + 1, frameTop + 4, (this.margin + this.innerWidth) - 2, frameTop + 4);
        g.drawLine(this.margin + 2, frameTop + 1, this.margin + 2, (frameTop + frameHeight) - 2);
        g.drawLine(this.margin + 4, frameTop + 1, this.margin + 4, (frameTop + frameHeight) - 2);
        g.drawLine(this.margin + 6, frameTop + 1, this.margin + 6, (frameTop + frameHeight) - 2);
        g.drawLine((this.margin + this.innerWidth) - 2, frameTop + 2, (this.margin + this.innerWidth) - 2, (frameTop + frameHeight) - 2);
        g.drawLine(this.margin + 2, (frameTop + frameHeight) - 2, (this.margin + this.innerWidth) - 2, (frameTop + frameHeight) - 2);
        g.drawImage(images[39], this.margin - 1, frameTop - 1, 20);
        g.drawImage(images[38], this.margin + this.innerWidth + 2, frameTop - 1, 24);

        drawClippedText(g, lookupText("55"), frameTop + 4, this.margin + getTextInset(), 360 - this.margin);
        g.setColor(0);
        g.drawLine(this.margin + 7, frameTop + 4 + fontHeight + 3, (this.margin + this.innerWidth) - 3, frameTop + 4 + fontHeight + 3);
        g.setColor(16777215);
        g.setClip(0, 0, 360, 640);
        sprites[51].setFrame(1);
        sprites[51].setPosition(171, frameTop - 6);
        sprites[51].paint(g);
        sprites[51].setFrame(0);
        sprites[51].setPosition(171, (frameTop + frameHeight) - 6);
        sprites[51].paint(g);
    }

    public final void drawButton(Graphics g, int x, int y, int width, int height) {
        g.setColor(16419586);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0);
    }

    public final void drawLeftSoftKeyLabel(Graphics g, String text) {
        drawSoftKeyLabel(g, text, true);
    }

    public final void drawRightSoftKeyLabel(Graphics g, String text) {
        drawSoftKeyLabel(g, text, false);
    }

    /**
     * Row background for lists: a black top line, then a highlight line and fill for the selected
     * row; other rows alternate fills by evenRow.
     */
    public final void drawRowBackground(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean evenRow, final boolean selected) {
        graphics.setColor(0);
        graphics.drawLine(x + 7, y, width - 3, y);
        if (selected) {
            graphics.setColor(15750144);
            graphics.drawLine(x + 7, y + 1, width - 3, y + 1);
            graphics.setColor(16419586);
        }
        else {
            graphics.setColor(7047850);
            graphics.drawLine(x + 7, y + 1, width - 3, y + 1);
            if (evenRow) {
                graphics.setColor(6593179);
            }
            else {
                graphics.setColor(4877712);
            }
        }
        graphics.fillRect(x + 7, y + 2, width - 9, height - 2);
        graphics.setColor(0);
    }

    /**
     * Constant 3-pixel insets used in the high-score layout.
     */
    public final int getTextInset() {
        return 3;
    }

    public final int getRowPadding() {
        return 3;
    }

    public final int getGridGap() {
        return 3;
    }

    /**
     * Maps a label index from 0 to 12 to its text key; other indexes give null.
     */
    public final String textForIndex(final int index) {
        switch (index) {
            case 0: {
                return getText("34");
            }
            case 1: {
                return getText("33");
            }
            case 2: {
                return getText("32");
            }
            case 3: {
                return getText("31");
            }
            case 4: {
                return getText("30");
            }
            case 5: {
                return getText("29");
            }
            case 6: {
                return getText("28");
            }
            case 7: {
                return getText("27");
            }
            case 8: {
                return getText("26");
            }
            case 9: {
                return getText("25");
            }
            case 10: {
                return getText("52");
            }
            case 11: {
                return getText("24");
            }
            case 12: {
                return getText("23");
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Returns from the high-score screen to this canvas and opens the main menu with the picker on
     * the high-score item (4).
     */
    public final void showGame() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        this.highScoreScreen = null;
        collectGarbage();
        cursorIndex = 4;
        openMainMenu();
    }

    private static void clearMap() {
        map = null;
        collectGarbage();
    }

    /**
     * Rounds pixel sizes to whole 40-pixel cells. loadLevel passes multiples of 40, so the counts
     * equal the level's columns and rows.
     */
    private static void initMap(final int mapWidthPx, final int mapHeightPx) {
        GameScreen.mapWidthPx = mapWidthPx;
        GameScreen.mapHeightPx = mapHeightPx;
        mapColumns = (GameScreen.mapWidthPx + 20) / 40;
        mapRows = (GameScreen.mapHeightPx + 20) / 40;
        clearMap();
        map = new byte[mapColumns][mapRows];
    }

    /**
     * Writes outside the grid are ignored.
     */
    private static void setMapCell(final int column, final int row, final byte value) {
        if (column < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (column >= mapColumns) {
            return;
        }
        if (row >= mapRows) {
            return;
        }
        map[column][row] = value;
    }

    /**
     * Only the region's first cell is range-checked, so callers keep the rest inside the grid; the
     * cursor's 2x2 region always stays inside after clamping.
     */
    private static boolean regionHasCell(final int column, final int row, final int width, final int height, final byte value) {
        if (column < 0) {
            return false;
        }
        if (row < 0) {
            return false;
        }
        if (column >= mapColumns) {
            return false;
        }
        if (row >= mapRows) {
            return false;
        }
        for (int i = column; i < column + width; ++i) {
            for (int j = row; j < row + height; ++j) {
                if (map[i][j] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    private void clearLayers() {
        this.mapLayer = null;
        this.layerManager = null;
        collectGarbage();
    }

    /**
     * Reads "/<levelId>.b": a char section count, the column and row counts, then sections that
     * each begin with a char that is skipped. Section 0 is the tile layer stored column by column
     * (tile 0 leaves the cell empty), section 1 is the map grid row by row, and section 2 holds
     * the path points and waves. An error stops the load at the point where it happens.
     */
    private void loadLevel(final int levelId) {
        try {
            this.clearLayers();
            this.layerManager = new LayerManager();
            final DataInputStream dataInputStream;
            final int sectionCount = (dataInputStream = new DataInputStream(GameScreen.class.getResourceAsStream("/" + levelId + ".b"))).readChar();
            levelColumns = dataInputStream.readChar();
            levelRows = dataInputStream.readChar();
            initMap(levelColumns * 40, levelRows * 40);
            for (int i = 0; i < sectionCount; ++i) {
                dataInputStream.readChar();
                switch (i) {
                    case 0: {
                        // tile layer
                        dataInputStream.readChar();
                        this.mapLayer = new TiledLayer(levelColumns, levelRows, GameScreen.images[0], 40, 40);
                        for (int j = 0; j < levelColumns; ++j) {
                            for (int k = 0; k < levelRows; ++k) {
                                final char tile;
                                if ((tile = dataInputStream.readChar()) != '\0') {
                                    this.mapLayer.setCell(j, k, tile);
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        // collision grid, stored row by row
                        for (int rowIndex = 0; rowIndex < levelRows; ++rowIndex) {
                            for (int columnIndex = 0; columnIndex < levelColumns; ++columnIndex) {
                                setMapCell(columnIndex, rowIndex, dataInputStream.readByte());
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Waypoint ids come from the file and index arrays of length 15, so any id of
                        // 15 or more throws, and the catch below then abandons the rest of the
                        // load.
                        final short waypointCount = dataInputStream.readShort();
                        for (int point = 0; point < waypointCount; ++point) {
                            final char id = dataInputStream.readChar();
                            GameScreen.pathX[id] = dataInputStream.readInt();
                            GameScreen.pathY[id] = dataInputStream.readInt();
                        }
                        final short waveCount = dataInputStream.readShort();
                        for (int waveIndex = 0; waveIndex < waveCount; ++waveIndex) {
                            final byte kind = (byte)dataInputStream.readChar();
                            // Arguments are evaluated left to right, so the file order is kind,
                            // count, health, category, speed, bounty.
                            storeWave(dataInputStream.readChar(), dataInputStream.readChar(), kind, (byte)dataInputStream.readChar(), (byte)dataInputStream.readChar(), (byte)dataInputStream.readChar());
                        }
                        break;
                    }
                }
            }
            // Only the tile layer goes into the layer manager; everything else is drawn directly.
            this.layerManager.append(this.mapLayer);
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    private static void clearEffects() {
        clearSlots(GameScreen.effectType);
    }

    // -1979 marks an unused slot
    private static int countActiveEffects() {
        // Effects of type 2 are not counted.
        int count = 0;
        for (int i = 49; i >= 0; --i) {
            if (GameScreen.effectType[i] != -1979 && GameScreen.effectType[i] != 2) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Fills the first free effect slot, or drops the effect when all 50 are in use. The age starts
     * at minus the delay, and the effect shows from age 0 until the age reaches lifetime. For
     * example, delay 1 and lifetime 6 stay hidden for one step, then show for six.
     */
    private static void spawnEffect(final int type, final int x, final int y, final int delay, final int lifetime) {
        final int emptySlot;
        if ((emptySlot = findFreeSlot(GameScreen.effectType)) == -1) {
            return;
        }
        GameScreen.effectType[emptySlot] = type;
        GameScreen.effectX[emptySlot] = x;
        GameScreen.effectY[emptySlot] = y;
        GameScreen.effectLifetime[emptySlot] = lifetime;
        GameScreen.effectAge[emptySlot] = -delay;
    }

    private static void updateEffects() {
        ++GameScreen.effectTick;
        // effectTick*40 is a multiple of 120 only when effectTick is a multiple of 3, so counters
        // advance once every third call.
        if (GameScreen.effectTick * 40 % 120 == 0) {
            for (int i = 0; i < 50; ++i) {
                if (GameScreen.effectType[i] != -1979) {
                    ++GameScreen.effectAge[i];
                    if (GameScreen.effectAge[i] >= GameScreen.effectLifetime[i]) {
                        GameScreen.effectType[i] = -1979;
                    }
                }
            }
            GameScreen.effectTick = 0;
        }
    }

    /**
     * Each type has a fixed sprite, a size for the view test and a frame count, with frame = age
     * modulo 2 or 4. World positions are converted to screen positions by subtracting the scroll
     * and adding the top bar height.
     */
    private static void drawEffects(final Graphics graphics) {
        for (int i = 0; i < 50; ++i) {
            if (GameScreen.effectType[i] != -1979 && GameScreen.effectAge[i] >= 0) {
                switch (GameScreen.effectType[i]) {
                    case 0: {
                        if (overlapsView(GameScreen.effectX[i], GameScreen.effectY[i], 80, 44)) {
                            GameScreen.sprites[34].setFrame(GameScreen.effectAge[i] % 2);
                            GameScreen.sprites[34].setPosition(GameScreen.effectX[i] - GameScreen.scrollX, GameScreen.effectY[i] - GameScreen.scrollY + GameScreen.topBarHeight);
                            GameScreen.sprites[34].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (overlapsView(GameScreen.effectX[i], GameScreen.effectY[i], 40, 34)) {
                            GameScreen.sprites[12].setFrame(GameScreen.effectAge[i] % 4);
                            GameScreen.sprites[12].setPosition(GameScreen.effectX[i] - GameScreen.scrollX, GameScreen.effectY[i] - GameScreen.scrollY + GameScreen.topBarHeight);
                            GameScreen.sprites[12].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (overlapsView(GameScreen.effectX[i], GameScreen.effectY[i], 22, 16)) {
                            GameScreen.sprites[14].setFrame(GameScreen.effectAge[i] % 4);
                            GameScreen.sprites[14].setPosition(GameScreen.effectX[i] - GameScreen.scrollX, GameScreen.effectY[i] - GameScreen.scrollY + GameScreen.topBarHeight);
                            GameScreen.sprites[14].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (overlapsView(GameScreen.effectX[i], GameScreen.effectY[i], 26, 16)) {
                            GameScreen.sprites[32].setFrame(GameScreen.effectAge[i] % 2);
                            GameScreen.sprites[32].setPosition(GameScreen.effectX[i] - GameScreen.scrollX, GameScreen.effectY[i] - GameScreen.scrollY + GameScreen.topBarHeight);
                            GameScreen.sprites[32].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (overlapsView(GameScreen.effectX[i], GameScreen.effectY[i], 30, 18)) {
                            GameScreen.sprites[30].setFrame(GameScreen.effectAge[i] % 2);
                            GameScreen.sprites[30].setPosition(GameScreen.effectX[i] - GameScreen.scrollX, GameScreen.effectY[i] - GameScreen.scrollY + GameScreen.topBarHeight);
                            GameScreen.sprites[30].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (overlapsView(GameScreen.effectX[i], GameScreen.effectY[i], 34, 22)) {
                            GameScreen.sprites[28].setFrame(GameScreen.effectAge[i] % 2);
                            GameScreen.sprites[28].setPosition(GameScreen.effectX[i] - GameScreen.scrollX, GameScreen.effectY[i] - GameScreen.scrollY + GameScreen.topBarHeight);
                            GameScreen.sprites[28].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (overlapsView(GameScreen.effectX[i], GameScreen.effectY[i], 74, 46)) {
                            GameScreen.sprites[26].setFrame(GameScreen.effectAge[i] % 2);
                            GameScreen.sprites[26].setPosition(GameScreen.effectX[i] - GameScreen.scrollX, GameScreen.effectY[i] - GameScreen.scrollY + GameScreen.topBarHeight);
                            GameScreen.sprites[26].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (overlapsView(GameScreen.effectX[i], GameScreen.effectY[i], 78, 50)) {
                            GameScreen.sprites[24].setFrame(GameScreen.effectAge[i] % 2);
                            GameScreen.sprites[24].setPosition(GameScreen.effectX[i] - GameScreen.scrollX, GameScreen.effectY[i] - GameScreen.scrollY + GameScreen.topBarHeight);
                            GameScreen.sprites[24].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (overlapsView(GameScreen.effectX[i], GameScreen.effectY[i], 82, 50)) {
                            GameScreen.sprites[22].setFrame(GameScreen.effectAge[i] % 2);
                            GameScreen.sprites[22].setPosition(GameScreen.effectX[i] - GameScreen.scrollX, GameScreen.effectY[i] - GameScreen.scrollY + GameScreen.topBarHeight);
                            GameScreen.sprites[22].paint(graphics);
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Both prices double once for each weight point above 1, e.g. a weight of 3 gives lifePrice 7*4
     * = 28 and ratingPrice 12*4 = 48.
     */
    private static void initPrices() {
        final int unlockedWeight = getUnlockedWeight();
        GameScreen.lifePrice = 7;
        GameScreen.ratingPrice = 12;
        for (int i = 1; i < unlockedWeight; ++i) {
            GameScreen.lifePrice *= 2;
            GameScreen.ratingPrice *= 2;
        }
        GameScreen.livesToBuy = 0;
        GameScreen.ratingToBuy = 0;
    }

    /**
     * Clears the supply order and its limit; checkLevelProgress sets a new limit for each wave.
     */
    private static void resetCounters() {
        GameScreen.supplyLimit = 0;
        GameScreen.livesToBuy = 0;
        GameScreen.ratingToBuy = 0;
    }

    private static void commitCounters() {
        // The counters are charged at the current prices, and the charge is passed as a negative
        // amount.
        addMoney(-GameScreen.livesToBuy * GameScreen.lifePrice);
        addMoney(-GameScreen.ratingToBuy * GameScreen.ratingPrice);
        GameScreen.lives += GameScreen.livesToBuy;
        // lives is capped at 100.
        if (GameScreen.lives > 100) {
            GameScreen.lives = 100;
        }
        GameScreen.rating += GameScreen.ratingToBuy;
        // maxBuildKind still holds the weight from when the panel opened, so a larger weight after
        // the rating increase above means a new kind was unlocked.
        if (GameScreen.maxBuildKind < getUnlockedWeight()) {
            GameScreen.unlockMessagePending = true;
        }
        GameScreen.livesToBuy = 0;
        GameScreen.ratingToBuy = 0;
        GameScreen.screenState = 6;
    }

    /**
     * Frees all towers and the draw order and clears the selection, without touching the map grid.
     */
    private static void resetTowers() {
        clearSlots(GameScreen.spriteX);
        clearSlots(GameScreen.drawOrder);
        GameScreen.selectedTower = -1979;
    }

    private static int getUnlockedWeight() {
        int weight = 0;
        // Each 5 points of rating unlocks one more entry of barPattern, including entry 0; e.g.
        // rating 17 sums entries 0 to 3, giving 1+0+0+1 = 2.
        for (int i = 0; i < GameScreen.barPattern.length && GameScreen.rating / 5 >= i; ++i) {
            weight += GameScreen.barPattern[i];
        }
        return weight;
    }

    /**
     * Range in pixels. Kinds 2 and 3 stop growing after level 1: 80, 120, 120.
     */
    private static int computeRadius(final int kind, final int level) {
        switch (kind) {
            case 0: {
                return 40;
            }
            case 1: {
                return 80;
            }
            case 2:
            case 3: {
                return 40 + 40 * ((level < 2) ? (level + 1) : 2);
            }
            default: {
                // Kinds 4 and 5 grow by 40 for each level, e.g. level 2 gives
                // 160.
                return 40 + 40 * (level + 1);
            }
        }
    }

    /**
     * Damage per hit by kind and level; kind 0 and unknown kinds deal no damage.
     */
    private static int computeDamage(final int kind, final int level) {
        if (level == 0) {
            switch (kind) {
                case 0: {
                    return 0;
                }
                case 1: {
                    return 4;
                }
                case 2: {
                    return 20;
                }
                case 3: {
                    return 30;
                }
                case 4: {
                    return 80;
                }
                case 5: {
                    return 60;
                }
            }
        }
        else if (level == 1) {
            switch (kind) {
                case 0: {
                    return 0;
                }
                case 1: {
                    return 7;
                }
                case 2: {
                    return 35;
                }
                case 3: {
                    return 50;
                }
                case 4: {
                    return 140;
                }
                case 5: {
                    return 110;
                }
            }
        }
        else {
            switch (kind) {
                case 0: {
                    return 0;
                }
                case 1: {
                    return 9;
                }
                case 2: {
                    return 45;
                }
                case 3: {
                    return 65;
                }
                case 4: {
                    return 190;
                }
                case 5: {
                    return 150;
                }
            }
        }
        return 0;
    }

    /**
     * Distance a shot advances per tick; updateProjectiles adds it to projDistance. Kind 4 uses
     * its step of 1 as a 15-tick countdown.
     */
    private static int computeShotStep(final int kind) {
        switch (kind) {
            case 0: {
                return 0;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 3;
            }
            case 4: {
                return 1;
            }
            case 5: {
                return 3;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Ticks between shots, counted by spriteTimer. Each level takes 5 ticks off, and kind 0 uses
     * the value as the period of its effect.
     */
    private static int computeFireInterval(final int kind, final int level) {
        switch (kind) {
            case 0: {
                return 150;
            }
            case 1: {
                // Each level shortens the interval by 5, e.g. kind 1 at level 2 gives 40.
                return 50 - 5 * level;
            }
            case 2:
            case 3: {
                return 70 - 5 * level;
            }
            case 4: {
                return 80 - 5 * level;
            }
            case 5: {
                return 120 - 5 * level;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Price of a tower of this kind at this level: the base price times level + 1. An upgrade
     * costs the difference, one base price, so this is also the total paid for the tower; for
     * example, kind 2 at level 1 has cost 200.
     */
    private static int computeCost(final int kind, final int level) {
        switch (kind) {
            case 0: {
                return 50 * (level + 1);
            }
            case 1: {
                return 20 * (level + 1);
            }
            case 2: {
                return 100 * (level + 1);
            }
            case 3: {
                return 150 * (level + 1);
            }
            case 4: {
                return 400 * (level + 1);
            }
            case 5: {
                return 500 * (level + 1);
            }
            default: {
                return 0;
            }
        }
    }

    private static int computePower(final int kind, final int level) {
        switch (kind) {
            case 0: {
                // Kind 0 gives a growing amount, e.g. 100, 190, 280; other kinds take amounts, and
                // computePowerBalance adds or subtracts them by the same sign rule.
                return 100 * (level + 1) - 10 * level;
            }
            case 1: {
                return 10 * (level + 1);
            }
            case 2: {
                return 20 * (level + 1);
            }
            case 3: {
                return 30 * (level + 1);
            }
            case 4: {
                return 50 * (level + 1);
            }
            case 5: {
                return 55 * (level + 1);
            }
            default: {
                return 0;
            }
        }
    }

    private static int computeTargetMask(final int kind) {
        switch (kind) {
            case 0: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 2;
            }
            default: {
                return 3;
            }
        }
    }

    private static int getTowerSpriteIndex(final int kind) {
        switch (kind) {
            case 0: {
                return 4;
            }
            case 1: {
                return 6;
            }
            case 2: {
                return 8;
            }
            case 3: {
                return 7;
            }
            case 4: {
                return 5;
            }
            case 5: {
                return 3;
            }
            default: {
                return -1;
            }
        }
    }

    private static int assignSpriteImage(final int slot) {
        switch (GameScreen.towerKinds[slot]) {
            case 0: {
                GameScreen.towerSprites[slot] = GameScreen.sprites[4];
                break;
            }
            case 1: {
                GameScreen.towerSprites[slot] = GameScreen.sprites[6];
                break;
            }
            case 2: {
                GameScreen.towerSprites[slot] = GameScreen.sprites[8];
                break;
            }
            case 3: {
                GameScreen.towerSprites[slot] = GameScreen.sprites[7];
                break;
            }
            case 4: {
                GameScreen.towerSprites[slot] = GameScreen.sprites[5];
                break;
            }
            case 5: {
                GameScreen.towerSprites[slot] = GameScreen.sprites[3];
                break;
            }
        }
        return -1;
    }

    private String getTowerName(final int kind) {
        switch (kind) {
            case 0: {
                return lookupText("17");
            }
            case 1: {
                return lookupText("16");
            }
            case 2: {
                return lookupText("15");
            }
            case 3: {
                return lookupText("14");
            }
            case 4: {
                return lookupText("13");
            }
            case 5: {
                return lookupText("12");
            }
            default: {
                return "";
            }
        }
    }

    // keeps the draw order sorted by y so lower sprites are painted last
    private static void insertDrawOrder(final int slot) {
        final int freeSlot = findFreeSlot(GameScreen.drawOrder);
        GameScreen.drawOrder[freeSlot] = slot;
        for (int i = freeSlot; i > 0; --i) {
            if (GameScreen.spriteY[GameScreen.drawOrder[i]] < GameScreen.spriteY[GameScreen.drawOrder[i - 1]]) {
                swapSlots(GameScreen.drawOrder, i, i - 1);
            }
        }
    }

    private static void removeDrawOrder(final int slot) {
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.drawOrder[i] == slot) {
                GameScreen.drawOrder[i] = -1979;
            }
        }
        compactSlots(GameScreen.drawOrder);
    }

    private static void computeSpriteSize(final int slot) {
        GameScreen.spriteW[slot] = GameScreen.towerSprites[slot].getWidth();
        GameScreen.spriteH[slot] = GameScreen.towerSprites[slot].getHeight();
    }

    /**
     * Returns 0 on success and also when there is no free slot; 1 means money is below the cost
     * and 2 means the balance is too low. Kind 0 skips the balance check.
     */
    private byte placeTower(final int x, final int y, final int kind) {
        final int emptySlot;
        if ((emptySlot = findFreeSlot(GameScreen.spriteX)) == -1) {
            return 0;
        }
        final int required;
        if (GameScreen.powerBalance < (required = computePower(kind, 0)) && kind != 0) {
            return 2;
        }
        final int cost;
        if (GameScreen.money < (cost = computeCost(kind, 0))) {
            return 1;
        }
        GameScreen.towerKinds[emptySlot] = kind;
        GameScreen.towerLevels[emptySlot] = 0;
        GameScreen.spriteRadius[emptySlot] = computeRadius(GameScreen.towerKinds[emptySlot], GameScreen.towerLevels[emptySlot]);
        GameScreen.spriteDamage[emptySlot] = computeDamage(GameScreen.towerKinds[emptySlot], GameScreen.towerLevels[emptySlot]);
        GameScreen.spriteFireInterval[emptySlot] = computeFireInterval(GameScreen.towerKinds[emptySlot], GameScreen.towerLevels[emptySlot]);
        GameScreen.spriteTimer[emptySlot] = GameScreen.spriteFireInterval[emptySlot];
        GameScreen.spriteShotStep[emptySlot] = computeShotStep(GameScreen.towerKinds[emptySlot]);
        // The amount required is stored with the tower so computePowerBalance can count it for as long
        // as the tower stands.
        GameScreen.towerPower[emptySlot] = required;
        GameScreen.spriteTargetMask[emptySlot] = computeTargetMask(GameScreen.towerKinds[emptySlot]);
        GameScreen.spriteDelay[emptySlot] = 12;
        GameScreen.towerCharging[emptySlot] = false;
        assignSpriteImage(emptySlot);
        computeSpriteSize(emptySlot);
        GameScreen.spriteX[emptySlot] = x + 40 - GameScreen.spriteW[emptySlot] / 2;
        GameScreen.spriteY[emptySlot] = y + 40 - GameScreen.spriteH[emptySlot] / 2 - 8;
        GameScreen.spriteFacing[emptySlot] = 0;
        insertDrawOrder(emptySlot);
        addMoney(-cost);
        selectTower(emptySlot);
        // a tower occupies two cells side by side
        setMapCell(x / 40, y / 40, (byte)2);
        setMapCell(x / 40 + 1, y / 40, (byte)2);
        GameScreen.powerBalance = computePowerBalance();
        final int centerX = GameScreen.spriteX[emptySlot] + GameScreen.spriteW[emptySlot] / 2;
        final int bottomY = GameScreen.spriteY[emptySlot] + GameScreen.spriteH[emptySlot];
        // The four effects rise in 22-pixel steps with delays 0 to 3 and shorter lifetimes, so
        // they appear one after another, bottom first, and the last to appear ends first.
        spawnEffect(0, centerX - 40, bottomY - 22, 0, 8);
        spawnEffect(0, centerX - 40, bottomY - 44, 1, 6);
        spawnEffect(0, centerX - 40, bottomY - 66, 2, 4);
        spawnEffect(0, centerX - 40, bottomY - 88, 3, 2);
        playSound(0, 4, 0);
        return 0;
    }

    private byte upgradeTower(final int slot) {
        final int nextRequired = computePower(GameScreen.towerKinds[slot], GameScreen.towerLevels[slot] + 1);
        if (GameScreen.powerBalance < nextRequired - computePower(GameScreen.towerKinds[slot], GameScreen.towerLevels[slot]) && GameScreen.towerKinds[slot] != 0) {
            return 2;
        }
        final int upgradeCost = computeCost(GameScreen.towerKinds[slot], GameScreen.towerLevels[slot] + 1) - computeCost(GameScreen.towerKinds[slot], GameScreen.towerLevels[slot]);
        if (GameScreen.money < upgradeCost) {
            return 1;
        }
        ++GameScreen.towerLevels[slot];
        GameScreen.spriteRadius[slot] = computeRadius(GameScreen.towerKinds[slot], GameScreen.towerLevels[slot]);
        GameScreen.spriteDamage[slot] = computeDamage(GameScreen.towerKinds[slot], GameScreen.towerLevels[slot]);
        GameScreen.spriteFireInterval[slot] = computeFireInterval(GameScreen.towerKinds[slot], GameScreen.towerLevels[slot]);
        GameScreen.spriteShotStep[slot] = computeShotStep(GameScreen.towerKinds[slot]);
        GameScreen.towerPower[slot] = nextRequired;
        addMoney(-upgradeCost);
        selectTower(slot);
        GameScreen.powerBalance = computePowerBalance();
        final int centerX = GameScreen.spriteX[slot] + GameScreen.spriteW[slot] / 2;
        final int bottomY = GameScreen.spriteY[slot] + GameScreen.spriteH[slot];
        spawnEffect(0, centerX - 40, bottomY - 22, 0, 8);
        spawnEffect(0, centerX - 40, bottomY - 44, 1, 6);
        spawnEffect(0, centerX - 40, bottomY - 66, 2, 4);
        spawnEffect(0, centerX - 40, bottomY - 88, 3, 2);
        playSound(0, 4, 0);
        return 0;
    }

    private static byte sellTower(final int slot) {
        if (GameScreen.towerKinds[slot] == 0) {
            if (GameScreen.powerBalance < computePower(GameScreen.towerKinds[slot], GameScreen.towerLevels[slot])) {
                return 2;
            }
        }
        // refund three quarters of the price
        addMoney(computeCost(GameScreen.towerKinds[slot], GameScreen.towerLevels[slot]) / 4 * 3);
        setMapCell((GameScreen.spriteX[slot] + GameScreen.spriteW[slot] / 2 - 40) / 40, (GameScreen.spriteY[slot] + 8 + GameScreen.spriteH[slot] / 2 - 40) / 40, (byte)0);
        setMapCell((GameScreen.spriteX[slot] + GameScreen.spriteW[slot] / 2) / 40, (GameScreen.spriteY[slot] + 8 + GameScreen.spriteH[slot] / 2 - 40) / 40, (byte)0);
        GameScreen.spriteX[slot] = -1979;
        removeDrawOrder(slot);
        selectTower(-1979);
        GameScreen.powerBalance = computePowerBalance();
        return 0;
    }

    private static void spawnRangeArcs(final int slot) {
        for (int radius = GameScreen.spriteRadius[slot]; radius >= 40; radius -= 20) {
            final int arc;
            setArcTiming(arc = spawnArc(GameScreen.spriteX[slot] + GameScreen.spriteW[slot] / 2, GameScreen.spriteY[slot] + GameScreen.spriteH[slot] / 2, radius, radius, randomBelow(360), 300 + randomBelow(30), 65280, -1979, true), 2, 10 * ((radius % 40 == 0) ? -1 : 1));
            setArcOwner(slot, arc);
        }
    }

    /**
     * The previous selection's range arcs are cleared before the new selection is stored; -1979 means
     * no selection.
     */
    private static void selectTower(final int slot) {
        clearArcsByOwner(GameScreen.selectedTower);
        if (slot != -1979) {
            spawnRangeArcs(slot);
        }
        GameScreen.selectedTower = slot;
    }

    private static int sumTowerPower(final boolean generators) {
        int total = 0;
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.spriteX[i] != -1979) {
                if (GameScreen.towerKinds[i] == 0 && generators) {
                    total += GameScreen.towerPower[i];
                }
                else if (GameScreen.towerKinds[i] != 0 && !generators) {
                    total += GameScreen.towerPower[i];
                }
            }
        }
        return total;
    }

    private static int computePowerBalance() {
        int balance = 0;
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.spriteX[i] != -1979) {
                if (GameScreen.towerKinds[i] == 0) {
                    balance += GameScreen.towerPower[i];
                }
                else {
                    balance -= GameScreen.towerPower[i];
                }
            }
        }
        return balance;
    }

    // Returns -1979 when no tower stands at (x, y).
    private static int findSpriteAt(int x, int y) {
        for (int index = 0; index < 200; index++)
            if (spriteX[index] == x + 40 - spriteW[index] / 2 && spriteY[index] == y + 40 - spriteH[index] / 2 - 8)
                return index;
        return -1979;
    }

    private static void aimSprite(int spriteIndex, int unitIndex) {
        int diffX = spriteX[spriteIndex] - unitX[unitIndex];
        int diffY = spriteY[spriteIndex] - unitY[unitIndex];
        int absDiffX = Math.abs(diffX);
        int absDiffY = Math.abs(diffY);
        int ratio = absDiffX > absDiffY ? absDiffY * 10 / absDiffX : absDiffX * 10 / absDiffY;
        switch (towerKinds[spriteIndex]) {
            case 2:
                spriteFacing[spriteIndex] = ratio < 5 ? 1 : 0;
                break;

            case 3:
                if (ratio < 5)
                    spriteFacing[spriteIndex] = absDiffX > absDiffY ? 3 : 1;
                else
                    spriteFacing[spriteIndex] = diffX * diffY >= 0 ? 0 : 2;
                break;

            default:
                break;
        }
    }

    private static void fireSprite(int spriteIndex, int unitIndex) {
        int startX = spriteX[spriteIndex];
        int startY = spriteY[spriteIndex];
        int endX = unitX[unitIndex] + unitW[unitIndex] / 2;
        int endY = unitY[unitIndex] + unitH[unitIndex] / 2;
        if (towerKinds[spriteIndex] == 5) {
            switch (towerLevels[spriteIndex]) {
                case 1:
                    startX -= 12;
                    startY += 8;
                    startX += 39;
                    startY += 25;
                    break;

                case 2:
                    startX -= 14;
                    startY += 2;
                    startX += 41;
                    startY += 25;
                    break;

                default:
                    startX -= 10;
                    startY += 12;
                    startX += 37;
                    startY += 23;
                    break;
            }
            endX = spriteX[spriteIndex] + spriteW[spriteIndex] / 2 + spriteRadius[spriteIndex];
            endY = spriteY[spriteIndex] + spriteH[spriteIndex] / 2 + spriteRadius[spriteIndex] - 20;
        } else if (towerKinds[spriteIndex] == 4) {
            switch (towerLevels[spriteIndex]) {
                case 1:
                    startX += 20;
                    startY += 14;
                    startX += 15;
                    startY += 9;
                    break;

                case 2:
                    startX += 18;
                    startY += 10;
                    startX += 17;
                    startY += 11;
                    break;

                default:
                    startX += 22;
                    startY += 24;
                    startX += 13;
                    startY += 8;
                    break;
            }
        } else {
            startX += spriteW[spriteIndex] / 2;
            startY += spriteH[spriteIndex] / 2;
        }
        spawnProjectile(startX, startY, endX, endY, towerKinds[spriteIndex], spriteDamage[spriteIndex], spriteShotStep[spriteIndex], spriteIndex, unitIndex);
    }

    private static void updateSprites() {
        for (int index = 0; index < 200; index++) {
            if (spriteX[index] != -1979) {
                if (spriteDelay[index] > 0) {
                    spriteDelay[index]--;
                    continue;
                }
                spriteTimer[index]--;
                if (towerKinds[index] == 0) {
                    if (spriteTimer[index] <= 0) {
                        spriteTimer[index] = spriteFireInterval[index];
                        switch (towerLevels[index]) {
                            case 0:
                                spawnEffect(2, spriteX[index] + 10, spriteY[index] + 1, 0, 4);
                                break;

                            case 1:
                                spawnEffect(2, spriteX[index] + 4, spriteY[index] + 1, 0, 4);
                                spawnEffect(2, spriteX[index] + 14, spriteY[index] - 4, randomBelow(10), 4);
                                break;

                            case 2:
                                spawnEffect(2, spriteX[index] + 4, spriteY[index] + 1, 0, 4);
                                spawnEffect(2, spriteX[index] + 14, spriteY[index] - 4, randomBelow(10), 4);
                                spawnEffect(2, spriteX[index] + 16, spriteY[index] + 3, randomBelow(20), 4);
                                break;

                            default:
                                break;
                        }
                    }
                    continue;
                }
                // Targets are searched when the timer expires and again at half the interval, so the
                // facing can update mid-cycle. The search box is the centre plus or minus
                // spriteRadius.
                if (spriteTimer[index] <= 0 || spriteTimer[index] == spriteFireInterval[index] / 2) {
                    int targetUnit;
                    if ((targetUnit = findUnit(spriteX[index] + spriteW[index] / 2 - spriteRadius[index], spriteY[index] + spriteH[index] / 2 - spriteRadius[index], spriteX[index] + spriteW[index] / 2 + spriteRadius[index], spriteY[index] + spriteH[index] / 2 + spriteRadius[index], spriteTargetMask[index], 0)) != -1) {
                        aimSprite(index, targetUnit);
                        // Types 4 and 5 wind up before firing. Once the timer is at or below
                        // interval/3, a charge effect is spawned once and towerCharging is set. The
                        // timer is then pinned to interval/3, so the shot lands a full third of the
                        // interval later.
                        if (!towerCharging[index] && (towerKinds[index] == 4 || towerKinds[index] == 5) && spriteTimer[index] <= spriteFireInterval[index] / 3) {
                            if (towerKinds[index] == 4) {
                                switch (towerLevels[index]) {
                                    case 0:
                                        // Effect length is (interval/2*40)/120. For example, interval 60
                                        // gives 30*40/120 = 10.
                                        spawnEffect(3, spriteX[index] + 22, spriteY[index] + 24, 0, (spriteFireInterval[index] / 2 * 40) / 120);
                                        break;

                                    case 1:
                                        spawnEffect(4, spriteX[index] + 20, spriteY[index] + 14, 0, (spriteFireInterval[index] / 2 * 40) / 120);
                                        break;

                                    case 2:
                                        spawnEffect(5, spriteX[index] + 18, spriteY[index] + 10, 0, (spriteFireInterval[index] / 2 * 40) / 120);
                                        break;

                                    default:
                                        break;
                                }
                            } else if (towerKinds[index] == 5) {
                                switch (towerLevels[index]) {
                                    case 0:
                                        // Effect length is (interval/3*40)/120 + 2. For example, interval
                                        // 60 gives 20*40/120 + 2 = 8.
                                        spawnEffect(6, spriteX[index] - 10, spriteY[index] + 12, 0, (spriteFireInterval[index] / 3 * 40) / 120 + 2);
                                        break;

                                    case 1:
                                        spawnEffect(7, spriteX[index] - 12, spriteY[index] + 8, 0, (spriteFireInterval[index] / 3 * 40) / 120 + 2);
                                        break;

                                    case 2:
                                        spawnEffect(8, spriteX[index] - 14, spriteY[index] + 2, 0, (spriteFireInterval[index] / 3 * 40) / 120 + 2);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            towerCharging[index] = true;
                            if (spriteTimer[index] != spriteFireInterval[index] / 3)
                                spriteTimer[index] = spriteFireInterval[index] / 3;
                        }
                        if (spriteTimer[index] <= 0 && (towerCharging[index] || (towerKinds[index] != 4 && towerKinds[index] != 5))) {
                            fireSprite(index, targetUnit);
                            spriteTimer[index] = spriteFireInterval[index];
                            towerCharging[index] = false;
                        }
                        continue;
                    }
                    if (towerCharging[index])
                        towerCharging[index] = false;
                }
            }
        }
    }

    private static void drawSprites(Graphics graphics) {
        for (int index = 0; index < 200; index++) {
            if (drawOrder[index] != -1979 && spriteDelay[drawOrder[index]] == 0 && overlapsView(spriteX[drawOrder[index]], spriteY[drawOrder[index]], spriteW[drawOrder[index]], spriteH[drawOrder[index]])) {
                towerSprites[drawOrder[index]].setFrame(towerLevels[drawOrder[index]] + spriteFacing[drawOrder[index]] * 3);
                towerSprites[drawOrder[index]].setPosition(spriteX[drawOrder[index]] - scrollX, spriteY[drawOrder[index]] - scrollY + topBarHeight);
                towerSprites[drawOrder[index]].paint(graphics);
            }
        }
    }

    private void loadTowerStats() {
        int kind = selectedTower == -1979 ? cursor : towerKinds[selectedTower];
        int level;
        itemLevel = level = selectedTower == -1979 ? 0 : towerLevels[selectedTower];
        itemSpriteIndex = getTowerSpriteIndex(kind);
        iconWidth = sprites[itemSpriteIndex].getWidth();
        iconHeight = sprites[itemSpriteIndex].getHeight();
        itemName = getTowerName(kind);
        itemTargetMask = computeTargetMask(kind);
        itemDamage = computeDamage(kind, level);
        itemRadius = computeRadius(kind, level);
        // Type 0 shows 0 here. Other types show 200 minus their fire interval, so faster items
        // show larger numbers.
        itemFireSpeed = kind == 0 ? 0 : 200 - computeFireInterval(kind, level);
        itemPower = computePower(kind, level);
        itemPrice = computeCost(kind, level);
        if (level + 1 < 3) {
            nextDamage = computeDamage(kind, level + 1);
            nextRadius = computeRadius(kind, level + 1);
            nextFireSpeed = 200 - computeFireInterval(kind, level + 1);
            nextPower = computePower(kind, level + 1);
            nextPrice = computeCost(kind, level + 1);
        }
    }

    private static void layoutPanel() {
        panelX = 40;
        bottomBarHeight = 24;
        textBuffer.setLength(0);
        textBuffer.append("00000");
        valueBoxWidth = textBuffer.length() * (charWidth + 1);
    }

    private void openPanel(int mode) {
        actionError = 0;
        messageTimer = 0;
        panelMode = mode;
        cursor = 0;
        loadTowerStats();
        maxBuildKind = getUnlockedWeight();
        switch (panelMode) {
        case 0:
        case 3:
            panelWidth = 360;
            panelWidth -= images[33].getWidth();
            panelWidth -= valueBoxWidth + 5;
            panelHeight = 18 + fontHeight + 4 + 4 + 1 + 26 * 4 + 3 + fontHeight + 2;
            break;

        case 2:
            // Fixed layout widths, plus two counter fields of valueBoxWidth each.
            panelWidth = valueBoxWidth + 4 + valueBoxWidth + 4 + 68 + 80 + 2 + 18;
            panelHeight = 82;
            ratingMaxed = rating >= 75;
            livesMaxed = lives >= 100;
            // A row whose limit is already reached (rating 75 or lives 100) is dropped,
            // taking off 42 pixels. The cursor is moved to the row that is left.
            if (ratingMaxed || livesMaxed) {
                panelHeight = panelHeight - 21 - 21;
                cursor = ratingMaxed ? 1 : 0;
            }
            break;

        case 5:
            int barWidth = 0;
            // Cells with pattern 1 are 13 pixels wide and the others are 7. The current pattern
            // sums to 5*13 + 11*7 = 142, giving a panel 160 pixels wide.
            for (int i = 0; i < 16; i++)
                if (barPattern[i] == 1)
                    barWidth += 13;
                else
                    barWidth += 7;

            panelWidth = 18 + barWidth;
            panelHeight = 137;
            break;

        default:
            break;
        }
        panelY = 640;
        screenState = 23;
        subPanelX = -1979;
        if (panelImage != null) {
            panelImage = null;
            System.gc();
        }
        panelImage = Image.createImage(panelWidth + 1, panelHeight + 1);
        renderPanel();
        panelClosing = false;
        subPanelClosing = false;
        playSound(1, 0, 0);
    }

    private void closePanel(boolean sound) {
        panelClosing = true;
        subPanelClosing = true;
        screenState = 23;
        if (sound)
            playSound(1, 1, 0);
    }

    private void openSubPanel() {
        panelMode = 1;
        renderPanel();
        subPanelOffsetY = 9 + fontHeight + 1;
        // The sub-panel starts tucked behind the right edge of the main panel. It slides out until
        // its x reaches subPanelOpenX.
        subPanelOpenX = panelX + panelWidth + 1;
        subPanelWidth = valueBoxWidth + 2;
        subPanelHeight = 112;
        subPanelX = subPanelOpenX - subPanelWidth;
        screenState = 23;
        if (subPanelImage != null) {
            subPanelImage = null;
            System.gc();
        }
        // As in openPanel, the old image is dropped first, and the extra pixel leaves room for
        // the edge lines.
        subPanelImage = Image.createImage(subPanelWidth + 1, subPanelHeight + 1);
        Graphics graphics = subPanelImage.getGraphics();
        graphics.setFont(font);
        drawSubFrame(graphics);
        drawNextLevelStats(graphics);
        subPanelClosing = false;
    }

    private static void closeSubPanel() {
        screenState = 23;
        subPanelClosing = true;
    }

    private void updateTransition() {
        if (screenState == 22) {
            messageTimer -= 40;
            if (messageTimer < 0) {
                messageTimer = 0;
                actionError = 0;
                renderPanel();
                screenState = 21;
                repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
            }
        }
        if (screenState == 23) {
            // The main panel moves 30 pixels per tick. Opening stops at 640 - panelHeight -
            // bottomBarHeight + 10, and closing stops at 640.
            if (subPanelX == -1979)
                if (panelClosing) {
                    bottomBarDirty = true;
                    panelY += 30;
                    if (panelY >= 640) {
                        panelY = 640;
                        screenState = 6;
                    }
                    repaint();
                    serviceRepaints();
                } else {
                    panelY -= 30;
                    if (panelY <= 640 - panelHeight - bottomBarHeight + 10) {
                        panelY = 640 - panelHeight - bottomBarHeight + 10;
                        screenState = 21;
                    }
                    bottomBarDirty = true;
                    repaint();
                    serviceRepaints();
                }
            // The sub-panel moves 5 pixels per tick. Once it has fully closed, it clears subPanelX
            // and hands control back to panel mode 3.
            if (subPanelX != -1979) {
                if (subPanelClosing) {
                    subPanelX -= 5;
                    if (subPanelX <= subPanelOpenX - subPanelWidth) {
                        subPanelX = -1979;
                        panelMode = 3;
                        renderPanel();
                    } else {
                        return;
                    }
                } else {
                    subPanelX += 5;
                    if (subPanelX >= subPanelOpenX) {
                        subPanelX = subPanelOpenX;
                        screenState = 21;
                    }
                }
                repaint();
                serviceRepaints();
            }
        }
    }

    private void handlePanelKeys(int key) {
        if (actionError != 0) {
            actionError = 0;
            messageTimer = 0;
            renderPanel();
            resetInput();
        }
        if (screenState != 21) {
            return;
        }
        updateKeyFlags(key);
        if (leftPressed) {
            switch (panelMode) {
                case 0:
                    if (cursor - 1 >= 0)
                        cursor--;
                    loadTowerStats();
                    break;

                case 1:
                    closeSubPanel();
                    break;

                case 2:
                    if (cursor == 1 && livesToBuy > 0) {
                        livesToBuy--;
                        break;
                    }
                    if (cursor == 0 && ratingToBuy > 0)
                        ratingToBuy--;
                    break;

                case 3:
                    panelMode = 4;
                    break;

                default:
                    break;
            }
            renderPanel();
            resetInput();
        }
        if (rightPressed) {
            switch (panelMode) {
                case 0:
                    if (cursor + 1 <= maxBuildKind)
                        cursor++;
                    loadTowerStats();
                    break;

                case 2:
                    // spent is the amount already spent on the two counts and ordered is their
                    // total. A count can rise only while the remaining money covers its unit cost,
                    // the total stays below supplyLimit, and its own cap (100 or 75) is not passed.
                    int spent = lifePrice * livesToBuy + ratingPrice * ratingToBuy;
                    int ordered = livesToBuy + ratingToBuy;
                    if (cursor == 1 && money - spent >= lifePrice && ordered < supplyLimit && lives + livesToBuy < 100)
                        livesToBuy++;
                    else if (cursor == 0 && money - spent >= ratingPrice && ordered < supplyLimit && rating + ratingToBuy < 75)
                        ratingToBuy++;
                    break;

                case 3:
                    if (towerLevels[selectedTower] + 1 < 3)
                        openSubPanel();
                    break;

                case 4:
                    panelMode = 3;
                    break;

                default:
                    break;
            }
            renderPanel();
            resetInput();
        }
        if (upPressed) {
            switch (panelMode) {
                case 2:
                    if (!ratingMaxed && !livesMaxed) {
                        if (--cursor < 0)
                            cursor = 1;
                    }
                    break;

                default:
                    break;
            }
            renderPanel();
            resetInput();
        }
        if (downPressed) {
            switch (panelMode) {
                case 2:
                    if (!ratingMaxed && !livesMaxed) {
                        if (++cursor > 1)
                            cursor = 0;
                    }
                    break;

                default:
                    break;
            }
            renderPanel();
            resetInput();
        }
        if (selectPressed) {
            switch (panelMode) {
                case 0:
                    actionError = placeTower(selectionX, selectionY, cursor);
                    break;

                case 1:
                    actionError = upgradeTower(selectedTower);
                    break;

                case 2:
                    commitCounters();
                    break;

                case 4:
                    actionError = sellTower(selectedTower);
                    break;

                default:
                    break;
            }
            if (actionError == 0) {
                closePanel(panelMode == 4 || panelMode == 2);
            } else {
                textBuffer.setLength(0);
                if (actionError == 1)
                    textBuffer.append(lookupText("10").toLowerCase());
                else
                    textBuffer.append(lookupText("9").toLowerCase());
                textWrapper.reset();
                if (!MainMidlet.useAlternateWrap)
                    lines = textWrapper.wrap(textBuffer.toString(), panelWidth - 36);
                else
                    lines = textWrapper.wrapChars(textBuffer.toString(), panelWidth - 36);
                renderPanel();
                messageTimer = 920;
                screenState = 22;
            }
            resetInput();
        }
        if (backPressed || (zeroPressed && panelMode == 5)) {
            closePanel(true);
            resetInput();
        }
    }

    private boolean handlePanelPointer(int x, int y) {
        if (screenState != 21)
            return false;
        switch (panelMode) {
            case 0:
            case 3:
                if (pointInRect(x, y, panelX + leftArrowX, panelY + arrowY, 26, 18))
                    keyPressed(KEY_NUM4);
                if (pointInRect(x, y, panelX + rightArrowX, panelY + arrowY, 26, 18))
                    keyPressed(KEY_NUM6);
                if (pointInRect(x, y, panelX + previewX, panelY + previewY, sprites[itemSpriteIndex].getWidth(), sprites[itemSpriteIndex].getHeight()))
                    keyPressed(KEY_NUM5);
                if (pointInRect(x, y, 0, 604, 40, 36))
                    keyPressed(-6);
                return true;

            case 1:
                if (pointInRect(x, y, panelX + leftArrowX, panelY + arrowY, 26, 18))
                    keyPressed(KEY_NUM4);
                if (pointInRect(x, y, panelX + previewX, panelY + previewY, sprites[itemSpriteIndex].getWidth(), sprites[itemSpriteIndex].getHeight()))
                    keyPressed(KEY_NUM5);
                if (pointInRect(x, y, 0, 604, 40, 36))
                    keyPressed(-6);
                return true;

            case 2:
                if (pointInRect(x, y, 0, 604, 40, 36))
                    keyPressed(KEY_NUM5);
                if (pointInRect(x, y, panelX + minusButtonX, panelY + ratingButtonsY, 20, 20)) {
                    cursor = 0;
                    keyPressed(KEY_NUM4);
                }
                if (pointInRect(x, y, panelX + plusButtonX, panelY + ratingButtonsY, 20, 20)) {
                    cursor = 0;
                    keyPressed(KEY_NUM6);
                }
                if (pointInRect(x, y, panelX + minusButtonX, panelY + livesButtonsY, 20, 20)) {
                    cursor = 1;
                    keyPressed(KEY_NUM4);
                }
                if (pointInRect(x, y, panelX + plusButtonX, panelY + livesButtonsY, 20, 20)) {
                    cursor = 1;
                    keyPressed(KEY_NUM6);
                }
                break;

            case 4:
                if (pointInRect(x, y, panelX + rightArrowX, panelY + arrowY, 26, 18))
                    keyPressed(KEY_NUM6);
                if (pointInRect(x, y, panelX + previewX, panelY + previewY, sprites[itemSpriteIndex].getWidth(), sprites[itemSpriteIndex].getHeight()))
                    keyPressed(KEY_NUM5);
                if (pointInRect(x, y, 0, 604, 40, 36))
                    keyPressed(-6);
                return true;

            case 5:
                break;

            default:
                if (screenState == 24) {
                    // The list area is split into quarters: the top quarter scrolls up, the bottom
                    // quarter scrolls down, and anything above dialogY selects.
                    if (pointInRect(x, y, 0, dialogY, 360, dialogHeight / 4) && currentPage > 0)
                        keyPressed(KEY_NUM2);
                    if (pointInRect(x, y, 0, dialogY + (dialogHeight / 4) * 3, 360, dialogHeight / 4) && currentPage < totalPages - 1)
                        keyPressed(KEY_NUM8);
                    if (pointInRect(x, y, 0, 0, 360, dialogY))
                        keyPressed(KEY_NUM5);
                    return true;
                }
                return false;
        }
        if (pointInRect(x, y, 0, 604, 40, 36))
            keyPressed(KEY_NUM5);
        return true;
    }

    private static void drawFrame(Graphics graphics) {
        graphics.setColor(0x4A6D90);
        graphics.fillRect(0, 0, panelWidth + 1, panelHeight + 1);
        graphics.setColor(0);
        graphics.drawLine(1, 0, panelWidth - 1, 0);
        graphics.drawLine(0, 1, 0, panelHeight - 1);
        graphics.drawLine(panelWidth, 1, panelWidth, panelHeight - 1);
        graphics.drawLine(1, panelHeight, panelWidth - 1, panelHeight);
        graphics.setColor(0xA9C1DB);
        graphics.drawLine(1, 2, panelWidth - 2, 2);
        graphics.drawLine(1, 4, panelWidth - 2, 4);
        graphics.drawLine(2, 1, 2, panelHeight - 2);
        graphics.drawLine(4, 1, 4, panelHeight - 2);
        graphics.drawLine(6, 1, 6, panelHeight - 2);
        graphics.drawLine(panelWidth - 2, 2, panelWidth - 2, panelHeight - 2);
        graphics.drawLine(2, panelHeight - 2, panelWidth - 2, panelHeight - 2);
        if (panelMode == 1) {
            graphics.setColor(0x4A6D90);
            graphics.fillRect(panelWidth - 2, subPanelOffsetY + 1, 3, subPanelHeight - 1);
            int connectorTop = subPanelOffsetY + 4 + 4;
            graphics.drawImage(images[59], panelWidth - 4, connectorTop + 6, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[59], panelWidth - 4, connectorTop + 6 + 26, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[59], panelWidth - 4, connectorTop + 6 + 52, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[59], panelWidth - 4, connectorTop + 6 + 78, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawSubFrame(Graphics graphics) {
        graphics.setColor(0x4A6D90);
        graphics.fillRect(0, 0, subPanelWidth + 1, subPanelHeight + 1);
        graphics.setColor(0);
        graphics.drawLine(0, 0, subPanelWidth - 1, 0);
        graphics.drawLine(subPanelWidth, 1, subPanelWidth, subPanelHeight - 1);
        graphics.drawLine(0, subPanelHeight, subPanelWidth - 1, subPanelHeight);
    }

	private void drawPriceTag(Graphics graphics, String label, String value, boolean unaffordable) {
		textBuffer.setLength(0);
		textBuffer.append(value);
		int valueWidth = textBuffer.length() * (charWidth + 1);
		int labelWidth = font.stringWidth(label);
		int tagWidth = labelWidth + valueWidth + (valueWidth > 0 ? 20 : 11);
		int tagHeight = fontHeight + 4;
		int tagX = panelX + panelWidth - tagWidth - tagWidth / 5;
		int labelBoxWidth = labelWidth + 10;
		graphics.setColor(0);
		graphics.drawLine(tagX + 1, panelY - tagHeight, tagX + tagWidth - 1, panelY - tagHeight);
		graphics.drawLine(tagX, panelY - tagHeight + 1, tagX, panelY);
		graphics.drawLine(tagX + tagWidth, panelY - tagHeight + 1, tagX + tagWidth, panelY);
		graphics.setColor(4877712);
		graphics.fillRect(tagX + 1, panelY - tagHeight + 1, tagWidth - 1, tagHeight - 1);
		graphics.setColor(10815262);
		graphics.drawRect(tagX + 2, panelY - tagHeight + 2, labelBoxWidth - 3, tagHeight - 3);
		graphics.setColor(16713728);
		graphics.fillRect(tagX + 3, panelY - tagHeight + 3, labelBoxWidth - 4, tagHeight - 3);
		if (valueWidth > 0) {
			graphics.setColor(1651286);
			graphics.drawRect(tagX + labelBoxWidth + 1, panelY - tagHeight + 2, tagWidth - labelBoxWidth - 3, tagHeight - 3);
			graphics.setColor(2574443);
			graphics.fillRect(tagX + labelBoxWidth + 2, panelY - tagHeight + 3, tagWidth - labelBoxWidth - 4, tagHeight - 3);
		}
		graphics.setColor(16777215);
		graphics.drawString(label, tagX + (labelBoxWidth - labelWidth) / 2, panelY - tagHeight + 3, 20);
		if (valueWidth > 0) {
			drawNumber(textBuffer.toString(), tagX + labelBoxWidth + (tagWidth - labelBoxWidth - valueWidth) / 2,
					panelY - tagHeight + 2 + (tagHeight - 2 - charHeight) / 2, graphics);
		}
		if (unaffordable && screenState == 21) {
			graphics.setColor(16711680);
			graphics.drawRect(tagX + labelBoxWidth + 2, panelY - tagHeight + 3, tagWidth - labelBoxWidth - 5, tagHeight - 4);
		}
	}

	private static void drawTitleBar(Graphics graphics, int x, int y, int width, int height) {
		leftArrowX = x;
		rightArrowX = x + width - 26;
		arrowY = y + (height - 18) / 2;
		if (panelMode == 0 && cursor - 1 >= 0 || panelMode == 1 || panelMode == 3) {
			sprites[41].setFrame(0);
			sprites[41].setPosition(leftArrowX, arrowY);
			sprites[41].paint(graphics);
		}
		if (panelMode == 0 && cursor + 1 <= maxBuildKind || panelMode == 4 || panelMode == 3 && towerLevels[selectedTower] + 1 < 3) {
			sprites[41].setFrame(1);
			sprites[41].setPosition(rightArrowX, arrowY);
			sprites[41].paint(graphics);
		}
		graphics.setColor(1651286);
		graphics.drawLine(x + 26, y, x + width - 26 - 1, y);
		graphics.drawLine(x + 26, y + fontHeight + 2, x + width - 26 - 1, y + fontHeight + 2);
		graphics.setColor(2574443);
		graphics.fillRect(x + 26, y + 1, width - 52, fontHeight + 1);
		if (panelMode == 3) {
			graphics.drawImage(images[46], x + 26 + 2, y + (height - 18) / 2, 20);
			if (towerLevels[selectedTower] + 1 < 3) {
				graphics.drawImage(images[44], x + width - 26 - 14 - 2, y + (height - 18) / 2, 20);
			}
		}
		int titleWidth = font.stringWidth(itemName);
		graphics.setColor(16777215);
		graphics.drawString(itemName, x + (width - titleWidth) / 2, y + (height - fontHeight) / 2, 20);
	}

	private void drawValueBox(Graphics graphics, int x, int y, int width, int height, String text, int borderColor) {
		graphics.setColor(1651286);
		graphics.fillRect(x + 1, y, width - 2, height - 1);
		graphics.setColor(borderColor);
		graphics.drawRect(x + 1, y, width - 2, height - 1);
		graphics.setColor(2574443);
		graphics.drawLine(x + 1, y + height, x + width - 1, y + height);
		drawTiledSprite(graphics, 49, 0, x, y, -1979, height, false);
		drawTiledSprite(graphics, 49, 1, x + width, y, -1979, height, false);
		graphics.setColor(16777215);
		textBuffer.setLength(0);
		textBuffer.append(text);
		int valueWidth = textBuffer.length() * (charWidth + 1);
		drawNumber(textBuffer.toString(), x + width - valueWidth - 1, y + 1, graphics);
	}

	private void drawItemDetails(Graphics graphics, int x, int y, int width) {
		sprites[43].setFrame(0);
		sprites[43].setPosition(x + width - 21 - 1, y);
		sprites[43].paint(graphics);
		sprites[43].setFrame(itemLevel >= 1 ? 0 : 1);
		sprites[43].setPosition(x + width - 14, y);
		sprites[43].paint(graphics);
		sprites[43].setFrame(itemLevel >= 2 ? 0 : 1);
		sprites[43].setPosition(x + width - 7 + 1, y);
		sprites[43].paint(graphics);
		graphics.setColor(0);
		graphics.drawLine(x, y + sprites[43].getHeight() / 2, x + width - 21 - 3, y + 2);
		int statsY = y + 4 + 1;
		if (itemSpriteIndex == 4) {
			graphics.drawImage(images[45], x + width - valueBoxWidth - 1, statsY, 24);
		} else {
			graphics.drawImage(images[47], x + width - valueBoxWidth - 1, statsY, 24);
		}
		drawValueBox(graphics, x + width - valueBoxWidth, statsY + (26 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2, itemDamage + "", 0);
		drawValueBox(graphics, x + width - valueBoxWidth, statsY + 26 + (26 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2,
				itemRadius + "", 0);
		drawValueBox(graphics, x + width - valueBoxWidth, statsY + 52 + (26 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2,
				itemFireSpeed + "", 0);
		// -1979 marks "no item selected"
		int kind = selectedTower == -1979 ? cursor : towerKinds[selectedTower];
		drawValueBox(graphics, x + width - valueBoxWidth, statsY + 78 + (26 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2,
				itemPower + "", powerBalance < itemPower && kind != 0 && panelMode == 0 ? 16711680 : 0);
		int boxWidth = width - valueBoxWidth - 1 - 66 - 2;
		int boxHeight = 107 + fontHeight + 2;
		graphics.setColor(2574443);
		graphics.fillRect(x + 1, statsY + 1, boxWidth - 1, boxHeight - 1);
		graphics.setColor(1651286);
		graphics.drawLine(x + 1, statsY, x + boxWidth - 1, statsY);
		graphics.drawLine(x, statsY + 1, x, statsY + boxHeight - 1);
		graphics.drawLine(x + boxWidth, statsY + 1, x + boxWidth, statsY + boxHeight - 1);
		graphics.drawLine(x + 1, statsY + boxHeight, x + boxWidth - 1, statsY + boxHeight);
		drawTiledImage(graphics, 53, x + 1, statsY + 1, boxWidth - 1, -1979, true);
		drawTiledImage(graphics, 55, x + 1, statsY + 1, -1979, boxHeight - 1, false);
		drawTiledImage(graphics, 55, x + boxWidth - 1, statsY + 1, -1979, boxHeight - 1, false);
		drawTiledImage(graphics, 53, x + 1, statsY + boxHeight - 2, boxWidth - 1, -1979, true);
		previewX = x + (boxWidth - iconWidth) / 2;
		previewY = statsY + (boxHeight - iconHeight) / 2;
		sprites[itemSpriteIndex].setFrame(itemLevel + (panelMode == 1 ? 1 : 0));
		sprites[itemSpriteIndex].setPosition(previewX, previewY);
		sprites[itemSpriteIndex].paint(graphics);
		int optionsX = x + boxWidth + 2 + 18;
		int optionsY = statsY + 104 + 3;
		int optionsWidth = width - (boxWidth + 1 + 18 + 1);
		int optionsHeight = fontHeight + 2;
		drawValueBox(graphics, optionsX, optionsY, optionsWidth, optionsHeight, "", 0);
		// itemTargetMask works as a two-bit set. Bit 1 lights the first option and bit 2 lights the
		// second, so 3 lights both.
		if (itemTargetMask != 1 && itemTargetMask != 3) {
			sprites[57].setFrame(0);
		} else {
			sprites[57].setFrame(1);
		}
		sprites[57].setPosition(optionsX + (optionsWidth / 2 - 34) / 2, optionsY + (optionsHeight - 14) / 2);
		sprites[57].paint(graphics);
		if (itemTargetMask != 2 && itemTargetMask != 3) {
			sprites[57].setFrame(2);
		} else {
			sprites[57].setFrame(3);
		}
		sprites[57].setPosition(optionsX + optionsWidth / 2 + (optionsWidth / 2 - 34) / 2, optionsY + (optionsHeight - 14) / 2);
		sprites[57].paint(graphics);
	}

	private void drawNextLevelStats(Graphics graphics) {
		sprites[43].setFrame(0);
		sprites[43].setPosition(1, 3);
		sprites[43].paint(graphics);
		sprites[43].setFrame(itemLevel >= 0 ? 0 : 1);
		sprites[43].setPosition(9, 3);
		sprites[43].paint(graphics);
		sprites[43].setFrame(itemLevel >= 1 ? 0 : 1);
		sprites[43].setPosition(17, 3);
		sprites[43].paint(graphics);
		drawValueBox(graphics, 0, 8 + (26 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2, nextDamage + "", 0);
		drawValueBox(graphics, 0, 34 + (26 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2, nextRadius + "", 0);
		drawValueBox(graphics, 0, 60 + (26 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2, nextFireSpeed + "", 0);
		int kind = selectedTower == -1979 ? cursor : towerKinds[selectedTower];
		drawValueBox(graphics, 0, 86 + (26 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2, nextPower + "",
				powerBalance < nextPower - itemPower && kind != 0 ? 16711680 : 0);
	}

	private void drawSupplies(Graphics graphics, int x, int y, int width) {
		int rowOffset = 0;
		if (!ratingMaxed) {
			if (cursor == 0) {
				graphics.setColor(1651286);
				graphics.drawRect(x - 2, y - 2, width + 3, charHeight + 5);
				graphics.setColor(2574443);
				graphics.fillRect(x - 1, y - 1, width + 2, charHeight + 4);
			}
			rowOffset = 44;
			graphics.drawImage(images[58], x, y, 20);
			drawValueBox(graphics, x + 66 + 2, y, valueBoxWidth, charHeight + 2, ratingPrice + "$", 0);
			drawValueBox(graphics, x + 66 + 2 + valueBoxWidth + 4, y, valueBoxWidth, charHeight + 2, ratingToBuy + "x", 0);
			minusButtonX = x + 66 + 2 + 2 * (valueBoxWidth + 4) + 20;
			plusButtonX = x + 66 + 2 + 2 * (valueBoxWidth + 4) + 60 + 2;
			ratingButtonsY = y;
			livesButtonsY = y + 44;
			sprites[54].setFrame(0);
			sprites[54].setPosition(minusButtonX, ratingButtonsY);
			sprites[54].paint(graphics);
			sprites[54].setFrame(1);
			sprites[54].setPosition(plusButtonX, ratingButtonsY);
			sprites[54].paint(graphics);
		}
		if (!livesMaxed) {
			if (cursor == 1) {
				graphics.setColor(1651286);
				graphics.drawRect(x - 2, y + rowOffset - 2, width + 3, charHeight + 5);
				graphics.setColor(2574443);
				graphics.fillRect(x - 1, y + rowOffset - 1, width + 2, charHeight + 4);
			}
			graphics.drawImage(images[56], x, y + rowOffset, 20);
			drawValueBox(graphics, x + 66 + 2, y + rowOffset, valueBoxWidth, charHeight + 2, lifePrice + "$", 0);
			drawValueBox(graphics, x + 66 + 2 + valueBoxWidth + 4, y + rowOffset, valueBoxWidth, charHeight + 2, livesToBuy + "x", 0);
			sprites[54].setFrame(0);
			sprites[54].setPosition(minusButtonX, livesButtonsY);
			sprites[54].paint(graphics);
			sprites[54].setFrame(1);
			sprites[54].setPosition(plusButtonX, livesButtonsY);
			sprites[54].paint(graphics);
		}
	}

	private void drawSummary(Graphics graphics, int x, int y, int width) {
		graphics.drawImage(images[58], x, y, 20);
		drawValueBox(graphics, x + width - valueBoxWidth - 2, y, valueBoxWidth, charHeight + 2, rating + "", 0);
		int tickX = x;
		for (int i = 0; i < 16; i++) {
			if (barPattern[i] == 1) {
				sprites[52].setFrame(rating / 5 >= i ? 0 : 1);
				sprites[52].setPosition(tickX, y + 18 + 4);
				sprites[52].paint(graphics);
				tickX += 13;
			} else {
				sprites[50].setFrame(rating / 5 >= i ? 0 : 1);
				sprites[50].setPosition(tickX, y + 18 + 4);
				sprites[50].paint(graphics);
				tickX += 7;
			}
		}
		int lineY = y + 18 + 6 + 8;
		graphics.setColor(0);
		graphics.drawLine(x, lineY, x + width, lineY);
		graphics.drawImage(images[48], x, lineY + 4, 20);
		drawValueBox(graphics, x + width - valueBoxWidth - 2, lineY + 4 + (28 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2,
				sumTowerPower(true) + "", 0);
		drawValueBox(graphics, x + width - valueBoxWidth - 2, lineY + 4 + 28 + (28 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2,
				sumTowerPower(false) + "", 0);
		drawValueBox(graphics, x + width - valueBoxWidth - 2, lineY + 4 + 56 + (28 - charHeight - 2) / 2 + 4, valueBoxWidth, charHeight + 2,
				powerBalance + "", 0);
		graphics.setColor(0);
		graphics.drawLine(x + 72, lineY + 4 + 56 + (28 - charHeight - 2) / 2, x + width, lineY + 4 + 56 + (28 - charHeight - 2) / 2);
	}

	private void renderPanel() {
		Graphics graphics = panelImage.getGraphics();
		graphics.setFont(font);
		switch (panelMode) {
		case 0:
		case 1:
		case 3:
		case 4:
			drawFrame(graphics);
			drawTitleBar(graphics, 12, 9, panelWidth - 18, fontHeight + 4);
			if (actionError != 0) {
				graphics.setColor(16711680);
				textWrapper.centered = true;
				textWrapper.firstLine = 0;
				textWrapper.drawLines(lines, 0, 21, (panelHeight - fontHeight) / 2, panelWidth - 36, panelHeight / 2, graphics);
				return;
			}
			drawItemDetails(graphics, 12, 9 + fontHeight + 4, panelWidth - 18);
			return;
		case 2:
			drawFrame(graphics);
			drawSupplies(graphics, 12, 13, panelWidth - 18);
			return;
		case 5:
			drawFrame(graphics);
			drawSummary(graphics, 12, 9, panelWidth - 18);
			break;
		default:
			break;
		}
	}

	private void drawShopPanel(Graphics graphics) {
		switch (panelMode) {
		case 0:
			drawPriceTag(graphics, getText("22"), itemPrice + "$", itemPrice > money);
			break;
		case 1:
			drawPriceTag(graphics, getText("21"), (nextPrice - itemPrice) + "$", nextPrice - itemPrice > money);
			break;
		case 3:
			drawPriceTag(graphics, getText("18"), "", false);
			break;
		case 4:
			drawPriceTag(graphics, getText("19"), (itemPrice / 4 * 3) + "$", false);
			break;
		default:
			break;
		}
		graphics.drawImage(panelImage, panelX, panelY, 20);
		graphics.drawImage(images[37], panelX, panelY + panelHeight - 10, 20);
		graphics.drawImage(images[39], panelX - 1, panelY - 1, 20);
	}

	private static void drawSubPanel(Graphics graphics) {
		graphics.drawImage(subPanelImage, subPanelX, panelY + subPanelOffsetY, 20);
	}

	private void drawSuppliesPanel(Graphics graphics) {
		drawPriceTag(graphics, getText("20"), (ratingToBuy + livesToBuy) + "/" + supplyLimit, false);
		graphics.drawImage(panelImage, panelX, panelY, 20);
		graphics.drawImage(images[37], panelX, panelY + panelHeight - 10, 20);
		graphics.drawImage(images[39], panelX - 1, panelY - 1, 20);
	}

	private static void drawPanelImage(Graphics graphics) {
		graphics.drawImage(panelImage, panelX, panelY, 20);
		graphics.drawImage(images[37], panelX, panelY + panelHeight - 10, 20);
		graphics.drawImage(images[39], panelX - 1, panelY - 1, 20);
	}

	private void drawPanelByMode(Graphics graphics) {
		graphics.setClip(0, topBarHeight, 360, 640 - topBarHeight);
		switch (panelMode) {
		case 0:
		case 3:
		case 4:
			drawShopPanel(graphics);
			break;
		case 1:
			// In mode 1 the sub-panel goes under the shop panel.
			drawSubPanel(graphics);
			drawShopPanel(graphics);
			break;
		case 2:
			drawSuppliesPanel(graphics);
			break;
		case 5:
			drawPanelImage(graphics);
			break;
		default:
			break;
		}
		graphics.setClip(0, topBarHeight, 360, 640 - 2 * topBarHeight);
	}

	private static void layoutDialog() {
		dialogWidth = 327;
		dialogHeight = 234;
		portraitWidth = 84;
		portraitHeight = 234;
		textIndent = 64;
		textWidth = dialogWidth - textIndent - 4;
		textHeight = dialogHeight - 36;
		// round the text area down to whole lines
		textHeight = textHeight / (fontHeight + 1) * (fontHeight + 1);
		textOffsetY = (dialogHeight - textHeight) / 2;
	}

	private void openDialog(boolean playOpenSound, boolean centered) {
		dialogCentered = centered;
		lines = null;
		System.gc();
		linesPerPage = textHeight / (fontHeight + 1);
		textWrapper.reset();
		if (!MainMidlet.useAlternateWrap) {
			lines = textWrapper.wrap(textBuffer.toString(), textWidth);
		} else {
			lines = textWrapper.wrapChars(textBuffer.toString(), textWidth);
		}
		// Page count covers every wrapped line, rounded up, as drawDialog starts page n at line
		// n * linesPerPage. For example, with 10 lines and 4 lines per page there are 3 pages.
		totalPages = lines.size() / linesPerPage + (lines.size() % linesPerPage > 0 ? 1 : 0);
		currentPage = 0;
		dialogX = -1979;
		// state 25: dialog sliding in or out
		screenState = 25;
		portraitX = -portraitWidth;
		dialogY = 640 - dialogHeight;
		portraitY = 640 - portraitHeight;
		dialogClosing = false;
		dialogBoxClosed = false;
		if (playOpenSound) {
			playSound(1, 0, 0);
		}
	}

	private void closeDialog() {
		dialogClosing = true;
		screenState = 25;
		playSound(1, 1, 0);
	}

	private void animateDialog() {
		if (screenState != 25) {
			return;
		}
		// The animation is keyed on the sentinel. While the box is hidden, the portrait slides in
		// (dialogBoxClosed false) or out (dialogBoxClosed true). Otherwise the text box slides,
		// either left while closing or right while opening.
		if (dialogX == -1979) {
			if (!dialogBoxClosed) {
				portraitX += 30;
				if (portraitX >= 0) {
					portraitX = 0;
					dialogX = -dialogWidth;
				}
				repaint();
				serviceRepaints();
				return;
			}
			portraitX -= 30;
			if (portraitX <= -portraitWidth) {
				portraitX = -portraitWidth;
				// The portrait has fully left the screen, so control goes back to the state the
				// dialog was opened from. The caller must set nextPhase before opening the
				// dialog.
				screenState = nextPhase;
			}
			bottomBarDirty = true;
		} else if (dialogClosing) {
			dialogX -= 30;
			if (dialogX <= -dialogWidth) {
				dialogX = -1979;
				// Once the box is off screen, the sentinel comes back and dialogBoxClosed is set. The
				// next ticks then slide the portrait out instead of in.
				dialogBoxClosed = true;
			}
			bottomBarDirty = true;
		} else {
			dialogX += 30;
			if (dialogX >= portraitX + portraitWidth / 3) {
				dialogX = portraitX + portraitWidth / 3;
				// state 24: dialog fully shown
				screenState = 24;
			}
		}
		repaint();
		serviceRepaints();
	}

	private void handleDialogKeys(int keyCode) {
		if (screenState != 24) {
			return;
		}
		updateKeyFlags(keyCode);
		if (upPressed) {
			if (currentPage > 0) {
				currentPage--;
			}
			resetInput();
		}
		if (downPressed) {
			if (currentPage < totalPages - 1) {
				currentPage++;
			}
			resetInput();
		}
		if (selectPressed) {
			closeDialog();
			resetInput();
		}
	}

	private boolean handleDialogPointer(int pointerX, int pointerY) {
		if (screenState == 24) {
			if (pointInRect(pointerX, pointerY, 0, dialogY, 360, dialogHeight / 4) && currentPage > 0) {
				keyPressed(KEY_NUM2);
			}
			if (pointInRect(pointerX, pointerY, 0, dialogY + dialogHeight / 4 * 3, 360, dialogHeight / 4) && currentPage < totalPages - 1) {
				keyPressed(KEY_NUM8);
			}
			if (pointInRect(pointerX, pointerY, 0, 0, 360, dialogY)) {
				keyPressed(KEY_NUM5);
			}
			return true;
		}
		return false;
	}

	private static void drawPortrait(Graphics graphics) {
		graphics.drawImage(images[36], portraitX, portraitY, 20);
	}

    /**
     * Marks every projectile slot empty with -1979. Only projKinds is cleared because every other
     * projectile array is read only for slots whose id is not -1979.
     */
    private static void clearProjectiles() {
        clearSlots(projKinds);
    }

    /**
     * Claims the first slot whose id is -1979 and drops the shot silently when all 30 slots are
     * taken. projCurrentX and projCurrentY hold the current drawn position, so both start at the
     * launch point. projDistance holds the distance travelled so far, and projSteps holds how
     * much it grows each tick.
     */
    private static void spawnProjectile(int startX, int startY, int targetX, int targetY, int kind, int damage, int step, int source, int targetUnit) {
        int index = findFreeSlot(projKinds);
        if (index != -1) {
            projStartX[index] = startX;
            projStartY[index] = startY;
            projTargetX[index] = targetX;
            projTargetY[index] = targetY;
            projDistance[index] = 0;
            projCurrentX[index] = startX;
            projCurrentY[index] = startY;
            projKinds[index] = kind;
            projSteps[index] = step;
            projDamage[index] = damage;
            projSources[index] = source;
            projTargetUnits[index] = targetUnit;
        }
    }

    private static void advanceProjectile(int slot, int progress) {
        int deltaX = projTargetX[slot] - projStartX[slot];
        int deltaY = projTargetY[slot] - projStartY[slot];
        int totalDistance = Math.abs(deltaX) > Math.abs(deltaY) ? Math.abs(deltaX) : Math.abs(deltaY);
        if (progress >= totalDistance) {
            projCurrentX[slot] = projTargetX[slot];
            projCurrentY[slot] = projTargetY[slot];
            return;
        }
        // steps along the line in 8.8 fixed point
        int stepX = ((deltaX << 8) << 8) / (totalDistance << 8);
        int stepY = ((deltaY << 8) << 8) / (totalDistance << 8);
        int x = projStartX[slot] << 8;
        int y = projStartY[slot] << 8;
        // Adds the step progress times; progress is always below totalDistance here.
        for (int i = 1; i <= progress; i++) {
            x += stepX;
            y += stepY;
        }
        projCurrentX[slot] = x >> 8;
        projCurrentY[slot] = y >> 8;
    }

    /**
     * Runs once per tick for every live projectile. On arrival it applies damage to unit
     * projTargetUnits and frees the slot. Otherwise it re-aims homing kinds, emits trail effects and
     * advances the shot.
     */
    private void updateProjectiles() {
        for (int slot = 0; slot < 30; slot++) {
            if (projKinds[slot] != -1979) {
                if (projCurrentX[slot] == projTargetX[slot] && projCurrentY[slot] == projTargetY[slot]) {
                    damageUnit(projTargetUnits[slot], projKinds[slot], projDamage[slot]);
                    // Kind 5 also hits every other unit found in the box mirrored around the
                    // launch point. The search runs from unit 0, each time one index past the last
                    // one found, and skips the target already hit, so no unit is hit twice; the
                    // loop ends when findUnit returns -1.
                    if (projKinds[slot] == 5) {
                        int hitUnit = -1;
                        while (true) {
                            hitUnit = findUnit(projStartX[slot] - (projTargetX[slot] - projStartX[slot]), projStartY[slot] - (projTargetY[slot] - projStartY[slot]), projStartX[slot] + (projTargetX[slot] - projStartX[slot]), projStartY[slot] + (projTargetY[slot] - projStartY[slot]), 3, hitUnit + 1);
                            if (hitUnit == -1) {
                                break;
                            }
                            if (hitUnit != projTargetUnits[slot]) {
                                damageUnit(hitUnit, projKinds[slot], projDamage[slot]);
                            }
                        }
                    }
                    projKinds[slot] = -1979;
                } else {
                    if ((projKinds[slot] == 2 || projKinds[slot] == 3 || projKinds[slot] == 4) && unitX[projTargetUnits[slot]] != -1979) {
                        projTargetX[slot] = unitX[projTargetUnits[slot]] + (unitW[projTargetUnits[slot]] / 2);
                        projTargetY[slot] = unitY[projTargetUnits[slot]] + (unitH[projTargetUnits[slot]] / 2);
                        if (projKinds[slot] != 4) {
                            int particleVx = (randomBelow(3) * 4) * (projStartX[slot] - projCurrentX[slot] > 0 ? projSteps[slot] : -projSteps[slot]);
                            int particleVy = (randomBelow(3) * 4) * (projStartY[slot] - projCurrentY[slot] > 0 ? projSteps[slot] : -projSteps[slot]);
                            spawnParticle(projCurrentX[slot], projCurrentY[slot], particleVx, particleVy, particleVx <= 0 ? -1 : 1, particleVy <= 0 ? -1 : 1, 2 + randomBelow(1), 16759127);
                        }
                    }
                    if (projKinds[slot] == 5 && projCurrentX[slot] - projStartX[slot] > 20) {
                        spawnArc(projStartX[slot], projStartY[slot], projCurrentX[slot] - projStartX[slot], projCurrentY[slot] - projStartY[slot], 0, 360, 65535, 3, true);
                    }
                    if (projKinds[slot] == 4 && unitX[projTargetUnits[slot]] == -1979) {
                        projKinds[slot] = -1979;
                    }
                    projDistance[slot] = projDistance[slot] + projSteps[slot];
                    if (projKinds[slot] != 4) {
                        advanceProjectile(slot, projDistance[slot]);
                    }
                    if (projKinds[slot] == 4 && projDistance[slot] >= 15) {
                        projCurrentX[slot] = projTargetX[slot];
                        projCurrentY[slot] = projTargetY[slot];
                    }
                }
            }
        }
    }

    private static void drawProjectiles(Graphics graphics) {
        for (int slot = 0; slot < 30; slot++) {
            switch (projKinds[slot]) {
                case 1:
                    int offsetX = 0;
                    int offsetY = 0;
                    if (projCurrentX[slot] > projStartX[slot]) {
                        if (projCurrentY[slot] > projStartY[slot]) {
                            offsetX = 42;
                            offsetY = 30;
                        } else {
                            if (towerLevels[projSources[slot]] == 2) {
                                offsetX = 46;
                                offsetY = 8;
                            } else {
                                offsetX = 52;
                                offsetY = 14;
                            }
                        }
                    } else if (projCurrentY[slot] > projStartY[slot]) {
                        offsetX = 18;
                        offsetY = 30;
                    } else {
                        if (towerLevels[projSources[slot]] == 2) {
                            offsetX = 4;
                            offsetY = 10;
                        } else {
                            offsetX = 10;
                            offsetY = 10;
                        }
                    }
                    if (overlapsView(spriteX[projSources[slot]] + offsetX, spriteY[projSources[slot]] + offsetY, 12, 14)) {
                        // The frame cycles 0..2 with ticks travelled. projSteps must be non-zero
                        // here, or this division throws.
                        sprites[20].setFrame((projDistance[slot] / projSteps[slot]) % 3);
                        sprites[20].setPosition((spriteX[projSources[slot]] - scrollX) + offsetX, ((spriteY[projSources[slot]] - scrollY) + topBarHeight) + offsetY);
                        sprites[20].paint(graphics);
                    }
                    break;
                case 2:
                    if (overlapsView(projCurrentX[slot] - 7, projCurrentY[slot] - 7, 14, 14)) {
                        sprites[1].setFrame(towerLevels[projSources[slot]]);
                        sprites[1].setPosition(projCurrentX[slot] - scrollX - 7, ((projCurrentY[slot] - scrollY) + topBarHeight) - 7);
                        sprites[1].paint(graphics);
                    }
                    break;
                case 3:
                    if (overlapsView(projCurrentX[slot] - 7, projCurrentY[slot] - 7, 14, 14)) {
                        sprites[9].setFrame(towerLevels[projSources[slot]]);
                        // This sprite sits 7 pixels down, unlike kind 2, which moves up 7. The two
                        // kinds therefore do not share the same vertical anchor.
                        sprites[9].setPosition(projCurrentX[slot] - scrollX - 7, ((projCurrentY[slot] - scrollY) + topBarHeight) + 7);
                        sprites[9].paint(graphics);
                    }
                    break;
                case 4:
                    for (int i = 0; i <= towerLevels[projSources[slot]]; i++) {
                        drawSketchLine(graphics, 8, projStartX[slot] - scrollX, (projStartY[slot] - scrollY) + topBarHeight, projTargetX[slot] - scrollX, (projTargetY[slot] - scrollY) + topBarHeight, 16759127, 16777215);
                    }
                    break;
            }
        }
    }

    private static void resetParticles() {
        clearSlots(particleX);
        clearObjects(particleImages);
        collectGarbage();
    }

    /**
     * Fills the highest free slot and returns its index, or -1 when all 200 slots are busy.
     * accelX and accelY are added to the velocity every tick. particleTicksLeft starts at 3 if
     * randomBelow(1) returns 0.
     */
    private static int spawnParticle(int x, int y, int velocityX, int velocityY, int accelX, int accelY, int size, int color) {
        for (int slot = particleX.length - 1; slot >= 0; slot--) {
            if (particleX[slot] == -1979) {
                particleX[slot] = x;
                particleY[slot] = y;
                particleVelocityX[slot] = velocityX;
                particleVelocityY[slot] = velocityY;
                particleAccelX[slot] = accelX;
                particleAccelY[slot] = accelY;
                particleSize[slot] = size;
                particleColor[slot] = color;
                particleTicksLeft[slot] = 3 + randomBelow(1);
                particleImages[slot] = null;
                return slot;
            }
        }
        return -1;
    }

    private static void updateParticles() {
        for (int slot = particleX.length - 1; slot >= 0; slot--) {
            if (particleX[slot] != -1979) {
                if (particleTicksLeft[slot] <= 0) {
                    particleX[slot] = -1979;
                } else {
                    particleTicksLeft[slot] = particleTicksLeft[slot] - 1;
                    particleX[slot] = particleX[slot] + (particleVelocityX[slot] / 10);
                    particleY[slot] = particleY[slot] + (particleVelocityY[slot] / 10);
                    particleVelocityX[slot] = particleVelocityX[slot] + particleAccelX[slot];
                    particleVelocityY[slot] = particleVelocityY[slot] + particleAccelY[slot];
                }
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        for (int slot = particleX.length - 1; slot >= 0; slot--) {
            if (particleX[slot] != -1979) {
                if (particleImages[slot] != null) {
                    graphics.drawImage(particleImages[slot], particleX[slot], particleY[slot], 3);
                } else {
                    graphics.setColor(particleColor[slot]);
                    graphics.fillRect(particleX[slot] - scrollX - (particleSize[slot] / 2), (particleY[slot] - scrollY) + topBarHeight - (particleSize[slot] / 2), particleSize[slot], particleSize[slot]);
                }
            }
        }
    }

    /**
     * Frees every arc slot. arcX holds the arc's x and -1979 means free.
     */
    private static void resetArcs() {
        clearSlots(arcX);
        collectGarbage();
    }

    /**
     * Stores an arc ellipse centred on x,y with radii radiusX and radiusY, from startAngle over
     * sweep degrees. It returns the slot index, or -1 when none is free. The owner and the
     * rotate and blink timers start at -1979; setArcTiming starts the rotation and setArcOwner
     * tags the owner. lifespan counts down only while the visible flag is set.
     */
    private static int spawnArc(int x, int y, int radiusX, int radiusY, int startAngle, int sweep, int color, int lifespan, boolean visible) {
        for (int slot = arcX.length - 1; slot >= 0; slot--) {
            if (arcX[slot] == -1979) {
                arcX[slot] = x;
                arcY[slot] = y;
                arcRadiusX[slot] = radiusX;
                arcRadiusY[slot] = radiusY;
                arcStartAngle[slot] = startAngle;
                arcSweep[slot] = sweep;
                arcColor[slot] = color;
                arcTicksLeft[slot] = lifespan;
                arcVisible[slot] = visible;
                arcOwner[slot] = -1979;
                arcRotateTimer[slot] = -1979;
                arcBlinkTimer[slot] = -1979;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Enables periodic rotation: every duration ticks the start angle advances by angleStep
     * degrees, or is re-randomised when angleStep is 0. The blink timer arcBlinkTimer is left
     * disabled.
     */
    private static void setArcTiming(int slot, int duration, int angleStep) {
        arcRotatePeriod[slot] = duration;
        arcBlinkOffTicks[slot] = arcRotatePeriod[slot];
        arcRotateStep[slot] = angleStep;
        arcRotateTimer[slot] = arcRotatePeriod[slot];
    }

    private static void updateArcs() {
        for (int slot = arcX.length - 1; slot >= 0; slot--) {
            if (arcX[slot] != -1979) {
                if (arcTicksLeft[slot] != -1979) {
                    if (arcTicksLeft[slot] <= 0) {
                        arcX[slot] = -1979;
                        continue;
                    }
                    if (arcVisible[slot]) {
                        arcTicksLeft[slot] = arcTicksLeft[slot] - 1;
                    }
                }
                if (arcBlinkTimer[slot] != -1979) {
                    arcBlinkTimer[slot] = arcBlinkTimer[slot] - 1;
                    if (arcBlinkTimer[slot] <= 0) {
                        arcVisible[slot] = !arcVisible[slot];
                        // Blinking alternates visible for arcBlinkOnTicks ticks and hidden for
                        // arcBlinkOffTicks ticks.
                        arcBlinkTimer[slot] = arcVisible[slot] ? arcBlinkOnTicks[slot] : arcBlinkOffTicks[slot];
                    }
                }
                if (arcRotateTimer[slot] != -1979) {
                    arcRotateTimer[slot] = arcRotateTimer[slot] - 1;
                    if (arcRotateTimer[slot] <= 0) {
                        arcStartAngle[slot] = arcRotateStep[slot] == 0 ? randomBelow(360) : (arcStartAngle[slot] + arcRotateStep[slot]) % 360;
                        arcRotateTimer[slot] = arcRotatePeriod[slot];
                    }
                }
            }
        }
    }

    private static void drawArcs(Graphics graphics) {
        for (int slot = arcX.length - 1; slot >= 0; slot--) {
            if (arcX[slot] != -1979 && arcVisible[slot]) {
                graphics.setColor(arcColor[slot]);
                graphics.drawArc((arcX[slot] - arcRadiusX[slot]) - scrollX, ((arcY[slot] - arcRadiusY[slot]) - scrollY) + topBarHeight, arcRadiusX[slot] * 2, arcRadiusY[slot] * 2, arcStartAngle[slot], arcSweep[slot]);
            }
        }
    }

    private static void setArcOwner(int owner, int slot) {
        arcOwner[slot] = owner;
    }

    /**
     * Frees every arc tagged with this owner. Arcs never tagged hold -1979, so an owner of -1979
     * would free them all.
     */
    private static void clearArcsByOwner(int owner) {
        for (int slot = arcX.length - 1; slot >= 0; slot--) {
            if (arcOwner[slot] == owner) {
                arcX[slot] = -1979;
            }
        }
    }

    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        textWrapper = new TextWrapper();
        textWrapper.setFont(Font.getFont(0, 0, 8));
        cursorIndex = 0;
        optionsIndex = 0;
        resetSettings();
        loadSettings();
        menuItems = new Vector();
        menuItems.addElement(lookupText("38"));
        menuItems.addElement(lookupText("37"));
        menuItems.addElement(lookupText("41"));
        menuItems.addElement(lookupText("39"));
        menuItems.addElement(lookupText("42"));
        menuItems.addElement(lookupText("43"));
        pauseMenuItems = new Vector();
        pauseMenuItems.addElement(lookupText("38"));
        pauseMenuItems.addElement(lookupText("44"));
        pauseMenuItems.addElement(lookupText("39"));
        pauseMenuItems.addElement(lookupText("45"));
        initScores();
        loadScores();
        screenState = 20;
    }

    public final void showNotify() {
        repaint();
        // MicroEmulator notifies before the canvas is current, when there is nothing to service.
        if (Display.getDisplay(MainMidlet.instance).getCurrent() != null) {
            serviceRepaints();
        }
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    public final void hideNotify() {
        if (screenState == 6) {
            topBarDirty = true;
            bottomBarDirty = true;
            openPauseMenu();
        }
    }

    private void startNewGame() {
        restartLevel();
        nextPhase = 6;
    }

    private void restartLevel() {
        stopMusic();
        waveNumber = 0;
        score = 0;
        unlockMessagePending = false;
        topBarDirty = true;
        bottomBarDirty = true;
        startLevel();
    }

    private void startLevel() {
        System.gc();
        resetAllState();
        screenState = 14;
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    private void openMainMenu() {
        saveAvailable = hasSave();
        if (cursorIndex == 0 && !saveAvailable) {
            cursorIndex = 1;
        }
        playMenuMusic();
        beginFadeIn();
        nextPhase = 3;
        repaint();
        serviceRepaints();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Remembers where to return after pause. States 21 and 23 map back to 8 when panelMode is 2,
     * otherwise to 6. The order of these checks matters.
     */
    private void openPauseMenu() {
        cursorIndex = 0;
        resumeState = screenState;
        if ((resumeState == 21 || resumeState == 23) && panelMode == 2) {
            resumeState = 8;
        }
        if (resumeState == 21 || resumeState == 23) {
            resumeState = 6;
        }
        beginFadeIn();
        nextPhase = 18;
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    private static void clearObjects(Object[] slots) {
        for (int slot = 0; slot < slots.length; slot++) {
            slots[slot] = null;
        }
    }

    // -1979 marks an empty slot
    private static void clearSlots(int[] slots) {
        for (int slot = 0; slot < slots.length; slot++) {
            slots[slot] = -1979;
        }
    }

    private static int countActive(int[] values) {
        int count = 0;
        for (int i : values) {
            if (i != -1979) {
                count++;
            }
        }
        return count;
    }

    private static void swapSlots(int[] values, int slotA, int slotB) {
        int temp = values[slotA];
        values[slotA] = values[slotB];
        values[slotB] = temp;
    }

    private static void compactSlots(int[] values) {
        int writeIndex = 0;
        for (int readIndex = 0; readIndex < values.length; readIndex++) {
            if (values[readIndex] != -1979) {
                if (writeIndex != readIndex) {
                    values[writeIndex] = values[readIndex];
                    values[readIndex] = -1979;
                }
                writeIndex++;
            }
        }
    }

    private static int findFreeSlot(int[] values) {
        for (int slot = 0; slot < values.length; slot++) {
            if (values[slot] == -1979) {
                return slot;
            }
        }
        return -1;
    }

    private void reloadLevel() {
        resetParticles();
        resetArcs();
        clearSlots(pathX);
        loadLevel(levelIndex);
    }

    /**
     * Order matters: reloadLevel calls loadLevel with the current levelIndex before layout and
     * counters are rebuilt.
     */
    private void resetAllState() {
        pendingEvent = -1979;
        resetWaves();
        resetUnits();
        reloadLevel();
        resetTowers();
        resetCamera();
        clearEffects();
        layoutPanel();
        layoutDialog();
        clearProjectiles();
        resetCounters();
        topBarDirty = true;
        bottomBarDirty = true;
    }

    private static void beginFadeIn() {
        bottomInset = -50;
        pickerShown = false;
        screenState = 4;
    }

    private String loadLevelEndText() {
        String path = null;
        switch (levelIndex) {
            case 0:
                path = "/6.d";
                break;
            case 1:
                path = "/8.d";
                break;
            case 2:
                path = "/10.d";
                break;
            case 3:
                path = "/12.d";
                break;
        }
        if (path != null) {
            loadText(path);
        }
        return path;
    }

    private String loadEventText(int eventId) {
        String path = null;
        switch (levelIndex) {
            case 0:
                switch (eventId) {
                    case 0:
                        path = "/1-t.d";
                        break;
                    case 20:
                        path = "/3.d";
                        break;
                    case 22:
                        path = "/4.d";
                        break;
                    case 36:
                        path = "/5.d";
                        break;
                }
                break;
            case 1:
                switch (eventId) {
                    case 0:
                        path = "/7.d";
                        break;
                    case 24:
                        path = "/3.d";
                        break;
                    case 27:
                        path = "/4.d";
                        break;
                }
                break;
            case 2:
                switch (eventId) {
                    case 0:
                        path = "/9.d";
                        break;
                    case 19:
                        path = "/3.d";
                        break;
                    case 22:
                        path = "/4.d";
                        break;
                }
                break;
            case 3:
                switch (eventId) {
                    case 0:
                        path = "/11.d";
                        break;
                    case 18:
                        path = "/3.d";
                        break;
                    case 20:
                        path = "/4.d";
                        break;
                }
        }
        if (path != null) {
            loadText(path);
        }
        return path;
    }

    /**
     * lives at or below 0 ends the run. When no units are left, loadNextWave returns -1 when
     * the level is finished (state 7 for the next level, or 15 after level 3), non-zero to start
     * a wave with an intro, and 0 for the level's first wave, which has no wave intro.
     */
    private void checkLevelProgress() {
        boolean centered;
        if (lives <= 0) {
            nextPhase = 16;
            loadText("13.d");
            playGameOverMusic();
            openDialog(false, false);
        } else if (countActive(unitX) == 0 && countRemainingUnits() == 0) {
            resetCounters();
            supplyLimit = countActive(pathX) - hudX;
            int wave = loadNextWave();
            if (wave == -1) {
                nextPhase = levelIndex < 3 ? 7 : 15;
                loadLevelEndText();
                playLevelCompleteMusic();
                openDialog(false, false);
            } else if (wave != 0) {
                clearProjectiles();
                centered = false;
                if (levelIndex == 0 && waveNumber == 0) {
                    loadText("2-t.d");
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(lookupText("58").toLowerCase());
                    centered = true;
                }
                // Skips straight to play when supplyLimit is used up or thresholds are met.
                // Otherwise it goes to state 8 first.
                if (supplyLimit <= 0 || (rating >= 75 && lives >= 100)) {
                    nextPhase = 6;
                } else {
                    nextPhase = 8;
                }
                waveNumber++;
                resumeState = nextPhase;
                pendingEvent = wave;
                openDialog(true, centered);
                saveGame();
                topBarDirty = true;
                bottomBarDirty = true;
                return;
            } else {
                saveGame();
                pendingEvent = wave;
            }
        }
    }

    private void finishGame() {
        switch (screenState) {
            case 15:
            case 16:
                deleteSave();
                createHighScoreScreen();
                if (highScoreScreen.isHighScore(score)) {
                    highScoreScreen.insertScore(score);
                    Display.getDisplay(MainMidlet.instance).setCurrent(highScoreScreen);
                    highScoreScreen.refreshView();
                    Thread.yield();
                } else {
                    highScoreScreen = null;
                    collectGarbage();
                }
                openMainMenu();
                cursorIndex = saveAvailable ? 0 : 1;
                return;
            default:
                return;
        }
    }

    private void updateCurrentState() {
        switch (screenState) {
            case 6:
                if (pendingEvent != -1979) {
                    if (loadEventText(pendingEvent) != null) {
                        pendingEvent = -1979;
                        nextPhase = 6;
                        openDialog(true, false);
                        return;
                    }
                    pendingEvent = -1979;
                } else if (unlockMessagePending) {
                    textBuffer.setLength(0);
                    textBuffer.append(lookupText("4"));
                    unlockMessagePending = false;
                    nextPhase = 6;
                    openDialog(true, true);
                }
                updateMapCursor();
                updateSprites();
                checkLevelProgress();
                updateUnits();
                updateProjectiles();
                updateEffects();
                updateParticles();
                updateArcs();
                return;
            case 7:
                levelIndex++;
                // maxUnlockedLevel records the highest unlocked level and is saved only when it grows.
                if (maxUnlockedLevel < levelIndex) {
                    maxUnlockedLevel = levelIndex;
                    saveSettings();
                }
                waveNumber = 0;
                nextPhase = 6;
                startLevel();
                return;
            case 8:
                initPrices();
                openPanel(2);
                return;
            case 22:
            case 23:
                updateTransition();
                return;
            case 25:
                animateDialog();
                return;
            default:
                return;
        }
    }

    /**
     * The inset moves by 5 per tick in the current direction. Reaching 10 or -75 flips direction
     * and enters nextPhase. Phase 11 opens the high-score screen and is replaced by 0.
     */
    private void updateFade() {
        if (!pickerShown) {
            bottomInset += 5;
            bottomBarDirty = true;
            if (bottomInset >= 10) {
                pickerShown = true;
                screenState = nextPhase;
            }
        } else {
            bottomInset -= 5;
            bottomBarDirty = true;
            if (bottomInset <= -75) {
                pickerShown = false;
                screenState = nextPhase;
            }
        }
        if (screenState == 11) {
            screenState = 0;
            createHighScoreScreen();
            Display.getDisplay(MainMidlet.instance).setCurrent(highScoreScreen);
            highScoreScreen.refreshView();
            Thread.yield();
        }
    }

    /**
     * "Continue": the saved game replaces the state that resetAllState would build, and state 14
     * resumes it at the phase the save was made in.
     */
    private void continueGame() {
        System.gc();
        loadGame();
        screenState = 14;
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    // Money in (bounties, refunds) and out (negative prices); callers check the funds first.
    private static void addMoney(int amount) {
        money += amount;
        topBarDirty = true;
    }

    /**
     * One record of the level file is one wave: count units of one kind and category, with their
     * health, speed and bounty. The bounty shares waveHealthBounty with the health, above its 16 bits.
     */
    private static void storeWave(char count, char health, byte kind, byte category, byte speed, byte bounty) {
        int slot = findFreeSlot(waveHealthBounty);
        if (slot == -1) {
            return;
        }
        waveHealthBounty[slot] = bounty << 16 | health;
        waveKind[slot] = kind;
        waveUnitCount[slot] = (byte) count;
        waveCategory[slot] = category;
        waveSpeed[slot] = speed;
    }

    // Each level starts with an empty wave table and the starting money, lives, rating and power.
    private static void resetWaves() {
        clearSlots(waveHealthBounty);
        wavesStarted = 0;
        money = 100;
        lives = 20;
        rating = 0;
        powerBalance = 0;
    }

    private static void resetUnits() {
        clearSlots(unitX);
        clearObjects(unitSprites);
        unitsToSpawn = 0;
        spawnTimer = 0;
    }

    private static void resetCamera() {
        selectionX = 0;
        selectionY = 0;
        scrollX = 0;
        scrollY = 0;
        keyMask = 0;
    }

    // Units of the current wave that have not entered the map yet.
    private static int countRemainingUnits() {
        return unitsToSpawn;
    }

    /**
     * Queues the units of the next wave. Returns -1 when the level has no wave left, otherwise the
     * wave's number: 0 for the first wave of the level.
     */
    private static int loadNextWave() {
        if (wavesStarted >= countActive(waveHealthBounty)) {
            return -1;
        }
        unitsToSpawn = waveUnitCount[wavesStarted];
        spawnTimer = 0;
        wavesStarted++;
        return wavesStarted - 1;
    }

    /**
     * The first live unit from start whose centre lies in the box and whose category (1 ground,
     * 2 air) is in the 2-bit categoryMask; -1 when there is none.
     */
    private static int findUnit(int x1, int y1, int x2, int y2, int categoryMask, int start) {
        for (int unit = start; unit < 40; unit++) {
            if (unitX[unit] != -1979 && (unitCategory[unit] & categoryMask) != 0) {
                int centerX = unitX[unit] + unitW[unit] / 2;
                int centerY = unitY[unit] + unitH[unit] / 2;
                if (centerX >= x1 && centerX <= x2 && centerY >= y1 && centerY <= y2) {
                    return unit;
                }
            }
        }
        return -1;
    }

    /**
     * A shot that lands after its unit is gone does nothing. A unit whose health runs out pays its
     * bounty, adds its full health to the score and leaves an explosion.
     */
    private void damageUnit(int unit, int kind, int damage) {
        if (unitX[unit] == -1979) {
            return;
        }
        unitHealth[unit] -= damage;
        if (unitHealth[unit] <= 0) {
            spawnEffect(1, unitX[unit] + unitW[unit] / 2 - 20, unitY[unit] + unitH[unit] / 2 - 17, 0, 4);
            addMoney(unitBounty[unit]);
            score += unitMaxHealth[unit];
            bottomBarDirty = true;
            unitX[unit] = -1979;
            playSound(0, 2, 0);
        }
    }

    /**
     * Moves the 80x80 selection one 40-pixel cell per direction key press (keyMask: 2 up, 4 left,
     * 32 right, 64 down) and scrolls the view to keep it shown. Select opens the panel of the
     * tower under the cursor, or the build panel where its 2x2 cells hold no path and no tower.
     */
    private void updateMapCursor() {
        if ((keyMask & 102) != 0) {
            if ((keyMask & 2) != 0) {
                selectionY -= 40;
            }
            if ((keyMask & 64) != 0) {
                selectionY += 40;
            }
            if ((keyMask & 4) != 0) {
                selectionX -= 40;
            }
            if ((keyMask & 32) != 0) {
                selectionX += 40;
            }
            keyMask &= ~102;
            selectionX = Math.max(0, Math.min(selectionX, mapWidthPx - 80));
            selectionY = Math.max(0, Math.min(selectionY, mapHeightPx - 80));
            if (selectionX < scrollX) {
                scrollX = selectionX;
            }
            if (selectionX + 80 > scrollX + 360) {
                scrollX = selectionX + 80 - 360;
            }
            if (selectionY < scrollY) {
                scrollY = selectionY;
            }
            if (selectionY + 80 > scrollY + 640 - 2 * topBarHeight) {
                scrollY = selectionY + 80 - 640 + 2 * topBarHeight;
            }
            selectTower(findSpriteAt(selectionX, selectionY));
        }
        if (keyMask >= 256) {
            keyMask &= 255;
            if (selectedTower != -1979) {
                openPanel(3);
            } else if (!regionHasCell(selectionX / 40, selectionY / 40, 2, 2, (byte) 1) && !regionHasCell(selectionX / 40, selectionY / 40, 2, 2, (byte) 2)) {
                openPanel(0);
            }
        }
    }

    /**
     * Lets the queued units in one at a time at the first path point, one cell apart, and walks
     * every live unit towards its next point (positions in tenths of a pixel). A unit that passes
     * the last point costs a life.
     */
    private void updateUnits() {
        if (unitsToSpawn > 0 && --spawnTimer <= 0) {
            int unit = findFreeSlot(unitX);
            if (unit != -1) {
                int wave = wavesStarted - 1;
                unitKind[unit] = waveKind[wave];
                unitCategory[unit] = waveCategory[wave];
                unitSpeed[unit] = waveSpeed[wave];
                unitBounty[unit] = (byte) (waveHealthBounty[wave] >> 16);
                unitHealth[unit] = waveHealthBounty[wave] & 65535;
                unitMaxHealth[unit] = unitHealth[unit];
                unitWaypoint[unit] = 1;
                unitDirection[unit] = 0;
                setUnitSprite(unit);
                measureUnit(unit);
                unitX[unit] = pathX[0] - unitW[unit] / 2;
                unitY[unit] = pathY[0] - unitH[unit] / 2;
                unitXTenths[unit] = unitX[unit] * 10;
                unitYTenths[unit] = unitY[unit] * 10;
                unitsToSpawn--;
                spawnTimer = 400 / unitSpeed[unit];
            }
        }
        for (int unit = 0; unit < 40; unit++) {
            if (unitX[unit] == -1979) {
                continue;
            }
            int point = unitWaypoint[unit];
            if (point >= countActive(pathX)) {
                unitX[unit] = -1979;
                lives--;
                topBarDirty = true;
                continue;
            }
            int deltaX = (pathX[point] - unitW[unit] / 2) * 10 - unitXTenths[unit];
            int deltaY = (pathY[point] - unitH[unit] / 2) * 10 - unitYTenths[unit];
            int step = unitSpeed[unit];
            unitXTenths[unit] += Math.max(-step, Math.min(step, deltaX));
            unitYTenths[unit] += Math.max(-step, Math.min(step, deltaY));
            // Frames: 0 right, 1 down, 2 left, 3 up.
            if (Math.abs(deltaX) >= Math.abs(deltaY)) {
                unitDirection[unit] = (byte) (deltaX >= 0 ? 0 : 2);
            } else {
                unitDirection[unit] = (byte) (deltaY >= 0 ? 1 : 3);
            }
            if (Math.abs(deltaX) <= step && Math.abs(deltaY) <= step) {
                unitWaypoint[unit]++;
            }
            unitX[unit] = unitXTenths[unit] / 10;
            unitY[unit] = unitYTenths[unit] / 10;
        }
    }

    // Unit kinds 0 to 7 use the sheets 11, 13 ... 25.
    private static void setUnitSprite(int unit) {
        unitSprites[unit] = sprites[11 + 2 * unitKind[unit]];
    }

    private static void measureUnit(int unit) {
        unitW[unit] = unitSprites[unit].getWidth();
        unitH[unit] = unitSprites[unit].getHeight();
    }

    // A loaded tower takes its place in the draw order, sorted by y as insertDrawOrder keeps it.
    private static void resortDrawOrder(int slot) {
        removeDrawOrder(slot);
        insertDrawOrder(slot);
    }

    /**
     * The story dialog of states 24 and 25: the box (once the portrait is in) with the current
     * page of lines, page arrows when there are several pages, and the portrait over its left end.
     */
    private void drawDialog(Graphics graphics) {
        graphics.setClip(0, 0, 360, 640);
        if (dialogX != -1979) {
            graphics.setColor(4877712);
            graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
            graphics.setColor(0);
            graphics.drawRect(dialogX, dialogY, dialogWidth, dialogHeight);
            graphics.setColor(16777215);
            textWrapper.centered = dialogCentered;
            textWrapper.drawLines(lines, currentPage * linesPerPage, dialogX + textIndent, dialogY + textOffsetY, textWidth, textHeight, graphics);
            if (totalPages > 1) {
                sprites[51].setFrame(1);
                sprites[51].setPosition(dialogX + (dialogWidth - sprites[51].getWidth()) / 2, dialogY + 2);
                sprites[51].paint(graphics);
                sprites[51].setFrame(0);
                sprites[51].setPosition(dialogX + (dialogWidth - sprites[51].getWidth()) / 2, dialogY + dialogHeight - sprites[51].getHeight() - 2);
                sprites[51].paint(graphics);
            }
        }
        drawPortrait(graphics);
    }

    // The units, under the towers.
    private static void drawUnits(Graphics graphics) {
        for (int unit = 0; unit < 40; unit++) {
            if (unitX[unit] != -1979 && overlapsView(unitX[unit], unitY[unit], unitW[unit], unitH[unit])) {
                unitSprites[unit].setFrame(unitDirection[unit] % unitSprites[unit].getRawFrameCount());
                unitSprites[unit].setPosition(unitX[unit] - scrollX, unitY[unit] - scrollY + topBarHeight);
                unitSprites[unit].paint(graphics);
            }
        }
    }

    // A bar over each live unit: green for the health left, red for the rest.
    private static void drawHealthBars(Graphics graphics) {
        for (int unit = 0; unit < 40; unit++) {
            if (unitX[unit] != -1979 && overlapsView(unitX[unit], unitY[unit], unitW[unit], unitH[unit])) {
                int x = unitX[unit] - scrollX;
                int y = unitY[unit] - scrollY + topBarHeight - 4;
                int healthWidth = unitW[unit] * unitHealth[unit] / unitMaxHealth[unit];
                graphics.setColor(16711680);
                graphics.fillRect(x, y, unitW[unit], 3);
                graphics.setColor(65280);
                graphics.fillRect(x, y, healthWidth, 3);
            }
        }
    }

    private static void drawWorldEffects(Graphics graphics) {
        drawEffects(graphics);
        drawParticles(graphics);
        drawArcs(graphics);
    }

    // The 80x80 selection cursor, in play only.
    private void drawMapCursor(Graphics graphics) {
        if (screenState != 6) {
            return;
        }
        graphics.setClip(0, topBarHeight, 360, 640 - 2 * topBarHeight);
        sprites[60].setFrame(0);
        sprites[60].setPosition(selectionX - scrollX, selectionY - scrollY + topBarHeight);
        sprites[60].paint(graphics);
    }

    // The 40x36 button in the bottom-left corner that opens the summary panel (panel mode 5).
    private static void drawCornerButton(Graphics graphics) {
        graphics.setClip(0, 604, 40, 36);
        graphics.drawImage(images[33], 0, 604, 20);
    }

    // The button's icon, lit while the summary panel is open.
    private static void drawCornerButtonIcon(Graphics graphics) {
        graphics.setClip(0, 604, 40, 36);
        sprites[35].setFrame(screenState != 6 && panelMode == 5 ? 1 : 0);
        sprites[35].setPosition((40 - sprites[35].getWidth()) / 2, 604 + (36 - sprites[35].getHeight()) / 2);
        sprites[35].paint(graphics);
    }
}
