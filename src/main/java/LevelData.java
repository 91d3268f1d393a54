import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high-score table, and the entry of a name for a new high score. The table is the host's
 * scoreNames (names) and scoreValues (Integer scores), highest first, at most five, as
 * loadScores leaves them; a name entered is written back to record store "B" in that order.
 *
 * Layout (360x640): the host's panel with one title row and five rows; while a name is entered,
 * the name bar at barY and a grid of letters between the panel and the soft-key labels.
 */
public final class LevelData extends Canvas {

    // Host texts, by textForIndex index.
    private static final int NEW_HIGH_SCORE = 1;
    private static final int ENTER_NAME = 2;
    private static final int NAME = 3;
    private static final int SCORE = 4;
    private static final int RANK = 5;
    private static final int YOUR_SCORE = 6;
    private static final int PLAYER = 7;
    private static final int BACK = 10;
    private static final int OK = 11;
    private static final int DELETE = 12;

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int COLUMNS = 6;
    private static final int MAX_NAME = 10;

    public int titleY;
    public int titleColor;
    public int textColor;
    public int barX;
    public int barY;
    public int barWidth;
    public int barColor;

    private int titleX;
    private int textX;
    private int textY;
    private final GameScreen host;
    private final Font font;
    private final int leftKey;
    private final int rightKey;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    // Row of the new score, or -1; entering is true until its name is saved.
    private int rank = -1;
    private boolean entering;
    private final StringBuffer name = new StringBuffer();
    // Selected letter.
    private int cell;

    /**
     * x, y, width and height are the panel's rows (under its title bar); leftKey and rightKey the
     * soft-key codes. The title, the sixth argument and the screen size are not used.
     */
    public LevelData(String title, GameScreen host, Font font, int leftKey, int rightKey, int style,
            int x, int y, int width, int height, int screenWidth, int screenHeight) {
        setFullScreenMode(true);
        this.host = host;
        this.font = font;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setTitleX(int titleX) {
        this.titleX = titleX;
    }

    public final void setTitleY(int titleY) {
        this.titleY = titleY;
    }

    public final void setTextX(int textX) {
        this.textX = textX;
    }

    public final void setTextY(int textY) {
        this.textY = textY;
    }

    /**
     * True when the score would enter the top five.
     */
    public final boolean isHighScore(int score) {
        Vector scores = host.scoreValues;
        // Fewer than five rows always qualifies. Otherwise the score must be strictly above the
        // fifth, so a tie with the fifth does not enter; elementAt is reached only when there are
        // five or more rows.
        return scores.size() < 5 || score > ((Integer) scores.elementAt(scores.size() - 1)).intValue();
    }

    /**
     * Puts the score in the table under the scores not below it and starts the name entry.
     */
    public final void insertScore(int score) {
        Vector names = host.scoreNames;
        Vector scores = host.scoreValues;
        rank = 0;
        // Uses >= so a new score goes below every equal score. For example, with 15000, 12000,
        // 12000 and a new 12000, rank becomes 3.
        while (rank < scores.size() && ((Integer) scores.elementAt(rank)).intValue() >= score) {
            rank++;
        }
        names.insertElementAt("", rank);
        scores.insertElementAt(new Integer(score), rank);
        // Drops the old fifth row, keeping names and scores the same length. rank stays under five
        // only when isHighScore held for this score.
        while (scores.size() > 5) {
            names.removeElementAt(5);
            scores.removeElementAt(5);
        }
        entering = true;
        name.setLength(0);
        cell = 0;
    }

    public final void refreshView() {
        repaint();
    }

    // Lower case, like the host's own texts; "" when missing.
    private String text(int index) {
        String s = host.textForIndex(index);
        return s == null ? "" : s.toLowerCase();
    }

    // Row height as in GameScreen.createHighScoreScreen: the font height plus two paddings.
    private int rowHeight() {
        return font.getHeight() + 2 * host.getRowPadding();
    }

    // The letters fill the space from below the panel (and its arrow) to the name bar when that
    // is below the panel, else to the soft-key labels.
    private int gridTop() {
        return y + height + rowHeight();
    }

    private int cellHeight() {
        // The grid has (36 + 5) / 6 = 6 rows. Each row gets an equal share of the height between
        // gridTop and the bottom, less one gap, but never less than the font height.
        int bottom = barY > y + height ? barY : 640 - rowHeight();
        int h = (bottom - host.getGridGap() - gridTop()) / ((LETTERS.length() + COLUMNS - 1) / COLUMNS);
        return h > font.getHeight() ? h : font.getHeight();
    }

    protected void paint(Graphics g) {
        host.paintPanel(g);
        g.setFont(font);
        int rowH = rowHeight();
        // The score column's right edge mirrors the left margin. For example, with x 10, width 340
        // and textX 20, right is 340.
        int right = x + width - (textX - x);
        Vector names = host.scoreNames;
        Vector scores = host.scoreValues;
        if (entering) {
            g.setColor(titleColor);
            g.drawString(text(NEW_HIGH_SCORE), titleX, titleY, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(textColor);
            g.drawString(text(YOUR_SCORE), textX, textY, Graphics.BOTTOM | Graphics.LEFT);
            // rank points at the new row only while entering, so this reads the score just
            // inserted.
            g.drawString(scores.elementAt(rank).toString(), right, textY, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString(text(ENTER_NAME), textX, textY + rowH, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(barColor);
            g.fillRect(barX, barY, barWidth, rowH);
            g.setColor(textColor);
            // The trailing "_" marks where the next letter goes.
            g.drawString(name.toString() + "_", barX + host.getTextInset(), barY + host.getRowPadding(), Graphics.TOP | Graphics.LEFT);
            int cw = width / COLUMNS;
            int ch = cellHeight();
            int gap = host.getGridGap();
            for (int i = 0; i < LETTERS.length(); i++) {
                // Cells run row by row. For example, letter 7 is in column 1 of row 1.
                int cx = x + i % COLUMNS * cw;
                int cy = gridTop() + i / COLUMNS * ch;
                if (i == cell) {
                    host.drawButton(g, cx, cy, cw - gap, ch - gap);
                } else {
                    // drawButton's shape in the panel colour
                    g.setColor(4877712);
                    g.fillRect(cx + 2, cy + 2, cw - gap - 3, ch - gap - 3);
                    g.setColor(0);
                    g.drawRect(cx + 1, cy + 1, cw - gap - 2, ch - gap - 2);
                }
                g.setColor(textColor);
                // The letter is centred in the cell less its gap, the same area the button fills.
                g.drawString(LETTERS.substring(i, i + 1), cx + (cw - gap) / 2, cy + (ch - gap - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }
            host.drawLeftSoftKeyLabel(g, text(DELETE));
            host.drawRightSoftKeyLabel(g, text(OK));
            return;
        }
        // The name column starts after the rank header plus four insets, so the numbers "1." to
        // "5." fit under it.
        int nameX = textX + font.stringWidth(text(RANK)) + 4 * host.getTextInset();
        g.setColor(titleColor);
        g.drawString(text(RANK), titleX, titleY, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(text(NAME), nameX, titleY, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(text(SCORE), right, titleY, Graphics.BOTTOM | Graphics.RIGHT);
        for (int i = 0; i < names.size() && i < 5; i++) {
            // The title row comes first, so table row i is drawn at row i + 1. Rows alternate
            // shading, and the new score's row stays marked after its name is saved.
            host.drawRowBackground(g, x, y + (i + 1) * rowH, width, rowH, (i & 1) == 0, i == rank);
            g.setColor(textColor);
            int rowY = textY + i * rowH;
            g.drawString((i + 1) + ".", textX, rowY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(names.elementAt(i).toString(), nameX, rowY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(scores.elementAt(i).toString(), right, rowY, Graphics.BOTTOM | Graphics.RIGHT);
        }
        host.drawLeftSoftKeyLabel(g, text(BACK));
    }

    /**
     * The table: either soft key, 5 or fire leaves. Name entry: 2/4/6/8 or the arrows move over
     * the letters, 5 or fire types the letter, the left soft key deletes, the right one saves.
     */
    protected void keyPressed(int key) {
        int action = 0;
        try {
            // getGameAction throws for a code with no game action. The exception is swallowed so
            // action stays 0 and only the raw key codes match.
            action = getGameAction(key);
        } catch (Exception e) {
        }
        if (!entering) {
            if (key == leftKey || key == rightKey || key == KEY_NUM5 || action == FIRE) {
                host.showGame();
            }
            return;
        }
        if (key == leftKey) {
            if (name.length() > 0) {
                name.setLength(name.length() - 1);
            }
        } else if (key == rightKey) {
            save();
        } else if (key == KEY_NUM5 || action == FIRE) {
            // Letters past MAX_NAME (10) are ignored, for keys and taps alike.
            if (name.length() < MAX_NAME) {
                name.append(LETTERS.charAt(cell));
            }
        } else if ((key == KEY_NUM2 || action == UP) && cell >= COLUMNS) {
            cell -= COLUMNS;
        } else if ((key == KEY_NUM8 || action == DOWN) && cell + COLUMNS < LETTERS.length()) {
            cell += COLUMNS;
        } else if ((key == KEY_NUM4 || action == LEFT) && cell % COLUMNS > 0) {
            cell--;
        } else if ((key == KEY_NUM6 || action == RIGHT) && cell % COLUMNS < COLUMNS - 1 && cell + 1 < LETTERS.length()) {
            cell++;
        }
        repaint();
    }

    /**
     * The soft-key labels sit in the host's 144 px wide bottom corners. In the table any other
     * tap leaves; in the name entry a tap on a letter types it.
     */
    protected void pointerPressed(int px, int py) {
        // The bottom strip is read as a soft key only in its outer 144 px corners (0-143 and
        // 216-359). A tap in the middle falls through to the cases below.
        if (py >= 640 - rowHeight() && (px < 144 || px >= 216)) {
            keyPressed(px < 144 ? leftKey : rightKey);
        } else if (!entering) {
            host.showGame();
        } else if (px >= x && px < x + width / COLUMNS * COLUMNS && py >= gridTop()) {
            int i = (py - gridTop()) / cellHeight() * COLUMNS + (px - x) / (width / COLUMNS);
            // A tap below the last row gives an index of 36 or more and is ignored.
            if (i < LETTERS.length()) {
                cell = i;
                // Goes through keyPressed so the length limit and repaint apply as for the 5 key.
                keyPressed(KEY_NUM5);
            }
        }
    }

    /**
     * Ends the name entry (an empty name becomes the host's "player") and rewrites store "B"
     * with the table, highest first, one record each: writeUTF(name) then writeInt(score), as
     * GameScreen.loadScores reads them.
     */
    private void save() {
        // Cleared first, so the repaint that keyPressed does next shows the table with the new row
        // marked.
        entering = false;
        if (name.length() == 0) {
            name.append(text(PLAYER));
        }
        host.scoreNames.setElementAt(name.toString(), rank);
        try {
            try {
                // Deleting the old store first means the records come out as exactly this table,
                // in this order. A missing store makes the delete throw, and that is ignored.
                RecordStore.deleteRecordStore("B");
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < host.scoreNames.size(); i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF((String) host.scoreNames.elementAt(i));
                out.writeInt(((Integer) host.scoreValues.elementAt(i)).intValue());
                byte[] data = bytes.toByteArray();
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
