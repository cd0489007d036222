import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play in the demo, as the game starts: one stage of the first organ. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.startToMenu();
		Game.newGame();
		Game.closeOverlays();
	}

	@Test
	public void a_theLeadFollowsItsRouteWithTheKeys() throws Exception {
		int[] points = ((int[][]) Game.get("routePoints"))[0];
		int before = Game.i("leadPos");
		int seg = (before >> 16) << 1;
		// The key that points along the route's current segment moves the lead on, its opposite back.
		int forward = key(points[seg + 2] - points[seg], points[seg + 3] - points[seg + 1]);
		Game.hold(forward);
		Game.frames(4);
		Game.release();
		int moved = Game.i("leadPos");
		assertTrue(moved > before);
		Game.hold(key(points[seg] - points[seg + 2], points[seg + 1] - points[seg + 3]));
		Game.frames(2);
		Game.release();
		assertTrue(Game.i("leadPos") < moved);
		// Half way along the segment before a turn, the key of the turn takes the lead on.
		int turn = seg;
		while (key(points[turn + 2] - points[turn], points[turn + 3] - points[turn + 1]) == key(points[turn + 4]
				- points[turn + 2], points[turn + 5] - points[turn + 3])) {
			turn += 2;
		}
		Game.set("leadPos", (turn << 15) + 0x8000);
		Game.frames(2);
		Game.hold(key(points[turn + 4] - points[turn + 2], points[turn + 5] - points[turn + 3]));
		Game.frames(2);
		Game.release();
		assertTrue(Game.i("leadPos") > (turn << 15) + 0x8000);
	}

	@Test
	public void b_aSwapThatMakesThreeAlikeRemovesThemAndScores() throws Exception {
		int[] colors = ((int[][]) Game.get("cellColor"))[0];
		int[] positions = ((int[][]) Game.get("cellPos"))[0];
		int count = ((int[]) Game.get("cellCount"))[0];
		// The lead is put on cell 6, which has come on screen. Around it the cells read a, a, b, a,
		// so swapping it with the next makes a, a, a.
		while (positions[6] < ((int[]) Game.get("routeStart"))[0] + Game.i("cellStep")) {
			Game.frames(1);
		}
		plain(colors, count);
		Game.set("leadPos", positions[6]);
		Game.frames(2);
		int lead = Game.i("leadIndex");
		int a = other(colors[lead - 3], colors[lead + 2], colors[lead + 3]);
		int b = a % 4 + 1;
		colors[lead - 2] = a;
		colors[lead - 1] = a;
		colors[lead] = b;
		colors[lead + 1] = a;
		Game.closeOverlays();
		int[] after = { b, colors[lead + 2], colors[lead + 3] };
		int[] scores = (int[]) Game.get("scores");
		int[] delta = (int[]) Game.get("scoreDelta");
		assertEquals(0, scores[0]);
		Game.press(Game.FIVE);
		assertEquals(1, scores[0]);
		assertEquals(25, delta[0]);
		assertEquals(2, Game.i("overlayId"));
		// The three are gone, and the cells behind them have closed the gap. The removal (the
		// flash, then the knock-back) runs only while no overlay is up, so any that comes up is
		// closed.
		long deadline = System.currentTimeMillis() + 10000L;
		while (((int[]) Game.get("collapseState"))[0] != 0) {
			assertTrue(System.currentTimeMillis() < deadline);
			Game.closeOverlays();
			Game.frames(1);
		}
		assertEquals(Arrays.toString(after), Arrays.toString(new int[] { colors[lead - 2], colors[lead - 1], colors[lead] }));
	}

	@Test
	public void ba_aColourClearWhoseRunOnScreenEndsAtTheTailIsRemoved() throws Exception {
		// The route stands still, as after a slow-down, so no new tail cell comes in.
		long[] slow = (long[]) Game.get("slowTimer");
		slow[0] = 1000L;
		Game.frames(2);
		int[] colors = ((int[][]) Game.get("cellColor"))[0];
		int[] x = ((int[][]) Game.get("cellX"))[0];
		int[] y = ((int[][]) Game.get("cellY"))[0];
		int[] count = (int[]) Game.get("cellCount");
		// The route ends at its last cell on screen, as after a match at the tail. The cells on
		// screen make no match, hold a target, and end in two of colour 1.
		int tail = 0;
		for (int c = 0; c < count[0]; c++) {
			if (x[c] >= 0 && x[c] <= 176 && y[c] >= 0 && y[c] <= 204) {
				tail = c;
			}
		}
		count[0] = tail + 1;
		for (int c = 0; c <= tail; c++) {
			colors[c] = 2 + c % 3;
		}
		colors[tail - 3] = 0;
		colors[tail - 1] = 1;
		colors[tail] = 1;
		// A wild match of colour 1 leaves this clear pending.
		int[] target = (int[]) Game.get("targetColor");
		target[0] = 1;
		long deadline = System.currentTimeMillis() + 10000L;
		while (target[0] != 0) {
			assertTrue("the colour clear never ended", System.currentTimeMillis() < deadline);
			Game.closeOverlays();
			Game.frames(1);
		}
		assertEquals(tail - 1, count[0]);
		slow[0] = 1L;
	}

	@Test
	public void c_theRightSoftKeySpeedsTheRouteUp() throws Exception {
		Game.hold(Game.SOFT_RIGHT);
		Game.frames(2);
		assertEquals(8, ((int[]) Game.get("speedMul"))[0]);
		Game.release();
		assertEquals(1, ((int[]) Game.get("speedMul"))[0]);
	}

	@Test
	public void d_aTargetCellPastTheExitCostsALifeAndRestartsTheStage() throws Exception {
		Game.targetPastTheExit();
		long deadline = System.currentTimeMillis() + 10000L;
		while (Game.i("overlayId") != 36 && System.currentTimeMillis() < deadline) {
			Thread.sleep(5L);
		}
		assertEquals(1, Game.i("lives"));
		Game.closeOverlays();
		// The stage starts again with its target cells.
		assertEquals(Game.i("cellsTotal"), Game.i("cellsRemaining"));
		assertTrue(((int[][]) Game.get("cellPos"))[0][0] < ((int[]) Game.get("routeEnd"))[0]);
		assertEquals(2, Game.i("screen"));
	}

	@Test
	public void e_theLeftSoftKeyOrAnInterruptionPausesAndQuitAsksFirst() throws Exception {
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(4);
		Game.press(Game.SELECT);
		Game.waitScreen(2);
		Game.call("hideNotify");
		Game.call("showNotify");
		Game.waitScreen(4);
		Game.press(Game.SELECT);
		Game.waitScreen(2);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(4);
		for (int k = 0; k < 4; k++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.SELECT);
		Game.waitScreen(10);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(4);
		Game.press(Game.SELECT);
		Game.waitScreen(2);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(4);
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		Game.waitScreen(10);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitScreen(6);
	}

	@Test
	public void f_theTutorialsNinePagesLeadToTheBodyMapWhichPlaysItsOrgan() throws Exception {
		Game.press(Game.SELECT);
		Game.waitScreen(12);
		Game.press(Game.SELECT);
		Game.waitScreen(37);
		for (int page = 0; page < 9; page++) {
			assertEquals(page, Game.i("tutorialPage"));
			Game.press(Game.SELECT);
		}
		Game.waitScreen(9);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(12);
		Game.press(Game.SELECT);
		Game.waitScreen(37);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(9);
		// Organ 3 plays a level of two routes joined by a port, with a pair of gates.
		Game.set("organIndex", 3);
		Game.press(Game.SELECT);
		Game.waitScreen(2);
		assertEquals(2, Game.i("routeCount"));
		Game.closeOverlays();
	}

	@Test
	public void g_theLeadIsHeldOutOfTheStretchBetweenTwoGates() throws Exception {
		int[] gates = (int[]) Game.get("gateData");
		int half = (gates[9] - gates[4]) / 2;
		Game.set("sideIndex", gates[1]);
		Game.set("leadPos", gates[4] + half - 4096);
		Game.frames(2);
		Game.closeOverlays();
		int shift = gates[0] == 28 ? Game.i("cellStep") >> 1 : 0;
		assertEquals(gates[4] + shift, Game.i("leadPos"));
		Game.set("leadPos", gates[4] + half + 4096);
		Game.frames(2);
		assertEquals(gates[9] + Game.i("cellStep"), Game.i("leadPos"));
	}

	@Test
	public void h_theLeadCrossesAPortWhenTheKeyPointsAcrossIt() throws Exception {
		// Hints wait while the cooldown after the opening hint runs.
		while ((Long) Game.get("overlayCooldown") > 0L) {
			Game.frames(1);
		}
		int[] links = (int[]) Game.get("portLinks");
		int[][] points = (int[][]) Game.get("routePoints");
		Game.set("sideIndex", links[0]);
		Game.set("leadPos", links[1] << 15);
		Game.frames(2);
		// Coming near the first port shows its hint.
		assertEquals(7, Game.i("overlayId"));
		Game.closeOverlays();
		Game.hold(key(points[links[2]][links[3]] - points[links[0]][links[1]],
				points[links[2]][links[3] + 1] - points[links[0]][links[1] + 1]));
		Game.frames(2);
		Game.release();
		assertEquals(links[2], Game.i("sideIndex"));
		assertEquals(links[3] << 15, Game.i("leadPos"));
	}

	@Test
	public void i_aPowerUpIsPickedUpByTheAvatar() throws Exception {
		Game.closeOverlays();
		int[] x = (int[]) Game.get("floatX");
		int[] y = (int[]) Game.get("floatY");
		int[] state = (int[]) Game.get("floatState");
		int points = ((int[]) Game.get("scores"))[3];
		x[0] = Game.i("aimX") - 8;
		y[0] = Game.i("aimY") - 8;
		state[0] = 1;
		Game.frames(2);
		assertTrue(state[0] != 1);
		// Points, a slow-down or a bomb, on the route the lead is on.
		int side = Game.i("sideIndex");
		assertTrue(((int[]) Game.get("scores"))[3] == points + 1000 || ((long[]) Game.get("slowTimer"))[side] > 0
				|| ((int[]) Game.get("bombFlag"))[side] == 1);
	}

	@Test
	public void j_clearingTheLastTargetClearsTheStageAndEndsTheDemo() throws Exception {
		Game.closeOverlays();
		int[] colors = ((int[][]) Game.get("cellColor"))[0];
		int count = ((int[]) Game.get("cellCount"))[0];
		int matches = ((int[]) Game.get("scores"))[0];
		plain(((int[][]) Game.get("cellColor"))[1], ((int[]) Game.get("cellCount"))[1]);
		((int[][]) Game.get("cellColor"))[1][((int[]) Game.get("cellCount"))[1] - 1] = 1;
		plain(colors, count);
		colors[count - 1] = 1;
		colors[20] = 0;
		int a = other(colors[18], colors[23], colors[24]);
		colors[19] = a;
		colors[21] = a;
		colors[22] = a;
		// The first match shows its hint, which holds the removal until it is closed.
		while (Game.i("overlayId") != 2) {
			Game.frames(1);
		}
		Game.closeOverlays();
		Game.waitFor(38, 15000L);
		assertEquals(matches + 1, ((int[]) Game.get("scores"))[0]);
		assertEquals(0, Game.i("cellsRemaining"));
	}

	/** Colours the route 1, 2, 3, 4 over and over: no match anywhere, one target at the tail. */
	static void plain(int[] colors, int count) {
		for (int c = 0; c < count; c++) {
			colors[c] = 1 + c % 4;
		}
		colors[count - 1] = 0;
	}

	static int other(int... colors) {
		int color = 1;
		while (color == colors[0] || color == colors[1] || color == colors[2]) {
			color++;
		}
		return color;
	}

	static int key(int dx, int dy) {
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx > 0 ? Game.RIGHT : Game.LEFT;
		}
		return dy > 0 ? Game.DOWN : Game.UP;
	}
}
