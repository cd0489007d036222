import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuyTest {
	@Test
	public void theMenusBuyScreenGoesBackOrOpensTheBuyPageAndEnds() throws Exception {
		Game.startToMenu();
		Game.set("demoMode", false);
		Game.choose(5);
		Game.waitScreen(24);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(6);
		Game.choose(5);
		Game.waitScreen(24);
		// The MIDlet ends in the frame that takes the key, and draws no more.
		Game.hold(Game.SELECT);
		Game.waitEnd();
		assertEquals("http://www.example.com/buy/en-GB", Game.get("buyUrl"));
	}
}
