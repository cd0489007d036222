import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoEndTest {
	@Test
	public void theDemoMenusLeadToTheDemoScreenWhoseBuyEndsTheGame() throws Exception {
		Game.startToMenu();
		assertTrue((Boolean) Game.get("demoMode"));
		// The demo's help offers the full version page, and its menu the demo screen.
		Game.choose(2);
		Game.waitScreen(5);
		Game.choose(4);
		Game.waitScreen(44);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(5);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(6);
		Game.choose(5);
		Game.waitScreen(38);
		// The MIDlet ends in the frame that takes the key, and draws no more.
		Game.hold(Game.SELECT);
		Game.waitEnd();
		assertEquals("http://www.example.com/buy/en-GB", Game.get("buyUrl"));
	}
}
