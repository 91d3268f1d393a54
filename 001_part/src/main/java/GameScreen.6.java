import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and shared. The sprite arrays are parallel tables indexed by slot (0..199);
 * a slot is empty when spriteX holds -1979.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static Image titleImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public static int charWidth;
    public static int cameraY3;
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static int screenState;
    public static int bestDistance = 9999;
    public static boolean backPressed;
    public static boolean selectPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean exitHeld;
    public int frameCount;
    public int keyRepeat = 0;
    public int keyRepeatDelay = 0;
    public int touchX;
    public int touchY;
    public static RecordStore recordStore = null;
    public Vector entityList = new Vector();
    public static final Random random = new Random();
    public static byte sfxVolume;
    public static byte musicVolume;
    private Player player = null;
    public static int[] itemCosts = new int[50];
    public static int[] itemCounts = new int[50];
    public static int[] itemSlots = new int[50];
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
    public static int[] spriteTarget = new int[200];
    public static int[] slotLevels = new int[200];
    public static int[] spriteRadius = new int[200];
    public static int[] spriteDamage = new int[200];
    public static int[] spriteRate = new int[200];
    public static int[] spriteTimer = new int[200];
    public static int[] spriteRange = new int[200];
    public static int[] spriteSearchMode = new int[200];
    public static int[] spriteDelay = new int[200];
    public static boolean[] towerActive = new boolean[200];
    public static int[] barPattern = { 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
    public static Sprite[] projectileSprites = new Sprite[200];
    public static int[] drawOrder = new int[200];
    public static int menuIndex;
    public static int menuCount;
    public static int cursor;
    public static int leftMargin;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static boolean needsRedraw;
    public static int backdropX;
    public static int backdropY;
    public static int gridCols;
    public static int gridRows;
    public static int cellIndex;
    public static boolean closing;
    public static int enemyCount;
    public static int selectedLevel;
    public static int itemCostA;
    public static int itemRangeA;
    public static int itemModeA;
    public static int itemSubTableA;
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
    public static String itemName;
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
    public static int btnY1;
    public static int btnOffX3;
    public static int btnY2;
    public static int countX1;
    public static int comboCount;
    public static int comboTimer;
    public static int damageDealt;
    public static int listTop;
    public static int experience;
    public static int cameraX;
    public static int cameraY;
    public static int cameraX2;
    public static int cameraY2;
    public static int cursorY;
    public static int countLimitA;
    public static int animX;
    public static int[] unitX = new int[40];
    public static int[] unitY = new int[40];
    public static int[] slotW = new int[40];
    public static int[] slotH = new int[40];
    public static byte[] keyBufferA = new byte[40];
    public static boolean dirty;
    public static int topBarHeight = 24;
    public Vector lines;
    public int listIndex;
    public int listCount;
    public TextWrapper textWrapper = null;

    // -1979 marks an empty slot
    private static int findSpriteAt(int x, int y) {
        // A slot matches only if its stored top-left equals the sprite centred in the 80-pixel
        // cell at (x, y) and lifted 8 pixels. Sprites placed any other way are never found.
        for (int index = 0; index < 200; index++)
            if (spriteX[index] == x + 40 - spriteW[index] / 2 && spriteY[index] == y + 40 - spriteH[index] / 2 - 8)
                return index;
        return -1979;
    }

    /**
     * Picks a facing frame from the direction to the unit. ratio is the smaller axis distance over
     * the larger one, times 10, so it runs 0..10. Below 5 means the line is within about 27
     * degrees of an axis.
     */
    private static void aimSprite(int spriteIndex, int unitIndex) {
        int diffX = spriteX[spriteIndex] - unitX[unitIndex];
        int diffY = spriteY[spriteIndex] - unitY[unitIndex];
        int absDiffX = Math.abs(diffX);
        int absDiffY = Math.abs(diffY);
        int ratio = absDiffX > absDiffY ? absDiffY * 10 / absDiffX : absDiffX * 10 / absDiffY;
        switch (spriteTarget[spriteIndex]) {
            case 2: // '\002'
                // Two-frame sprites: frame 1 when the target lies near an axis, frame 0 when it
                // lies diagonally.
                spriteFrame[spriteIndex] = ratio < 5 ? 1 : 0;
                break;

            case 3: // '\003'
                // Four-frame sprites: near horizontal gives 3 and near vertical gives 1. Diagonals
                // split on the sign of diffX*diffY, giving 0 for same-sign quadrants and 2 for the
                // others.
                if (ratio < 5)
                    spriteFrame[spriteIndex] = absDiffX > absDiffY ? 3 : 1;
                else
                    spriteFrame[spriteIndex] = diffX * diffY >= 0 ? 0 : 2;
                break;

            default:
                break;
        }
    }

    /**
     * The projectile starts from a muzzle point that depends on the sprite type and level, and
     * heads to the unit's centre.
     */
    private static void fireSprite(int spriteIndex, int unitIndex) {
        int startX;
        startX = spriteX[spriteIndex];
        int startY = spriteY[spriteIndex];
        int endX = unitX[unitIndex] + slotW[unitIndex] / 2;
        int endY = unitY[unitIndex] + slotH[unitIndex] / 2;
        if (spriteTarget[spriteIndex] == 5) {
            // For type 5 the two offset pairs add up: level 1 is (+27, +33), level 2 is (+27,
            // +27), other levels are (+27, +35).
            switch (slotLevels[spriteIndex]) {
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
            // Type 5 does not aim at the unit. Its end point is the sprite's own centre pushed out
            // by its radius and raised 20 pixels.
            endX = spriteX[spriteIndex] + spriteW[spriteIndex] / 2 + spriteRadius[spriteIndex];
            endY = spriteY[spriteIndex] + spriteH[spriteIndex] / 2 + spriteRadius[spriteIndex] - 20;
        } else if (spriteTarget[spriteIndex] == 4) {
            // Net type 4 offsets: level 1 is (+35, +23), level 2 is (+35, +21), other levels are
            // (+35, +32).
            switch (slotLevels[spriteIndex]) {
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
        spawnProjectile(startX, startY, endX, endY, spriteTarget[spriteIndex], spriteDamage[spriteIndex], spriteRange[spriteIndex], spriteIndex, unitIndex);
    }

    /**
     * Per tick: empty slots are skipped. A positive spriteDelay holds the slot idle, and it is
     * neither timed nor drawn until the delay reaches 0.
     */
    private static void updateSprites() {
        for (int index = 0; index < 200; index++) {
            if (spriteX[index] != -1979) {
                if (spriteDelay[index] > 0) {
                    spriteDelay[index]--;
                    continue;
                }
                spriteTimer[index]--;
                // Type 0 never targets anything. It only emits 1 to 3 effects each time its timer
                // wraps, with more effects at higher levels.
                if (spriteTarget[index] == 0) {
                    if (spriteTimer[index] <= 0) {
                        spriteTimer[index] = spriteRate[index];
                        switch (slotLevels[index]) {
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
                // Targets are searched when the timer expires and again at half the rate, so the
                // facing can update mid-cycle. The search box is the centre plus or minus
                // spriteRadius.
                if (spriteTimer[index] <= 0 || spriteTimer[index] == spriteRate[index] / 2) {
                    int targetUnit;
                    if ((targetUnit = findUnit(spriteX[index] + spriteW[index] / 2 - spriteRadius[index], spriteY[index] + spriteH[index] / 2 - spriteRadius[index], spriteX[index] + spriteW[index] / 2 + spriteRadius[index], spriteY[index] + spriteH[index] / 2 + spriteRadius[index], spriteSearchMode[index], 0)) != -1) {
                        aimSprite(index, targetUnit);
                        // Types 4 and 5 wind up before firing. Once the timer is at or below
                        // rate/3, a charge effect is spawned once and towerActive is set. The
                        // timer is then pinned to rate/3, so the shot lands a full third of the
                        // rate later.
                        if (!towerActive[index] && (spriteTarget[index] == 4 || spriteTarget[index] == 5) && spriteTimer[index] <= spriteRate[index] / 3) {
                            if (spriteTarget[index] == 4) {
                                switch (slotLevels[index]) {
                                    case 0:
                                        // Effect length is (rate/2*40)/120. For example, rate 60
                                        // gives 30*40/120 = 10.
                                        spawnEffect(3, spriteX[index] + 22, spriteY[index] + 24, 0, (spriteRate[index] / 2 * 40) / 120);
                                        break;

                                    case 1:
                                        spawnEffect(4, spriteX[index] + 20, spriteY[index] + 14, 0, (spriteRate[index] / 2 * 40) / 120);
                                        break;

                                    case 2:
                                        spawnEffect(5, spriteX[index] + 18, spriteY[index] + 10, 0, (spriteRate[index] / 2 * 40) / 120);
                                        break;

                                    default:
                                        break;
                                }
                            } else if (spriteTarget[index] == 5) {
                                switch (slotLevels[index]) {
                                    case 0:
                                        // Effect length is (rate/3*40)/120 + 2. For example, rate
                                        // 60 gives 20*40/120 + 2 = 8.
                                        spawnEffect(6, spriteX[index] - 10, spriteY[index] + 12, 0, (spriteRate[index] / 3 * 40) / 120 + 2);
                                        break;

                                    case 1:
                                        spawnEffect(7, spriteX[index] - 12, spriteY[index] + 8, 0, (spriteRate[index] / 3 * 40) / 120 + 2);
                                        break;

                                    case 2:
                                        spawnEffect(8, spriteX[index] - 14, spriteY[index] + 2, 0, (spriteRate[index] / 3 * 40) / 120 + 2);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            towerActive[index] = true;
                            if (spriteTimer[index] != spriteRate[index] / 3)
                                spriteTimer[index] = spriteRate[index] / 3;
                        }
                        // Other types fire as soon as the timer expires. Types 4 and 5 fire only
                        // after a wind-up has been started.
                        if (spriteTimer[index] <= 0 && (towerActive[index] || (spriteTarget[index] != 4 && spriteTarget[index] != 5))) {
                            fireSprite(index, targetUnit);
                            spriteTimer[index] = spriteRate[index];
                            towerActive[index] = false;
                        }
                        continue;
                    }
                    // Losing the target cancels a wind-up, so the charge effect plays again on the
                    // next target.
                    if (towerActive[index])
                        towerActive[index] = false;
                }
            }
        }
    }

    private static void drawSprites(Graphics graphics) {
        for (int index = 0; index < 200; index++) {
            // drawOrder lists slot indices in paint order, and -1979 entries are skipped. Sprites
            // are culled against the view with overlapsView before painting.
            if (drawOrder[index] != -1979 && spriteDelay[drawOrder[index]] == 0 && overlapsView(spriteX[drawOrder[index]], spriteY[drawOrder[index]], spriteW[drawOrder[index]], spriteH[drawOrder[index]])) {
                // The sheet holds 3 level frames per facing, so the frame is level + facing*3. For
                // example, level 2 facing 1 gives frame 5.
                projectileSprites[drawOrder[index]].setFrame(slotLevels[drawOrder[index]] + spriteFrame[drawOrder[index]] * 3);
                // World coordinates become screen coordinates by subtracting the camera and
                // shifting down past the top bar.
                projectileSprites[drawOrder[index]].setPosition(spriteX[drawOrder[index]] - cameraX2, spriteY[drawOrder[index]] - cameraY2 + topBarHeight);
                projectileSprites[drawOrder[index]].paint(graphics);
            }
        }
    }

    private void loadItem() {
        // When no slot is selected (-1979), the cursor picks the item type at level 0. Otherwise
        // the selected slot's type and level are used.
        int cursor1 = menuIndex == -1979 ? cursor : spriteTarget[menuIndex];
        int level;
        selectedLevel = level = menuIndex == -1979 ? 0 : slotLevels[menuIndex];
        itemSpriteIndex = slotSprite(cursor1);
        iconWidth = sprites[itemSpriteIndex].getWidth();
        checkpoint = sprites[itemSpriteIndex].getHeight();
        itemName = itemNameOf(cursor1);
        itemLevel = levelOf(cursor1);
        itemCostA = costOf(cursor1, level);
        itemRangeA = rangeOf(cursor1, level);
        // Type 0 shows 0 here. Other types show 200 minus their timer, so faster items show larger
        // numbers.
        itemModeA = cursor1 == 0 ? 0 : 200 - timerOf(cursor1, level);
        itemSubTableA = healthOf(cursor1, level);
        fadeLevel = fadeOf(cursor1, level);
        // Levels run 0..2. At level 2 the next-level fields are not refreshed and keep their
        // earlier values.
        if (level + 1 < 3) {
            itemCostB = costOf(cursor1, level + 1);
            itemRangeB = rangeOf(cursor1, level + 1);
            flashTimer = 200 - timerOf(cursor1, level + 1);
            flashColor = healthOf(cursor1, level + 1);
            fadeTimer = fadeOf(cursor1, level + 1);
        }
    }

    private static void resetScore() {
        leftMargin = 40;
        titleHeight = 0;
        titleHeight = 24;
        textBuffer.setLength(0);
        textBuffer.append("00000");
        // Width of a five-digit counter with 1 pixel between characters. For example, charWidth 7
        // gives 5*8 = 40.
        enemyCount = textBuffer.length() * (charWidth + 1);
    }

    private void enterScreen(int i) {
        busy = 0;
        scrollTimer = 0;
        menuCount = i;
        cursor = 0;
        loadItem();
        hintTimer = hintCount();
        switch (menuCount) {
        case 0: // '\0'
        case 3: // '\003'
            panelWidth = 360;
            panelWidth -= images[33].getWidth();
            panelWidth -= enemyCount + 5;
            // The panel holds four 26-pixel rows plus a header and a footer line. It works out to
            // 136 + 2*fontHeight.
            panelHeight = 18 + fontHeight + 4 + 4 + 1 + 26 * 4 + 3 + fontHeight + 2;
            break;

        case 2: // '\002'
            // Fixed layout widths, plus two counter fields of enemyCount each.
            panelWidth = enemyCount + 4 + enemyCount + 4 + 68 + 80 + 2 + 18;
            panelHeight = 82;
            playerDone = animX >= 75;
            opponentDone = countLimitA >= 100;
            // A row whose limit is already reached (animX 75 or countLimitA 100) is dropped,
            // taking off 42 pixels. The cursor is moved to the row that is left.
            if (playerDone || opponentDone) {
                panelHeight = panelHeight - 21 - 21;
                cursor = playerDone ? 1 : 0;
            }
            break;

        case 5: // '\005'
            int k = 0;
            // Cells with pattern 1 are 13 pixels wide and the others are 7. The current pattern
            // sums to 4*13 + 12*7 = 136, giving a panel 154 pixels wide.
            for (int l = 0; l < 16; l++)
                if (barPattern[l] == 1)
                    k += 13;
                else
                    k += 7;

            panelWidth = 18 + k;
            panelHeight = 137;
            break;

        default:
            break;
        }
        // The panel starts at y 640 and slides up from there in updateTransition.
        panelY = 640;
        screenState = 23;
        backdropX = -1979;
        // The old off-screen buffer is released before the new one is created, to limit peak
        // memory.
        if (buffer != null) {
            buffer = null;
            System.gc();
        }
        // One pixel is added on each axis because the frame draws its edges at x = panelWidth and
        // y = panelHeight.
        buffer = Image.createImage(panelWidth + 1, panelHeight + 1);
        refreshLayout();
        needsRedraw = false;
        closing = false;
        playSound(1, 0, 0);
    }

    /**
     * This makes the panel slide back down. When it reaches 640, the state becomes 6.
     */
    private void startTransition(boolean sound) {
        needsRedraw = true;
        closing = true;
        screenState = 23;
        if (sound)
            playSound(1, 1, 0);
    }

    private void openSubPanel() {
        menuCount = 1;
        refreshLayout();
        backdropY = 9 + fontHeight + 1;
        // The sub-panel starts tucked behind the right edge of the main panel. It slides out until
        // its x reaches cellIndex.
        cellIndex = leftMargin + panelWidth + 1;
        gridCols = enemyCount + 1;
        gridCols++;
        gridRows = 112;
        backdropX = cellIndex - gridCols;
        screenState = 23;
        if (backdropImage != null) {
            backdropImage = null;
            System.gc();
        }
        // As in enterScreen, the old image is dropped first, and the extra pixel leaves room for
        // the edge lines.
        backdropImage = Image.createImage(gridCols + 1, gridRows + 1);
        Graphics graphics = backdropImage.getGraphics();
        graphics.setFont(font);
        drawSubFrame(graphics);
        drawSubPanelLines(graphics);
        closing = false;
    }

    private static void beginClose() {
        screenState = 23;
        closing = true;
    }

    /**
     * State 22 shows a message for 920/40 = 23 ticks and then returns to input state 21 by
     * re-queuing this Runnable.
     */
    private void updateTransition() {
        if (screenState == 22) {
            scrollTimer -= 40;
            if (scrollTimer < 0) {
                scrollTimer = 0;
                busy = 0;
                refreshLayout();
                screenState = 21;
                repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
            }
        }
        if (screenState == 23) {
            // The main panel moves 30 pixels per tick. Opening stops at 640 - panelHeight -
            // titleHeight + 10, and closing stops at 640.
            if (backdropX == -1979)
                if (needsRedraw) {
                    dirty = true;
                    panelY += 30;
                    if (panelY >= 640) {
                        panelY = 640;
                        screenState = 6;
                    }
                    repaint();
                    serviceRepaints();
                } else {
                    panelY -= 30;
                    if (panelY <= 640 - panelHeight - titleHeight + 10) {
                        panelY = 640 - panelHeight - titleHeight + 10;
                        screenState = 21;
                    }
                    dirty = true;
                    repaint();
                    serviceRepaints();
                }
            // The sub-panel moves 5 pixels per tick. Once it has fully closed, it clears backdropX
            // and hands control back to menu 3.
            if (backdropX != -1979) {
                if (closing) {
                    backdropX -= 5;
                    if (backdropX <= cellIndex - gridCols) {
                        backdropX = -1979;
                        menuCount = 3;
                        refreshLayout();
                    } else {
                        return;
                    }
                } else {
                    backdropX += 5;
                    if (backdropX >= cellIndex) {
                        backdropX = cellIndex;
                        screenState = 21;
                    }
                }
                repaint();
                serviceRepaints();
            }
        }
    }

    private void handleKeys(int key) {
        // Any key while a message is showing dismisses it first.
        if (busy != 0) {
            busy = 0;
            scrollTimer = 0;
            refreshLayout();
            resetInput();
        }
        // Keys are ignored while a panel is sliding.
        if (screenState != 21) {
            return;
        }
        updateKeyFlags(key);
        if (upPressed) {
            switch (menuCount) {
                case 0: // '\0'
                    if (cursor - 1 >= 0)
                        cursor--;
                    loadItem();
                    break;

                case 1: // '\001'
                    beginClose();
                    break;

                case 2: // '\002'
                    if (cursor == 1 && coins > 0) {
                        coins--;
                        break;
                    }
                    if (cursor == 0 && levelNumber > 0)
                        levelNumber--;
                    break;

                case 3: // '\003'
                    menuCount = 4;
                    break;

                default:
                    break;
            }
            refreshLayout();
            resetInput();
        }
        if (downPressed) {
            switch (menuCount) {
                case 0: // '\0'
                    if (cursor + 1 <= hintTimer)
                        cursor++;
                    loadItem();
                    break;

                case 2: // '\002'
                    // i is the amount already spent on the two counts and j is their total. A
                    // count can rise only while the remaining cursorY covers its unit cost, the
                    // total stays below gameTicks, and its own cap (100 or 75) is not passed.
                    int i = coinCount * coins + ammo * levelNumber;
                    int j = coins + levelNumber;
                    if (cursor == 1 && cursorY - i >= coinCount && j < gameTicks && countLimitA + coins < 100)
                        coins++;
                    else if (cursor == 0 && cursorY - i >= ammo && j < gameTicks && animX + levelNumber < 75)
                        levelNumber++;
                    break;

                case 3: // '\003'
                    // Upgrades exist only below level 2.
                    if (slotLevels[menuIndex] + 1 < 3)
                        openSubPanel();
                    break;

                case 4: // '\004'
                    menuCount = 3;
                    break;

                default:
                    break;
            }
            refreshLayout();
            resetInput();
        }
        if (leftPressed) {
            switch (menuCount) {
                case 2: // '\002'
                    if (!playerDone && !opponentDone) {
                        if (--cursor < 0)
                            cursor = 1;
                    }
                    break;

                default:
                    break;
            }
            refreshLayout();
            resetInput();
        }
        if (rightPressed) {
            switch (menuCount) {
                case 2: // '\002'
                    if (!playerDone && !opponentDone) {
                        if (++cursor > 1)
                            cursor = 0;
                    }
                    break;

                default:
                    break;
            }
            refreshLayout();
            resetInput();
        }
        if (selectPressed) {
            switch (menuCount) {
                case 0: // '\0'
                    busy = actionAt(cameraX, cameraY, cursor);
                    break;

                case 1: // '\001'
                    busy = actionForSlot(menuIndex);
                    break;

                case 2: // '\002'
                    confirmCounts();
                    break;

                case 4: // '\004'
                    busy = actionForItem(menuIndex);
                    break;

                default:
                    break;
            }
            // A zero result closes the panel. A non-zero result shows text 10 (for 1) or text 9
            // (otherwise) as a wrapped message.
            if (busy == 0) {
                startTransition(menuCount == 4 || menuCount == 2);
            } else {
                textBuffer.setLength(0);
                if (busy == 1)
                    textBuffer.append(lookupText("10").toLowerCase());
                else
                    textBuffer.append(lookupText("9").toLowerCase());
                textWrapper.reset();
                if (!MainMidlet.useAlternateWrap)
                    lines = textWrapper.wrap(textBuffer.toString(), panelWidth - 36);
                else
                    lines = textWrapper.wrapAlternate(textBuffer.toString(), panelWidth - 36);
                refreshLayout();
                scrollTimer = 920;
                screenState = 22;
            }
            resetInput();
        }
        if (backPressed || (exitHeld && menuCount == 5)) {
            startTransition(true);
            resetInput();
        }
    }

    /**
     * Touch input is turned into synthetic key presses over the same layout the panel draws. It
     * returns false when the touch is not consumed.
     */
    private boolean handlePointer(int x, int y) {
        if (screenState != 21)
            return false;
        switch (menuCount) {
            case 0:
            case 3:
                if (pointInRect(x, y, leftMargin + btnOffX1, panelY + btnY1, 26, 18))
                    keyPressed(KEY_NUM4);
                if (pointInRect(x, y, leftMargin + btnOffX2, panelY + btnY1, 26, 18))
                    keyPressed(KEY_NUM6);
                if (pointInRect(x, y, leftMargin + btnOffX3, panelY + btnY2, sprites[itemSpriteIndex].getWidth(), sprites[itemSpriteIndex].getHeight()))
                    keyPressed(KEY_NUM5);
                // The fixed 40x36 area at the bottom-left of the 640-pixel-high screen acts as the
                // back or confirm key.
                if (pointInRect(x, y, 0, 604, 40, 36))
                    keyPressed(-6);
                return true;

            case 1: // '\001'
                if (pointInRect(x, y, leftMargin + btnOffX1, panelY + btnY1, 26, 18))
                    keyPressed(KEY_NUM4);
                if (pointInRect(x, y, leftMargin + btnOffX3, panelY + btnY2, sprites[itemSpriteIndex].getWidth(), sprites[itemSpriteIndex].getHeight()))
                    keyPressed(KEY_NUM5);
                if (pointInRect(x, y, 0, 604, 40, 36))
                    keyPressed(-6);
                return true;

            case 2: // '\002'
                if (pointInRect(x, y, 0, 604, 40, 36))
                    keyPressed(KEY_NUM5);
                if (pointInRect(x, y, leftMargin + countX1, panelY + comboTimer, 20, 20)) {
                    cursor = 0;
                    keyPressed(KEY_NUM4);
                }
                if (pointInRect(x, y, leftMargin + comboCount, panelY + comboTimer, 20, 20)) {
                    cursor = 0;
                    keyPressed(KEY_NUM6);
                }
                if (pointInRect(x, y, leftMargin + countX1, panelY + damageDealt, 20, 20)) {
                    cursor = 1;
                    keyPressed(KEY_NUM4);
                }
                if (pointInRect(x, y, leftMargin + comboCount, panelY + damageDealt, 20, 20)) {
                    cursor = 1;
                    keyPressed(KEY_NUM6);
                }
                break;

            case 4:
                if (pointInRect(x, y, leftMargin + btnOffX2, panelY + btnY1, 26, 18))
                    keyPressed(KEY_NUM6);
                if (pointInRect(x, y, leftMargin + btnOffX3, panelY + btnY2, sprites[itemSpriteIndex].getWidth(), sprites[itemSpriteIndex].getHeight()))
                    keyPressed(KEY_NUM5);
                if (pointInRect(x, y, 0, 604, 40, 36))
                    keyPressed(-6);
                return true;

            case 5: // '\005'
                break;

            default:
                if (screenState == 24) {
                    sprites[51].getWidth();
                    sprites[51].getHeight();
                    // The list area is split into quarters: the top quarter scrolls up, the bottom
                    // quarter scrolls down, and anything above listTop selects.
                    if (pointInRect(x, y, 0, listTop, 360, experience / 4) && listIndex > 0)
                        keyPressed(KEY_NUM2);
                    if (pointInRect(x, y, 0, listTop + (experience / 4) * 3, 360, experience / 4) && listIndex < listCount - 1)
                        keyPressed(KEY_NUM8);
                    if (pointInRect(x, y, 0, 0, 360, listTop))
                        keyPressed(KEY_NUM5);
                    return true;
                }
                return false;
        }
        if (pointInRect(x, y, 0, 604, 40, 36))
            keyPressed(KEY_NUM5);
        return true;
    }

    /**
     * Leaving the corner pixels out of the black edge lines gives a rounded look. The light inner
     * lines form a bevel.
     */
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
        // In the sub-panel state, the right border is painted over where the sub-panel joins. Four
        // connectors are drawn there, 26 pixels apart to match the rows.
        if (menuCount == 1) {
            graphics.setColor(0x4A6D90);
            graphics.fillRect(panelWidth - 2, backdropY + 1, 3, gridRows - 1);
            int j = backdropY + 4 + 4;
            graphics.drawImage(images[59], panelWidth - 4, j + 6, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[59], panelWidth - 4, j + 6 + 26, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[59], panelWidth - 4, j + 6 + 52, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[59], panelWidth - 4, j + 6 + 78, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Only the top, right and bottom edges are drawn, because the left side meets the main panel.
     */
    private static void drawSubFrame(Graphics graphics) {
        graphics.setColor(0x4A6D90);
        graphics.fillRect(0, 0, gridCols + 1, gridRows + 1);
        graphics.setColor(0);
        graphics.drawLine(0, 0, gridCols - 1, 0);
        graphics.drawLine(gridCols, 1, gridCols, gridRows - 1);
        graphics.drawLine(0, gridRows, gridCols - 1, gridRows);
    }

}
