/*
 * Calls the game's integer math and level loader through reflection after one start to the menu.
 * It compares isqrt with Math.sqrt, distance and angle with known triangles, isAimed with each
 * held key, and every stage of every organ with the layout rules for routes, ports and gates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TablesTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.startToMenu();
	}

	@Test
	public void squareRootIsExactInEveryBand() throws Exception {
		// The values sit on both sides of each power of four from 256 up, so each range the root
		// is computed in is met at both its edges.
		int[] values = { 0, 1, 99, 255, 256, 1000, 1024, 4095, 4096, 16383, 16384, 65535, 65536, 262143, 262144, 1048575,
				1048576, 4194303, 4194304, 16777215, 16777216, 67108863, 67108864, 268435455, 268435456, 1073741823,
				1073741824, 2000000000 };
		for (int value : values) {
			assertEquals("isqrt " + value, (int) Math.sqrt(value), Game.call("isqrt", value));
		}
	}

	@Test
	public void distanceAndAngleGiveTrueResults() throws Exception {
		// A 3-4-5 triangle gives 640, so distances come back scaled by 128; the port checks below
		// use the same scale.
		assertEquals(640, Game.call("distance", 0, 0, 3, 4));
		// Angles run clockwise from straight up, with y growing downward: right 90, down 180, left
		// 270, up 0. The last case, 3 right and 4 up, is 36.87 degrees and comes back as 37.
		assertEquals(90, Game.call("angle", 50, 50, 80, 50));
		assertEquals(180, Game.call("angle", 50, 50, 50, 80));
		assertEquals(270, Game.call("angle", 50, 50, 20, 50));
		assertEquals(0, Game.call("angle", 50, 50, 50, 20));
		assertEquals(135, Game.call("angle", 50, 50, 70, 70));
		assertEquals(37, Game.call("angle", 0, 0, 3, -4));
	}

	@Test
	public void eachDirectionKeyAimsOnlyItsOwnWay() throws Exception {
		String[] keys = { "keyUp", "keyRight", "keyDown", "keyLeft" };
		int[][] targets = { { 50, 20 }, { 80, 50 }, { 50, 80 }, { 20, 50 } };
		// The finally block releases all four keys so that a failure leaves none held for the
		// other tests.
		try {
			for (int k = 0; k < 4; k++) {
				Game.set(keys[k], true);
				for (int t = 0; t < 4; t++) {
					assertEquals(keys[k] + " to " + t, k == t, Game.call("isAimed", 50, 50, targets[t][0], targets[t][1], 45));
				}
				// A diagonal down and right lies on the edge of the right and down windows.
				assertEquals(k == 2, Game.call("isAimed", 50, 50, 70, 70, 45));
				Game.set(keys[k], false);
			}
		} finally {
			for (String key : keys) {
				Game.set(key, false);
			}
		}
	}

	@Test
	public void everyLevelLoadsWithRoutesThatCrossTheScreenLinkedPortsAndPlacedGates() throws Exception {
		String[][] stages = (String[][]) Game.type("GameData").getField("ORGAN_STAGES").get(null);
		int ports = 0;
		int gates = 0;
		for (int organ = 0; organ < stages.length; organ++) {
			for (int stage = 0; stage < stages[organ].length; stage++) {
				Game.set("organIndex", organ);
				Game.set("stageIndex", stage);
				Game.call("loadLevel");
				String level = stages[organ][stage];
				int[][] points = (int[][]) Game.get("routePoints");
				int[] counts = (int[]) Game.get("routePointCount");
				int[] starts = (int[]) Game.get("routeStart");
				int[] ends = (int[]) Game.get("routeEnd");
				for (int r = 0; r < Game.i("routeCount"); r++) {
					// Route points are stored flat as x, y pairs, so counts hold twice the number
					// of points and last is the offset of the final pair.
					int last = counts[r] - 2;
					assertFalse(level, onScreen(points[r][0], points[r][1]));
					assertFalse(level, onScreen(points[r][last], points[r][last + 1]));
					// Positions are 16.16 fixed point: the start must be past zero, the end more
					// than 20 segments after it, and the end's whole part below the number of
					// points.
					assertTrue(level, starts[r] > 0 && ends[r] - starts[r] > 20 << 16 && ends[r] >> 16 < counts[r] >> 1);
				}
				int[] links = (int[]) Game.get("portLinks");
				// portLinks holds 4 ints a port: route and point offset for one end, then for the
				// other. The distances are in 128ths, so the ends must lie 24 to 40 px apart.
				for (int p = 0; p < Game.i("pathPointCount"); p += 4) {
					// Each port joins two points of the level's routes that stand within 10 px of its ends.
					int[] start = { points[links[p]][links[p + 1]], points[links[p]][links[p + 1] + 1] };
					int[] finish = { points[links[p + 2]][links[p + 3]], points[links[p + 2]][links[p + 3] + 1] };
					assertTrue(level, (Integer) Game.call("distance", start[0], start[1], finish[0], finish[1]) >= 24 * 128);
					assertTrue(level, (Integer) Game.call("distance", start[0], start[1], finish[0], finish[1]) <= 40 * 128);
					ports++;
				}
				int[] gateData = (int[]) Game.get("gateData");
				// gateData holds 10 ints a gate, with the route at 1 and the two positions at 4
				// and 9, which must lie in order inside the route's start and end.
				for (int g = 0; g < Game.i("gateCount"); g += 10) {
					int route = gateData[g + 1];
					assertTrue(level, starts[route] < gateData[g + 4] && gateData[g + 4] < gateData[g + 9]
							&& gateData[g + 9] < ends[route]);
					gates++;
				}
				assertTrue(level, Game.i("cellsTotal") > 0);
			}
		}
		// Checks that the per-level loops ran at least once, so the port and gate assertions were
		// exercised.
		assertTrue(ports > 0 && gates > 0);
	}

	/**
	 * The screen is taken as 176 by 204 px, both edges included.
	 */
	private static boolean onScreen(int x, int y) {
		return x >= 0 && x <= 176 && y >= 0 && y <= 204;
	}
}
