import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The high-score screen: the table from the menu, and a name entered after a game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {

	// Ends the game in play as lost, with this score, and closes the game-over text.
	private static void loseWithScore(int score) {
		Emulator.newGame(0);
		// Set between two ticks of the game, so the next tick sees no lives left and ends the game
		// as lost.
		Emulator.onEventThread(() -> {
			GameScreen.score = score;
			GameScreen.lives = 0;
		});
		Emulator.waitState(24);
		Emulator.press(53);
	}

	@Test
	public void a_theMenuShowsTheTableAndTheSoftKeyReturns() {
		Emulator.toMenu();
		Emulator.press(54);
		Emulator.press(54);
		Emulator.press(54);
		Emulator.press(53);
		Emulator.waitFor(() -> Emulator.current() instanceof LevelData, 20000);
		assertEquals(5, MainMidlet.mainCanvas.scoreNames.size());
		Emulator.press(-6);
		Emulator.waitFor(() -> Emulator.current() == MainMidlet.mainCanvas, 5000);
		Emulator.waitState(3);
		assertEquals(4, GameScreen.cursorIndex);
	}

	@Test
	public void b_aScoreAboveTheFifthAsksForANameThatIsKept() {
		// 12000 lands at index 2, below 15000 and one other score at least as high.
		loseWithScore(12000);
		Emulator.waitFor(() -> Emulator.current() instanceof LevelData, 20000);
		// "a", one letter right, "b", then save with the right soft key.
		Emulator.press(53);
		Emulator.press(54);
		Emulator.press(53);
		Emulator.press(-7);
		GameScreen screen = MainMidlet.mainCanvas;
		assertEquals("ab", screen.scoreNames.elementAt(2));
		// What the next start of the MIDlet reads back from record store "B".
		Emulator.call("initScores");
		Emulator.call("loadScores");
		assertEquals("ab", screen.scoreNames.elementAt(2));
		assertEquals(Integer.valueOf(12000), screen.scoreValues.elementAt(2));
		assertEquals(Integer.valueOf(15000), screen.scoreValues.elementAt(1));
		Emulator.press(-6);
		Emulator.waitState(3);
	}

	@Test
	public void c_aScoreBelowTheFifthGoesBackToTheMenu() {
		// Runs after b, since the methods are sorted by name. 500 is below the fifth score, 5000,
		// so no name is asked for.
		loseWithScore(500);
		Emulator.waitState(3);
		assertSame(MainMidlet.mainCanvas, Emulator.current());
		assertEquals(5, MainMidlet.mainCanvas.scoreNames.size());
		assertEquals(Integer.valueOf(5000), MainMidlet.mainCanvas.scoreValues.elementAt(4));
	}
}
