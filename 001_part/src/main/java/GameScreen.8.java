import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static Image titleImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer extraTextBuffer = new StringBuffer();
    public static Sprite[] sprites = null;
    public int imageCount = 0;
    public static int tickCount;
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static int screenState;
    public static int nextPhase;
    public static int extraCounter;
    public static boolean stateFlag;
    public static boolean drawFlag;
    public static boolean levelFlag;
    public int panelX;
    public int panelY;
    public int panelOffsetX = 0;
    public int panelOffsetY = 0;
    public int panelWidth;
    public int panelHeight;
    private Player currentPlayer = null;
    public LevelData levelData = null;
    public int margin = 5;
    public int innerWidth = 360 - 2 * margin;
    public static int score;
    public static int hoverIndex;
    public static byte[][] map = (byte[][]) null;
    public static int gameTicks;
    public static int coins;
    public static int levelNumber;
    public static int coinCount;
    public static int ammo;
    public static int[] spriteX = new int[200];
    public static int[] spriteY = new int[200];
    public static int[] slotLevels = new int[200];
    public static Sprite[] projectileSprites = new Sprite[200];
    public static int menuIndex;
    public static int pageCount;
    public static int gridCols;
    public static int cellIndex;
    public static int enemyCount;
    public static int pageIndex;
    public static int itemCostA;
    public static int itemRangeA;
    public static int bossTimer;
    public static int bossHealth;
    public static int itemCostB;
    public static int flashTimer;
    public static int flashColor;
    public static int fadeLevel;
    public static int fadeTimer;
    public static int itemSpriteIndex;
    public static int iconWidth;
    public static int checkpoint;
    public static int itemLevel;
    public static int hintTimer;
    public static int hintX;
    public static int hintY;
    public static int hintWidth;
    public int scrollTimer;
    public static int btnOffX1;
    public static int btnOffX2;
    public static int btnY1;
    public static int btnOffX3;
    public static int btnY2;
    public static int cameraX2;
    public static int cameraY2;
    public static int bottomRightLabelValue;
    public static int countLimitA;
    public static int animX;
    public static int[] unitX = new int[40];
    public static int[] unitY = new int[40];
    public static int[] slotW = new int[40];
    public static int[] slotH = new int[40];
    public static byte[] unitCategory = new byte[40];
    public static int hudX;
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
    public static boolean introEnabled;
    public static int levelIndex;
    public static int stageCount;
    public static int maxOption = 3;
    public static boolean dirtyHud;
    public static boolean dirty;
    public static int topBarHeight = 24;
    public static int[] starX = new int[15];
    public int pendingEvent;
    public TextWrapper textWrapper = null;
    public static int cursorIndex;
    public static int buttonIndex;
    private Vector menuItems = null;
    private Vector inventoryItems = null;
    public static boolean isNewGame;
    public static int bottomInset;
    public static boolean pendingHardMode;

    /**
     * Marks every projectile slot empty with -1979. Only projIds is cleared because every other
     * projectile array is read only for slots whose id is not -1979.
     */
    private static void clearProjectiles() {
        clearSlots(projIds);
    }

    /**
     * Claims the first slot whose id is -1979 and drops the shot silently when all 30 slots are
     * taken. projDamages and projAngles hold the current drawn position, not damage or angle, so
     * both start at the launch point. projSpeeds holds the distance travelled so far, and
     * projTypes holds how much it grows each tick.
     */
    private static void spawnProjectile(int startX, int startY, int targetX, int targetY, int kind, int power, int step, int source, int target) {
        int index = findFreeSlot(projIds);
        if (index != -1) {
            projX[index] = startX;
            projY[index] = startY;
            projTargetX[index] = targetX;
            projTargetY[index] = targetY;
            projSpeeds[index] = 0;
            projDamages[index] = startX;
            projAngles[index] = startY;
            projIds[index] = kind;
            projTypes[index] = step;
            projTimers[index] = power;
            queuePriority[index] = source;
            projLevels[index] = target;
        }
    }

    /**
     * Moves the current position progress steps along the line from the start to the target,
     * measured in Chebyshev distance (the larger of |dx| and |dy|). Once progress reaches that
     * distance it snaps exactly onto the target. updateProjectiles relies on that exact equality
     * to detect a hit.
     */
    private static void advanceProjectile(int slot, int progress) {
        int deltaX = projTargetX[slot] - projX[slot];
        int deltaY = projTargetY[slot] - projY[slot];
        int totalDistance = Math.abs(deltaX) > Math.abs(deltaY) ? Math.abs(deltaX) : Math.abs(deltaY);
        // This test also covers a start that equals its target. Then totalDistance is 0 and
        // returning here avoids a division by zero below.
        if (progress >= totalDistance) {
            projDamages[slot] = projTargetX[slot];
            projAngles[slot] = projTargetY[slot];
            return;
        }
        // steps along the line in 8.8 fixed point
        int stepX = ((deltaX << 8) << 8) / (totalDistance << 8);
        int stepY = ((deltaY << 8) << 8) / (totalDistance << 8);
        int x = projX[slot] << 8;
        int y = projY[slot] << 8;
        // Adds the step progress times instead of multiplying. Rounding then matches exactly what
        // repeated stepping produces, and progress is always below totalDistance here.
        for (int i = 1; i <= progress; i++) {
            x += stepX;
            y += stepY;
        }
        // Right shift floors toward negative infinity. The position can therefore land one pixel
        // short, which is why the snap at the target above is needed.
        projDamages[slot] = x >> 8;
        projAngles[slot] = y >> 8;
    }

    /**
     * Runs once per tick for every live projectile. On arrival it applies damage to unit
     * projLevels and frees the slot. Otherwise it re-aims homing kinds, emits trail effects and
     * advances the shot.
     */
    private void updateProjectiles() {
        for (int slot = 0; slot < 30; slot++) {
            if (projIds[slot] != -1979) {
                if (projDamages[slot] == projTargetX[slot] && projAngles[slot] == projTargetY[slot]) {
                    // Damage is applied before the slot is freed, so the projectile's kind and
                    // power are still readable inside damageUnit.
                    damageUnit(projLevels[slot], projIds[slot], projTimers[slot]);
                    // Kind 5 also hits every further unit found in the box mirrored around the
                    // launch point. Each search starts one index past the last hit, so no unit is
                    // hit twice, and the loop ends when findUnit returns -1.
                    if (projIds[slot] == 5) {
                        int findUnit = projLevels[slot];
                        while (true) {
                            findUnit = findUnit(projX[slot] - (projTargetX[slot] - projX[slot]), projY[slot] - (projTargetY[slot] - projY[slot]), projX[slot] + (projTargetX[slot] - projX[slot]), projY[slot] + (projTargetY[slot] - projY[slot]), 3, findUnit + 1);
                            if (findUnit == -1) {
                                break;
                            }
                            damageUnit(findUnit, projIds[slot], projTimers[slot]);
                        }
                    }
                    projIds[slot] = -1979;
                } else {
                    // Kinds 2, 3 and 4 follow their target unit's centre while that unit still
                    // exists. If the unit is gone (x is -1979), the shot keeps flying to the last
                    // aimed point.
                    if ((projIds[slot] == 2 || projIds[slot] == 3 || projIds[slot] == 4) && unitX[projLevels[slot]] != -1979) {
                        projTargetX[slot] = unitX[projLevels[slot]] + (slotW[projLevels[slot]] / 2);
                        projTargetY[slot] = unitY[projLevels[slot]] + (slotH[projLevels[slot]] / 2);
                        if (projIds[slot] != 4) {
                            // Trail particles are thrown back toward the launch side, scaled by
                            // the step size. randomBelow(3)*4 yields 0, 4 or 8 if randomBelow(n)
                            // returns 0..n-1.
                            int particleVx = (randomBelow(3) * 4) * (projX[slot] - projDamages[slot] > 0 ? projTypes[slot] : -projTypes[slot]);
                            int particleVy = (randomBelow(3) * 4) * (projY[slot] - projAngles[slot] > 0 ? projTypes[slot] : -projTypes[slot]);
                            spawnParticle(projDamages[slot], projAngles[slot], particleVx, particleVy, particleVx <= 0 ? -1 : 1, particleVy <= 0 ? -1 : 1, 2 + randomBelow(1), 16759127);
                        }
                    }
                    // Draws a full-circle outline ring centred on the launch point once the shot
                    // has travelled more than 20 pixels right of it.
                    if (projIds[slot] == 5 && projDamages[slot] - projX[slot] > 20) {
                        spawnArc(projX[slot], projY[slot], projDamages[slot] - projX[slot], projAngles[slot] - projY[slot], 0, 360, 65535, 3, true);
                    }
                    // A kind 4 beam whose target has vanished is dropped with no hit applied.
                    if (projIds[slot] == 4 && unitX[projLevels[slot]] == -1979) {
                        projIds[slot] = -1979;
                    }
                    // Distance travelled grows by the per-tick step. Kind 4 never moves; its
                    // position is set to the target once the count reaches 15 ticks' worth, which
                    // triggers the hit on the next update.
                    projSpeeds[slot] = projSpeeds[slot] + projTypes[slot];
                    if (projIds[slot] != 4) {
                        advanceProjectile(slot, projSpeeds[slot]);
                    }
                    if (projIds[slot] == 4 && projSpeeds[slot] >= 15) {
                        projDamages[slot] = projTargetX[slot];
                        projAngles[slot] = projTargetY[slot];
                    }
                }
            }
        }
    }

    /**
     * Draws the live projectiles by kind, converting world coordinates to the screen by
     * subtracting the camera and adding the top bar height. Kind 1 is drawn at a fixed offset from
     * the firing slot's sprite, picked by the direction of travel and the slot level, rather than
     * at its own position.
     */
    private static void drawProjectiles(Graphics graphics) {
        for (int slot = 0; slot < 30; slot++) {
            switch (projIds[slot]) {
                case 1:
                    int offsetX = 0;
                    int offsetY = 0;
                    if (projDamages[slot] > projX[slot]) {
                        if (projAngles[slot] > projY[slot]) {
                            offsetX = 42;
                            offsetY = 30;
                        } else {
                            if (slotLevels[queuePriority[slot]] == 2) {
                                offsetX = 46;
                                offsetY = 8;
                            } else {
                                offsetX = 52;
                                offsetY = 14;
                            }
                        }
                    } else if (projAngles[slot] > projY[slot]) {
                        offsetX = 18;
                        offsetY = 30;
                    } else {
                        if (slotLevels[queuePriority[slot]] == 2) {
                            offsetX = 4;
                            offsetY = 10;
                        } else {
                            offsetX = 10;
                            offsetY = 10;
                        }
                    }
                    if (overlapsView(spriteX[queuePriority[slot]] + offsetX, spriteY[queuePriority[slot]] + offsetY, 12, 14)) {
                        // The frame cycles 0..2 with ticks travelled. projTypes must be non-zero
                        // here, or this division throws.
                        sprites[20].setFrame((projSpeeds[slot] / projTypes[slot]) % 3);
                        sprites[20].setPosition((spriteX[queuePriority[slot]] - cameraX2) + offsetX, ((spriteY[queuePriority[slot]] - cameraY2) + topBarHeight) + offsetY);
                        sprites[20].paint(graphics);
                    }
                    break;
                case 2:
                    if (overlapsView(projDamages[slot] - 7, projAngles[slot] - 7, 14, 14)) {
                        sprites[1].setFrame(slotLevels[queuePriority[slot]]);
                        sprites[1].setPosition(projDamages[slot] - cameraX2 - 7, ((projAngles[slot] - cameraY2) + topBarHeight) - 7);
                        sprites[1].paint(graphics);
                    }
                    break;
                case 3:
                    if (overlapsView(projDamages[slot] - 7, projAngles[slot] - 7, 14, 14)) {
                        sprites[9].setFrame(slotLevels[queuePriority[slot]]);
                        // Subtracting -7 moves this sprite 7 pixels down, unlike kind 2, which
                        // moves up 7. The two kinds therefore do not share the same vertical
                        // anchor.
                        sprites[9].setPosition(projDamages[slot] - cameraX2 - 7, ((projAngles[slot] - cameraY2) + topBarHeight) - -7);
                        sprites[9].paint(graphics);
                    }
                    break;
                case 4:
                    for (int i = 0; i <= slotLevels[slot]; i++) {
                        drawSketchLine(graphics, 8, projX[slot] - cameraX2, (projY[slot] - cameraY2) + topBarHeight, projTargetX[slot] - cameraX2, (projTargetY[slot] - cameraY2) + topBarHeight, 16759127, 16777215);
                    }
                    break;
            }
        }
    }

    /**
     * Frees all particle slots and drops image references so they can be collected.
     */
    private static void resetParticles() {
        clearSlots(particleX);
        clearObjects(particleImages);
        collectGarbage();
    }

    /**
     * Fills the highest free slot and returns its index, or -1 when all 200 slots are busy.
     * Arguments are stored crosswise: life and maxLife become per-tick accelerations, size lands
     * in particleColor and colour in particleSize. Lifetime comes from particleAlpha, which is 3
     * if randomBelow(1) returns 0.
     */
    private static int spawnParticle(int x, int y, int velocityX, int velocityY, int life, int maxLife, int size, int color) {
        for (int slot = particleX.length - 1; slot >= 0; slot--) {
            if (particleX[slot] == -1979) {
                particleX[slot] = x;
                particleY[slot] = y;
                particleVelocityX[slot] = velocityX;
                particleVelocityY[slot] = velocityY;
                particleLife[slot] = life;
                particleMaxLife[slot] = maxLife;
                particleColor[slot] = size;
                particleSize[slot] = color;
                particleAlpha[slot] = 3 + randomBelow(1);
                particleImages[slot] = null;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Removes a particle once its countdown reaches 0. Otherwise it moves by velocity/10 per tick
     * and adds the stored accelerations to the velocity. Integer division means a velocity between
     * -9 and 9 does not move the particle that tick.
     */
    private static void updateParticles() {
        for (int slot = particleX.length - 1; slot >= 0; slot--) {
            if (particleX[slot] != -1979) {
                if (particleAlpha[slot] <= 0) {
                    particleX[slot] = -1979;
                } else {
                    particleAlpha[slot] = particleAlpha[slot] - 1;
                    particleX[slot] = particleX[slot] + (particleVelocityX[slot] / 10);
                    particleY[slot] = particleY[slot] + (particleVelocityY[slot] / 10);
                    particleVelocityX[slot] = particleVelocityX[slot] + particleLife[slot];
                    particleVelocityY[slot] = particleVelocityY[slot] + particleMaxLife[slot];
                }
            }
        }
    }

    /**
     * Image particles are drawn at raw coordinates, centred by anchor 3, with no camera offset.
     * Plain particles are square blocks centred on their world point and moved into screen space.
     */
    private static void drawParticles(Graphics graphics) {
        for (int slot = particleX.length - 1; slot >= 0; slot--) {
            if (particleX[slot] != -1979) {
                if (particleImages[slot] != null) {
                    graphics.drawImage(particleImages[slot], particleX[slot], particleY[slot], 3);
                } else {
                    graphics.setColor(particleSize[slot]);
                    graphics.fillRect(particleX[slot] - cameraX2 - (particleColor[slot] / 2), (particleY[slot] - cameraY2) + topBarHeight - (particleColor[slot] / 2), particleColor[slot], particleColor[slot]);
                }
            }
        }
    }

    /**
     * Frees every arc slot. particleFrame holds the arc's x and -1979 means free.
     */
    private static void resetArcs() {
        clearSlots(particleFrame);
        collectGarbage();
    }

    /**
     * Stores an arc ellipse centred on x,y with radii speed and amplitude, start angle radius and
     * sweep thickness. It returns the slot index, or -1 when none is free. Timers start disabled
     * (-1979) until setArcTiming or setArcSeed is called. lifespan counts down only while the
     * visible flag is set.
     */
    private static int spawnArc(int x, int y, int speed, int amplitude, int radius, int thickness, int color, int lifespan, boolean outline) {
        for (int slot = particleFrame.length - 1; slot >= 0; slot--) {
            if (particleFrame[slot] == -1979) {
                particleFrame[slot] = x;
                particleRotation[slot] = y;
                particleScale[slot] = speed;
                particleGravity[slot] = amplitude;
                particleSpin[slot] = radius;
                particleTrail[slot] = thickness;
                particleGlow[slot] = color;
                particleBounce[slot] = lifespan;
                particleActive[slot] = outline;
                particleSeed[slot] = -1979;
                particleLayer[slot] = -1979;
                particleTarget[slot] = -1979;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Enables periodic rotation: every duration ticks the start angle advances by cooldown
     * degrees, or is re-randomised when cooldown is 0. The blink timer particleTarget is left
     * disabled.
     */
    private static void setArcTiming(int slot, int duration, int cooldown) {
        particleDelay[slot] = duration;
        particleSource[slot] = particleDelay[slot];
        particleOrder[slot] = cooldown;
        particleLayer[slot] = particleDelay[slot];
    }

    /**
     * Per tick this applies the lifespan countdown, the blink toggle and the rotation timer to
     * each live arc. An arc is freed when its lifespan reaches 0, which can only happen while it
     * is visible.
     */
    private static void updateArcs() {
        for (int slot = particleFrame.length - 1; slot >= 0; slot--) {
            if (particleFrame[slot] != -1979) {
                if (particleBounce[slot] != -1979) {
                    if (particleBounce[slot] <= 0) {
                        particleFrame[slot] = -1979;
                        continue;
                    }
                    if (particleActive[slot]) {
                        particleBounce[slot] = particleBounce[slot] - 1;
                    }
                }
                if (particleTarget[slot] != -1979) {
                    particleTarget[slot] = particleTarget[slot] - 1;
                    if (particleTarget[slot] <= 0) {
                        particleActive[slot] = !particleActive[slot];
                        // Blinking alternates visible for particleGroup ticks and hidden for
                        // particleSource ticks.
                        particleTarget[slot] = particleActive[slot] ? particleGroup[slot] : particleSource[slot];
                    }
                }
                if (particleLayer[slot] != -1979) {
                    particleLayer[slot] = particleLayer[slot] - 1;
                    if (particleLayer[slot] <= 0) {
                        // Angles stay in 0..359 only while the step is non-negative. A negative
                        // step gives a negative start angle, which drawArc still accepts.
                        particleSpin[slot] = particleOrder[slot] == 0 ? randomBelow(360) : (particleSpin[slot] + particleOrder[slot]) % 360;
                        particleLayer[slot] = particleDelay[slot];
                    }
                }
            }
        }
    }

    private static void drawArcs(Graphics graphics) {
        for (int slot = particleFrame.length - 1; slot >= 0; slot--) {
            if (particleFrame[slot] != -1979 && particleActive[slot]) {
                graphics.setColor(particleGlow[slot]);
                graphics.drawArc((particleFrame[slot] - particleScale[slot]) - cameraX2, ((particleRotation[slot] - particleGravity[slot]) - cameraY2) + topBarHeight, particleScale[slot] * 2, particleGravity[slot] * 2, particleSpin[slot], particleTrail[slot]);
            }
        }
    }

    private static void setArcSeed(int seed, int slot) {
        particleSeed[slot] = seed;
    }

    /**
     * Frees every arc tagged with this seed. Arcs never tagged hold -1979, so a seed of -1979
     * would free them all.
     */
    private static void clearArcsBySeed(int seed) {
        for (int slot = particleFrame.length - 1; slot >= 0; slot--) {
            if (particleSeed[slot] == seed) {
                particleFrame[slot] = -1979;
            }
        }
    }

    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        textWrapper = new TextWrapper();
        textWrapper.setFont(Font.getFont(0, 0, 8));
        cursorIndex = 0;
        buttonIndex = 0;
        resetSettings();
        loadSettings();
        menuItems = new Vector();
        menuItems.addElement(lookupText("38"));
        menuItems.addElement(lookupText("37"));
        menuItems.addElement(lookupText("41"));
        menuItems.addElement(lookupText("39"));
        menuItems.addElement(lookupText("42"));
        menuItems.addElement(lookupText("43"));
        inventoryItems = new Vector();
        inventoryItems.addElement(lookupText("38"));
        inventoryItems.addElement(lookupText("44"));
        inventoryItems.addElement(lookupText("39"));
        inventoryItems.addElement(lookupText("45"));
        initScores();
        loadScores();
        // The state 1 written first is overwritten right away, so construction starts in state 20.
        screenState = 1;
        screenState = 20;
    }

    /**
     * Paints at once, then queues this Runnable on the event thread to resume the game loop.
     */
    public final void showNotify() {
        repaint();
        serviceRepaints();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    /**
     * Losing the screen during play (state 6) forces a full redraw and opens the pause menu.
     */
    public final void hideNotify() {
        if (screenState == 6) {
            dirtyHud = true;
            dirty = true;
            openPauseMenu();
        }
    }

    private void returnToMenu() {
        resetForExit();
        nextPhase = 6;
    }

    private void resetForExit() {
        stopMusic();
        stageCount = 0;
        bottomRightLabelValue = 0;
        pendingHardMode = false;
        dirtyHud = true;
        dirty = true;
        restartGame();
    }

    /**
     * Resets all game state, shows state 14 and restarts the loop. Callers set nextPhase for where
     * to go afterwards.
     */
    private void restartGame() {
        System.gc();
        resetAllState();
        screenState = 14;
        repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    /**
     * With no save, the cursor moves off entry 0, which presumably needs a save to continue.
     */
    private void startFromTitle() {
        introEnabled = hasSave();
        if (cursorIndex == 0 && !introEnabled) {
            cursorIndex = 1;
        }
        playMenuMusic();
        beginFadeIn();
        nextPhase = 3;
        repaint();
        serviceRepaints();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    /**
     * Remembers where to return after pause. States 21 and 23 map back to 8 when pageCount is 2,
     * otherwise to 6. The order of these checks matters.
     */
    private void openPauseMenu() {
        cursorIndex = 0;
        extraCounter = screenState;
        if ((extraCounter == 21 || extraCounter == 23) && pageCount == 2) {
            extraCounter = 8;
        }
        if (extraCounter == 21 || extraCounter == 23) {
            extraCounter = 6;
        }
        beginFadeIn();
        nextPhase = 18;
        repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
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

    /**
     * Moves live values to the front in order, leaving -1979 in the tail.
     */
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

    private void resetEffects() {
        resetParticles();
        resetArcs();
        clearSlots(starX);
        setLevel(levelIndex);
    }

    /**
     * Order matters: resetEffects calls setLevel with the current levelIndex before layout and
     * counters are rebuilt.
     */
    private void resetAllState() {
        pendingEvent = -1979;
        resetWaves();
        resetUnits();
        resetEffects();
        resetAmmo();
        resetCamera();
        resetEnemies();
        resetScore();
        initLayout();
        clearProjectiles();
        resetCounters();
        dirtyHud = true;
        dirty = true;
    }

    /**
     * Starts a slide from -50. updateFade steps it by 5 until it passes 10, then switches to
     * nextPhase.
     */
    private static void beginFadeIn() {
        bottomInset = -50;
        isNewGame = false;
        screenState = 4;
    }

    private String pickMapPath() {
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

    private String pickEventPath(int eventId) {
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
     * countLimitA at or below 0 ends the run. When no units are left, loadNextWave returns -1 when
     * the level is finished (the next level, or 15 after level 3), non-zero to start a wave with
     * an intro, and 0 to continue silently.
     */
    private void checkLevelProgress() {
        boolean infoShown;
        if (countLimitA <= 0) {
            nextPhase = 16;
            loadText("13.d");
            playGameOverMusic();
            startLevel(false, false);
        } else if (countActive(unitX) == 0 && countRemainingUnits() == 0) {
            resetCounters();
            gameTicks = countActive(starX) - hudX;
            int encodedState = loadNextWave();
            if (encodedState == -1) {
                nextPhase = levelIndex < 3 ? 7 : 15;
                pickMapPath();
                playLevelMusic();
                startLevel(false, false);
            } else if (encodedState != 0) {
                clearProjectiles();
                infoShown = false;
                if (levelIndex == 0 && stageCount == 0) {
                    loadText("2-t.d");
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(lookupText("58").toLowerCase());
                    infoShown = true;
                }
                // Skips straight to play when gameTicks is used up or thresholds are met.
                // Otherwise it goes to state 8 first.
                if (gameTicks <= 0 || (animX >= 75 && countLimitA >= 100)) {
                    nextPhase = 6;
                } else {
                    nextPhase = 8;
                }
                stageCount++;
                extraCounter = nextPhase;
                pendingEvent = encodedState;
                startLevel(true, infoShown);
                saveGame();
                dirtyHud = true;
                dirty = true;
                return;
            } else {
                saveGame();
                pendingEvent = encodedState;
            }
        }
    }

    private void handleLoadingState() {
        switch (screenState) {
            case 15:
            case 16:
                deleteSave();
                createMenuPanel();
                if (levelData.isLevelAvailable(bottomRightLabelValue)) {
                    levelData.selectLevel(bottomRightLabelValue);
                    Display.getDisplay(GameMidlet.instance).setCurrent(levelData);
                    levelData.refreshView();
                    Thread.yield();
                } else {
                    levelData = null;
                    collectGarbage();
                }
                startFromTitle();
                cursorIndex = introEnabled ? 0 : 1;
                return;
            default:
                return;
        }
    }

    private void updateCurrentState() {
        switch (screenState) {
            case 6:
                // An event id matching a script pauses play into a cut scene. The id is cleared
                // whether or not a script exists for it.
                if (pendingEvent != -1979) {
                    String nextPath = pickEventPath(pendingEvent);
                    if (nextPath != null) {
                        pendingEvent = -1979;
                        nextPhase = 6;
                        startLevel(true, false);
                        return;
                    }
                    pendingEvent = -1979;
                } else if (pendingHardMode) {
                    textBuffer.setLength(0);
                    textBuffer.append(lookupText("4"));
                    pendingHardMode = false;
                    nextPhase = 6;
                    startLevel(true, true);
                }
                updateCamera();
                updateSprites();
                checkLevelProgress();
                updateUnits();
                updateProjectiles();
                updateEnemies();
                updateParticles();
                updateArcs();
                return;
            case 7:
                levelIndex++;
                // maxOption records the highest unlocked level and is saved only when it grows.
                if (maxOption < levelIndex) {
                    maxOption = levelIndex;
                    saveSettings();
                }
                stageCount = 0;
                nextPhase = 6;
                restartGame();
                return;
            case 8:
                finishLevel();
                enterScreen(2);
                return;
            case 22:
            case 23:
                updateTransition();
                return;
            case 25:
                updateTransition2();
                return;
            default:
                return;
        }
    }

    /**
     * The inset moves by 5 per tick in the current direction. Reaching 10 or -75 flips direction
     * and enters nextPhase. Phase 11 goes straight to the menu panel and is replaced by 0.
     */
    private void updateFade() {
        if (!isNewGame) {
            bottomInset += 5;
            dirty = true;
            if (bottomInset >= 10) {
                isNewGame = true;
                screenState = nextPhase;
            }
        } else {
            bottomInset -= 5;
            dirty = true;
            if (bottomInset <= -75) {
                isNewGame = false;
                screenState = nextPhase;
            }
        }
        if (screenState == 11) {
            screenState = 0;
            createMenuPanel();
            Display.getDisplay(GameMidlet.instance).setCurrent(levelData);
            levelData.refreshView();
            Thread.yield();
        }
    }
}
