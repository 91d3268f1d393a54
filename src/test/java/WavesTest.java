import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level's waves: units that walk the path, towers that shoot them, lives and the level's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WavesTest {

	// A standing unit (speed 0) of 32x32 centred on x, y.
	private static void placeUnit(int unit, int x, int y, int category, int health) {
		// Positions are top-left corners, so -16 centres the 32x32 unit on x, y.
		GameScreen.unitX[unit] = x - 16;
		GameScreen.unitY[unit] = y - 16;
		// The position in tenths of a pixel, kept equal to the pixel position times 10.
		GameScreen.unitXTenths[unit] = GameScreen.unitX[unit] * 10;
		GameScreen.unitYTenths[unit] = GameScreen.unitY[unit] * 10;
		GameScreen.unitKind[unit] = 1;
		Emulator.invoke("setUnitSprite", unit);
		// After setUnitSprite: unitW and unitH follow the sprite's size, as the c test shows.
		Emulator.invoke("measureUnit", unit);
		GameScreen.unitCategory[unit] = (byte) category;
		GameScreen.unitSpeed[unit] = 0;
		GameScreen.unitWaypoint[unit] = 1;
		GameScreen.unitHealth[unit] = health;
		GameScreen.unitMaxHealth[unit] = health;
		GameScreen.unitBounty[unit] = 7;
	}

	@Test
	public void a_unitsWalkThePathAndATowerShootsTheKindItHits() {
		Emulator.newGame(0);
		assertEquals(480, GameScreen.mapWidthPx);
		// The first wave was queued silently: five units, let in one by one at the first path point.
		assertEquals(1, GameScreen.wavesStarted);
		assertEquals(0, GameScreen.waveNumber);
		// unitX[1] moving off -1979 shows the second unit has entered.
		Emulator.waitFor(() -> GameScreen.unitX[1] != -1979, 10000);
		int y = GameScreen.unitY[0];
		Emulator.waitFor(() -> GameScreen.unitY[0] > y + 20, 10000);
		// A cannon (ground only) between an air unit and a ground unit, both standing in its range.
		Emulator.onEventThread(() -> {
			Emulator.invoke("resetUnits");
			GameScreen.unitsToSpawn = 1;
			GameScreen.spawnTimer = 1000000;
			placeUnit(0, 240, 170, 2, 1000);
			placeUnit(1, 240, 290, 1, 1000);
			GameScreen.money = 1000;
			GameScreen.powerBalance = 100;
			// A kind 2 tower at cell (200, 200) costs 100. The ground unit (category 1) is at
			// (240, 290) and the air unit (category 2) at (240, 170).
			assertEquals((byte) 0, Emulator.invoke("placeTower", 200, 200, 2));
		});
		assertEquals(1000 - 100, GameScreen.money);
		Emulator.waitFor(() -> GameScreen.unitHealth[1] < 1000, 15000);
		assertEquals(1000, GameScreen.unitHealth[0]);
	}

	@Test
	public void b_aClearedWaveAnnouncesTheNextAndOpensTheShop() {
		Emulator.onEventThread(() -> {
			Emulator.invoke("resetUnits");
			Emulator.invoke("resetTowers");
		});
		Emulator.waitState(24);
		assertEquals(1, GameScreen.waveNumber);
		assertEquals(2, GameScreen.wavesStarted);
		// Its units are queued; the tick that announced it let the first one in.
		assertEquals(GameScreen.waveUnitCount[1], GameScreen.unitsToSpawn + (Integer) Emulator.call("countActive", GameScreen.unitX));
		Emulator.press(53);
		// Between waves: the supplies panel.
		Emulator.waitState(21);
		assertEquals(2, GameScreen.panelMode);
	}

	@Test
	public void c_waveRules() {
		Emulator.onEventThread(() -> {
			GameScreen.screenState = 14;
			Emulator.invoke("resetWaves");
			Emulator.invoke("resetUnits");
			// The asserts below show the first argument is the unit count, the second health, the
			// third category and the last bounty.
			Emulator.invoke("storeWave", (char) 3, (char) 40, (byte) 2, (byte) 2, (byte) 20, (byte) 9);
			Emulator.invoke("storeWave", (char) 2, (char) 10, (byte) 0, (byte) 1, (byte) 10, (byte) 5);
			// loadNextWave gives the loaded wave's index, and -1 once none is left.
			assertEquals(0, Emulator.invoke("loadNextWave"));
			assertEquals(3, Emulator.invoke("countRemainingUnits"));
			Emulator.invoke("updateUnits");
			// The first unit enters at the first path point with the wave's health, bounty and kind,
			// and takes its first step (2 px) down towards the second point.
			assertEquals(2, Emulator.invoke("countRemainingUnits"));
			assertEquals(GameScreen.pathX[0], GameScreen.unitX[0] + GameScreen.unitW[0] / 2);
			assertEquals(GameScreen.pathY[0] + 2, GameScreen.unitY[0] + GameScreen.unitH[0] / 2);
			assertEquals(40, GameScreen.unitHealth[0]);
			assertEquals(9, GameScreen.unitBounty[0]);
			assertEquals(2, GameScreen.unitCategory[0]);
			assertEquals(GameScreen.sprites[15].getWidth(), GameScreen.unitW[0]);
			// The next one waits until the first has walked one cell (40 px at 2 px a tick).
			Emulator.invoke("updateUnits");
			// Still 2 after the second update: one 2-pixel step is short of the 40-pixel gap.
			assertEquals(2, Emulator.invoke("countRemainingUnits"));
			assertEquals(1, Emulator.invoke("loadNextWave"));
			assertEquals(2, Emulator.invoke("countRemainingUnits"));
			assertEquals(-1, Emulator.invoke("loadNextWave"));
		});
	}

	@Test
	public void d_findUnitTakesTheFirstUnitInTheBoxOfTheModesCategory() {
		Emulator.onEventThread(() -> {
			Emulator.invoke("resetUnits");
			placeUnit(0, 100, 100, 2, 10);
			placeUnit(1, 110, 100, 1, 10);
			placeUnit(2, 300, 100, 1, 10);
			// Mode is a category mask: 1 matches category 1, 2 matches category 2, 3 both and 0
			// none.
			assertEquals(0, Emulator.invoke("findUnit", 80, 80, 120, 120, 3, 0));
			assertEquals(1, Emulator.invoke("findUnit", 80, 80, 120, 120, 1, 0));
			assertEquals(0, Emulator.invoke("findUnit", 80, 80, 120, 120, 2, 0));
			// The last argument skips that many matches. Unit 2, centred at x 300, is never in the
			// box.
			assertEquals(1, Emulator.invoke("findUnit", 80, 80, 120, 120, 3, 1));
			assertEquals(-1, Emulator.invoke("findUnit", 80, 80, 120, 120, 3, 2));
			assertEquals(-1, Emulator.invoke("findUnit", 80, 80, 120, 120, 0, 0));
			// Only the centre counts: this box holds the edge of unit 0 but not its centre.
			assertEquals(-1, Emulator.invoke("findUnit", 50, 80, 90, 120, 2, 0));
			GameScreen.unitX[1] = -1979;
			assertEquals(-1, Emulator.invoke("findUnit", 80, 80, 120, 120, 1, 0));
		});
	}

	@Test
	public void e_damageKillsAtZeroHealthAndPaysBountyAndScore() {
		Emulator.onEventThread(() -> {
			Emulator.invoke("resetUnits");
			Emulator.invoke("clearEffects");
			placeUnit(0, 100, 100, 1, 10);
			int money = GameScreen.money;
			int score = GameScreen.score;
			Emulator.invoke("damageUnit", 0, 1, 4);
			assertEquals(6, GameScreen.unitHealth[0]);
			assertEquals(money, GameScreen.money);
			// 6 - 6 = 0 kills, so a unit dies at zero, not only below it. The kill pays bounty 7
			// and score 10.
			Emulator.invoke("damageUnit", 0, 1, 6);
			assertEquals(-1979, GameScreen.unitX[0]);
			assertEquals(money + 7, GameScreen.money);
			assertEquals(score + 10, GameScreen.score);
			assertEquals(1, GameScreen.effectType[0]);
			// A shot landing after its unit is gone does nothing more.
			Emulator.invoke("damageUnit", 0, 1, 6);
			assertEquals(money + 7, GameScreen.money);
			// A kind 5 shot that lands on unit 1 hits it once, and every other unit in its box,
			// at lower indexes too.
			Emulator.invoke("resetUnits");
			Emulator.invoke("clearProjectiles");
			placeUnit(0, 100, 100, 1, 10);
			placeUnit(1, 120, 100, 2, 10);
			placeUnit(2, 140, 100, 1, 10);
			Emulator.invoke("spawnProjectile", 120, 100, 160, 140, 5, 4, 1, 0, 1);
			// Placed at its target so it lands in this update. Each unit loses 4: 10 - 4 = 6.
			GameScreen.projCurrentX[0] = 160;
			GameScreen.projCurrentY[0] = 140;
			Emulator.invoke("updateProjectiles");
			assertEquals(6, GameScreen.unitHealth[0]);
			assertEquals(6, GameScreen.unitHealth[1]);
			assertEquals(6, GameScreen.unitHealth[2]);
		});
	}

	@Test
	public void f_aUnitThroughTheExitCostsALife() {
		Emulator.onEventThread(() -> {
			Emulator.invoke("resetUnits");
			int last = (Integer) Emulator.invoke("countActive", GameScreen.pathX) - 1;
			placeUnit(0, GameScreen.pathX[last], GameScreen.pathY[last], 1, 10);
			GameScreen.unitWaypoint[0] = (byte) last;
			int lives = GameScreen.lives;
			// The first update reaches the last point; the second takes the unit out through the
			// exit.
			Emulator.invoke("updateUnits");
			assertEquals(lives, GameScreen.lives);
			Emulator.invoke("updateUnits");
			assertEquals(-1979, GameScreen.unitX[0]);
			assertEquals(lives - 1, GameScreen.lives);
		});
	}

	@Test
	public void g_theLastWaveClearedLeadsToTheNextLevel() {
		Emulator.onEventThread(() -> {
			Emulator.invoke("resetUnits");
			// All waves count as started, so clearing the map clears the level.
			GameScreen.wavesStarted = (Integer) Emulator.invoke("countActive", GameScreen.waveHealthBounty);
			GameScreen.lives = 20;
			GameScreen.screenState = 6;
		});
		Emulator.waitState(24);
		Emulator.press(53);
		Emulator.waitState(14);
		assertEquals(1, GameScreen.levelIndex);
		assertNotEquals(-1979, GameScreen.waveHealthBounty[0]);
	}

	@Test
	public void h_afterTheFourthLevelTheGameIsWon() {
		Emulator.onEventThread(() -> {
			// Index 3 is the fourth level.
			GameScreen.levelIndex = 3;
			Emulator.invoke("resetAllState");
			GameScreen.wavesStarted = (Integer) Emulator.invoke("countActive", GameScreen.waveHealthBounty);
			GameScreen.screenState = 6;
		});
		Emulator.waitState(24);
		assertEquals(15, GameScreen.nextPhase);
		Emulator.press(53);
		Emulator.waitFor(() -> Emulator.current() instanceof LevelData || GameScreen.screenState == 3, 20000);
		// There is no fifth level, so the index stays at 3.
		assertTrue(GameScreen.levelIndex == 3);
	}
}
