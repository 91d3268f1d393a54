import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The MIDlet started as the emulator starts it shows the game at its first-run sound question. */
public class StartTest {

	@Test
	public void startShowsTheSoundQuestion() {
		// Started as MenuTest starts it; state 20 is the sound question.
		Emulator.start("MainMidlet");
		assertSame(MainMidlet.mainCanvas, Emulator.current());
		assertEquals(20, GameScreen.screenState);
	}
}
