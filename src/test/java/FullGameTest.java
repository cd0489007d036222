/*
 * Drives one emulator session through the full game's play menu, stage clears, saves, continue,
 * game over, high score, free play and reset. The tests run in name order and each starts where
 * the last one stopped, so none passes alone or reordered. clearStage and tally move play on to
 * the end of a stage's count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The full game, behind the licence check: the test clears the demo flag after the start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FullGameTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.startToMenu();
		Game.set("demoMode", false);
	}

	@Test
	public void a_continueAndFreePlayNeedASavedGame() throws Exception {
		Game.press(Game.SELECT);
		Game.waitScreen(12);
		// Continue and free play, rows 1 and 2, only raise a notice of kind 0 or 1 while no game
		// is saved.
		for (int kind = 0; kind < 2; kind++) {
			Game.choose(kind + 1);
			assertEquals(kind, Game.i("lockedNoticeKind"));
			assertTrue((Long) Game.get("lockedNoticeUntil") > System.currentTimeMillis());
			Thread.sleep(2100L);
		}
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(6);
		Game.newGame();
	}

	@Test
	public void b_aClearedStageIsTalliedWithAnExtraLifeAndSavedBeforeTheNext() throws Exception {
		((int[]) Game.get("scores"))[3] = 5000;
		// scores[3] is seeded with 5000 first, and the clear must carry at least that into
		// scores[4].
		clearStage();
		assertEquals(3, Game.i("lives"));
		Game.press(Game.SELECT);
		Game.waitScreen(22);
		Game.press(Game.SELECT);
		assertEquals(1, Game.i("gameStarted"));
		Game.press(Game.SELECT);
		Game.waitScreen(2);
		assertEquals(1, Game.i("stageIndex"));
		assertTrue(((int[]) Game.get("scores"))[4] >= 5000);
	}

	@Test
	public void c_savingOverASavedGameAsksTwiceAndTheNextOrganStartsFromTheMap() throws Exception {
		// Now that a game is saved, the save step asks twice: confirmFlag for the first select,
		// then a timed saveConfirmUntil before the map.
		clearStage();
		Game.press(Game.SELECT);
		Game.waitScreen(22);
		Game.press(Game.SELECT);
		assertTrue((Boolean) Game.get("confirmFlag"));
		Game.press(Game.SELECT);
		assertTrue((Long) Game.get("saveConfirmUntil") > 0L);
		Game.press(Game.SELECT);
		Game.waitScreen(9);
		// Clearing organ 0's stages moves organIndex on to 1 and marks cleared[0] and one unlock.
		assertEquals(1, Game.i("organIndex"));
		assertEquals(1, ((int[]) Game.get("cleared"))[0]);
		assertEquals(1, Game.i("unlockedCount"));
	}

	@Test
	public void d_quitFromTheMapAndContinueResumesTheSavedGame() throws Exception {
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(4);
		Game.choose(5);
		Game.waitScreen(10);
		Game.choose(1);
		Game.waitScreen(6);
		// organIndex is zeroed in memory, so continue can only bring back 1 from the record.
		Game.set("organIndex", 0);
		Game.choose(0);
		Game.waitScreen(12);
		Game.choose(1);
		Game.waitScreen(9);
		assertEquals(1, Game.i("organIndex"));
		Game.press(Game.SELECT);
		Game.waitScreen(2);
	}

	@Test
	public void e_theLastLifeLostEndsTheGameWithoutAHighScore() throws Exception {
		Game.closeOverlays();
		Game.set("lives", 0);
		// A total equal to the table's last score does not enter it.
		((int[]) Game.get("scores"))[4] = hiscoreValues()[7];
		Game.targetPastTheExit();
		// Frames step until overlay 37 opens; it is then closed so play can go on to screen 7.
		while (Game.i("overlayId") != 37) {
			Game.frames(1);
		}
		Game.closeOverlays();
		Game.waitScreen(7);
		assertEquals(-1, Game.i("lives"));
		tally();
		Game.press(Game.SELECT);
		Game.waitScreen(1);
		Game.waitScreen(6);
	}

	@Test
	public void f_theFinalOrganPaysALifeBonusUnlocksAllAndTheNameIsEntered() throws Exception {
		Game.toMap();
		Game.set("organIndex", 13);
		Game.set("stageIndex", 2);
		Game.set("worldIndex", 3);
		Game.set("nodeIndex", 2);
		Game.press(Game.SELECT);
		Game.waitScreen(2);
		clearStage();
		// Lives 2 leave three, worth 2500 each.
		assertTrue(((int[]) Game.get("scores"))[4] >= 7500);
		// A total equal to the third score enters below it.
		((int[]) Game.get("scores"))[4] = hiscoreValues()[2];
		Game.press(Game.SELECT);
		Game.waitScreen(21);
		assertEquals(14, Game.i("unlockedCount"));
		Game.press(Game.SOFT_LEFT);
		// Confirming an empty name only sets a future nameErrorUntil, and the sleep lets it pass.
		assertTrue((Long) Game.get("nameErrorUntil") > System.currentTimeMillis());
		Thread.sleep(2100L);
		// B, A, clear the A, A again: "BA".
		int[] keys = { Game.RIGHT, Game.SELECT, Game.LEFT, Game.SELECT, 35, Game.SELECT };
		for (int key : keys) {
			Game.press(key);
		}
		assertEquals(2, Game.i("typedLength"));
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(3);
		String[] names = (String[]) Game.type("GameData").getField("HISCORE_NAMES").get(null);
		// Row 3 is highlighted, the name is kept padded to three characters, and rows 2 and 3 now
		// hold the same value.
		assertEquals(3, Game.i("highlightRow"));
		assertEquals("BA ", names[3]);
		assertEquals(hiscoreValues()[2], hiscoreValues()[3]);
		Game.press(Game.SELECT);
		Game.waitScreen(6);
	}

	@Test
	public void g_freePlayListsTheUnlockedOrgansScrollingAtBothEndsAndReturnsToTheMenu() throws Exception {
		Game.choose(0);
		Game.waitScreen(12);
		Game.choose(2);
		Game.waitScreen(39);
		int[] cursor = (int[]) Game.get("menuCursor");
		// With 14 organs unlocked, up from the top wraps to offset 8 and cursor 5, organ 13, so
		// six rows show at once.
		Game.press(Game.UP);
		assertEquals(8, Game.i("levelListOffset"));
		assertEquals(5, cursor[39]);
		Game.press(Game.DOWN);
		assertEquals(0, Game.i("levelListOffset"));
		assertEquals(0, cursor[39]);
		for (int k = 0; k < 6; k++) {
			Game.press(Game.DOWN);
		}
		assertEquals(1, Game.i("levelListOffset"));
		Game.press(Game.SELECT);
		Game.waitScreen(9);
		// Offset 1 plus cursor 5 picks organ 6.
		assertEquals(6, Game.i("organIndex"));
		Game.press(Game.SELECT);
		Game.waitScreen(2);
		clearStage();
		Game.press(Game.SELECT);
		Game.waitScreen(2);
		assertEquals(1, Game.i("stageIndex"));
		clearStage();
		Game.press(Game.SELECT);
		Game.waitScreen(6);
	}

	@Test
	public void h_resetWipesTheScoresAndTheProgress() throws Exception {
		Game.choose(1);
		Game.waitScreen(8);
		Game.choose(3);
		Game.waitScreen(41);
		Game.press(Game.SELECT);
		Game.waitScreen(8);
		// Loading the record with syncRecord(0) shows the reset was written there, not just to
		// memory.
		Game.call("syncRecord", 0);
		String[] names = (String[]) Game.type("GameData").getField("HISCORE_NAMES").get(null);
		String[] defaults = (String[]) Game.type("GameData").getField("DEFAULT_NAMES").get(null);
		assertEquals(defaults[0], names[0]);
		assertEquals(0, Game.i("gameStarted"));
		assertEquals(0, Game.i("unlockedCount"));
		assertEquals(0, ((int[]) Game.get("cleared"))[0]);
	}

	/** Clears every target cell of the stage and waits for the tally to count the bonus in. */
	static void clearStage() throws Exception {
		Game.closeOverlays();
		// Colours 1 to 4 in turn leave no target cell of colour 0 and no three alike in any four,
		// so no target is left and nothing matches.
		int[][] colors = (int[][]) Game.get("cellColor");
		for (int r = 0; r < Game.i("routeCount"); r++) {
			for (int c = 0; c < colors[r].length; c++) {
				colors[r][c] = 1 + c % 4;
			}
		}
		long deadline = System.currentTimeMillis() + 30000L;
		while (Game.i("screen") != 7) {
			assertTrue(System.currentTimeMillis() < deadline);
			Game.closeOverlays();
			Game.frames(1);
		}
		tally();
	}

	static int[] hiscoreValues() throws Exception {
		return (int[]) Game.type("GameData").getField("HISCORE_VALUES").get(null);
	}

	static void tally() throws Exception {
		// The count is over once more than six ticks have passed and pendingBonus is spent.
		while (Game.i("tickCount") <= 6 || Game.i("pendingBonus") > 0) {
			Game.frames(1);
		}
	}
}
