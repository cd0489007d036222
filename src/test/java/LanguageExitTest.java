/*
 * The left soft key on the language screen must reach the exit logo, end the MIDlet and leave
 * running cleared.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LanguageExitTest {
	@Test
	public void theLeftSoftKeyOnTheLanguageScreenEndsTheGameThroughTheExitLogo() throws Exception {
		Game.start();
		Game.waitScreen(40);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(20);
		Game.waitEnd();
		assertFalse(Game.field(Game.midlet.getClass(), "running").getBoolean(null));
	}
}
