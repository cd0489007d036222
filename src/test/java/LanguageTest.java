import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {
	static final String[][] TEXTS = {
			{ "MAIN MENU", "PLAY", "STAGE CLEAR", "A virus has" },
			{ "MENU PRINCIPAL", "JOUER", "NIVEAU R\u00c9USSI", "Un virus a" },
			{ "HAUPTMEN\u00dc", "SPIELEN", "STUFE GESCHAFFT", "Ein Virus hat" },
			{ "MENU PRINCIPALE", "GIOCA", "LIVELLO FINITO", "Un virus ha" },
			{ "MEN\u00da PRINCIPAL", "JUGAR", "FASE SUPERADA", "Un virus ha" } };

	@Test
	public void theCursorChoosesAmongFiveLanguagesAndEachFileReadsWhole() throws Exception {
		Game.start();
		Game.waitScreen(40);
		// The cursor sets the language as it moves, down through all five and round again.
		for (int k = 1; k <= 5; k++) {
			Game.press(Game.DOWN);
			assertEquals(k % 5, Game.i("languageIndex"));
		}
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		Game.waitScreen(19);
		assertEquals(3, Game.i("languageIndex"));
		assertEquals("http://www.example.com/buy/it-IT", Game.get("buyUrl"));
		// The game thread reads texts as it draws, through the same stream, so it is stopped
		// before the test reads them.
		Game.field(Game.midlet.getClass(), "running").setBoolean(null, false);
		Game.waitEnd();
		assertEquals("SUONO?", Game.text(146));
		for (int language = 0; language < 5; language++) {
			Game.call("loadLanguage", "language", language);
			// A menu title, a menu row, a message and the start of a help page.
			assertEquals(TEXTS[language][0], Game.text(0));
			assertEquals(TEXTS[language][1], Game.text(1));
			assertEquals(TEXTS[language][2], Game.text(120));
			assertTrue(Game.text(62).startsWith(TEXTS[language][3]));
			for (int id = 0; id < 209; id++) {
				assertNotNull(language + " " + id, Game.text(id));
			}
			// Nothing is left after the last text.
			assertEquals(0, ((java.io.DataInputStream) Game.get("babble")).available());
		}
	}
}
