import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens before play, in the order a player meets them from the program's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	// The settings record in store "A": sfx on, sfx volume, music on, music volume, vibration, last level.
	private static boolean[] savedSettings() throws Exception {
		// With false the store must already exist, or this throws, so call it only after the game
		// has saved.
		RecordStore store = RecordStore.openRecordStore("A", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// getRecord has already returned the bytes, so the store can close before they are read.
		store.closeRecordStore();
		boolean sfx = in.readBoolean();
		// The volume bytes are skipped; the reads must follow the record's field order.
		in.readByte();
		boolean music = in.readBoolean();
		in.readByte();
		return new boolean[] { sfx, music, in.readBoolean() };
	}

	@Test
	public void a_soundQuestionLeftSoftKeyTurnsSoundOnAndSavesIt() throws Exception {
		// Only this test starts the MIDlet. The later tests carry on in its session, in name
		// order.
		Emulator.start("MainMidlet");
		Emulator.waitState(20);
		// -6 is the left soft key.
		Emulator.press(-6);
		assertEquals(1, GameScreen.screenState);
		assertTrue(GameScreen.musicEnabled && GameScreen.sfxEnabled);
		boolean[] saved = savedSettings();
		assertTrue(saved[0] && saved[1]);
	}

	@Test
	public void b_selectSkipsTheSplashesAndTheLoadingBarReachesTheMenu() {
		// 53 is the '5' key (Canvas.KEY_NUM5), used as select throughout.
		Emulator.press(53);
		Emulator.waitState(2);
		Emulator.press(53);
		Emulator.waitState(17);
		Emulator.press(53);
		Emulator.waitFor(() -> GameScreen.screenState == 3, 20000);
		assertTrue(GameScreen.resourcesLoaded);
		assertEquals(MainMidlet.mainCanvas.imageCount - 1, MainMidlet.mainCanvas.imageIndex);
	}

	@Test
	public void c_menuSkipsContinueWithoutASaveAndMovesByKeysAndTouch() {
		// No save: the cursor starts on "new game" and never reaches "continue" (item 0).
		assertEquals(1, GameScreen.cursorIndex);
		// 52, the '4' key, moves left: from 1 it wraps to 5 and passes over 0.
		Emulator.press(52);
		assertEquals(5, GameScreen.cursorIndex);
		Emulator.press(54);
		assertEquals(1, GameScreen.cursorIndex);
		GameScreen screen = MainMidlet.mainCanvas;
		// The right arrow of the menu panel.
		Emulator.tap(screen.pickerRightArrowX + 13, screen.pickerArrowY + 9);
		assertEquals(2, GameScreen.cursorIndex);
		Emulator.tap(screen.pickerLeftArrowX + 13, screen.pickerArrowY + 9);
		assertEquals(1, GameScreen.cursorIndex);
	}

	@Test
	public void d_optionsAreDiscardedOnBackAndSavedOnTheRightSoftKey() throws Exception {
		// Right twice, from 1 to 3. Item 3 opens the options, and back returns to it.
		Emulator.press(54);
		Emulator.press(54);
		Emulator.press(53);
		Emulator.waitState(10);
		boolean vibration = GameScreen.vibrationEnabled;
		// Row 0 is vibration: select toggles it, back restores the saved value.
		Emulator.press(53);
		assertEquals(!vibration, GameScreen.vibrationEnabled);
		Emulator.press(-6);
		assertEquals(vibration, GameScreen.vibrationEnabled);
		Emulator.waitState(3);
		assertEquals(3, GameScreen.cursorIndex);
		Emulator.press(53);
		Emulator.waitState(10);
		Emulator.press(53);
		Emulator.press(-7);
		Emulator.waitState(3);
		assertEquals(!vibration, GameScreen.vibrationEnabled);
		assertEquals(!vibration, savedSettings()[2]);
	}

	@Test
	public void e_levelChoiceStartsTheChosenLevelAtItsIntro() {
		Emulator.press(52);
		Emulator.press(52);
		assertEquals(1, GameScreen.cursorIndex);
		Emulator.press(53);
		Emulator.waitState(9);
		// 56 is down and 50 is up: down, down, up leaves level 1.
		Emulator.press(56);
		Emulator.press(56);
		Emulator.press(50);
		assertEquals(1, GameScreen.levelIndex);
		// A tap on the chosen row starts it and leaves the intro on screen.
		int rowHeight = GameScreen.fontHeight + 3;
		// For example, fontHeight 17 gives rows of 20. With maxUnlockedLevel 1 the list is 3 * 20
		// - 1 + 6 = 65 high, its top is (640 - 65) / 2 = 287, and the first level row is at 312.
		int firstRow = (640 - (rowHeight * (GameScreen.maxUnlockedLevel + 2) - 1 + 4 + 2)) / 2 + rowHeight + 5;
		Emulator.tap(180, firstRow + rowHeight + rowHeight / 2);
		Emulator.sync();
		assertEquals(14, GameScreen.screenState);
		assertEquals(1, GameScreen.levelIndex);
		// Level 1's map (/1.b) is 12 x 16 cells, with its path and waves.
		assertEquals(480, GameScreen.mapWidthPx);
		assertEquals(640, GameScreen.mapHeightPx);
		assertFalse(GameScreen.waveHealthBounty[0] == -1979);
	}
}
