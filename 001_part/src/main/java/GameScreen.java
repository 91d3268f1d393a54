import java.io.DataInputStream;
import java.io.InputStream;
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
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   public static Image titleImage;

   public static final StringBuffer textBuffer = new StringBuffer();
   
   public static final StringBuffer buf2 = new StringBuffer();
   
   public static Image[] images = new Image[61];
   public static Sprite[] sprites = null;
   public int imageCount = 0;
   public int imageIndex = 0;
   public static int charWidth;
   public static int cameraY3;
   public Hashtable cache = new Hashtable();
   public static Font font = Font.getFont(0, 0, 8);
   public static int fontHeight = font.getHeight();
   
   public static int currentScreen;
   public static int nextPhase;
   public static int extraCounter;
   public static int frameDelay = 3000;
   private static long lastFrameTime = 0L;
   public static int bestDistance = 9999;
   public static int keyMask = 0;
   public static boolean keysActive = false;
   public static int lastKeyCode = 0;
   public static boolean backPressed;
   public static boolean gameOver;
   public static boolean selectPressed;
   public static boolean upPressed;
   public static boolean downPressed;
   public static boolean leftPressed;
   public static boolean rightPressed;
   public static boolean exitHeld;
   public int gridX;
   public int cursorSlot;
   public int marginLeft = 0;
   
   public int keyRepeat = 0;
   public Image backBuffer = null;
   
   public int panelX;
   public int panelY;
   public int cursorIndex2;
   public int screenWidth = 360;
   public static RecordStore recordStore = null;
   public static RecordStore backupStore = null;
   public Vector entityList = new Vector();
   public Vector effectList = new Vector();
   
   public static final Random random = new Random();
   
   public static boolean sfxEnabled;
   
   public static byte sfxVolume;

   private int blinkTimer = 0;
   
   private Player[] players = new Player[2];
   private String[] playerFiles = new String[2];
   private boolean[] playerActive = new boolean[2];
   
   public static boolean musicEnabled;
   
   public static byte musicVolume;

   private Player currentPlayer = null;
   
   public static boolean vibrationEnabled;
   
   public LevelData levelData = null;
   
   public int margin = 5;
   public int innerWidth = 360 - 2 * margin;
   public static int levelTotal;
   public static int hoverIndex;
   public static byte[][] map = null;
   public LayerManager layerManager;
   public TiledLayer mapLayer;
   
   public static int[] projectileX = new int[50];
   public static int[] itemCosts = new int[50];
   public static int[] projectileType = new int[50];
   public static int[] itemCounts = new int[50];
   public static int[] itemSlots = new int[50];
   public static int frameIndex = 0;
   public static int gameTicks;
   public static int coins;
   public static int levelNumber;
   public static int coinCount;
   public static int ammo;
   public static int[] spriteX = new int[200];
   public static int[] spriteY = new int[200];
   public static int[] spriteW = new int[200];
   public static int[] spriteH = new int[200];
   public static int[] spriteFrame = new int[200];
   public static int[] slotScores = new int[200];
   public static int[] slotLevels = new int[200];
   public static int[] spriteRadius = new int[200];
   public static int[] spriteDamage = new int[200];
   public static int[] spriteRate = new int[200];
   public static int[] spriteTimer = new int[200];
   public static int[] spriteTarget = new int[200];
   public static int[] towerKills = new int[200];
   public static int[] spriteRange = new int[200];
   public static int[] spriteDelay = new int[200];
   public static boolean[] towerActive = new boolean[200];
   public static int[] barPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
   public static Sprite[] projectileSprites = new Sprite[200];
   public static int[] drawOrder = new int[200];

   public static int cursor;
   public static int leftMargin;
   public static int pageCount;
   public static int panelWidth;
   public static int panelHeight;
   public static int menuTop;
   public static int menuBottom;
   public static boolean needsRedraw;
   public static int backdropX;
   public static int backdropY;
   
   public static int gridCols;
   public static int gridRows;
   public static int cellIndex;
   public static boolean closing;
   
   public static int enemyCount;
   public static int itemCostA;
   public static int itemRangeA;
   public static int bossTimer;
   public static int bossHealth;
   public static int itemCostB;
   public static int itemRangeB;
   public static int flashTimer;
   public static int flashColor;
   public static int fadeLevel;
   public static int fadeTimer;
   public static int itemSpriteIndex;
   public static int iconWidth;
   public static int checkpoint;
   public static int itemLevel;
   public static int scoreBonus;
   public static String statusText;
   
   public static boolean playerDone;
   public static boolean opponentDone;
   public static int hintTimer;
   public static Image buffer = null;
   public static Image backdropImage = null;
   public byte busy;
   public int scrollTimer;
   
   public static int titleHeight;
   public static int btnOffX1;
   public static int btnOffX2;

   public static int btnY1, btnOffX3, btnY2, countX1, comboCount, comboTimer, damageDealt, damageTaken, listTop, moneySpent;
   public static int experience;
   public static boolean closing2;
   public static int highScore;
   public static int levelTime;
   public static int slideWidth;
   public static int bgHeight;
   public static boolean closed;
   public static int buttonW;
   
   public static int listOffsetY;
   public static int listWidth;
   public static int listHeight;
   public static boolean compactList;
   public static int cameraX, cameraY, cameraX2, cameraY2, bottomRightLabelValue, cursorY, countLimitA, animX;
   public static int activeTowers, animPhase, animCountdown;
   public static int panelHeight2 = 280;
   public static int heroSize;
   public static int panelSelected = 0;
   public static int[] unitX = new int[40];
   public static int[] unitY = new int[40];
   public static byte[] unitOffsetX = new byte[40];
   public static byte[] unitDirs = new byte[40];
   public static int[] slotW = new int[40];
   public static int[] slotH = new int[40];
   public static byte[] keyBufferA = new byte[40];
   public static int[] unitDelay = new int[40];
   public static byte[] dataBuffer = new byte[40];
   public static int[] unitCooldown = new int[40];
   public static int[] unitPixelY = new int[40];
   public static byte[] unitDirection = new byte[40];
   public static byte[] unitCategory = new byte[40];
   public static byte[] unitFlags = new byte[40];
   public static int[] unitDamage = new int[40];
   public static Sprite[] unitSprites = new Sprite[40];
   public static int[] unitRange = new int[40];
   public static int hudX;
   
   public static int enemyCount2;
   public static int animFrame;
   public static int[] itemX = new int[60];
   public static byte[] itemType = new byte[60];
   public static byte[] itemState = new byte[60];
   public static byte[] itemFlags = new byte[60];
   public static byte[] itemOwner = new byte[60];
   public static int itemCount;
   public static int[] projIds = new int[30];
   public static int[] projX = new int[30];
   public static int[] projY = new int[30];
   public static int[] projTargetX = new int[30];
   public static int[] projTargetY = new int[30];
   public static int[] projSpeeds = new int[30];
   public static int[] projDamages = new int[30];
   public static int[] projAngles = new int[30];
   public static int[] projTypes = new int[30];
   public static int[] projTimers = new int[30];
   public static int[] queuePriority = new int[30];
   public static int[] projLevels = new int[30];
   public static int[] particleX = new int[200];
   public static int[] particleY = new int[200];
   public static int[] particleVelocityX = new int[200];
   public static int[] particleVelocityY = new int[200];
   public static int[] particleLife = new int[200];
   public static int[] particleMaxLife = new int[200];
   public static int[] particleSize = new int[200];
   public static int[] particleColor = new int[200];
   public static int[] particleAlpha = new int[200];
   public static Image[] particleImages = new Image[200];
   public static int[] particleFrame = new int[200];
   public static int[] particleRotation = new int[200];
   public static int[] particleScale = new int[200];
   public static int[] particleGravity = new int[200];
   public static int[] particleSpin = new int[200];
   public static int[] particleTrail = new int[200];
   public static int[] particleGlow = new int[200];
   public static int[] particleBounce = new int[200];
   public static boolean[] particleActive = new boolean[200];
   public static int[] particleSeed = new int[200];
   public static int[] particleDelay = new int[200];
   public static int[] particleLayer = new int[200];
   public static int[] particleOrder = new int[200];
   public static int[] particleGroup = new int[200];
   public static int[] particleSource = new int[200];
   public static int[] particleTarget = new int[200];
   public static boolean resourcesLoaded = false;
   public static boolean introEnabled;
   public static boolean keyUp;
   public static boolean keyDown;
   public static boolean keyLeft;
   public static boolean keyRight;
   public static boolean keyFire;

   public static int confirmIndex;
   public static int confirmResult;
   public static int maxOption = 3;
   public static int lastAction;
   public static int lastX;
   public static int mapWidthPx;
   public static int mapHeightPx;
   public static boolean dirtyHud;
   public static boolean dirty;
   public static int topBarHeight = 24;
   public static int[] starX = new int[15];
   public static int[] starSpeed = new int[15];
   
   public Vector lines;
   public int linesPerPage;
   public int listIndex;
   public int listCount;
   public int checksum;
   public TextWrapper textWrapper = null;
   public static int cursorIndex;
   public static int buttonIndex;
   private Vector menuItems = null;
   private Vector inventoryItems = null;
   public static boolean isNewGame;
   public static int bottomInset;
   public static boolean isHardMode;
   
   private void loadImages(byte[] ids) {
      int length = ids.length;
      this.imageCount = length;

      // Each image is preceded by a synchronous repaint so a progress display can read imageIndex
      // out of imageCount while loading blocks the thread.
      for(int index = 0; index < length; ++index) {
         this.imageIndex = index;
         this.repaint();
         this.serviceRepaints();
         // Collecting before each load frees memory from the previous image before the next
         // decode.
         System.gc();
         images[ids[index]] = loadImage("/" + ids[index]);
      }

   }

   /**
    * Loads every image and builds its frame sprites; run on the splash screen (state 17) only
    * while resourcesLoaded is false, and it sets that flag last.
    */
   private void initResources() {
      this.playMenuMusic();
      // Each id is both the resource name ("/" + id) and the slot in images[]. Every id used by
      // the sprite calls below must appear here, or createSprite gets a null image.
      this.loadImages(new byte[]{0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 31, 33, 35, 37, 39, 41, 51, 43, 45, 47, 49, 53, 55, 57, 59, 60, 58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 36, 38, 34, 32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12});
      // Must run before any sprites[] assignment; it replaces the array, so calling it later would
      // drop sprites already built.
      createSprites();
      // The digit strip in images[10] holds 14 equal cells, one per character of "1234567890/x$%",
      // so a 140-pixel-wide strip gives charWidth 10.
      charWidth = images[10].getWidth() / 14;
      cameraY3 = images[10].getHeight();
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
      sprites[8] = createSprite(images[8], 3, 2);
      sprites[7] = createSprite(images[7], 3, 4);
      sprites[5] = createSprite(images[5], 3, 1);
      sprites[3] = createSprite(images[3], 3, 1);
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
      // The resource holds an int entry count followed by that many pairs of UTF key and value
      // strings, read in order until a key matches.
      InputStream stream = null;
      String missing = null;

      String result;
      notFound: {
         String value;
         try {
            stream = this.getClass().getResourceAsStream("/s.b");
            DataInputStream input = new DataInputStream(stream);
            int count = input.readInt();

            do {
               // A zero or negative count, or running past the last entry without a match, ends in
               // null.
               if(count <= 0) {
                  break notFound;
               }

               String entryKey = input.readUTF();
               String entryValue = input.readUTF();
               if(entryKey.equals(key)) {
                  value = entryValue.trim();
                  return value;
               }

               --count;
            } while(true);
         } catch (Throwable e) {
            value = missing;
         } finally {
            if(stream != null) {
               try {
                  stream.close();
               } catch (Throwable ignored) {
               }
            }

         }

         result = value;
         return result;
      }

      result = missing;
      return result;
   }

   /**
    * Results are cached per key, including null for missing keys, so each key scans the resource
    * at most once. A later lookup of a missing key returns the cached null without rereading.
    */
   private String getText(String key) {
      if(this.cache.containsKey(key)) {
         return (String)this.cache.get(key);
      } else {
         String result = this.lookupText(key);
         this.cache.put(key, result);
         return result;
      }
   }

   /**
    * Ids 0 to 5 map to sound files; any other id gives an empty path.
    */
   private static String getSoundPath(int soundId) {
      return "" + (soundId == 0?"/mu.wav":(soundId == 1?"/md.wav":(soundId == 2?"/e.wav":(soundId == 3?"/s.wav":(soundId == 4?"/b.wav":(soundId == 5?"/c.wav":""))))));
   }
   
   private void resetGame() {
      this.stopMusic();
      this.playSound(0, 0, 0);
   }

   private void playLevelMusic() {
      this.playMusic("/mlc.mid", 1);
   }

   private void playGameOverMusic() {
      this.playMusic("/mgo.mid", 1);
   }
   
   private void playMenuMusic() {
      if(!this.isMusicPlaying()) {
         this.playMusic("/mm.mid", -1);
      }

   }

   private static void drawCenteredText(String text, int y, Graphics graphics) {
      // Anchor 20 is TOP|LEFT, so x is the left edge computed to centre the text inside the
      // current clip.
      graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2, y, 20);
   }

   private static void drawLeftText(String text, int y, Graphics graphics) {
      graphics.drawString(text, graphics.getClipX() + 3, y, 20);
   }

   private static void drawRightText(String text, int y, Graphics graphics) {
      graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3), y, 20);
   }

   /**
    * Draws text with the bitmap digit strip. For each glyph the clip is narrowed to one cell and
    * the whole strip is shifted left by cellWidth * index, so only that cell shows. With cellWidth
    * 10, '0' (index 9) draws the strip at x - 90.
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
         int index = "1234567890/x$%".indexOf(text.charAt(i));
         // Characters outside the strip are not drawn and only advance x by 3 pixels, acting as
         // narrow spaces.
         if(index < 0) {
            x += 3;
         } else {
            graphics.setClip(x, y, cellWidth, cellHeight);
            graphics.drawImage(image, x - cellWidth * index, y, 20);
            x += cellWidth + 1;
         }
      }

      // Restores the caller's clip, which the per-glyph clipping replaced.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Decodes one- to three-byte UTF-8 sequences into chars and drops the U+FEFF byte-order mark.
    * Four-byte sequences are not handled. A truncated trailing sequence throws
    * ArrayIndexOutOfBoundsException.
    */
   private static String decodeUtf8(byte[] bytes) {
      int length = bytes.length;
      char[] word = new char[length];
      int count = 0;

      for(int i = 0; i < length; ++i) {
         int sextet = bytes[i] & 255;
         if(sextet >= 128) {
            if(sextet < 224) {
               ++i;
               // Two-byte form: five payload bits from the lead byte, then six from the
               // continuation, e.g. C3 A9 gives 0xE9.
               sextet = (sextet & 31) << 6 | bytes[i] & 63;
            } else {
               ++i;
               sextet = (sextet & 15) << 12 | (bytes[i] & 63) << 6;
               ++i;
               sextet |= bytes[i] & 63;
               if(sextet == '\ufeff') {
                  continue;
               }
            }
         }

         word[count++] = (char)sextet;
      }

      return new String(word, 0, count);
   }

   /**
    * One tick of the frame loop, driven by Display.callSerially. Ticks arriving within 40 ms of
    * the last processed one are requeued without work, which caps processing near 25 per second.
    */
   public final void run() {
      Thread.yield();
      if(System.currentTimeMillis() - lastFrameTime < 40L) {
         Display.getDisplay(MainMidlet.midlet).callSerially(this);
      } else if(Display.getDisplay(MainMidlet.midlet).getCurrent() != this) {
         return;
      } else {
         switch(currentScreen) {
         case 1:
            // Splash states 1 and 2 count frameDelay down 40 per tick, so 3000 gives roughly 75
            // ticks, about three seconds. The next image is then loaded and the state advances 1
            // to 2 to 17.
            if(frameDelay > 0) {
               frameDelay -= 40;
            } else {
               // The old image is released and collected before loading the next, so two
               // full-screen images never need to fit in memory at once.
               titleImage = null;
               System.gc();
               titleImage = loadImage("/p.png");
               currentScreen = 2;
               frameDelay = 3000;
               this.repaint();
            }

            Display.getDisplay(MainMidlet.midlet).callSerially(this);
            break;
         case 2:
            if(frameDelay > 0) {
               frameDelay -= 40;
            } else {
               titleImage = null;
               System.gc();
               titleImage = loadImage("/s.png");
               currentScreen = 17;
               frameDelay = 3000;
               this.repaint();
            }

            Display.getDisplay(MainMidlet.midlet).callSerially(this);
            break;
         case 4:
            this.updateIntro();
            this.repaint();
            Display.getDisplay(MainMidlet.midlet).callSerially(this);
            break;
         case 6:
         case 7:
         case 8:
         case 22:
         case 23:
         case 25:
            // Gameplay states fall through into case 14 on purpose, to repaint and requeue after
            // updating.
            this.updateGameplay();
         case 14:
            this.repaint();
            Display.getDisplay(MainMidlet.midlet).callSerially(this);
            break;
         case 15:
         case 16:
            // Confirm states do not requeue here, so updateConfirm is responsible for continuing
            // the loop.
            this.updateConfirm();
            break;
         case 17:
            if(!resourcesLoaded) {
               this.playMenuMusic();
               this.initResources();
            }

            if(frameDelay > 0) {
               frameDelay -= 40;
               Display.getDisplay(MainMidlet.midlet).callSerially(this);
            } else {
               // Leaving the splash returns before lastFrameTime is updated, and the loop is not
               // requeued from here.
               this.enterMainMenu();
               return;
            }
         }

         // Reached only by states that did not return early; unlisted states fall to here without
         // requeuing.
         lastFrameTime = System.currentTimeMillis();
      }
   }

   /**
    * Recomputes every navigation flag from a raw key code, and from bestDistance, which holds the
    * game action of the last key. Both numeric keys (2/4/5/6/8) and game actions count. All flags
    * are false unless keysActive is set.
    */
   private static void updateKeyFlags(int keyCode) {
      // -6 and -7 are compared by absolute value, so positive variants of these soft-key codes
      // also match.
      backPressed = keysActive && Math.abs(keyCode) == Math.abs(-6);
      gameOver = keysActive && Math.abs(keyCode) == Math.abs(-7);
      selectPressed = keysActive && (keyCode == 53 || bestDistance == 8);
      upPressed = keysActive && (keyCode == 52 || bestDistance == 2);
      downPressed = keysActive && (keyCode == 54 || bestDistance == 5);
      leftPressed = keysActive && (keyCode == 50 || bestDistance == 1);
      rightPressed = keysActive && (keyCode == 56 || bestDistance == 6);
      exitHeld = keysActive && keyCode == 48;
   }

   private void clearKeyState() {
        // 9999 matches no key code or game action, so every flag clears.
        lastKeyCode = 9999;
        bestDistance = 9999;
        updateKeyFlags(9999);
   }

   private void resetInput() {
        this.clearKeyState();
        this.repaint();
        Display.getDisplay(MainMidlet.midlet).callSerially(this);
   }
   
   private void handleKeyPress(int keyCode) {
      updateKeyFlags(keyCode);
      switch(currentScreen) {
      case 6:
      case 21:
      case 24:
         // Keys 1, 3, 7 and 9 set two direction bits at once (diagonals) and clear the opposing
         // pair. For example, 9 sets 64|32 and clears 2|4.
         if(keyCode == 57) {
            keyMask |= 96;
            keyMask &= -7;
         } else if(keyCode == 51) {
            keyMask |= 34;
            keyMask &= -69;
         } else if(keyCode == 55) {
            keyMask |= 68;
            keyMask &= -35;
         } else if(keyCode == 49) {
            keyMask |= 6;
            keyMask &= -97;
         } else if(keyCode == 56 || bestDistance == 6) {
            keyMask |= 64;
         } else if(keyCode == 50 || bestDistance == 1) {
            keyMask |= 2;
         } else if(keyCode == 52 || bestDistance == 2) {
            keyMask |= 4;
            keyMask &= -33;
         } else if(keyCode == 54 || bestDistance == 5) {
            keyMask |= 32;
            keyMask &= -5;
         } else if(keyCode == 53 || bestDistance == 8) {
            // Select is added rather than ORed, so repeated presses accumulate above bit 8 instead
            // of staying a single flag.
            keyMask += 256;
         }

         // The right soft key opens the pause menu from gameplay, except in states 24 and 25.
         if(gameOver && currentScreen != 24 && currentScreen != 25) {
            this.openPauseMenu();
            return;
         }
         break;
      case 14:
         if(selectPressed) {
            // Continuing from state 14 returns to nextPhase only when that is 8; every other value
            // resumes at 6.
            currentScreen = nextPhase;
            if(currentScreen != 8) {
               currentScreen = 6;
            }

            this.resetInput();
            return;
         }
      }

   }

   private void handleKeyHold(int keyCode) {
      updateKeyFlags(keyCode);
   }

   private void handleDrag(int pointerX, int pointerY) {
      if(currentScreen == 6) {
         // Dragging scrolls the map only along axes where it exceeds the 360x640 view (minus two
         // top-bar heights vertically). The offset is clamped to the map bounds.
         if(mapWidthPx > 360) {
            // The drag delta is taken from the previous pointer position stored in
            // gridX/cursorSlot, which are then updated below.
            cameraX2 += gridX - pointerX;
            if(cameraX2 < 0) {
               cameraX2 = 0;
            }

            if(cameraX2 > mapWidthPx - 360) {
               cameraX2 = mapWidthPx - 360;
            }
         }

         if(mapHeightPx > 640 - 2 * topBarHeight) {
            cameraY2 += cursorSlot - pointerY;
            if(cameraY2 < 0) {
               cameraY2 = 0;
            }

            if(cameraY2 > mapHeightPx - 640 + 2 * topBarHeight) {
               cameraY2 = mapHeightPx - 640 + 2 * topBarHeight;
            }
         }

         this.gridX = pointerX;
         this.cursorSlot = pointerY;
         this.repaint();
      }
   }

   private boolean handlePointerPress(int pointerX, int pointerY) {
      switch(currentScreen) {
      case 6:
         // The 40x36 box in the bottom-left corner of the 360x640 screen opens state 5.
         if(pointInRect(pointerX, pointerY, 0, 604, 40, 36)) {
            this.enterScreen(5);
            this.resetInput();
            return true;
         } else if(!pointInRect(pointerX, pointerY, 0, 0, '\u0168', topBarHeight) && !pointInRect(pointerX, pointerY, 0, '\u0280' - topBarHeight, '\u0168', topBarHeight)) {
            this.gridX = pointerX;
            this.cursorSlot = pointerY;
            int oldCameraX = cameraX;
            int oldCameraY = cameraY;
            // Snaps to the 40-pixel grid with a 20-pixel bias, so a tap at map x 75 gives
            // (75-20)/40*40 = 40. The result is clamped so a two-cell block stays inside the map.
            cameraX = (pointerX + cameraX2 - 20) / 40 * 40;
            cameraY = (pointerY - topBarHeight + cameraY2 - 20) / 40 * 40;
            if(cameraX < 0) {
               cameraX = 0;
            }

            if(cameraX > mapWidthPx - 80) {
               cameraX = mapWidthPx - 80;
            }

            if(cameraY < 0) {
               cameraY = 0;
            }

            if(cameraY > mapHeightPx - 80) {
               cameraY = mapHeightPx - 80;
            }

            // Tapping the already selected cell acts as the select key; tapping a new cell only
            // moves the selection.
            if(oldCameraX == cameraX && oldCameraY == cameraY) {
               this.keyPressed(53);
            } else {
               selectItem(findSpriteAt(cameraX, cameraY));
            }

            return true;
         }

         this.keyPressed(-7);
         return true;
      case 14:
         this.keyPressed(53);
         return true;
      default:
         this.gridX = pointerX;
         this.cursorSlot = pointerY;
         return false;
      }
   }

   /**
    * Game actions are not looked up for the soft keys -6 and -7, so bestDistance stays 9999 for
    * them. The handlers then run in fixed order, each seeing the same updated flags.
    */
   public final void keyPressed(int keyCode) {
      keysActive = true;
      lastKeyCode = keyCode;
      bestDistance = 9999;
      if(Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7)) {
         bestDistance = this.getGameAction(lastKeyCode);
      }

      this.updateMenu(lastKeyCode);
      this.handleKeys(lastKeyCode);
      this.handleKeyAction(lastKeyCode);
      this.handleKeyPress(lastKeyCode);
   }

   private void handleSoftKey(int keyCode) {
      switch(currentScreen) {
      case 1:
      case 2:
      case 17:
         if(selectPressed) {
            frameDelay = 0;
         }
         break;
      case 20:
         // On the first-run sound prompt, the left soft key enables music and effects and the
         // right one disables both. Either choice is saved and restarts the splash at state 1.
         if(Math.abs(keyCode) == Math.abs(-6)) {
            musicEnabled = true;
            sfxEnabled = true;
            saveSettings();
            currentScreen = 1;
            frameDelay = 3000;
         }

         if(Math.abs(keyCode) == Math.abs(-7)) {
            musicEnabled = false;
            sfxEnabled = false;
            saveSettings();
            currentScreen = 1;
            frameDelay = 3000;
         }

         this.resetInput();
      }

   }

   private static boolean skipSplash() {
      switch(currentScreen) {
      case 1:
      case 2:
      case 17:
         frameDelay = 0;
         return true;
      default:
         return false;
      }
   }
}
