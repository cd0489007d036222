/*
 * Runs the demo's menus in one emulator session with the sound off. The tests run in name order
 * from the main menu, and each moves the cursor down one row first, so each begins on the row
 * after the item the test before it opened. The record test last saves chosen values, zeroes them
 * in memory and loads them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus of the demo, as the game starts, with the sound off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.startToMenu();
	}

	@Test
	public void a_noKeepsTheMusicOffAndTheMainMenuWrapsAndOpensEachItem() throws Exception {
		// Choosing no on the sound screen left musicOn false and made no music player.
		assertFalse((Boolean) Game.get("musicOn"));
		Object sound = Game.get("soundMgr");
		assertEquals(null, Game.field(sound.getClass(), "music").get(sound));
		int[] cursor = (int[]) Game.get("menuCursor");
		// Up from row 0 wraps to row 6, the last of seven.
		Game.press(Game.UP);
		assertEquals(6, cursor[6]);
		Game.press(Game.DOWN);
		assertEquals(0, cursor[6]);
		// Play, options, help, about, high scores, the demo screen, exit; the left soft key comes back.
		int[] screens = { 12, 8, 5, 13, 3, 38, 23 };
		// Seven items with one down after each bring the cursor round to row 0 again.
		for (int item = 0; item < screens.length; item++) {
			Game.press(Game.SELECT);
			Game.waitScreen(screens[item]);
			Game.press(Game.SOFT_LEFT);
			Game.waitScreen(6);
			Game.press(Game.DOWN);
		}
	}

	@Test
	public void b_optionsSwitchTheirRowsAndBackSavesThem() throws Exception {
		// From row 0, one down reaches options.
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitScreen(8);
		int hints = Game.i("hintsOn");
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(1, Game.i("vibrateOn"));
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(1 - hints, Game.i("hintsOn"));
		// The demo has no reset row: down wraps to sound.
		Game.press(Game.DOWN);
		assertEquals(0, ((int[]) Game.get("menuCursor"))[8]);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(6);
		// The two rows are set back in memory and then loaded from the record, so the asserts show
		// that leaving options saved them.
		Game.set("vibrateOn", 0);
		Game.set("hintsOn", hints);
		Game.call("syncRecord", 0);
		assertEquals(1, Game.i("vibrateOn"));
		assertEquals(1 - hints, Game.i("hintsOn"));
	}

	@Test
	public void c_helpOpensFourPagesAndTheDemoPageAndLongTextScrolls() throws Exception {
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitScreen(5);
		// Four help rows open their pages and the fifth the demo page, 44.
		int[] pages = { 14, 16, 15, 17, 44 };
		for (int item = 0; item < pages.length; item++) {
			Game.press(Game.SELECT);
			Game.waitScreen(pages[item]);
			if (item == 0) {
				// The page scrolls 10 px a frame while a key is held.
				Game.press(Game.DOWN);
				int scrolled = Game.i("textScroll");
				assertTrue(scrolled < 0);
				Game.press(Game.UP);
				assertTrue(Game.i("textScroll") > scrolled);
			}
			Game.press(Game.SOFT_LEFT);
			Game.waitScreen(5);
			Game.press(Game.DOWN);
		}
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(6);
	}

	@Test
	public void d_aboutShowsTheDescriptorsVersionAndScrolls() throws Exception {
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitScreen(13);
		// versionTag is read from the MIDlet-Version property of the descriptor the emulator was
		// given.
		assertEquals("1.0.0", Game.get("versionTag"));
		Game.press(Game.DOWN);
		// Pressing down must take aboutScroll below 10.
		assertTrue(Game.i("aboutScroll") < 10);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(6);
	}

	@Test
	public void e_highScoresShowEightEntriesHighestFirst() throws Exception {
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitScreen(3);
		// Eight defaults in strictly falling order, so no two scores tie.
		int[] values = (int[]) Game.type("GameData").getField("HISCORE_VALUES").get(null);
		assertEquals(8, values.length);
		for (int k = 1; k < 8; k++) {
			assertTrue(values[k - 1] > values[k]);
		}
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(6);
	}

	@Test
	public void f_anInterruptionShowsTheResumeScreenWhichReturns() throws Exception {
		// The platform calls hideNotify and showNotify around an interruption, and the game
		// answers with screen 18.
		Game.call("hideNotify");
		Game.call("showNotify");
		Game.waitScreen(18);
		Game.press(Game.SELECT);
		Game.waitScreen(6);
	}

	@Test
	public void g_theRecordKeepsScoresSettingsAndProgressThroughASaveAndALoad() throws Exception {
		String[] names = (String[]) Game.type("GameData").getField("HISCORE_NAMES").get(null);
		int[] values = (int[]) Game.type("GameData").getField("HISCORE_VALUES").get(null);
		int[] cleared = (int[]) Game.get("cleared");
		int[] hints = (int[]) Game.get("hintShown");
		// Values unlike the defaults are saved with syncRecord(1), zeroed in memory, then loaded
		// with syncRecord(0), so each assert can pass only through the record.
		names[7] = "ZYXWVU";
		values[7] = 123456;
		cleared[13] = 1;
		hints[11] = 1;
		Object[][] fields = { { "organIndex", 13 }, { "stageIndex", 2 }, { "lives", 3 }, { "gameStarted", 1 },
				{ "worldIndex", 3 }, { "nodeIndex", 2 }, { "unlockedCount", 14 }, { "hintsOn", 0 } };
		for (Object[] field : fields) {
			Game.set((String) field[0], field[1]);
		}
		((int[]) Game.get("scores"))[4] = 70000;
		Game.set("resumeFlag", false);
		Game.call("syncRecord", 1);
		names[7] = "";
		values[7] = 0;
		cleared[13] = 0;
		hints[11] = 0;
		for (Object[] field : fields) {
			Game.set((String) field[0], 0);
		}
		((int[]) Game.get("scores"))[4] = 0;
		Game.call("syncRecord", 0);
		assertEquals("ZYXWVU", names[7]);
		assertEquals(123456, values[7]);
		assertEquals(1, cleared[13]);
		assertEquals(1, hints[11]);
		for (Object[] field : fields) {
			// The field name is the message, so a failure says which one was lost.
			assertEquals((String) field[0], field[1], Game.get((String) field[0]));
		}
		assertEquals(70000, ((int[]) Game.get("scores"))[4]);
	}
}
