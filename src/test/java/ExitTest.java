/*
 * In the demo, exit leads through the demo screen and the exit logo to the end, and the vibrateOn
 * of 1 set first must appear at byte 88 of saveBuf.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitInTheDemoShowsTheDemoScreenThenTheExitLogoAndSavesTheSettings() throws Exception {
		Game.startToMenu();
		Game.set("vibrateOn", 1);
		Game.choose(6);
		Game.waitScreen(23);
		Game.choose(1);
		Game.waitScreen(38);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(20);
		Game.waitEnd();
		assertEquals(1, ((byte[]) Game.get("saveBuf"))[88]);
	}
}
