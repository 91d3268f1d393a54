import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The instructions screen and the line breaking of TextWrapper behind it. */
public class InstructionsTest {

	@Test
	public void instructionsAreWrappedToTheColumnAndPaged() {
		Emulator.toMenu();
		Emulator.press(54);
		Emulator.press(53);
		Emulator.waitState(13);
		// A key missing from /s.b gives no text, each time it is asked for.
		assertNull(Emulator.call("getText", "99"));
		assertNull(Emulator.call("getText", "99"));
		GameScreen screen = MainMidlet.mainCanvas;
		int lines = screen.lines.size();
		for (int i = 0; i < lines; i++) {
			// 330 px is the width the instructions are wrapped to.
			assertTrue(GameScreen.font.stringWidth((String) screen.lines.elementAt(i)) <= 330);
		}
		// Every line is on a page: page n starts at line n * linesPerPage.
		assertTrue(screen.totalPages >= 2);
		// For example, 23 lines at 10 per page need 3 pages: 20 < 23 <= 30.
		assertTrue((screen.totalPages - 1) * screen.linesPerPage < lines && lines <= screen.totalPages * screen.linesPerPage);
		// Key 8 turns to the next page.
		Emulator.press(56);
		assertEquals(1, screen.currentPage);
		// Touch: the top half turns back a page.
		Emulator.tap(180, 100);
		assertEquals(0, screen.currentPage);
		Emulator.press(-6);
		Emulator.waitState(3);
		assertEquals(2, GameScreen.cursorIndex);
	}

	@Test
	public void breakRules() {
		// The emulator must be running before Font can be used.
		Emulator.start("MainMidlet");
		TextWrapper wrapper = new TextWrapper();
		// Face system, plain style, small size.
		Font font = Font.getFont(0, 0, 8);
		wrapper.setFont(font);
		wrapper.reset();
		assertEquals(0, wrapper.wrap("", 100).size());
		// The width fits "ab cd" exactly, so "ab cd ef" breaks at its second space, and the '\n'
		// then starts "gh".
		int width = font.stringWidth("ab cd");
		Vector lines = wrapper.wrap("ab cd ef\ngh", width);
		assertEquals("ab cd", lines.elementAt(0));
		assertEquals("ef", lines.elementAt(1));
		assertEquals("gh", lines.elementAt(2));
		// A word longer than the width is broken between characters, losing none.
		String word = "abcdefghijklmnopqrstuvwxyz";
		lines = wrapper.wrap(word, font.stringWidth("abcdefgh"));
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			assertTrue(font.stringWidth((String) lines.elementAt(i)) <= font.stringWidth("abcdefgh"));
			joined.append(lines.elementAt(i));
		}
		assertEquals(word, joined.toString());
		assertTrue(lines.size() > 1);
		// wrapChars breaks inside words even where a space would do.
		assertEquals("ab c", wrapper.wrapChars("ab cd", font.stringWidth("ab c")).elementAt(0));
	}
}
