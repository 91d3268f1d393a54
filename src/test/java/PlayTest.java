/*
 * Drives level 0 of the one shared emulated game through Emulator's keys, taps and event-thread
 * calls, and checks the game's static state after each step. The tests run in name order and each
 * starts where the previous one left off. a's game and cursor feed b, b's generator at cell (80,
 * 0) feeds d, and h's save feeds its own continue. Direct writes to GameScreen fields go through
 * onEventThread, so no tick runs in the middle of them. z sets up its own towers and money, so it
 * depends only on a level being loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's side of a level: cursor, view, panels, shop, pause, save and continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	// No unit on the map and none let in, so no wave ends while a test runs.
	private static void holdWaves() {
		// The three writes happen in one event-thread action, so no tick sees units cleared but
		// spawning still due.
		Emulator.onEventThread(() -> {
			Emulator.invoke("resetUnits");
			GameScreen.unitsToSpawn = 1;
			GameScreen.spawnTimer = 1000000;
		});
	}

	// In play a key is read by the next tick while it is held: hold it until the tick has taken it.
	private static void play(int key) {
		Emulator.keyPress(key);
		Emulator.sync();
		// Releasing before keyMask drops to 0 could end the press before any tick reads it, and
		// the move would be lost.
		Emulator.waitFor(() -> GameScreen.keyMask == 0, 5000);
		Emulator.keyRelease(key);
		Emulator.sync();
	}

	@Test
	public void a_cursorMovesByKeysAndTapsAndTheViewScrollsByDragging() {
		Emulator.newGame(0);
		holdWaves();
		play(54);
		// One step is one 40-pixel cell, since the level's 480-pixel map is 12 cells wide.
		Emulator.waitFor(() -> GameScreen.selectionX == 40, 5000);
		play(56);
		Emulator.waitFor(() -> GameScreen.selectionY == 40, 5000);
		// Eight cells right the 80-pixel cursor passes the 360-pixel view, which follows it.
		for (int i = 0; i < 8; i++) {
			play(54);
		}
		Emulator.waitFor(() -> GameScreen.selectionX == 360, 5000);
		// From 40, eight steps reach 360. The cursor's right edge is then at 440, and 440 - 360
		// leaves the view scrolled by 80.
		assertEquals(80, GameScreen.scrollX);
		// A tap snaps the cursor to the cell under it.
		Emulator.tap(100, 24 + 150);
		// Screen x 100 plus scrollX 80 is 180, which floors to the cell at 160. Screen y 150 below
		// the offset of 24 floors to 120.
		assertEquals(80 + 80, GameScreen.selectionX);
		assertEquals(120, GameScreen.selectionY);
		Emulator.pointerPress(100, 300);
		Emulator.pointerDrag(160, 300);
		Emulator.sync();
		// Dragging 60 pixels right moves the view back from 80 to 20, with no release needed.
		assertEquals(20, GameScreen.scrollX);
	}

	@Test
	public void b_theBuildPanelBuildsAnUnlockedKindWithMoneyAndPower() {
		Emulator.onEventThread(() -> {
			GameScreen.selectionX = 0;
			GameScreen.selectionY = 0;
			GameScreen.scrollX = 0;
		});
		// The cells under the cursor hold the path: select opens nothing.
		play(53);
		// Still state 6: no panel opened over the path.
		assertEquals(6, GameScreen.screenState);
		play(54);
		play(54);
		Emulator.waitFor(() -> GameScreen.selectionX == 80, 5000);
		play(53);
		Emulator.waitState(21);
		assertEquals(0, GameScreen.panelMode);
		// Rating 0 unlocks kinds 0 and 1.
		Emulator.press(54);
		Emulator.press(54);
		// A third right press stays on 1, the last unlocked kind.
		assertEquals(1, GameScreen.cursor);
		Emulator.press(52);
		assertEquals(0, GameScreen.cursor);
		Emulator.press(53);
		Emulator.waitState(6);
		assertEquals(50, GameScreen.money);
		assertEquals(100, GameScreen.powerBalance);
		// The map's first index is the cell column: 80 / 40 = 2.
		assertEquals(2, GameScreen.map[2][0]);
		assertEquals(0, GameScreen.towerKinds[GameScreen.selectedTower]);
	}

	@Test
	public void c_aRefusedBuildShowsItsMessageInThePanel() {
		play(56);
		play(56);
		Emulator.waitFor(() -> GameScreen.selectionY == 80, 5000);
		play(53);
		Emulator.waitState(21);
		Emulator.onEventThread(() -> GameScreen.money = 10);
		Emulator.press(53);
		assertEquals(22, GameScreen.screenState);
		// Code 1 is too little money, as placeTower returns in z.
		assertEquals(1, MainMidlet.mainCanvas.actionError);
		assertTrue(MainMidlet.mainCanvas.lines.size() > 0);
		// After about a second the panel is back.
		Emulator.waitState(21);
		Emulator.press(-6);
		Emulator.waitState(6);
		Emulator.onEventThread(() -> GameScreen.money = 50);
	}

	@Test
	public void d_aTowersPanelUpgradesItAndSellsItForThreeQuarters() {
		play(50);
		play(50);
		// -1979 is the value selectedTower holds when no tower is selected. Waiting for it to
		// change makes sure the cursor is back on b's generator.
		Emulator.waitFor(() -> GameScreen.selectionY == 0 && GameScreen.selectedTower != -1979, 5000);
		play(53);
		Emulator.waitState(21);
		assertEquals(3, GameScreen.panelMode);
		Emulator.press(54);
		Emulator.waitState(21);
		assertEquals(1, GameScreen.panelMode);
		Emulator.press(53);
		Emulator.waitState(6);
		// Level 1 costs the difference of the prices, 100 - 50.
		assertEquals(1, GameScreen.towerLevels[GameScreen.selectedTower]);
		// Money goes from 50 down to 0.
		assertEquals(0, GameScreen.money);
		play(53);
		Emulator.waitState(21);
		Emulator.press(52);
		assertEquals(4, GameScreen.panelMode);
		Emulator.press(53);
		Emulator.waitState(6);
		// The sale pays three quarters of the 100 spent in all (50 to build, 50 to upgrade), so 0
		// + 75. The generator's 100 power leaves with it.
		assertEquals(75, GameScreen.money);
		assertEquals(0, GameScreen.powerBalance);
		assertEquals(0, GameScreen.map[2][0]);
		assertEquals(-1979, GameScreen.selectedTower);
	}

	@Test
	public void e_theCornerButtonOpensTheUpgradesPanel() {
		Emulator.tap(20, 620);
		Emulator.waitState(21);
		// A second tap on the same corner closes the panel again.
		assertEquals(5, GameScreen.panelMode);
		Emulator.tap(20, 620);
		Emulator.waitState(6);
	}

	@Test
	public void f_theSuppliesShopBuysWithinItsCaps() {
		Emulator.onEventThread(() -> {
			Emulator.invoke("resetUnits");
			GameScreen.money = 1000;
			GameScreen.lives = 98;
		});
		// The cleared wave is announced; the shop follows its text.
		Emulator.waitState(24);
		Emulator.press(53);
		Emulator.waitState(21);
		assertEquals(2, GameScreen.panelMode);
		int cap = GameScreen.supplyLimit;
		// Row 1 (lives, 7 each) stops at 100 lives; row 0 (rating, 12 each) at the total cap.
		Emulator.press(56);
		assertEquals(1, GameScreen.cursor);
		for (int i = 0; i < 4; i++) {
			Emulator.press(54);
		}
		// Four presses ask for 4 lives, but 98 + 2 already reaches 100.
		assertEquals(2, GameScreen.livesToBuy);
		Emulator.press(56);
		for (int i = 0; i < 20; i++) {
			Emulator.press(54);
		}
		// The 2 lives count against supplyLimit, so rating stops at cap - 2.
		assertEquals(cap - 2, GameScreen.ratingToBuy);
		Emulator.press(53);
		Emulator.waitState(6);
		assertEquals(100, GameScreen.lives);
		assertEquals(cap - 2, GameScreen.rating);
		assertEquals(1000 - 2 * 7 - (cap - 2) * 12, GameScreen.money);
	}

	@Test
	public void g_thePauseMenuResumesAndHidingTheGamePauses() {
		holdWaves();
		Emulator.press(-7);
		Emulator.waitState(18);
		Emulator.press(53);
		Emulator.waitState(6);
		// hideNotify is called as the platform would call it when the game is hidden.
		Emulator.call("hideNotify");
		Emulator.waitState(18);
		Emulator.press(53);
		Emulator.waitState(6);
	}

	@Test
	public void h_saveAndQuitThenContinueRestoresTheGame() {
		Emulator.onEventThread(() -> GameScreen.selectionX = 0);
		play(54);
		play(54);
		Emulator.waitFor(() -> GameScreen.selectionX == 80, 5000);
		play(53);
		Emulator.waitState(21);
		Emulator.press(53);
		Emulator.waitState(6);
		int money = GameScreen.money;
		int lives = GameScreen.lives;
		int wave = GameScreen.waveNumber;
		Emulator.press(-7);
		Emulator.waitState(18);
		for (int i = 0; i < 3; i++) {
			Emulator.press(54);
		}
		Emulator.press(53);
		Emulator.waitState(3);
		// A save now exists, so the menu's cursor starts on continue (item 0).
		assertEquals(0, GameScreen.cursorIndex);
		// Money and towers are wiped, so the checks below can only pass if continue reads them
		// back from the save.
		Emulator.onEventThread(() -> {
			GameScreen.money = 0;
			Emulator.invoke("resetTowers");
		});
		Emulator.press(53);
		Emulator.waitState(14);
		Emulator.press(53);
		Emulator.waitState(6);
		assertEquals(0, GameScreen.levelIndex);
		assertEquals(money, GameScreen.money);
		assertEquals(lives, GameScreen.lives);
		assertEquals(wave, GameScreen.waveNumber);
		// findSpriteAt finds the tower index at the cell built before saving.
		assertEquals(0, GameScreen.towerKinds[(Integer) Emulator.call("findSpriteAt", 80, 0)]);
	}

	@Test
	public void z_moneyAndPowerRulesOfBuildingUpgradingAndSelling() {
		// All of z runs in one event-thread action, with no tick between the calls.
		Emulator.onEventThread(() -> {
			GameScreen.screenState = 14;
			Emulator.invoke("resetTowers");
			GameScreen.money = 60;
			GameScreen.powerBalance = 0;
			// Kind 1 needs 10 power, kind 0 (the generator) gives 100.
			assertEquals((byte) 2, Emulator.invoke("placeTower", 0, 80, 1));
			assertEquals((byte) 0, Emulator.invoke("placeTower", 80, 0, 0));
			int generator = GameScreen.selectedTower;
			assertEquals(10, GameScreen.money);
			assertEquals(100, GameScreen.powerBalance);
			// Money is now 10, under the 20 that kind 1 costs: refused with code 1.
			assertEquals((byte) 1, Emulator.invoke("placeTower", 0, 80, 1));
			GameScreen.money = 100;
			assertEquals((byte) 0, Emulator.invoke("placeTower", 0, 80, 1));
			int blaster = GameScreen.selectedTower;
			// 100 - 20 leaves 80, and power goes 100 - 10 = 90.
			assertEquals(80, GameScreen.money);
			assertEquals(90, GameScreen.powerBalance);
			// The generator's power is in use.
			assertEquals((byte) 2, Emulator.invoke("sellTower", generator));
			// The upgrade costs 20 more money (down to 60) and 10 more power (down to 80).
			assertEquals((byte) 0, Emulator.invoke("upgradeTower", blaster));
			assertEquals(60, GameScreen.money);
			assertEquals(80, GameScreen.powerBalance);
			GameScreen.money = 5;
			assertEquals((byte) 1, Emulator.invoke("upgradeTower", blaster));
			GameScreen.powerBalance = 5;
			assertEquals((byte) 2, Emulator.invoke("upgradeTower", blaster));
			assertEquals((byte) 0, Emulator.invoke("sellTower", blaster));
			// The blaster cost 20 + 20 = 40, and a quarter is kept: 5 + 30 = 35. Its 20 power
			// returns, 80 + 20 = 100.
			assertEquals(5 + 40 / 4 * 3, GameScreen.money);
			assertEquals(100, GameScreen.powerBalance);
		});
	}
}
