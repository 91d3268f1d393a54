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
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static Image titleImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer logBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public int imageCount = 0;
    public static int charWidth = 0;
    public static int cameraY3 = 0;
    public Hashtable cache = new Hashtable();
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static int screenState = 0;
    public static int nextPhase = 0;
    public static int extraCounter = 0;
    public static int frameDelay = 3000;
    private static long lastFrameTime = 0L;
    public static int keyMask = 0;
    public static boolean backPressed = false;
    public static boolean gameOver = false;
    public static boolean downPressed = false;
    public int panelX;
    public int panelY;
    public int cursorIndex2;
    public int screenWidth = 360;

    public static RecordStore recordStore = null;
    public static RecordStore backupStore = null;
    public Vector entityList = new Vector();
    public Vector effectList = new Vector();
    public static final Random random = new Random();
    public static boolean sfxEnabled = false;
    public static byte sfxVolume;
    private int blinkTimer = 0;
    private Player[] players = new Player[2];
    private String[] playerFiles = new String[2];
    private boolean[] playerActive = new boolean[2];
    public static boolean musicEnabled = false;
    public static byte musicVolume;
    private Player currentPlayer = null;
    public static boolean vibrationEnabled = false;
    public LevelData levelData = null;
    public int margin = 5;
    public int innerWidth = 360 - 2 * margin;
    public static int levelTotal = 0;
    public static int hoverIndex = 0;
    public static byte[][] map = (byte[][]) null;
    public static int[] projectileType = new int[50];
    public static int[] itemCounts = new int[50];
    public static int gameTicks = 0;
    public static int[] spriteX = new int[200];
    public static int[] spriteY = new int[200];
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
    public static int[] drawOrder = new int[200];
    public static int auxValue;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    public static int bottomRightLabelValue = 0;
    public static int cursorY = 0;
    public static int countLimitA = 0;
    public static int animX = 0;
    public static int activeTowers = 0;
    public static int[] unitX = new int[40];
    public static int[] unitY = new int[40];
    public static byte[] unitOffsetX = new byte[40];
    public static byte[] unitDirs = new byte[40];
    public static byte[] keyBufferA = new byte[40];
    public static int[] unitDelay = new int[40];
    public static byte[] dataBuffer = new byte[40];
    public static int[] unitCooldown = new int[40];
    public static int[] unitPixelY = new int[40];
    public static byte[] unitDirection = new byte[40];
    public static byte[] unitCategory = new byte[40];
    public static byte[] unitFlags = new byte[40];
    public static int[] unitDamage = new int[40];
    public static int[] unitRange = new int[40];
    public static int enemyCount2 = 0;
    public static int itemCount = 0;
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
    public static int[] projLevels = new int[30];
    public static int confirmIndex = 0;
    public static int confirmResult = 0;
    public static int topBarHeight = 24;
    public int checksum;

    /**
     * Serialises the game state field by field; readState must mirror this order byte for byte.
     * Slots holding -1979 are written as that one int only, so the record length depends on how
     * many slots are occupied.
     */
    private void writeState(DataOutputStream stream) throws IOException {
        int i;
        stream.writeInt(confirmIndex);
        stream.writeInt(confirmResult);
        stream.writeInt(extraCounter);
        stream.writeInt(cameraX);
        stream.writeInt(cameraY);
        stream.writeInt(cameraX2);
        stream.writeInt(cameraY2);
        stream.writeInt(bottomRightLabelValue);
        stream.writeInt(cursorY);
        stream.writeInt(countLimitA);
        stream.writeInt(animX);
        stream.writeInt(itemCount);
        // -1979 marks an empty slot; only occupied slots store their details
        for (i = 0; i < 40; i++) {
            stream.writeInt(unitX[i]);
            if (unitX[i] != -1979) {
                stream.writeInt(unitY[i]);
                stream.writeByte(unitOffsetX[i]);
                stream.writeByte(unitDirs[i]);
                stream.writeByte(keyBufferA[i]);
                stream.writeByte(unitDelay[i]);
                stream.writeByte(dataBuffer[i]);
                stream.writeByte(unitDirection[i]);
                stream.writeByte(unitCategory[i]);
                stream.writeByte(unitFlags[i]);
                stream.writeInt(unitDamage[i]);
                stream.writeInt(unitRange[i]);
            }
        }
        stream.writeInt(enemyCount2);
        for (i = 0; i < 30; i++) {
            stream.writeInt(projIds[i]);
            if (projIds[i] != -1979) {
                stream.writeInt(projX[i]);
                stream.writeInt(projY[i]);
                stream.writeInt(projTargetX[i]);
                stream.writeInt(projTargetY[i]);
                stream.writeInt(projSpeeds[i]);
                stream.writeInt(projDamages[i]);
                stream.writeInt(projAngles[i]);
                stream.writeInt(projTypes[i]);
                stream.writeInt(projTimers[i]);
                stream.writeInt(projLevels[i]);
            }
        }
        // Only position, type, level, timer, delay and active flag are stored per occupied slot;
        // readState rebuilds the other per-slot values from type and level.
        for (i = 0; i < 200; i++) {
            stream.writeInt(spriteX[i]);
            if (spriteX[i] != -1979) {
                stream.writeInt(spriteY[i]);
                // writeByte keeps only the low 8 bits, so type and level must stay within
                // -128..127 to read back unchanged.
                stream.writeByte(slotScores[i]);
                stream.writeByte(slotLevels[i]);
                stream.writeInt(spriteTimer[i]);
                stream.writeByte(spriteDelay[i]);
                stream.writeBoolean(towerActive[i]);
            }
        }
        // The map is written as levelTotal rows of hoverIndex bytes; both counts must already hold
        // the same values when reading, since they are not stored.
        for (i = 0; i < levelTotal; i++) {
            for (int j = 0; j < hoverIndex; j++) {
                stream.writeByte(map[i][j]);
            }
        }
        stream.writeInt(gameTicks);
        stream.writeInt(checksum);
    }

    /**
     * Removes any earlier save first so the store ends up holding exactly one record; if writing
     * fails the partial store is deleted again.
     */
    private void saveGame() {
        deleteSave();
        try {
            backupStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeState(dos);
            byte[] data = baos.toByteArray();
            backupStore.addRecord(data, 0, data.length);
            backupStore.closeRecordStore();
        } catch (Exception ex) {
            deleteSave();
        } finally {
            // Closing a second time after the normal close throws, which the empty catch absorbs;
            // this close matters only when an exception skipped the first one.
            RecordStore rs = backupStore;
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception ex) {
        }
    }

    /**
     * Reads fields back in exactly the order writeState writes them, so adding or moving a field
     * on one side needs the same change on the other or every later value shifts.
     */
    private void readState(DataInputStream stream) throws IOException {
        int i;
        confirmIndex = stream.readInt();
        resetItems();
        confirmResult = stream.readInt();
        nextPhase = stream.readInt();
        cameraX = stream.readInt();
        cameraY = stream.readInt();
        cameraX2 = stream.readInt();
        cameraY2 = stream.readInt();
        bottomRightLabelValue = stream.readInt();
        cursorY = stream.readInt();
        countLimitA = stream.readInt();
        animX = stream.readInt();
        itemCount = stream.readInt();
        for (i = 0; i < 40; i++) {
            unitX[i] = stream.readInt();
            if (unitX[i] != -1979) {
                unitY[i] = stream.readInt();
                unitOffsetX[i] = stream.readByte();
                unitDirs[i] = stream.readByte();
                keyBufferA[i] = stream.readByte();
                unitDelay[i] = stream.readByte();
                dataBuffer[i] = stream.readByte();
                unitDirection[i] = stream.readByte();
                unitCategory[i] = stream.readByte();
                unitFlags[i] = stream.readByte();
                unitDamage[i] = stream.readInt();
                unitRange[i] = stream.readInt();
                // The stored positions are scaled by 10 to rebuild these values, for example a
                // unit at 12 gives 120.
                unitCooldown[i] = unitX[i] * 10;
                unitPixelY[i] = unitY[i] * 10;
                setUnitSprite(i);
                measureUnit(i);
            }
        }
        enemyCount2 = stream.readInt();
        for (i = 0; i < 30; i++) {
            projIds[i] = stream.readInt();
            if (projIds[i] != -1979) {
                projX[i] = stream.readInt();
                projY[i] = stream.readInt();
                projTargetX[i] = stream.readInt();
                projTargetY[i] = stream.readInt();
                projSpeeds[i] = stream.readInt();
                projDamages[i] = stream.readInt();
                projAngles[i] = stream.readInt();
                projTypes[i] = stream.readInt();
                projTimers[i] = stream.readInt();
                projLevels[i] = stream.readInt();
            }
        }
        // Runs before the slot loop below refills drawOrder for occupied slots.
        sortDrawOrder(drawOrder);
        for (i = 0; i < 200; i++) {
            spriteX[i] = stream.readInt();
            if (spriteX[i] != -1979) {
                spriteY[i] = stream.readInt();
                slotScores[i] = stream.readByte();
                slotLevels[i] = stream.readByte();
                spriteTimer[i] = stream.readInt();
                spriteDelay[i] = stream.readByte();
                towerActive[i] = stream.readBoolean();
                // These values come from the stored type and level rather than from the record, so
                // changing the tables they come from changes loaded games too.
                spriteRadius[i] = damageFor(slotScores[i], slotLevels[i]);
                spriteDamage[i] = speedFor(slotScores[i], slotLevels[i]);
                spriteRate[i] = timerFor(slotScores[i], slotLevels[i]);
                spriteTarget[i] = rangeOf(slotScores[i]);
                towerKills[i] = levelOf(slotScores[i], slotLevels[i]);
                spriteRange[i] = cooldownOf(slotScores[i]);
                initProjectile(i);
                clearProjectile(i);
                drawOrder[i] = i;
                setupProjectile(i);
            }
        }
        for (i = 0; i < levelTotal; i++) {
            for (int j = 0; j < hoverIndex; j++) {
                map[i][j] = stream.readByte();
            }
        }
        gameTicks = stream.readInt();
        checksum = stream.readInt();
        // Recounted from the loaded slots instead of being read from the record.
        activeTowers = countProjectiles();
    }

    /**
     * Reads only the first record found in store "C". Any failure, including a missing store,
     * leaves the state partly loaded or unchanged without reporting it.
     */
    private void loadGame() {
        try {
            backupStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = backupStore.enumerateRecords(null, null, false);
            byte[] data = backupStore.getRecord(re.nextRecordId());
            readState(new DataInputStream(new ByteArrayInputStream(data)));
            backupStore.closeRecordStore();
        } catch (Exception ex) {
        } finally {
            RecordStore rs = backupStore;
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
     * save. Leaves backupStore null afterwards.
     */
    private static boolean hasSave() {
        boolean b = false;
        try {
            backupStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = backupStore.enumerateRecords(null, null, false);
            b = re.numRecords() > 0;
            backupStore.closeRecordStore();
            backupStore = null;
            System.gc();
        } catch (Exception ex) {
            b = false;
        }
        RecordStore rs = backupStore;
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        backupStore = null;
        System.gc();
        return b;
    }

    private void clearScores() {
        this.entityList.removeAllElements();
        this.effectList.removeAllElements();
    }

    /**
     * Seeds the table with five fixed entries and sorts them, giving 20000 down to 1000.
     */
    private void initScores() {
        clearScores();
        addScore("stellar", 1000);
        addScore("stellar", 5000);
        addScore("stellar", 10000);
        addScore("stellar", 15000);
        addScore("stellar", 20000);
        sortScores(this.effectList, this.entityList);
    }

    /**
     * Name and score go into parallel vectors; the same index in each refers to one entry.
     */
    private void addScore(String name, int score) {
        this.entityList.addElement(name);
        this.effectList.addElement(new Integer(score));
    }

    /**
     * Swaps the score and name at a and b in both vectors so the two lists stay aligned.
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
     * Selection-style sort, highest score first, keeping names paired by index; afterwards only
     * the top five entries remain.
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
     * Replaces the in-memory table only when store "B" has at least one record; otherwise the
     * current entries are kept. Each record is a UTF name followed by an int score.
     */
    private void loadScores() {
        RecordStore backupStore2 = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            backupStore2 = RecordStore.openRecordStore("B", false);
            if (backupStore2.getNumRecords() > 0) {
                clearScores();
                try {
                    RecordEnumeration re = backupStore2.enumerateRecords(null, null, false);
                    do {
                        byte[] data = backupStore2.getRecord(re.nextRecordId());
                        bais = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bais);
                        // Resets to the mark, which on a fresh stream is the start of the record.
                        dis.reset();
                        String a = dis.readUTF();
                        int b = dis.readInt();
                        addScore(a, b);
                        bais = null;
                        dis = null;
                    } while (re.hasNextElement());
                    System.gc();
                    sortScores(this.effectList, this.entityList);
                } catch (RecordStoreNotOpenException ex) {
                }
            }
        } catch (IOException ex2) {
        } catch (RecordStoreException ex3) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex4) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ex5) {
                }
            }
            if (backupStore2 != null) {
                try {
                    backupStore2.closeRecordStore();
                } catch (RecordStoreException ex6) {
                }
            }
        }
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Returns null when the image cannot be loaded; callers must handle that.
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
     * i and j are the number of frames across and down; each frame is the image size divided by
     * them, e.g. a 120x40 image with 3 and 1 gives 40x40 frames. Returns null if the image is null
     * or a count is zero.
     */
    private static Sprite createSprite(Image image, int i, int j) {
        Sprite sprite = null;
        try {
            int a = image.getWidth() / i;
            int b = image.getHeight() / j;
            sprite = new Sprite(image, a, b);
        } catch (Exception ex) {
        }
        return sprite;
    }

    /**
     * Reads the resource one char at a time, then re-decodes the text through decodeUtf8. The
     * decode step runs even when reading failed, on whatever was read.
     */
    private boolean loadText(String path) {
        boolean loaded = false;
        textBuffer.setLength(0);
        try {
            InputStream is = getClass().getResourceAsStream(path);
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
        String content = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(content);
        collectGarbage();
        return loaded;
    }

    /**
     * True when the rectangle touches the visible area: 360 wide and 640 high minus the top bar,
     * offset by the camera.
     */
    private static boolean overlapsView(int x, int y, int width, int height) {
        if (x > cameraX2 + 360) {
            return false;
        }
        if (x + width < cameraX2) {
            return false;
        }
        if (y > (cameraY2 + 640) - topBarHeight) {
            return false;
        }
        if (y + height < cameraY2) {
            return false;
        }
        return true;
    }

    /**
     * Edges are inclusive, so a point on the right or bottom border counts as inside.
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
     * Result ranges from -(range-1) to range-1, since % keeps the sign of nextInt.
     */
    private static int randomSigned(int range) {
        return random.nextInt() % range;
    }

    /**
     * Result ranges from 0 to range-1.
     */
    private static int randomBelow(int range) {
        return Math.abs(random.nextInt() % range);
    }

    /**
     * Tracks which of the two sound players is currently playing. The events are compared by
     * reference, which works with the platform's own event constants.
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
            for (int i2 = 0; i2 < 2; i2++) {
                if (player == this.players[i2]) {
                    this.playerActive[i2] = false;
                }
            }
        }
    }

    /**
     * Plays a sound effect on one of two player slots. A new sound is refused while any player is
     * active and its priority is not above the priority of the last sound started.
     */
    private void playSound(int slot, int soundId, int priority) {
        if (!sfxEnabled) {
            return;
        }
        String resourcePath = getSoundPath(soundId);
        try {
            // a sound of equal or higher priority is still playing
            for (int i = 0; i < 2; i++) {
                if (this.players[i] != null && this.playerActive[i] && priority <= this.blinkTimer) {
                    return;
                }
            }
            // A slot is reused only when it already holds the same resource path, compared by
            // reference; otherwise the old player is stopped and closed before a new one is
            // created.
            if (this.playerFiles[slot] != resourcePath && this.players[slot] != null) {
                stopPlayer(this.players[slot]);
                closePlayer(this.players[slot]);
                this.players[slot] = null;
            }
            InputStream stream = getClass().getResourceAsStream(resourcePath);
            if (this.players[slot] == null) {
                this.playerFiles[slot] = resourcePath;
                this.players[slot] = Manager.createPlayer(stream, "audio/x-wav");
                this.players[slot].addPlayerListener(this);
                this.players[slot].realize();
                this.players[slot].prefetch();
            } else {
                // Reusing a loaded player: stop it first so start() plays from where it stands.
                stopPlayer(this.players[slot]);
            }
            VolumeControl volume = (VolumeControl) this.players[slot].getControl("VolumeControl");
            volume.setLevel(sfxVolume);
            this.players[slot].start();
            // Remembered so the priority check above can compare later requests against it.
            this.blinkTimer = priority;
        } catch (Exception ex) {
        }
    }

    /**
     * Any current music is stopped before the new track starts; loopCount is passed straight to
     * setLoopCount.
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
     * 400 is Player.STARTED, so this is true only while the music player is running.
     */
    private boolean isMusicPlaying() {
        if (this.currentPlayer == null) {
            return false;
        }
        if ((this.currentPlayer.getState() & 400) == 400) {
            return true;
        }
        return false;
    }

    private static void vibrate2(int duration) {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(MainMidlet.instance).vibrate(duration);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Releases the music player fully so the next playMusic starts from a clean player.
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
     * Waits until the player has left the STARTED state before returning.
     */
    private static void stopPlayer(Player player) {
        if (player != null) {
            if (player.getState() == 400) {
                try {
                    player.stop();
                } catch (Exception ex) {
                }
            }
            while (player.getState() == 400) {
            }
        }
    }

    private static void closePlayer(Player player) {
        player.close();
    }

    /**
     * The panel shows at most six rows, each two paddings plus the font height, and fits them into
     * 600 of the 640 pixels; it is centred vertically.
     */
    private void createMenuPanel() {
        this.innerWidth = 360 - (this.margin * 2);
        int itemHeight = boxPadding() * 2;
        int itemHeight2 = itemHeight + font.getHeight();
        int maxVisible = (600 / itemHeight2) > 6 ? 6 : 600 / itemHeight2;
        int panelHeight = maxVisible * itemHeight2;
        this.levelData = new LevelData("StarDefence", this, font, -6, -7, 1, this.margin, (640 - panelHeight) / 2, this.innerWidth, panelHeight, getWidth(), getHeight());
        this.levelData.setTitleX(this.margin + 7);
        this.levelData.setTitleY(((640 - panelHeight) / 2) + fontHeight + 3 + 1);
        this.levelData.setTextX(this.margin + 7);
        this.levelData.setTextY(this.levelData.titleY + (lineOffset() * 2) + font.getHeight() + 2);
        this.levelData.titleColor = 16777215;
        this.levelData.textColor = 16777215;
        this.levelData.barX = this.margin + 10;
        this.levelData.barY = (640 - panelHeight) + (font.getHeight() * 3) + fontHeight + 3;
        this.levelData.barWidth = this.innerWidth - 20;
        this.levelData.barColor = 16419586;
    }

    /**
     * Uses the same row and height rules as createMenuPanel so the frame lines up with the panel
     * laid out there.
     */
    public final void paintPanel(Graphics g) {
        drawBackground(g);
        int itemHeight = boxPadding() * 2;
        int itemHeight2 = itemHeight + font.getHeight();
        int maxVisible = (600 / itemHeight2) > 6 ? 6 : 600 / itemHeight2;
        int panelHeight = maxVisible * itemHeight2;
        int panelTop = (640 - panelHeight) / 2;
        // Four pixels above the panel top, then raised again by a title row of fontHeight + 3.
        int panelX = panelTop - 4;
        int panelHeight2 = panelHeight + 6;
        int panelTop2 = panelX - (fontHeight + 3);
        int panelHeight3 = panelHeight2 + (fontHeight + 3);
        g.setColor(4877712);
        g.fillRect(this.margin, panelTop2, this.innerWidth, panelHeight3);
        g.setColor(0);
        g.drawLine(this.margin + 1, panelTop2, (this.margin + this.innerWidth) - 1, panelTop2);
        g.drawLine(this.margin, panelTop2 + 1, this.margin, (panelTop2 + panelHeight3) - 1);
        g.drawLine(this.margin + this.innerWidth, panelTop2 + 1, this.margin + this.innerWidth, (panelTop2 + panelHeight3) - 1);
        g.drawLine(this.margin + 1, panelTop2 + panelHeight3, (this.margin + this.innerWidth) - 1, panelTop2 + panelHeight3);
        g.setColor(11125211);
        g.drawLine(this.margin + 1, panelTop2 + 2, (this.margin + this.innerWidth) - 2, panelTop2 + 2);
        g.drawLine(this.margin + 1, panelTop2 + 4, (this.margin + this.innerWidth) - 2, panelTop2 + 4);
        g.drawLine(this.margin + 2, panelTop2 + 1, this.margin + 2, (panelTop2 + panelHeight3) - 2);
        g.drawLine(this.margin + 4, panelTop2 + 1, this.margin + 4, (panelTop2 + panelHeight3) - 2);
        g.drawLine(this.margin + 6, panelTop2 + 1, this.margin + 6, (panelTop2 + panelHeight3) - 2);
        g.drawLine((this.margin + this.innerWidth) - 2, panelTop2 + 2, (this.margin + this.innerWidth) - 2, (panelTop2 + panelHeight3) - 2);
        g.drawLine(this.margin + 2, (panelTop2 + panelHeight3) - 2, (this.margin + this.innerWidth) - 2, (panelTop2 + panelHeight3) - 2);
        g.drawImage(images[39], this.margin - 1, panelTop2 - 1, 20);
        g.drawImage(images[38], this.margin + this.innerWidth + 2, panelTop2 - 1, 24);

        drawClippedText(g, lookupText("55"), panelTop2 + 4, this.margin + lineOffset(), 360 - this.margin);
        g.setColor(0);
        g.drawLine(this.margin + 7, panelTop2 + 4 + fontHeight + 3, (this.margin + this.innerWidth) - 3, panelTop2 + 4 + fontHeight + 3);
        g.setColor(16777215);
        // Clip reset to the full 360x640 screen before the sprites are painted.
        g.setClip(0, 0, 360, 640);
        sprites[51].setFrame(1);
        sprites[51].setPosition(171, panelTop2 - 6);
        sprites[51].paint(g);
        sprites[51].setFrame(0);
        sprites[51].setPosition(171, (panelTop2 + panelHeight3) - 6);
        sprites[51].paint(g);
    }

    /**
     * Fills inside a one-pixel dark outline that sits one pixel in from x and y.
     */
    public final void drawButton(Graphics g, int x, int y, int width, int height) {
        g.setColor(16419586);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0);
    }

    public final void drawTextCentered(Graphics g, String text) {
        drawSidePanel(g, text, true);
    }

    public final void drawTextLeft(Graphics g, String text) {
        drawSidePanel(g, text, false);
    }
}
