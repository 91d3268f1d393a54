import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public static Image titleImage;
	public static final StringBuffer textBuffer = new StringBuffer();
	public static final StringBuffer logBuffer = new StringBuffer();
	public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public static int charWidth;
    public static int cameraY3;
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
	public static int screenState;
	public static int nextPhase;
    public static int extraCounter;
    public static int frameDelay = 3000;
    public static int bestDistance = 9999;
    public static int keyMask = 0;
    public static int lastKeyCode = 0;
    public int gridX;
    public int cursorSlot;
    public int marginLeft = 0;
    public int keyRepeat = 0;
    public Image backBuffer = null;
    public int panelX;
    public int panelY;
    public int cursorIndex2;
    public static RecordStore recordStore = null;
    public static RecordStore backupStore = null;
    public static boolean sfxEnabled;
    public static byte sfxVolume;
    public static boolean musicEnabled;
    public static byte musicVolume;
    public static boolean vibrationEnabled;
    public static int levelTotal;
	public LayerManager layerManager;
    public static int firstValue;
    public static int secondValue;
    public static int thirdValue;
    public static int fourthValue;
    public static int fifthValue;
    public static int sixthValue;
    public static int seventhValue;
    public static int cameraX2;
    public static int cameraY2;
    public static int bottomRightLabelValue;
    public static int cursorY;
    public static int countLimitA;
    public static int activeTowers;
    public static int confirmIndex;
    public static int confirmResult;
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
	public static int bottomInset;

    private void drawOptionRow(final Graphics graphics, final String s, final String s2, final int n, final boolean b) {
        // The label area starts 7 px inside the left margin. keyRepeat shrinks its width from the
        // right.
        final int n2 = this.marginLeft + 7;
        final int n4 = 360 - this.keyRepeat - 9;
        graphics.setClip(n2, 0, n4, 640);
        graphics.setColor(0);
        graphics.drawLine(n2, n - 1, 360 - n2 + 4, n - 1);
        graphics.setColor(7047850);
        graphics.drawLine(n2, n, 360 - n2 + 4, n);
        graphics.setColor(0);
        // The selected row gets a filled highlight, an accent line and white text. Other rows draw
        // in black.
        if (b) {
            graphics.setColor(16419586);
            graphics.fillRect(n2, n, n4, fontHeight + 1);
            graphics.setColor(15750144);
            graphics.drawLine(n2, n, 360 - n2 + 4, n);
            graphics.setColor(16777215);
        }
        // Labels and values are always drawn lower-cased.
        drawLeftText(s.toLowerCase(), n, graphics);
        // The clip is widened back to the full box width so the right-aligned value is not cut off
        // by the narrower label clip.
        graphics.setClip(this.marginLeft, 0, 360 - this.keyRepeat, 640);
        drawRightText(s2.toLowerCase(), n, graphics);
        graphics.setColor(0);
    }
    private void drawItemPicker(final Graphics graphics) {
        // The 50 px picker panel ends at the bottom inset: from 590 - bottomInset to 640 -
        // bottomInset.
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
        // This centres the text vertically in the 50 px panel. With fontHeight 14 it is y + 18.
        final int n = y + (50 - fontHeight) / 2;
        graphics.setColor(2574443);
        graphics.fillRect(74, n - 1, 212, fontHeight + 1);
        graphics.setColor(1651286);
        graphics.drawLine(74, n - 1, 285, n - 1);
        graphics.drawLine(74, n + fontHeight, 285, n + fontHeight);
        // The clip keeps long item names inside the 212 px text strip.
        graphics.setClip(74, y, 212, 50);
        graphics.setColor(16777215);
        // cursorIndex must be a valid index into menuItems, or elementAt throws.
        drawCenteredText(this.menuItems.elementAt(cursorIndex).toString(), n, graphics);
        graphics.setClip(0, 0, 360, 640);
        this.panelX = 48;
        // The arrow sprites sit 16 px below the panel top, at x 48 and 286. Both positions are
        // kept in fields.
        this.cursorIndex2 = y + 16;
        sprites[41].setFrame(0);
        sprites[41].setPosition(this.panelX, this.cursorIndex2);
        sprites[41].paint(graphics);
        final int panelY = 286;
        this.panelY = panelY;
        sprites[41].setFrame(1);
        sprites[41].setPosition(panelY, this.cursorIndex2);
        sprites[41].paint(graphics);
    }
    private void drawPagedList(final Graphics graphics) {
        // This is the index of the first line on the current page. listIndex is 0-based.
        final int n = this.listIndex * this.linesPerPage;
        this.lines.size();
        final int rowHeight = fontHeight + 1;
        // The height is the page rows plus the title row and 6 px, then 24 px, then 7 px. With
        // fontHeight 14 and 5 lines per page: 75 + 21 + 24 + 7 = 127.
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
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so these two corner images frame both top
        // corners of the box.
        graphics.drawImage(images[39], 9, 4, 20);
        graphics.drawImage(images[38], 352, 4, 24);
        drawBoxTitle(graphics, this.lookupText("41"), 9, 10, 340);
        graphics.setColor(0);
        graphics.drawLine(17, 11 + rowHeight, 347, 11 + rowHeight);
        // The first arrow sits under the title row, at 4 + rowHeight + 4 plus the 5 px box offset.
        final int top = 4 + (rowHeight + 4);
        sprites[51].setFrame(1);
        sprites[51].setPosition(171, 5 + top);
        sprites[51].paint(graphics);
        graphics.setClip(0, 0, 360, 640);
        graphics.setColor(16777215);
        this.textWrapper.dirty = false;
        this.textWrapper.mode = 1;
        // Lines start at index n and fill a 330 px wide area. The height passed leaves out the
        // title row and the bottom margins.
        this.textWrapper.drawLines(this.lines, n, 20, 5 + top + 12, 330, height - rowHeight - 7 - 24, graphics);
        sprites[51].setFrame(0);
        // The second arrow frame goes directly below the last text row of the page.
        sprites[51].setPosition(171, 5 + top + 12 + this.linesPerPage * rowHeight);
        sprites[51].paint(graphics);
        this.drawFooter(graphics);
        // The page counter is shown only when there is more than one page, as "current/total" with
        // a 1-based current page.
        if (this.listCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(this.listIndex + 1);
            textBuffer.append("/");
            textBuffer.append(this.listCount);
            drawSidePanel(graphics, textBuffer.toString(), false);
        }
    }
    private void drawOptionsMenu(final Graphics graphics) {
        final int lineHeight = fontHeight + 2;
        final int headerHeight = lineHeight + 4 + 2;
        this.drawFooter(graphics);
        drawSidePanel(graphics, this.lookupText("51"), false);
        graphics.setClip(this.marginLeft - 1, 0, 360 - this.marginLeft + 2, 640);
        // The box is a header plus three rows. With fontHeight 14, lineHeight is 16, the height is
        // 22 + 48 = 70, and top is (640 - 70) / 2 = 285.
        final int height = headerHeight + lineHeight + lineHeight + lineHeight;
        final int top = (640 - height) / 2;
        final int width = 360 - this.keyRepeat;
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
        final int n9 = top + (lineHeight + 5);
        System.out.println(new StringBuffer().append("selectedOptionsMenuItem: ").append(buttonIndex).toString());
        graphics.setColor(61440);
        this.getWidth();
        this.getWidth();
        // This is the top of the selected row, 1 px above it. Each row's y is tested against a
        // span of lineHeight + 1, so for buttonIndex 0..2 exactly one row matches. For example,
        // with lineHeight 16 and buttonIndex 1, only the row at n9 + 16 falls in [n9 + 15, n9 +
        // 31].
        final int n16 = n9 + buttonIndex * lineHeight - 1;
        graphics.setColor(0);
        // Each row shows its label, and the text for "53" when the setting is on or "54" when it
        // is off.
        this.drawOptionRow(graphics, this.lookupText("46"), vibrationEnabled ? this.lookupText("53") : this.lookupText("54"), n9, n9 >= n16 && n9 <= n16 + lineHeight);
        final int n18 = n9 + lineHeight;
        this.drawOptionRow(graphics, this.lookupText("47"), musicEnabled ? this.lookupText("53") : this.lookupText("54"), n18, n18 >= n16 && n18 <= n16 + lineHeight);
        final int n19 = n18 + lineHeight;
        this.drawOptionRow(graphics, this.lookupText("49"), sfxEnabled ? this.lookupText("53") : this.lookupText("54"), n19, n19 >= n16 && n19 <= n16 + lineHeight);
    }
    private void drawSecondaryPicker(final Graphics graphics) {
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
        final int n = y + (50 - fontHeight) / 2;
        graphics.setColor(2574443);
        graphics.fillRect(74, n - 1, 212, fontHeight + 1);
        graphics.setColor(1651286);
        graphics.drawLine(74, n - 1, 285, n - 1);
        graphics.drawLine(74, n + fontHeight, 285, n + fontHeight);
        graphics.setClip(74, y, 212, 50);
        graphics.setColor(16777215);
        // This reads the same cursorIndex as the item picker, so it must also be in range for
        // inventoryItems.
        drawCenteredText(this.inventoryItems.elementAt(cursorIndex).toString(), n, graphics);
        graphics.setClip(0, 0, 360, 640);
        this.cursorIndex2 = y + 16;
        sprites[41].setFrame(0);
        sprites[41].setPosition(48, this.cursorIndex2);
        sprites[41].paint(graphics);
        sprites[41].setFrame(1);
        sprites[41].setPosition(286, this.cursorIndex2);
        sprites[41].paint(graphics);
    }
    private void drawMainMenu(final Graphics graphics) {
        final int rowHeight = fontHeight + 3;
        // The height covers the title plus maxOption + 1 items, plus the border. With maxOption 3
        // and fontHeight 14: 17 * 5 - 1 + 6 = 90.
        final int height = rowHeight * (maxOption + 2) - 1 + 4 + 2;
        this.drawFooter(graphics);
        graphics.setClip(this.marginLeft - 1, 0, 360 - this.marginLeft + 2, 640);
        final int top = (640 - height) / 2;
        final int width = 360 - this.keyRepeat;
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
        int n9 = top + (rowHeight + 5);
        // The loop runs maxOption + 1 times, but only indices 0..3 have text. A larger maxOption
        // would add blank rows while the box still grows.
        for (int i = 0; i <= maxOption; ++i) {
            switch (i) {
                // The row is highlighted when its index equals confirmIndex.
                case 0 -> this.drawHeaderRow(graphics, this.lookupText("8"), n9, i == confirmIndex);
                case 1 -> this.drawHeaderRow(graphics, this.lookupText("7"), n9, i == confirmIndex);
                case 2 -> this.drawHeaderRow(graphics, this.lookupText("6"), n9, i == confirmIndex);
                case 3 -> this.drawHeaderRow(graphics, this.lookupText("5"), n9, i == confirmIndex);
                default -> { }
            }
            n9 += rowHeight;
        }
    }
    private void drawScreen2(final Graphics graphics) {
        switch (screenState) {
            case 4:
                // State 4 draws the world only during phases 18 and 19. Otherwise it falls to the
                // break and draws nothing here.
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
                this.drawHelpText(graphics);
                return;
            case 21:
            case 23:
                this.drawWorld(graphics);
                this.paintScreenArea(graphics);
                return;
            case 22:
                this.paintScreenArea(graphics);
                return;
            // These states draw the world first and the panel over it, so the panel stays on top.
            case 24:
            case 25:
                this.drawWorld(graphics);
                this.drawPanel(graphics);
                break;
            default:
                break;
        }
    }
    /**
     * Draws sprite frame `frame` as an icon 30 px left of the box at (n, n2), fills an n3 by n4
     * box, and puts images[31] at its right end. Anchor 20 is TOP|LEFT.
     */
    private static void drawProgressBar(final Graphics graphics, final int frame, final int n, final int n2, final int n3, final int n4) {
        sprites[29].setFrame(frame);
        sprites[29].setPosition(n - 30, n2);
        sprites[29].paint(graphics);
        graphics.setColor(1651286);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(0);
        graphics.drawLine(n, n2, n + n3, n2);
        graphics.drawLine(n, n2 + n4 - 1, n + n3, n2 + n4 - 1);
        graphics.drawLine(n + n3, n2, n + n3, n2 + n4 - 1);
        graphics.drawImage(images[31], n + n3, n2, 20);
    }

    private void drawPageNumber(final Graphics graphics, final int n, final int n2) {
        // logBuffer is shared by every label method and each call overwrites it, so its text is
        // only valid until the next label is drawn.
        GameScreen.logBuffer.setLength(0);
        GameScreen.logBuffer.append(GameScreen.confirmResult + 1);
        final int length = GameScreen.logBuffer.length();
        final int n3 = 35;
        drawProgressBar(graphics, 0, n3, n, n2, 20);
        // This centres the digits in the box, with each digit taking charWidth + 1 px. With n2 =
        // 45, two digits and charWidth 5, the text starts 35 + (45 - 12) / 2 = 51. The value is
        // shown 1-based.
        final int n4 = n3 + (n2 - length * (GameScreen.charWidth + 1)) / 2;
        final int n5 = n + (20 - GameScreen.cameraY3) / 2;
        final StringBuffer stringBuffer = GameScreen.logBuffer;
        final int n6 = n4;
        drawNumber(stringBuffer.toString(), n6, n5, graphics);
    }
    private void drawLeftLabel(final Graphics graphics, final int n, final int n2) {
        GameScreen.logBuffer.setLength(0);
        GameScreen.logBuffer.append(GameScreen.countLimitA);
        final int length = GameScreen.logBuffer.length();
        // This centres the box, with the 30 px icon on its left. With n2 = 45, (360 - 45 + 30) / 2
        // = 172.
        final int n3 = (360 - n2 + 30) / 2;
        drawProgressBar(graphics, 1, n3, n, n2, 20);
        final int n4 = n3 + (n2 - length * (GameScreen.charWidth + 1)) / 2;
        final int n5 = n + (20 - GameScreen.cameraY3) / 2;
        final StringBuffer stringBuffer = GameScreen.logBuffer;
        final int n6 = n4;
        drawNumber(stringBuffer.toString(), n6, n5, graphics);
    }
    private void drawRightLabel(final Graphics graphics, final int n, final int n2) {
        GameScreen.logBuffer.setLength(0);
        GameScreen.logBuffer.append(GameScreen.cursorY);
        final int length = GameScreen.logBuffer.length();
        // The box's right edge sits 5 px from the screen edge. With n2 = 45 the box starts at 310.
        final int n3 = 355 - n2;
        drawProgressBar(graphics, 2, n3, n, n2, 20);
        final int n4 = n3 + (n2 - length * (GameScreen.charWidth + 1)) / 2;
        final int n5 = n + (20 - GameScreen.cameraY3) / 2;
        final StringBuffer stringBuffer = GameScreen.logBuffer;
        final int n6 = n4;
        drawNumber(stringBuffer.toString(), n6, n5, graphics);
    }
    private void drawCenterLabel(final Graphics graphics, final int n, final int n2) {
        GameScreen.logBuffer.setLength(0);
        GameScreen.logBuffer.append(GameScreen.activeTowers);
        final int length = GameScreen.logBuffer.length();
        // The box is placed at 205 - n2 but never right of the centred position. With n2 = 45, 160
        // is below 172 and is kept.
        int n3 = 205 - n2;
        if (n3 > (360 - n2 + 30) / 2) {
            n3 = (360 - n2 + 30) / 2;
        }
        drawProgressBar(graphics, 3, n3, n, n2, 20);
        final int n4 = n3 + (n2 - length * (GameScreen.charWidth + 1)) / 2;
        final int n5 = n + (20 - GameScreen.cameraY3) / 2;
        final StringBuffer stringBuffer = GameScreen.logBuffer;
        final int n6 = n4;
        drawNumber(stringBuffer.toString(), n6, n5, graphics);
    }
    private void drawBottomRightLabel(final Graphics graphics, final int n, final int n2) {
        GameScreen.logBuffer.setLength(0);
        GameScreen.logBuffer.append(GameScreen.bottomRightLabelValue);
        final int length = GameScreen.logBuffer.length();
        final int n3 = 355 - n2;
        drawProgressBar(graphics, 4, n3, n, n2, 20);
        final int n4 = n3 + (n2 - length * (GameScreen.charWidth + 1)) / 2;
        final int n5 = n + (20 - GameScreen.cameraY3) / 2;
        final StringBuffer stringBuffer = GameScreen.logBuffer;
        final int n6 = n4;
        drawNumber(stringBuffer.toString(), n6, n5, graphics);
    }
    private void drawWorld(final Graphics graphics) {
        // The world is clipped between the top and bottom bars. With topBarHeight 24 that is y
        // 24..615, a height of 592.
        graphics.setClip(0, GameScreen.topBarHeight, 360, 640 - 2 * GameScreen.topBarHeight);
        graphics.setClip(0, GameScreen.topBarHeight, 360, 640 - 2 * GameScreen.topBarHeight);
        // The world is shifted up by the camera and down by the top bar, so world row cameraY2
        // lands just under the bar.
        this.layerManager.paint(graphics, -GameScreen.cameraX2, -GameScreen.cameraY2 + GameScreen.topBarHeight);
        graphics.setClip(0, GameScreen.topBarHeight, 360, 640 - 2 * GameScreen.topBarHeight);
        drawBelowSprites(graphics);
        drawSprites(graphics);
        drawHealthBars(graphics);
        drawAboveSprites(graphics);
        drawWorldEffects(graphics);
        // The top and bottom bars are only repainted when flagged as changed.
        if (GameScreen.dirtyHud) {
            graphics.setClip(0, 0, 360, GameScreen.topBarHeight);
            graphics.setColor(4877712);
            graphics.fillRect(0, 0, 360, GameScreen.topBarHeight);
            graphics.setColor(11125211);
            graphics.drawLine(0, GameScreen.topBarHeight - 3, 360, GameScreen.topBarHeight - 3);
            graphics.setColor(0);
            graphics.drawLine(0, GameScreen.topBarHeight - 1, 360, GameScreen.topBarHeight - 1);
            graphics.setClip(0, 0, 360, GameScreen.topBarHeight);
            this.drawPageNumber(graphics, 1, 45);
            this.drawLeftLabel(graphics, 1, 45);
            this.drawRightLabel(graphics, 1, 45);
            GameScreen.dirtyHud = false;
        }
        if (GameScreen.dirty) {
            graphics.setClip(0, 640 - GameScreen.topBarHeight, 360, GameScreen.topBarHeight);
            graphics.setColor(4877712);
            graphics.fillRect(0, 640 - GameScreen.topBarHeight, 360, GameScreen.topBarHeight);
            graphics.setColor(11125211);
            graphics.drawLine(0, 640 - GameScreen.topBarHeight + 2, 360, 640 - GameScreen.topBarHeight + 2);
            graphics.setColor(0);
            graphics.drawLine(0, 640 - GameScreen.topBarHeight, 360, 640 - GameScreen.topBarHeight);
            graphics.setClip(0, 640 - GameScreen.topBarHeight, 360, GameScreen.topBarHeight);
            // The bottom bar labels start 3 px below the bar's top edge. The right one is twice as
            // wide, 90 px against 45.
            this.drawCenterLabel(graphics, 640 - GameScreen.topBarHeight + 3, 45);
            this.drawBottomRightLabel(graphics, 640 - GameScreen.topBarHeight + 3, 90);
            GameScreen.dirty = false;
        }
        this.drawHud(graphics);
        drawHudOverlay(graphics);
        drawTopOverlay(graphics);
    }
    private void drawHelpText(final Graphics graphics) {
        graphics.setColor(0);
        this.drawTitleBox(graphics, this.lookupText("60"));
    }

    public final void paint(final Graphics graphics) {
        graphics.setFont(GameScreen.font);
        // Portrait or square screens get the normal game frame. Wider screens get only a centred
        // "/rot.png" on black.
        if (this.getWidth() <= this.getHeight()) {
            this.drawScreen2(graphics);
            this.drawCurrentMode(graphics);
            this.drawScreen(graphics);
            return;
        }
        // The image is loaded on the first landscape paint and kept for later ones. If loading
        // leaves it null, the retry runs on each paint and only the black fill is shown.
        if (this.backBuffer == null) {
            this.backBuffer = loadImage("/rot.png");
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.backBuffer != null) {
            // Anchor 3 is HCENTER|VCENTER, so the image centre sits on the screen centre.
            graphics.drawImage(this.backBuffer, this.getWidth() / 2, this.getHeight() / 2, 3);
        }
    }

	/**
	 * These are the defaults used when no readable settings record exists. Both volumes start at
	 * 50.
	 */
	private static void resetSettings() {
        sfxEnabled = true;
        sfxVolume = 50;
        musicEnabled = true;
        musicVolume = 50;
        vibrationEnabled = true;
    }
    /**
     * Writes the current settings as the first record of store "A". It is called after
     * resetSettings, so a new store starts with the defaults.
     */
    private static void createSettingsRecord() {
        try {
            recordStore = RecordStore.openRecordStore("A", true);
            // The record is written only into an empty store, so calling this again never adds a
            // second record.
            if (recordStore.getNumRecords() == 0) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(sfxEnabled);
                dataOutputStream.writeByte(sfxVolume);
                dataOutputStream.writeBoolean(musicEnabled);
                dataOutputStream.writeByte(musicVolume);
                dataOutputStream.writeBoolean(vibrationEnabled);
                dataOutputStream.writeInt(maxOption);
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    // Reads the settings record; falls back to defaults and a new record when it cannot be read.
    private void loadSettings() {
        boolean b = false;
        try {
            recordStore = RecordStore.openRecordStore("A", false);
            final RecordEnumeration enumerateRecords = recordStore.enumerateRecords(null, null, false);
            // Only the first record the enumeration returns is read. A missing store, an empty
            // store or a short record throws, and that lands in the catch below.
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(enumerateRecords.nextRecordId())));
            sfxEnabled = dataInputStream.readBoolean();
            sfxVolume = dataInputStream.readByte();
            musicEnabled = dataInputStream.readBoolean();
            musicVolume = dataInputStream.readByte();
            vibrationEnabled = dataInputStream.readBoolean();
            maxOption = dataInputStream.readInt();
            // The stored menu size is read only so the stream stays in field order; the value used
            // is always 3, whatever was saved.
            maxOption = 3;
            b = true;
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
        	b = false;
        }
        // On any read failure the defaults are restored and a record is written. The create call
        // adds nothing if the store already holds a record.
        if (!b) {
            resetSettings();
            createSettingsRecord();
        }
    }
    private static void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("A", false);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The field order and types must match createSettingsRecord and loadSettings exactly:
            // boolean, byte, boolean, byte, boolean, int, which is 9 bytes.
            dataOutputStream.writeBoolean(sfxEnabled);
            dataOutputStream.writeByte(sfxVolume);
            dataOutputStream.writeBoolean(musicEnabled);
            dataOutputStream.writeByte(musicVolume);
            dataOutputStream.writeBoolean(vibrationEnabled);
            dataOutputStream.writeInt(maxOption);
            // This overwrites record id 1, which is the id the first addRecord gets in a new
            // store. Opening with false throws when the store does not exist, and the catch then
            // drops the save without notice.
            recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
}
