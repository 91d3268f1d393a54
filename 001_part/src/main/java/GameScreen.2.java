import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static Image titleImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer logBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public int imageCount = 0;
    public int imageIndex = 0;
    public static int charWidth;
    public static int cameraY3;
    public Hashtable cache = new Hashtable();
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static int screenState;
    public static int nextPhase;
    public static int extraCounter;
    public static int frameDelay = 3000;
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
    public int marginLeft = 0;
    public int keyRepeat = 0;
    public int panelX;
    public int panelY;
    public int cursorIndex2;
    public static boolean sfxEnabled;
    public static byte sfxVolume;
    public static boolean musicEnabled;
    public static byte musicVolume;
    public static boolean vibrationEnabled;
    public static int fadeTimer;
    public static int itemSpriteIndex;
    public static int checkpoint;
    public static int itemLevel;
    public static byte[] keyBufferA = new byte[40];
    public static byte[] dataBuffer = new byte[40];
    public static boolean introEnabled;
    public static int confirmIndex;
    public static int maxOption = 3;
    public static boolean dirtyHud;
    public static boolean dirty;
    public static int topBarHeight = 24;
    public Vector lines;
    public int linesPerPage;
    public int listIndex;
    public int listCount;
    public TextWrapper textWrapper = null;
    public static int cursorIndex;
    public static int buttonIndex;
    private Vector menuItems = null;
    private Vector inventoryItems = null;

    private void activateSelection() {
        if (cursorIndex == 0) {
            stopMusic();
            startGame();
            dirtyHud = true;
            dirty = true;
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (cursorIndex == 1) {
            if (screenState == 9) {
                stopMusic();
                quitToMenu();
                return;
            }
            // With no choices to confirm, the menu is left at once instead of opening the confirm
            // screen.
            if (maxOption == 0) {
                confirmIndex = 0;
                stopMusic();
                quitToMenu();
                return;
            }
            // Transitions go through state 4 with nextPhase as the target, rather than setting the
            // target state directly.
            nextPhase = 9;
            screenState = 4;
            return;
        }
        if (cursorIndex == 2) {
            lines = null;
            System.gc();
            loadText("/ins-touch.d");
            int lineH = fontHeight + 1;
            // Lines that fit between the header and footer bands on a 640-high screen. For
            // fontHeight 16: lineH 17, 640 - 51 - 24 = 565, and 565 / 17 = 33 lines.
            linesPerPage = (640 - (5 + (lineH + 6) + (fontHeight + 2) + 5) - 24) / lineH;
            textWrapper.prepare();
            if (!GameMidlet.charWrapText) {
                lines = textWrapper.wrapWords(textBuffer.toString(), 330);
            } else {
                lines = textWrapper.wrapChars(textBuffer.toString(), 330);
                for (int i = 0; i < lines.size(); i++) {
                    System.out.println(new StringBuffer().append(i).append(": ").append(lines.elementAt(i)).toString());
                }
            }
            // Page count rounds up over all lines but the first two. For 32 lines and 10 lines per
            // page: 30 / 10 = 3 with no remainder, so 3 pages.
            listCount = (lines.size() - 2) / linesPerPage + ((lines.size() - 2) % linesPerPage > 0 ? 1 : 0);
            listIndex = 0;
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
            screenState = 0;
            GameMidlet.exitApp();
        }
    }

    private void goBack() {
        if (cursorIndex == 0) {
            dirty = true;
            screenState = extraCounter;
            // Returning to state 19 resolves to state 6 instead.
            if (screenState == 19) {
                screenState = 6;
            }
            repaint();
            // Queues run() on the event thread so the loop resumes after the repaint.
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (cursorIndex == 1) {
            nextPhase = 6;
            showPanel();
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (cursorIndex == 2) {
            nextPhase = 19;
            screenState = 4;
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (cursorIndex == 3) {
            saveGame();
            stopMusic();
            enterCheckpoint();
            // The restored cursor uses the same lowest selectable index as the menu wrap.
            cursorIndex = introEnabled ? 0 : 1;
        }
    }

    private void handleKeyAction(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screenState) {
            case 3:
                if (upPressed) {
                    // The wrap target is 0 only when introEnabled is set, otherwise 1, so item 0
                    // cannot be reached while the intro is off.
                    if (cursorIndex > (introEnabled ? 0 : 1)) {
                        cursorIndex--;
                    } else {
                        cursorIndex = menuItems.size() - 1;
                    }
                    resetInput();
                    return;
                }
                if (downPressed) {
                    // Down wraps from the last item back to the same lowest index that up uses.
                    cursorIndex = cursorIndex < menuItems.size() - 1 ? cursorIndex + 1 : introEnabled ? 0 : 1;
                    resetInput();
                    return;
                }
                if (selectPressed) {
                    activateSelection();
                    // Input is kept when the selection leads to exit (state 0).
                    if (screenState != 0) {
                        resetInput();
                        return;
                    }
                }
                break;
            case 9:
                if (rightPressed) {
                    // confirmIndex cycles over 0..maxOption inclusive, so there are maxOption + 1
                    // choices.
                    if (confirmIndex < maxOption) {
                        confirmIndex++;
                    } else {
                        confirmIndex = 0;
                    }
                    resetInput();
                    return;
                }
                if (leftPressed) {
                    if (confirmIndex > 0) {
                        confirmIndex--;
                    } else {
                        confirmIndex = maxOption;
                    }
                    resetInput();
                    return;
                }
                if (selectPressed) {
                    // Confirming reuses the quit branch of activateSelection, which is cursor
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
                if (leftPressed) {
                    if (buttonIndex > 0) {
                        buttonIndex--;
                    } else {
                        buttonIndex = 2;
                    }
                    resetInput();
                }
                if (rightPressed) {
                    if (buttonIndex < 2) {
                        buttonIndex++;
                    } else {
                        buttonIndex = 0;
                    }
                    resetInput();
                }
                if (downPressed) {
                    // buttonIndex only cycles through 0..2 via left and right.
                    if (buttonIndex == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (screenState == 10) {
                            playMenuMusic();
                        }
                    }
                    if (buttonIndex == -1) {
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (buttonIndex == 2) {
                        sfxEnabled = !sfxEnabled;
                        applySfxSettings();
                    }
                    if (buttonIndex == -1) {
                        if (sfxVolume < 100) {
                            sfxVolume += 5;
                        }
                        applySfxSettings();
                    }
                    if (buttonIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate2(200);
                        }
                    }
                    resetInput();
                }
                if (upPressed) {
                    if (buttonIndex == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (screenState == 10) {
                            playMenuMusic();
                        }
                    }
                    if (buttonIndex == -1) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (buttonIndex == 2) {
                        sfxEnabled = !sfxEnabled;
                    }
                    if (buttonIndex == -1) {
                        if (sfxVolume > 0) {
                            sfxVolume -= 5;
                        }
                        applySfxSettings();
                    }
                    if (buttonIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                    }
                    resetInput();
                }
                if (selectPressed) {
                    if (buttonIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate2(200);
                        }
                    }
                    if (buttonIndex == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (screenState == 10) {
                            playMenuMusic();
                        }
                    }
                    if (buttonIndex == 2) {
                        sfxEnabled = !sfxEnabled;
                    }
                    resetInput();
                }
                if (backPressed) {
                    stopMusic();
                    loadSettings();
                    // Back discards changes by reloading the settings. Which screen is returned to
                    // depends on whether this is the menu copy (10) or the in-game copy (19).
                    if (screenState == 10) {
                        cursorIndex = 3;
                        enterCheckpoint();
                    }
                    if (screenState == 19) {
                        openInventory();
                    }
                    resetInput();
                }
                if (gameOver) {
                    // On this exit path the settings are saved instead of reloaded.
                    saveSettings();
                    if (screenState == 10) {
                        cursorIndex = 3;
                        enterCheckpoint();
                    }
                    if (screenState == 19) {
                        openInventory();
                    }
                }
                break;
            case 13:
                if (rightPressed) {
                    // At the first or last page the key is not consumed, and control falls to the
                    // switch end.
                    if (listIndex < listCount - 1) {
                        listIndex++;
                        resetInput();
                        return;
                    }
                    break;
                }
                if (leftPressed) {
                    if (listIndex > 0) {
                        listIndex--;
                        resetInput();
                        return;
                    }
                    break;
                }
                // Either select or back leaves the text screen and returns the cursor to its menu
                // entry.
                if (!selectPressed && !backPressed) {
                    break;
                }
                cursorIndex = 2;
                enterCheckpoint();
                resetInput();
                return;
            case 18:
                if (upPressed) {
                    if (cursorIndex > 0) {
                        cursorIndex--;
                    } else {
                        // Inventory navigation wraps at both ends, with 0 as the lowest index.
                        cursorIndex = inventoryItems.size() - 1;
                    }
                    resetInput();
                }
                if (downPressed) {
                    if (cursorIndex < inventoryItems.size() - 1) {
                        cursorIndex++;
                    } else {
                        cursorIndex = 0;
                    }
                    resetInput();
                }
                if (selectPressed) {
                    goBack();
                    resetInput();
                    return;
                }
                break;
            default:
                break;
        }
    }

    private boolean handleTouch(int x, int y) {
        int itemHeight = fontHeight + 2;
        int barY = 640 - itemHeight - 4;
        int spare1 = 0;
        int spare2 = 0;
        switch (screenState) {
            case 3:
            case 18:
                // Touch zones left of, right of and between the two panel arrows are mapped to the
                // number keys 4, 6 and 5, so they reuse the key path.
                if (pointInRect(x, y, panelX - 13, cursorIndex2 - 9, 52, 36)) {
                    keyPressed(52);
                    return true;
                }
                if (pointInRect(x, y, panelY - 13, cursorIndex2 - 9, 52, 36)) {
                    keyPressed(54);
                    return true;
                }
                if (pointInRect(x, y, panelX + 52, cursorIndex2 - 9, panelY - 13 - (panelX + 52), 36)) {
                    keyPressed(53);
                    return true;
                }
            // Cases 3 and 18 have no break, so a touch that misses the arrow zones is also
            // hit-tested against the case 9 rows.
            case 9:
                int cellH;
                int startX;
                // Rows are centred vertically, and the first row sits one title row (cellH + 5)
                // below the top. For fontHeight 16 and maxOption 3: cellH 19, block 100, start
                // 270, first row at 294.
                int cellY = (startX = (640 - ((cellH = fontHeight + 3) * (maxOption + 2) - 1 + 4 + 2)) / 2) + (cellH + 5);
                for (int row = 0; row <= maxOption; row++) {
                    if (pointInRect(x, y, 0, cellY, 360, cellH)) {
                        // Tapping the selected row confirms it. Tapping any other row only moves
                        // the selection.
                        if (confirmIndex == row) {
                            keyPressed(53);
                        } else {
                            confirmIndex = row;
                            repaint();
                        }
                    }
                    cellY += cellH;
                }
                break;
            case 13:
                if (pointInRect(x, y, 0, 0, 360, 320)) {
                    keyPressed(50);
                    return true;
                }
                if (pointInRect(x, y, 0, 320, 360, 320 - (640 - barY))) {
                    keyPressed(56);
                    return true;
                }
                // Case 13 has no break, so touches outside its three zones fall through to the
                // settings rows and soft-key zones.
                if (pointInRect(x, y, 0, barY, 144, 640 - barY)) {
                    keyPressed(-6);
                    return true;
                }
            case 10:
            case 19:
                int gap = itemHeight + 4 + 2;
                int zero = 0;
                int y1;
                int y2;
                int x0;
                // The three setting rows are centred as a block, and the first row starts one
                // header row below the block top.
                int startY = (x0 = (640 - ((y2 = (y1 = gap + itemHeight) + itemHeight) + itemHeight)) / 2) + (itemHeight + 5);
                if (pointInRect(x, y, 0, startY, 360, itemHeight)) {
                    if (buttonIndex == 0) {
                        keyPressed(53);
                    } else {
                        buttonIndex = 0;
                        repaint();
                    }
                }
                int secondY = startY + itemHeight;
                if (pointInRect(x, y, 0, secondY, 360, itemHeight)) {
                    if (buttonIndex == 1) {
                        keyPressed(53);
                    } else {
                        buttonIndex = 1;
                        repaint();
                    }
                }
                if (pointInRect(x, y, 0, secondY + itemHeight, 360, itemHeight)) {
                    if (buttonIndex == 2) {
                        keyPressed(53);
                    } else {
                        buttonIndex = 2;
                        repaint();
                    }
                }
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

    public final void keyReleased(int keyCode) {
        bestDistance = 9999;
        // soft keys have no game action
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            bestDistance = getGameAction(keyCode);
        }
        // Diagonal number keys clear two direction bits at once. For example, 57 clears 0x60, the
        // down bit 0x40 and the right bit 0x20.
        if (keyCode == 57) {
            keyMask &= ~0x60;
        } else if (keyCode == 51) {
            keyMask &= ~0x22;
        } else if (keyCode == 55) {
            keyMask &= ~0x44;
        } else if (keyCode == 49) {
            keyMask &= ~6;
        } else if (keyCode != 56 && bestDistance != 6) {
            if (keyCode != 50 && bestDistance != 1) {
                if (keyCode != 52 && bestDistance != 2) {
                    if (keyCode != 54 && bestDistance != 5) {
                        if (keyCode == 53 || bestDistance == 8) {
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
        // The soft-key and hold handlers run only after the mask and the active flag are updated,
        // so they see the released state.
        keysActive = false;
        handleSoftKey(keyCode);
        handleKeyHold(keyCode);
    }

    public final void pointerDragged(int x, int y) {
        handleDrag(x, y);
    }

    public final void pointerPressed(int x, int y) {
        boolean handled;
        // Handlers are tried in order until one claims the press. A busy state skips the menu
        // touch handling completely.
        if (!(handled = isBusy())) {
            handled = handleTouch(x, y);
        }
        if (!handled) {
            handled = handlePointerPress(x, y);
        }
        if (!handled) {
            handled = handlePointerMenu(x, y);
        }
        if (!handled) {
            handlePointer(x, y);
        }
        // The bottom corners always act as soft keys, whatever handled the press above. The left
        // corner releases -6 and the right corner releases -7.
        if (pointInRect(x, y, 0, 480, 90, 160)) {
            keyReleased(-6);
        }
        if (pointInRect(x, y, 270, 480, 90, 160)) {
            keyReleased(-7);
        }
    }

    // Draws a jittered line in 8.8 fixed point, alternating between two colors.
    private static void drawSketchLine(Graphics graphics, int seed, int x0, int y0, int x1, int y1, int colorA, int colorB) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
        // Number of steps to skip before the next segment is emitted; it is re-rolled after every
        // segment.
        int skip = randomBelow(seed);
        // Per-step increment in 8.8: (dx << 16) / (steps << 8) equals dx * 256 / steps. For dx =
        // 10 and steps = 10 this gives 256, one pixel per step.
        int stepX = (dx << 8 << 8) / (steps << 8);
        int stepY = (dy << 8 << 8) / (steps << 8);
        int fx = x0 << 8;
        int fy = y0 << 8;
        for (int step = 1; step <= steps; step++) {
            fx += stepX;
            fy += stepY;
            if (skip > 0) {
                skip--;
            } else {
                skip = randomBelow(seed);
                // Each vertex is pushed off the true line by a small random offset, which gives
                // the hand-drawn look.
                int nx = (fx >> 8) + randomSigned(4);
                int ny = (fy >> 8) + randomSigned(4);
                graphics.setColor(randomBelow(2) == 0 ? colorA : colorB);
                graphics.drawLine(x0, y0, nx, ny);
                x0 = nx;
                y0 = ny;
            }
        }
    }

    private static void drawTiledImage(Graphics graphics, int index, int x, int y, int length, int span, boolean horizontal) {
        int width = images[index].getWidth();
        int height = images[index].getHeight();
        if (horizontal) {
            graphics.setClip(x, y, length, height);
            int px = x;
            while (true) {
                // Anchor 20 is TOP|LEFT. The loop draws one tile at or past the end, and the clip
                // trims that overshoot.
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
        // The clip is restored to the full 360x640 screen, which later drawing assumes.
        graphics.setClip(0, 0, 360, 640);
    }

    private static void drawTiledSprite(Graphics graphics, int index, int frame, int x, int y, int length, int span, boolean horizontal) {
        int width = sprites[index].getWidth();
        int height = sprites[index].getHeight();
        if (horizontal) {
            graphics.setClip(x, y, length, height);
            int px = x;
            while (true) {
                // The frame and position are reset for every tile, because the sprite object is
                // shared.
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

    private void drawScreen(Graphics graphics) {
        switch (screenState) {
            case 1:
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);
                if (titleImage != null) {
                    // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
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
                    graphics.setColor(0);
                    graphics.drawLine(42, 594, 318, 594);
                    graphics.drawLine(42, 603, 318, 603);
                    graphics.drawLine(41, 595, 41, 603);
                    graphics.drawLine(318, 595, 318, 603);
                    graphics.setColor(7838123);
                    graphics.fillRect(42, 595, 276, 8);
                    // Bar width in pixels is imageIndex / (imageCount - 1) scaled to 270, since
                    // 69120 is 270 << 8. For imageIndex 5 and imageCount 11: 5 * 256 / 10 = 128,
                    // then 128 * 69120 >> 16 = 135, half the bar.
                    progressW = (imageIndex << 8 << 8) / (imageCount - 1 << 8) * 69120 >> 8 >> 8;
                    graphics.setColor(16429315);
                    graphics.fillRect(45, 596, progressW, 6);
                    graphics.setColor(16711679);
                    graphics.fillRect(45, 597, progressW, 2);
                    graphics.setColor(1301);
                    // The unfilled remainder starts where the filled part ends, so the two parts
                    // always total 270.
                    graphics.fillRect(45 + progressW, 596, 270 - progressW, 2);
                    graphics.setColor(2374727);
                    graphics.fillRect(45 + progressW, 597, 270 - progressW, 5);
                }
                break;
            case 20:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);
                graphics.setColor(16777215);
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

    private void drawCurrentMode(Graphics graphics) {
        switch (screenState) {
            case 3:
                drawBackground(graphics);
                drawItemPicker(graphics);
                return;
            case 4:
                // During a transition, the screen of the target phase is drawn.
                switch (nextPhase) {
                    case 3:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        drawBackground(graphics);
                        drawItemPicker(graphics);
                        return;
                    case 18:
                    case 19:
                        drawSecondaryPicker(graphics);
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                drawBackground(graphics);
                drawMainMenu(graphics);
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
                drawSecondaryPicker(graphics);
                return;
            case 19:
                drawOptionsMenu(graphics);
                return;
            default:
                break;
        }
    }

    private void drawSidePanel(Graphics graphics, String text, boolean left) {
        int lineH = fontHeight + 2;
        int panelX0 = left ? 0 : 216;
        int panelY0 = 640 - lineH - 4;
        graphics.setClip(0, 0, 360, 640);
        graphics.setColor(4877712);
        graphics.fillRect(panelX0, panelY0, 144, lineH + 4);
        graphics.setClip(panelX0, panelY0, 144, lineH + 4);
        graphics.setColor(16777215);
        drawCenteredText(text.toLowerCase(), 640 - lineH + 1, graphics);
        graphics.setClip(0, 0, 360, 640);
        graphics.setColor(0);
        graphics.drawLine(panelX0, panelY0, panelX0 + 144 - 1, panelY0);
        graphics.drawLine(panelX0, panelY0 + 1, panelX0 + 144 - 1, panelY0 + 1);
        graphics.setColor(16777215);
        graphics.drawLine(panelX0, panelY0 + 3, panelX0 + 144 - 1, panelY0 + 3);
        // The arrow sprite is used only when the text row is short enough. Taller fonts get two
        // plain divider lines instead.
        if (fontHeight + 3 < 50) {
            if (left) {
                sprites[42].setFrame(1);
                sprites[42].setPosition(panelX0 + 144, panelY0);
            } else {
                sprites[42].setFrame(0);
                sprites[42].setPosition(panelX0 - 28, panelY0);
            }
            sprites[42].paint(graphics);
            return;
        }
        if (left) {
            graphics.setColor(0);
            graphics.drawLine(panelX0 + 144 - 1, panelY0, panelX0 + 144 - 1, 640);
            graphics.drawLine(panelX0 + 144, panelY0, panelX0 + 144, 640);
            return;
        }
        graphics.setColor(0);
        graphics.drawLine(panelX0, panelY0, panelX0, 640);
        graphics.drawLine(panelX0 + 1, panelY0, panelX0 + 1, 640);
    }

    private void drawFooter(Graphics graphics) {
        drawSidePanel(graphics, lookupText("52"), true);
    }

    private void drawTitleBox(Graphics graphics, String text) {
        int boxW;
        int baseY = (640 - fontHeight + topBarHeight) / 2;
        int boxH = fontHeight + 8;
        // Box height is at least 19 pixels, even with small fonts.
        if (boxH < 19) {
            boxH = 19;
        }
        int boxY = (baseY - (boxH - fontHeight) / 2) - 2;
        graphics.setColor(4877712);
        graphics.fillRect(marginLeft, boxY, boxW = 360 - keyRepeat, boxH);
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
        // The corner images are anchored TOP|LEFT on the left and TOP|RIGHT (24) on the right.
        graphics.drawImage(images[39], marginLeft - 1, boxY - 1, 20);
        graphics.drawImage(images[38], (marginLeft + boxW) + 2, boxY - 1, 24);
        graphics.setColor(16777215);
        drawCenteredText(text.toLowerCase(), baseY, graphics);
    }

    private void drawBackground(Graphics graphics) {
        // These margins are read by the title, row and clipped-text drawing, so this method must
        // run before them each frame.
        marginLeft = 45;
        keyRepeat = marginLeft * 2;
        graphics.setClip(0, 0, 360, 640);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 640);
        if (titleImage != null) {
            graphics.drawImage(titleImage, 180, 320, 3);
        }
    }

    private void drawClippedText(Graphics graphics, String text, int y, int clipX, int clipW) {
        // The clip is narrowed to the column and left in place after the method returns.
        graphics.setClip(clipX, 0, clipW, 640);
        textBuffer.setLength(0);
        textBuffer.append(text.toLowerCase());
        graphics.setColor(16777215);
        drawCenteredText(textBuffer.toString(), y + 1, graphics);
    }

    private void drawTextAtRow(Graphics graphics, String text, int y) {
        drawClippedText(graphics, text, y, marginLeft, 360 - keyRepeat);
    }

    private void drawHeaderRow(Graphics graphics, String text, int y, boolean selected) {
        int x0 = marginLeft + 7;
        int w = 360 - keyRepeat - 9;
        graphics.setColor(0);
        // The separator ends symmetrically, at the mirrored x plus 4.
        graphics.drawLine(x0, y - 2, 360 - x0 + 4, y - 2);
        graphics.setColor(7047850);
        graphics.drawLine(x0, y - 1, 360 - x0 + 4, y - 1);
        graphics.setColor(0);
        // Selected rows get a highlight fill and white text. Other rows keep black text.
        if (selected) {
            graphics.setColor(16419586);
            graphics.fillRect(x0, y - 1, w, fontHeight + 2);
            graphics.setColor(15750144);
            graphics.drawLine(x0, y - 1, 360 - x0 + 4, y - 1);
            graphics.setColor(16777215);
        }
        drawCenteredText(text.toLowerCase(), y, graphics);
    }
}
