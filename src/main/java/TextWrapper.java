import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Breaks text into lines no wider than a given width and draws a page of them, one line every
 * font height + 1 pixels. '\n' starts a new line (so "\n\n" leaves an empty line); '\r' is
 * ignored.
 */
public final class TextWrapper {

    // Centre each line in the width given to drawLines instead of drawing it at x.
    public boolean centered;
    // State the callers keep here (GameScreen sets firstLine 0 for the panel's message and mode 1
    // for the paged instructions); drawLines draws from its own first argument and reads neither.
    public int firstLine;
    public int mode;
    // True from reset() until the lines are first drawn.
    public boolean dirty;

    private Font font = Font.getDefaultFont();

    public final void setFont(Font font) {
        this.font = font;
    }

    /**
     * Called before wrapping new text: back to left-aligned lines from line 0, mode 0.
     */
    public final void reset() {
        centered = false;
        firstLine = 0;
        mode = 0;
        dirty = true;
    }

    /**
     * Wraps at spaces; a word wider than the width is broken between characters. Runs of spaces
     * count as one and are dropped at line ends. Empty text gives an empty Vector.
     */
    public final Vector wrap(String text, int width) {
        return split(text, width, true);
    }

    /**
     * Breaks between any two characters, for text without spaces.
     */
    public final Vector wrapChars(String text, int width) {
        return split(text, width, false);
    }

    private Vector split(String text, int width, boolean words) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        // Index in line of its last space, or -1.
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                addLine(lines, line, space);
                line.setLength(0);
                space = -1;
                continue;
            }
            if (words && c == ' ') {
                // Drops leading spaces and runs of spaces, so every space kept in line follows a
                // non-space.
                if (line.length() == 0 || line.charAt(line.length() - 1) == ' ') {
                    continue;
                }
                // Taken before the append, so this is the index the space will have in line.
                space = line.length();
            }
            line.append(c);
            // Too wide: break at the last space, or else before this character.
            while (line.length() > 1 && font.stringWidth(line.toString()) > width) {
                String s = line.toString();
                // space is never 0, because leading spaces are dropped. Breaking at a space drops
                // that space (cut + 1); breaking before a character carries that character to the
                // next line.
                int cut = space > 0 ? space : s.length() - 1;
                lines.addElement(s.substring(0, cut));
                line.setLength(0);
                line.append(s.substring(space > 0 ? cut + 1 : cut));
                space = -1;
            }
        }
        // A final empty line is not added, so text ending in '\n' has no empty last line.
        if (line.length() > 0) {
            addLine(lines, line, space);
        }
        return lines;
    }

    // Adds the line without a trailing space.
    private static void addLine(Vector lines, StringBuffer line, int space) {
        // A space can only be last when the text ends or breaks right after it. For example, "ab "
        // becomes "ab".
        if (space >= 0 && space == line.length() - 1) {
            line.setLength(space);
        }
        lines.addElement(line.toString());
    }

    /**
     * Draws lines first, first + 1, ... one every font height + 1 pixels from y, as many as
     * height / (font height + 1), in the current colour.
     */
    public final void drawLines(Vector lines, int first, int x, int y, int width, int height, Graphics g) {
        int lineH = font.getHeight() + 1;
        // For example, a 15 px font and a height of 100 give 16 px lines and 6 of them.
        int count = height / lineH;
        g.setFont(font);
        for (int i = 0; i < count && first + i < lines.size(); i++) {
            String s = (String) lines.elementAt(first + i);
            // A line wider than width gets a negative offset and starts left of x.
            int dx = centered ? x + (width - font.stringWidth(s)) / 2 : x;
            g.drawString(s, dx, y + i * lineH, Graphics.TOP | Graphics.LEFT);
        }
        dirty = false;
    }
}
