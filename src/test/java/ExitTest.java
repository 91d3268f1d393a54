import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** "Exit" in the main menu ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() {
		Emulator.toMenu();
		// Key 4 then 5 from the menu chooses Exit.
		Emulator.press(52);
		// No sync after the key: the destroyed MIDlet's event queue runs nothing more.
		Emulator.keyPress(53);
		// The emulator goes back to its MIDlet list once the game is destroyed.
		Emulator.waitFor(() -> !(Emulator.current() instanceof GameScreen), 10000);
		assertFalse(Emulator.current() instanceof GameScreen);
	}
}
