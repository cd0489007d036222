/*
 * Records the sequence of screen ids from start until screen 40 appears or 15 s pass, then checks
 * that the loading finished its images, fonts, menu and frame counter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startPassesTheLogosAndTheLoadingBarToTheLanguageScreen() throws Exception {
		Game.start();
		List<Integer> seen = new ArrayList<Integer>();
		long deadline = System.currentTimeMillis() + 15000L;
		while (Game.i("screen") != 40 && System.currentTimeMillis() < deadline) {
			int screen = Game.i("screen");
			// Only changes are recorded, so many polls of one screen count once; the int
			// comparison unboxes the stored Integer.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != screen) {
				seen.add(screen);
			}
			Thread.sleep(2L);
		}
		// Added after the loop so that the expected list ends in 40, or shows the last screen on
		// timeout.
		seen.add(Game.i("screen"));
		assertEquals("[11, 36, 0, 40]", seen.toString());
		for (String image : new String[] { "menuBgImg", "syringeImg", "syringeFillImg", "avatarImg", "livesImg",
				"powerUpImg", "organsImg" }) {
			assertNotNull(image, Game.get(image));
		}
		for (Object font : (Object[]) Game.get("fontImgs")) {
			assertNotNull(font);
		}
		assertNotNull(((Object[]) Game.get("bioCellImgs"))[3]);
		assertEquals(5, Game.i("menuCount"));
		assertTrue(Game.i("frameTick") > 0);
	}
}
