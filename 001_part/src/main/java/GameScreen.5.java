import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static Image titleImage;
    public static final StringBuffer logBuffer;
    public static Image[] images;
    public static Sprite[] sprites;
    public static int charWidth;
    public static int cameraY3;
    public static int fontHeight;
    public static int screenState;
    public static int nextPhase;
    public static int extraCounter;
    public static int frameDelay;
    private static long lastFrameTime;
    public static int bestDistance;
    public static int keyMask;
    public static boolean keysActive;
    public static int lastKeyCode;
    public static boolean backPressed;
    public static boolean selectPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public int gridX;
    public int cursorSlot;
    public Image backBuffer = null;
    public int panelY;
    public static RecordStore secondaryStore;
    public static RecordStore primaryStore;
    public Vector watchList = new Vector();
    public Vector entityList = new Vector();
    public static final Random rand;
    private boolean[] playerActive = new boolean[2];
    public static byte musicVolume;
    public LevelData levelData = null;
    public static int levelTotal;
    public static int mapRows;
    public static byte[][] map;
    public LayerManager layerManager;
    public TiledLayer mapLayer;
    public static int[] projectileX;
    public static int[] itemCosts;
    public static int[] projectileType;
    public static int[] itemCounts;
    public static int[] itemSlots;
    public static int frameIndex;
    public static int gameTicks;
    public static int coins;
    public static int levelNumber;
    public static int coinCount;
    public static int ammo;
    public static int[] spriteX;
    public static int[] spriteY;
    public static int[] spriteW;
    public static int[] spriteH;
    public static int[] spriteFrame;
    public static int[] slotScores;
    public static int[] slotLevels;
    public static int[] spriteRadius;
    public static int[] spriteDamage;
    public static int[] spriteRate;
    public static int[] spriteTimer;
    public static int[] spriteTarget;
    public static int[] towerKills;
    public static int[] spriteRange;
    public static int[] spriteDelay;
    public static boolean[] towerActive;
    public static int[] barPattern;
    public static Sprite[] projectileSprites;
    public static int[] drawOrder;
    public static int menuIndex;
    public static int menuCount;
    public static int checkpoint;
    public static int hintTimer;
    public static Image buffer;
    public static int cameraX2;
    public static int cameraY2;
    public static int cursorY;
    public static int countLimitA;
    public static int animX;
    public static int activeTowers;
    public static int lastAction;
    public static int lastX;
    public static int mapWidthPx;
    public static int mapHeightPx;
    public static int topBarHeight;
    public static int[] starX;
    public static int[] starSpeed;
    public static int cursorIndex;
    public static boolean isHardMode;

    public final void drawRowBackground(final Graphics graphics, final int x, final int y, final int right, final int height, final boolean active, final boolean selected) {
        graphics.setColor(0);
        graphics.drawLine(x + 7, y, right - 3, y);
        if (selected) {
            graphics.setColor(15750144);
            graphics.drawLine(x + 7, y + 1, right - 3, y + 1);
            graphics.setColor(16419586);
        }
        else {
            graphics.setColor(7047850);
            graphics.drawLine(x + 7, y + 1, right - 3, y + 1);
            if (active) {
                graphics.setColor(6593179);
            }
            else {
                graphics.setColor(4877712);
            }
        }
        graphics.fillRect(x + 7, y + 2, right - 9, height - 2);
        graphics.setColor(0);
    }

    public final int getColumnCount() {
        return 3;
    }

    public final int getRowCount() {
        return 3;
    }

    public final int getPageSize() {
        return 3;
    }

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

    public final void showGame() {
        final Display display = Display.getDisplay(X.midlet);
        display.setCurrent(this);
        this.levelData = null;
        collectGarbage();
        cursorIndex = 4;
        startSession();
    }

    private static void clearMap() {
        map = null;
        collectGarbage();
    }

    private static void initMap(final int mapWidthPx, final int mapHeightPx) {
        GameScreen.mapWidthPx = mapWidthPx;
        GameScreen.mapHeightPx = mapHeightPx;
        // Each map cell is 40 pixels square and the +20 rounds to the nearest cell, e.g. a
        // 620-pixel width gives (620+20)/40 = 16 columns.
        levelTotal = (GameScreen.mapWidthPx + 20) / 40;
        mapRows = (GameScreen.mapHeightPx + 20) / 40;
        clearMap();
        // The grid is indexed [column][row], so every access must pass the column first.
        map = new byte[levelTotal][mapRows];
    }

    /**
     * Writes outside the grid are dropped silently, so callers may pass neighbours of edge cells
     * without checking bounds.
     */
    private static void setMapCell(final int column, final int row, final byte value) {
        if (column < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (column >= levelTotal) {
            return;
        }
        if (row >= mapRows) {
            return;
        }
        map[column][row] = value;
    }

    /**
     * Only the top-left corner is bounds-checked; a region that starts inside the grid but runs
     * past its right or bottom edge will index beyond the array.
     */
    private static boolean regionHasCell(final int column, final int row, final int width, final int height, final byte value) {
        if (column < 0) {
            return false;
        }
        if (row < 0) {
            return false;
        }
        if (column >= levelTotal) {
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

    private void loadLevel(final int levelId) {
        try {
            this.clearLayers();
            this.layerManager = new LayerManager();
            final DataInputStream dataInputStream;
            // The level resource is named after the level id, e.g. level 3 reads "/3.b"; the first
            // char is the number of sections that follow.
            final int sectionCount = (dataInputStream = new DataInputStream(GameScreen.class.getResourceAsStream(new StringBuffer().append("/").append(levelId).append(".b").toString()))).readChar();
            // The next two chars give the map size in cells (columns, then rows); initMap takes
            // pixels, hence the multiplication by 40.
            lastAction = dataInputStream.readChar();
            lastX = dataInputStream.readChar();
            initMap(lastAction * 40, lastX * 40);
            for (int i = 0; i < sectionCount; ++i) {
                // Every section starts with a char that is read and not used.
                dataInputStream.readChar();
                switch (i) {
                    case 0: {
                        // tile layer
                        dataInputStream.readChar();
                        this.mapLayer = new TiledLayer(lastAction, lastX, GameScreen.images[0], 40, 40);
                        for (int j = 0; j < lastAction; ++j) {
                            for (int k = 0; k < lastX; ++k) {
                                final char tile;
                                // A zero tile is left unset, so the cell keeps the TiledLayer
                                // default of empty.
                                if ((tile = dataInputStream.readChar()) != '\0') {
                                    this.mapLayer.setCell(j, k, tile);
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        // collision grid, stored row by row
                        final int rows = lastX;
                        final int columns = lastAction;
                        for (int rowIndex = 0; rowIndex < rows; ++rowIndex) {
                            for (int columnIndex = 0; columnIndex < columns; ++columnIndex) {
                                setMapCell(columnIndex, rowIndex, dataInputStream.readByte());
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Star ids come from the file and index arrays of length 15, so any id of
                        // 15 or more throws, and the catch below then abandons the rest of the
                        // load.
                        final short starCount = dataInputStream.readShort();
                        for (int s = 0; s < starCount; ++s) {
                            final char id = dataInputStream.readChar();
                            GameScreen.starX[id] = dataInputStream.readInt();
                            GameScreen.starSpeed[id] = dataInputStream.readInt();
                        }
                        final short waveCount = dataInputStream.readShort();
                        for (int waveIndex = 0; waveIndex < waveCount; ++waveIndex) {
                            // The wave kind is read before the other fields but is passed as the
                            // third argument, so the order of fields in the file differs from the
                            // parameter order.
                            final byte kind = (byte)dataInputStream.readChar();
                            storeWave(dataInputStream.readChar(), dataInputStream.readChar(), kind, (byte)dataInputStream.readChar(), (byte)dataInputStream.readChar(), (byte)dataInputStream.readChar());
                        }
                        break;
                    }
                }
            }
            // This runs only when all sections were read without error; on any exception the layer
            // manager is left with no layers.
            this.layerManager.append(this.mapLayer);
        }
        catch (Exception ex) {}
    }

    private static void clearProjectiles() {
        clearArray(GameScreen.projectileX);
    }

    // -1979 marks an unused slot
    private static int countActiveProjectiles() {
        int count = 0;
        // Any slot holding neither the free marker nor type 2 is counted, so type-2 entries never
        // add to the total.
        for (int i = 49; i >= 0; --i) {
            if (GameScreen.projectileX[i] != -1979 && GameScreen.projectileX[i] != 2) {
                ++count;
            }
        }
        return count;
    }

    private static void addProjectile(final int type, final int x, final int y, final int delay, final int lifetime) {
        final int emptySlot;
        // If all 50 slots are full the request is dropped without any notice.
        if ((emptySlot = findEmptySlot(GameScreen.projectileX)) == -1) {
            return;
        }
        GameScreen.projectileX[emptySlot] = type;
        GameScreen.itemCosts[emptySlot] = x;
        GameScreen.projectileType[emptySlot] = y;
        GameScreen.itemSlots[emptySlot] = lifetime;
        // The counter starts at minus the delay, so the entry stays hidden until it reaches 0 and
        // expires once it reaches the lifetime.
        GameScreen.itemCounts[emptySlot] = -delay;
    }

    private static void updateProjectiles() {
        ++GameScreen.frameIndex;
        // frameIndex*40 is a multiple of 120 only when frameIndex is a multiple of 3, so counters
        // advance once every third call.
        if (GameScreen.frameIndex * 40 % 120 == 0) {
            for (int i = 0; i < 50; ++i) {
                if (GameScreen.projectileX[i] != -1979) {
                    ++GameScreen.itemCounts[i];
                    if (GameScreen.itemCounts[i] >= GameScreen.itemSlots[i]) {
                        GameScreen.projectileX[i] = -1979;
                    }
                }
            }
            GameScreen.frameIndex = 0;
        }
    }

    private static void drawProjectiles(final Graphics graphics) {
        for (int i = 0; i < 50; ++i) {
            // Entries whose counter is still negative are waiting out their delay and are not
            // drawn.
            if (GameScreen.projectileX[i] != -1979 && GameScreen.itemCounts[i] >= 0) {
                switch (GameScreen.projectileX[i]) {
                    case 0: {
                        if (overlapsView(GameScreen.itemCosts[i], GameScreen.projectileType[i], 80, 44)) {
                            // The animation frame comes from the life counter, so each type cycles
                            // through its 2 or 4 frames as the entry ages.
                            GameScreen.sprites[34].setFrame(GameScreen.itemCounts[i] % 2);
                            // World coordinates become screen coordinates by subtracting the
                            // camera and shifting down by the height of the top bar.
                            GameScreen.sprites[34].setPosition(GameScreen.itemCosts[i] - GameScreen.cameraX2, GameScreen.projectileType[i] - GameScreen.cameraY2 + GameScreen.topBarHeight);
                            GameScreen.sprites[34].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (overlapsView(GameScreen.itemCosts[i], GameScreen.projectileType[i], 40, 34)) {
                            GameScreen.sprites[12].setFrame(GameScreen.itemCounts[i] % 4);
                            GameScreen.sprites[12].setPosition(GameScreen.itemCosts[i] - GameScreen.cameraX2, GameScreen.projectileType[i] - GameScreen.cameraY2 + GameScreen.topBarHeight);
                            GameScreen.sprites[12].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (overlapsView(GameScreen.itemCosts[i], GameScreen.projectileType[i], 22, 16)) {
                            GameScreen.sprites[14].setFrame(GameScreen.itemCounts[i] % 4);
                            GameScreen.sprites[14].setPosition(GameScreen.itemCosts[i] - GameScreen.cameraX2, GameScreen.projectileType[i] - GameScreen.cameraY2 + GameScreen.topBarHeight);
                            GameScreen.sprites[14].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (overlapsView(GameScreen.itemCosts[i], GameScreen.projectileType[i], 26, 16)) {
                            GameScreen.sprites[32].setFrame(GameScreen.itemCounts[i] % 2);
                            GameScreen.sprites[32].setPosition(GameScreen.itemCosts[i] - GameScreen.cameraX2, GameScreen.projectileType[i] - GameScreen.cameraY2 + GameScreen.topBarHeight);
                            GameScreen.sprites[32].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (overlapsView(GameScreen.itemCosts[i], GameScreen.projectileType[i], 30, 18)) {
                            GameScreen.sprites[30].setFrame(GameScreen.itemCounts[i] % 2);
                            GameScreen.sprites[30].setPosition(GameScreen.itemCosts[i] - GameScreen.cameraX2, GameScreen.projectileType[i] - GameScreen.cameraY2 + GameScreen.topBarHeight);
                            GameScreen.sprites[30].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (overlapsView(GameScreen.itemCosts[i], GameScreen.projectileType[i], 34, 22)) {
                            GameScreen.sprites[28].setFrame(GameScreen.itemCounts[i] % 2);
                            GameScreen.sprites[28].setPosition(GameScreen.itemCosts[i] - GameScreen.cameraX2, GameScreen.projectileType[i] - GameScreen.cameraY2 + GameScreen.topBarHeight);
                            GameScreen.sprites[28].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (overlapsView(GameScreen.itemCosts[i], GameScreen.projectileType[i], 74, 46)) {
                            GameScreen.sprites[26].setFrame(GameScreen.itemCounts[i] % 2);
                            GameScreen.sprites[26].setPosition(GameScreen.itemCosts[i] - GameScreen.cameraX2, GameScreen.projectileType[i] - GameScreen.cameraY2 + GameScreen.topBarHeight);
                            GameScreen.sprites[26].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (overlapsView(GameScreen.itemCosts[i], GameScreen.projectileType[i], 78, 50)) {
                            GameScreen.sprites[24].setFrame(GameScreen.itemCounts[i] % 2);
                            GameScreen.sprites[24].setPosition(GameScreen.itemCosts[i] - GameScreen.cameraX2, GameScreen.projectileType[i] - GameScreen.cameraY2 + GameScreen.topBarHeight);
                            GameScreen.sprites[24].paint(graphics);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (overlapsView(GameScreen.itemCosts[i], GameScreen.projectileType[i], 82, 50)) {
                            GameScreen.sprites[22].setFrame(GameScreen.itemCounts[i] % 2);
                            GameScreen.sprites[22].setPosition(GameScreen.itemCosts[i] - GameScreen.cameraX2, GameScreen.projectileType[i] - GameScreen.cameraY2 + GameScreen.topBarHeight);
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
     * Both rates double once for each weight point above 1, e.g. a weight of 3 gives coinCount 7*4
     * = 28 and ammo 12*4 = 48.
     */
    private static void initRates() {
        final int unlockedWeight = getUnlockedWeight();
        GameScreen.coinCount = 7;
        GameScreen.ammo = 12;
        for (int i = 1; i < unlockedWeight; ++i) {
            GameScreen.coinCount *= 2;
            GameScreen.ammo *= 2;
        }
        GameScreen.coins = 0;
        GameScreen.levelNumber = 0;
    }

    private static void resetCounters() {
        GameScreen.gameTicks = 0;
        GameScreen.coins = 0;
        GameScreen.levelNumber = 0;
    }

    private static void commitCounters() {
        // The counters are charged at the current rates, and the charge is passed as a negative
        // amount.
        addExperience(-GameScreen.coins * GameScreen.coinCount);
        addExperience(-GameScreen.levelNumber * GameScreen.ammo);
        GameScreen.countLimitA += GameScreen.coins;
        // countLimitA is capped at 100.
        if (GameScreen.countLimitA > 100) {
            GameScreen.countLimitA = 100;
        }
        GameScreen.animX += GameScreen.levelNumber;
        // hintTimer is compared with the weight before animX has been increased above.
        if (GameScreen.hintTimer < getUnlockedWeight()) {
            GameScreen.isHardMode = true;
        }
        GameScreen.coins = 0;
        GameScreen.levelNumber = 0;
        // Both counters are cleared before the state changes, so calling this again charges
        // nothing more.
        GameScreen.screenState = 6;
    }

    private static void resetSpriteArrays() {
        clearArray(GameScreen.spriteX);
        clearArray(GameScreen.drawOrder);
        GameScreen.menuIndex = -1979;
    }

    private static int getUnlockedWeight() {
        int weight = 0;
        // Each 5 points of animX unlocks one more entry of barPattern, including entry 0; e.g.
        // animX 17 sums entries 0 to 3, giving 1+0+0+1 = 2.
        for (int i = 0; i < GameScreen.barPattern.length && GameScreen.animX / 5 >= i; ++i) {
            weight += GameScreen.barPattern[i];
        }
        return weight;
    }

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
                // For kinds 2 and 3 the radius stops growing after level 1: 80, 120, 120, and so
                // on.
                return 40 + 40 * ((level < 2) ? (level + 1) : 2);
            }
            default: {
                // Other kinds other than 0 and 1 grow by 40 for each level, e.g. level 2 gives
                // 160.
                return 40 + 40 * (level + 1);
            }
        }
    }

    /**
     * Any level above 1 uses the level 2 values, and unknown kinds give 0.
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

    private static int computeTarget(final int kind) {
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

    private static int computeRate(final int kind, final int level) {
        switch (kind) {
            case 0: {
                return 150;
            }
            case 1: {
                // Each level lowers the rate by 5, e.g. kind 1 at level 2 gives 40.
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

    private static int requiredTowers(final int kind, final int level) {
        switch (kind) {
            case 0: {
                // Kind 0 gives a growing amount, e.g. 100, 190, 280; other kinds take amounts, and
                // getTowerBalance adds or subtracts them by the same sign rule.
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

    private static int computeRange(final int kind) {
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

    private static int computeDelay(final int kind) {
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

    /**
     * Only kinds 0 to 5 set a sprite; any other kind leaves the previous one in place. The return
     * value is always -1.
     */
    private static int assignSpriteImage(final int slot) {
        switch (GameScreen.slotScores[slot]) {
            case 0: {
                GameScreen.projectileSprites[slot] = GameScreen.sprites[4];
                break;
            }
            case 1: {
                GameScreen.projectileSprites[slot] = GameScreen.sprites[6];
                break;
            }
            case 2: {
                GameScreen.projectileSprites[slot] = GameScreen.sprites[8];
                break;
            }
            case 3: {
                GameScreen.projectileSprites[slot] = GameScreen.sprites[7];
                break;
            }
            case 4: {
                GameScreen.projectileSprites[slot] = GameScreen.sprites[5];
                break;
            }
            case 5: {
                GameScreen.projectileSprites[slot] = GameScreen.sprites[3];
                break;
            }
        }
        return -1;
    }

    private String getSlotLabel(final int kind) {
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
        // This is a single insertion-sort pass; the order assumes the earlier entries are already
        // sorted and that y does not change after insertion.
        final int freeSlot = findFreeSlot(GameScreen.drawOrder);
        GameScreen.drawOrder[freeSlot] = slot;
        for (int i = freeSlot; i > 0; --i) {
            if (GameScreen.spriteY[GameScreen.drawOrder[i]] < GameScreen.spriteY[GameScreen.drawOrder[i - 1]]) {
                swapEntries(GameScreen.drawOrder, i, i - 1);
            }
        }
    }

    /**
     * Every match of the slot is cleared, then the array is compacted so the sort pass in
     * insertDrawOrder can rely on a packed prefix.
     */
    private static void removeDrawOrder(final int slot) {
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.drawOrder[i] == slot) {
                GameScreen.drawOrder[i] = -1979;
            }
        }
        compactArray(GameScreen.drawOrder);
    }

    private static void computeSpriteSize(final int slot) {
        GameScreen.spriteW[slot] = GameScreen.projectileSprites[slot].getWidth();
        GameScreen.spriteH[slot] = GameScreen.projectileSprites[slot].getHeight();
    }

    /**
     * Returns 0 on success and also when there is no free slot; 1 means cursorY is below the cost
     * and 2 means the balance is too low. Kind 0 skips the balance check.
     */
    private byte placeTower(final int x, final int y, final int kind) {
        final int emptySlot;
        if ((emptySlot = findEmptySlot(GameScreen.spriteX)) == -1) {
            return 0;
        }
        final int required;
        if (GameScreen.activeTowers < (required = requiredTowers(kind, 0)) && kind != 0) {
            return 2;
        }
        final int cost;
        if (GameScreen.cursorY < (cost = computeCost(kind, 0))) {
            return 1;
        }
        GameScreen.slotScores[emptySlot] = kind;
        GameScreen.slotLevels[emptySlot] = 0;
        GameScreen.spriteRadius[emptySlot] = computeRadius(GameScreen.slotScores[emptySlot], GameScreen.slotLevels[emptySlot]);
        GameScreen.spriteDamage[emptySlot] = computeDamage(GameScreen.slotScores[emptySlot], GameScreen.slotLevels[emptySlot]);
        GameScreen.spriteRate[emptySlot] = computeRate(GameScreen.slotScores[emptySlot], GameScreen.slotLevels[emptySlot]);
        // The timer starts at a full interval, so a new tower waits one whole interval before it
        // acts.
        GameScreen.spriteTimer[emptySlot] = GameScreen.spriteRate[emptySlot];
        GameScreen.spriteTarget[emptySlot] = computeTarget(GameScreen.slotScores[emptySlot]);
        // The amount required is stored with the tower so getTowerBalance can count it for as long
        // as the tower stands.
        GameScreen.towerKills[emptySlot] = required;
        GameScreen.spriteRange[emptySlot] = computeRange(GameScreen.slotScores[emptySlot]);
        GameScreen.spriteDelay[emptySlot] = 12;
        GameScreen.towerActive[emptySlot] = false;
        // The sprite must be assigned before computeSpriteSize reads its size, and the size must
        // be known before the position is centred below.
        assignSpriteImage(emptySlot);
        computeSpriteSize(emptySlot);
        // The sprite is centred on the point 40 pixels right and 40 down from x,y, which is the
        // shared corner of the two cells, and raised 8 pixels.
        GameScreen.spriteX[emptySlot] = x + 40 - GameScreen.spriteW[emptySlot] / 2;
        GameScreen.spriteY[emptySlot] = y + 40 - GameScreen.spriteH[emptySlot] / 2 - 8;
        GameScreen.spriteFrame[emptySlot] = 0;
        insertDrawOrder(emptySlot);
        addExperience(-cost);
        updateTowerView(emptySlot);
        // a tower occupies two cells side by side
        setMapCell(x / 40, y / 40, (byte)2);
        setMapCell(x / 40 + 1, y / 40, (byte)2);
        // The balance is recomputed after the tower is stored so that it includes the new tower's
        // amount.
        GameScreen.activeTowers = getTowerBalance();
        final int centerX = GameScreen.spriteX[emptySlot] + GameScreen.spriteW[emptySlot] / 2;
        final int bottomY = GameScreen.spriteY[emptySlot] + GameScreen.spriteH[emptySlot];
        // The four effects rise in 22-pixel steps with delays 0 to 3 and shorter lifetimes, so
        // they appear one after another and all end together.
        addProjectile(0, centerX - 40, bottomY - 22, 0, 8);
        addProjectile(0, centerX - 40, bottomY - 44, 1, 6);
        addProjectile(0, centerX - 40, bottomY - 66, 2, 4);
        addProjectile(0, centerX - 40, bottomY - 88, 3, 2);
        playSound(0, 4, 0);
        return 0;
    }

    private byte upgradeTower(final int slot) {
        final int currentRequired;
        final int nextRequired = requiredTowers(GameScreen.slotScores[slot], GameScreen.slotLevels[slot] + 1);
        // Only the difference between the next level's requirement and the current one is checked,
        // because the current amount is already counted in the balance.
        if (GameScreen.activeTowers < nextRequired - (currentRequired = requiredTowers(GameScreen.slotScores[slot], GameScreen.slotLevels[slot])) && GameScreen.slotScores[slot] != 0) {
            return 2;
        }
        // The upgrade costs the difference in total price, e.g. kind 2 from level 0 to level 1
        // costs 200-100 = 100.
        final int upgradeCost = computeCost(GameScreen.slotScores[slot], GameScreen.slotLevels[slot] + 1) - computeCost(GameScreen.slotScores[slot], GameScreen.slotLevels[slot]);
        if (GameScreen.cursorY < upgradeCost) {
            return 1;
        }
        ++GameScreen.slotLevels[slot];
        GameScreen.spriteRadius[slot] = computeRadius(GameScreen.slotScores[slot], GameScreen.slotLevels[slot]);
        GameScreen.spriteDamage[slot] = computeDamage(GameScreen.slotScores[slot], GameScreen.slotLevels[slot]);
        GameScreen.spriteRate[slot] = computeRate(GameScreen.slotScores[slot], GameScreen.slotLevels[slot]);
        GameScreen.spriteTarget[slot] = computeTarget(GameScreen.slotScores[slot]);
        GameScreen.towerKills[slot] = nextRequired;
        addExperience(-upgradeCost);
        updateTowerView(slot);
        GameScreen.activeTowers = getTowerBalance();
        final int centerX = GameScreen.spriteX[slot] + GameScreen.spriteW[slot] / 2;
        final int bottomY = GameScreen.spriteY[slot] + GameScreen.spriteH[slot];
        addProjectile(0, centerX - 40, bottomY - 22, 0, 8);
        addProjectile(0, centerX - 40, bottomY - 44, 1, 6);
        addProjectile(0, centerX - 40, bottomY - 66, 2, 4);
        addProjectile(0, centerX - 40, bottomY - 88, 3, 2);
        playSound(0, 4, 0);
        return 0;
    }

    private static byte sellTower(final int slot) {
        // The balance check applies only to kind 0, since removing it lowers the balance by the
        // amount it stored.
        if (GameScreen.slotScores[slot] == 0) {
            if (GameScreen.activeTowers < requiredTowers(GameScreen.slotScores[slot], GameScreen.slotLevels[slot])) {
                return 2;
            }
        }
        // refund three quarters of the price
        addExperience(computeCost(GameScreen.slotScores[slot], GameScreen.slotLevels[slot]) / 4 * 3);
        // These undo the placement offsets so that the two cells marked when the tower was placed
        // are cleared.
        setMapCell((GameScreen.spriteX[slot] + GameScreen.spriteW[slot] / 2 - 40) / 40, (GameScreen.spriteY[slot] + 8 + GameScreen.spriteH[slot] / 2 - 40) / 40, (byte)0);
        setMapCell((GameScreen.spriteX[slot] + GameScreen.spriteW[slot] / 2) / 40, (GameScreen.spriteY[slot] + 8 + GameScreen.spriteH[slot] / 2 - 40) / 40, (byte)0);
        // The slot must be marked free before the balance is recomputed so the sold tower no
        // longer counts.
        GameScreen.spriteX[slot] = -1979;
        removeDrawOrder(slot);
        updateTowerView(-1979);
        GameScreen.activeTowers = getTowerBalance();
        return 0;
    }

    private static void spawnTowerEffects(final int slot) {
        // One ring is made for every 20 pixels of radius down to 40; rings on a multiple of 40 get
        // a negative step, so neighbouring rings move in opposite directions.
        for (int radius = GameScreen.spriteRadius[slot]; radius >= 40; radius -= 20) {
            final int effect;
            moveEffect(effect = createEffect(GameScreen.spriteX[slot] + GameScreen.spriteW[slot] / 2, GameScreen.spriteY[slot] + GameScreen.spriteH[slot] / 2, radius, radius, randomBelow(360), 300 + randomBelow(30), 65280, -1979, true), 2, 10 * ((radius % 40 == 0) ? -1 : 1));
            linkSpriteEffect(slot, effect);
        }
    }

    /**
     * The previous selection's effects are cleared before the new selection is stored; -1979 means
     * no selection.
     */
    private static void updateTowerView(final int menuIndex) {
        clearPreviousSelection(GameScreen.menuIndex);
        if (menuIndex != -1979) {
            spawnTowerEffects(menuIndex);
        }
        GameScreen.menuIndex = menuIndex;
    }

    private static int sumTowerKills(final boolean baseKind) {
        int total = 0;
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.spriteX[i] != -1979) {
                if (GameScreen.slotScores[i] == 0 && baseKind) {
                    total += GameScreen.towerKills[i];
                }
                else if (GameScreen.slotScores[i] != 0 && !baseKind) {
                    total += GameScreen.towerKills[i];
                }
            }
        }
        return total;
    }

    /**
     * Kind 0 towers add their amount and every other kind subtracts its own, so the balance is
     * what gets checked before building or upgrading.
     */
    private static int getTowerBalance() {
        int balance = 0;
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.spriteX[i] != -1979) {
                if (GameScreen.slotScores[i] == 0) {
                    balance += GameScreen.towerKills[i];
                }
                else {
                    balance -= GameScreen.towerKills[i];
                }
            }
        }
        return balance;
    }

    static {
        logBuffer = new StringBuffer();
        images = new Image[61];
        sprites = null;
        // This dereferences a null cast, so it throws a NullPointerException if font is an
        // instance field; it is valid only if font is static.
        fontHeight = ((GameScreen)null).font.getHeight();
        frameDelay = 3000;
        lastFrameTime = 0L;
        bestDistance = 9999;
        GameScreen.keyMask = 0;
        GameScreen.keysActive = false;
        GameScreen.lastKeyCode = 0;
        secondaryStore = null;
        primaryStore = null;
        rand = new Random();
        map = null;
        projectileX = new int[50];
        itemCosts = new int[50];
        projectileType = new int[50];
        itemCounts = new int[50];
        itemSlots = new int[50];
        GameScreen.frameIndex = 0;
        spriteX = new int[200];
        spriteY = new int[200];
        spriteW = new int[200];
        spriteH = new int[200];
        spriteFrame = new int[200];
        slotScores = new int[200];
        slotLevels = new int[200];
        spriteRadius = new int[200];
        spriteDamage = new int[200];
        spriteRate = new int[200];
        spriteTimer = new int[200];
        spriteTarget = new int[200];
        towerKills = new int[200];
        spriteRange = new int[200];
        spriteDelay = new int[200];
        towerActive = new boolean[200];
        // Entry i is counted once animX reaches 5*i; only entries 0, 3, 6, 10 and 15 add weight.
        barPattern = new int[] { 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
        projectileSprites = new Sprite[200];
        drawOrder = new int[200];
        buffer = null;
        GameScreen.topBarHeight = 24;
        starX = new int[15];
        starSpeed = new int[15];
    }
}
