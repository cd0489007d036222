/*
 * Exiting the full game must pass the buy screen, then the exit logo, then end.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuyExitTest {
	@Test
	public void exitInTheFullGameShowsTheBuyScreenForThreeSecondsThenEnds() throws Exception {
		Game.startToMenu();
		Game.set("demoMode", false);
		Game.choose(6);
		Game.waitScreen(23);
		Game.choose(1);
		Game.waitScreen(24);
		long shown = System.currentTimeMillis();
		Game.waitScreen(20);
		// Adding 500 rounds to whole seconds, so any wait from 2500 to 3499 ms passes.
		assertEquals(3, (System.currentTimeMillis() - shown + 500L) / 1000L);
		Game.waitEnd();
	}
}
