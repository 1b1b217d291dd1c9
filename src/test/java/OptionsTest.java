/*
 * Drives the game's option screens through Phone, pressing keys and reading the game's static
 * fields by reflection to check languages, sound, reset, help, about, exit, suspend, cheat codes
 * and saved settings. Screens are named by MenuScreen.screenState numbers, which choose, back and
 * awaitScreen wait for. Each test instance wipes the emulator's folder in the user's home before
 * its Phone starts with file-backed record stores. restart then starts a new Phone on the same
 * storage without wiping, which is how persistence across starts is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Options, help, about, exit, suspend, cheats, saved settings, languages and sound. */
public class OptionsTest {
	/** The phone's storage lasts from one start of the MIDlet to the next; each test starts with none. */
	final String[] storage = {"--rms", "file"};
	/**
	 * The initializer calls erase before the Phone constructor runs, so every test starts with
	 * empty storage.
	 */
	Phone phone = new Phone(erase(storage));

	/**
	 * Wipes the folder and hands the arguments back unchanged, so the wipe can sit inside the
	 * constructor call.
	 */
	static String[] erase(String[] args) {
		erase(new File(System.getProperty("user.home"), ".microemulator"));
		return args;
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty folder; listFiles gives null
	 * for a plain file or a missing path, which ends the recursion.
	 */
	static void erase(File f) {
		File[] inside = f.listFiles();
		if (inside != null)
			for (File g : inside)
				erase(g);
		f.delete();
	}

	@After
	public void close() {
		// Runs after every test, failing ones included.
		phone.close();
	}

	/**
	 * Uses the same arguments but skips erase, so the stored settings survive into the new start.
	 */
	void restart() {
		phone.close();
		phone = new Phone(storage);
	}

	int[] settings() {
		// Returns the game's live array, so writes such as settings()[2] = 0x5 change the running
		// game's state. As the tests use it, index 0 is sound (1 on, 0 off), index 1 the language,
		// and indexes 2 and 3 the progress that reset clears.
		return (int[]) phone.get("CODII", "settings");
	}

	Object music() {
		// Null while no music plays.
		return phone.get("SoundPlayer", "currentMusic");
	}

	/** Starts Stalingrad and opens this item of its in-game menu. */
	void inGameMenu(int item, int screen) {
		// Runs until gameState is 6; the right soft key then opens the in-game menu, screen 8.
		phone.startMission(0, 0, 0);
		phone.back(8);
		phone.choose(item, screen);
	}

	@Test
	public void eachLanguageShowsItsStringsAndIsKeptForTheNextStart() {
		// Expected first main-menu item and briefing start for language indexes 0 to 4.
		String[] campaign = {"CAMPAIGN", "CAMPAGNE", "KAMPAGNE", "CAMPAGNA", "CAMPAÑA"};
		String[] briefing = {"Comrade", "Camarade", "Genosse", "Compagno", "Camarada"};
		for (int language = 0; language < 5; language++) {
			if (language > 0)
				restart();
			phone.toMainMenu(language);
			assertEquals(campaign[language], ((String[]) phone.get("MenuScreen", "menuItems"))[0]);
			assertEquals(language, settings()[1]);
		}
		// The loop ends on index 4, so the briefing must be in Spanish.
		phone.startMission(0, 0, 0);
		assertTrue(phone.string(phone.num("GameLevel", "messageId")).startsWith("Camarada"));
		restart();
		// After the restart the stored index 4 is both the game's language and the preselected
		// item.
		phone.awaitScreen(0);
		assertEquals(4, phone.num("CODII", "languageIndex"));
		assertEquals("ESPAÑOL is chosen", 4, phone.num("MenuScreen", "selectedIndex"));
		phone.press(Phone.FIRE);
		phone.awaitScreen(2);
		assertEquals("CAMPAÑA", ((String[]) phone.get("MenuScreen", "menuItems"))[0]);
	}

	@Test
	public void soundOffStopsTheMusicAndOnRestartsTheTheme() {
		phone.toMainMenu(0);
		phone.await("the theme", 3000, () -> music() != null);
		// Options is item 1 and screen 3; FIRE on its item 0 opens the sound screen 10.
		phone.choose(1, 3);
		phone.press(Phone.FIRE);
		phone.awaitScreen(10);
		assertEquals("ON is chosen", 0, phone.num("MenuScreen", "selectedIndex"));
		// Item 1 on screen 10 is OFF, which returns to screen 3.
		phone.choose(1, 3);
		assertEquals(0, settings()[0]);
		assertNull(music());
		assertFalse((Boolean) phone.sound("soundEnabled"));
		phone.press(Phone.FIRE);
		phone.awaitScreen(10);
		phone.choose(0, 3);
		assertEquals(1, settings()[0]);
		phone.await("the theme again", 3000, () -> music() != null);
		phone.back(2);
		// Options in a mission is item 2 of the in-game menu.
		inGameMenu(2, 3);
		phone.back(8);
	}

	@Test
	public void resetAsksThenClearsTheProgressOnlyOutsideAMission() {
		phone.toMainMenu(0);
		// Non-zero progress makes the reset visible.
		settings()[2] = 0x5;
		settings()[3] = 1234;
		phone.choose(1, 3);
		// Outside a mission the options are sound and reset.
		assertEquals(2, phone.num("MenuScreen", "menuItemCount"));
		// Reset opens confirmation screen 25; item 0 declines and keeps the progress, item 1
		// clears it.
		phone.choose(1, 25);
		phone.choose(0, 3);
		assertEquals(0x5, settings()[2]);
		phone.choose(1, 25);
		phone.choose(1, 3);
		assertEquals(0, settings()[2]);
		assertEquals(0, settings()[3]);
		settings()[2] = 0x5;
		// Reloading after changing memory shows whether the cleared values reached the store.
		phone.call("CODII", "loadSettings");
		assertEquals("the cleared progress was saved", 0, settings()[2]);
		phone.back(2);
		inGameMenu(2, 3);
		assertEquals("no reset in a mission", 1, phone.num("MenuScreen", "menuItemCount"));
	}

	@Test
	public void helpHasTwoTopicsOfFourPagesThatScroll() {
		phone.toMainMenu(0);
		// Help is item 2, screen 4; its topics open screens 15 and 16.
		phone.choose(2, 4);
		phone.choose(0, 15);
		assertTrue("page 1 is longer than the screen", phone.num("MenuScreen", "scrollMax") > 0);
		phone.hold(Phone.DOWN, 500);
		assertTrue(phone.num("MenuScreen", "scrollY") > 0);
		// Holding up twice as long as down proves scrolling stops at the top.
		phone.hold(Phone.UP, 1000);
		assertEquals(0, phone.num("MenuScreen", "scrollY"));
		// attemptCount counts pages from 0; three presses reach page 3, and a fourth leaves it at
		// 3.
		for (int page = 1; page <= 3; page++) {
			phone.press(Phone.FIRE);
			assertEquals(page, phone.num("MenuScreen", "attemptCount"));
		}
		phone.press(Phone.FIRE);
		assertEquals("four pages", 3, phone.num("MenuScreen", "attemptCount"));
		phone.back(4);
		phone.choose(1, 16);
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("MenuScreen", "attemptCount"));
		phone.back(4);
		assertEquals(1, phone.num("MenuScreen", "selectedIndex"));
		phone.back(2);
		inGameMenu(1, 4);
		phone.back(8);
	}

	@Test
	public void aboutScrollsToTheVersionThenTheCreditsThenTheMainMenu() {
		phone.toMainMenu(0);
		// About, item 3, scrolls and moves on to the credits, screen 7, and back to the main menu
		// by itself.
		phone.choose(3, 6);
		assertEquals("v1.0.0", phone.get("CODII", "version"));
		phone.await("the text to scroll", 2000, () -> phone.num("MenuScreen", "scrollY") > 10);
		phone.await("the credits", 30000, () -> phone.screen() == 7);
		phone.await("the main menu", 30000, () -> phone.screen() == 2);
		assertEquals(3, phone.num("MenuScreen", "selectedIndex"));
	}

	@Test
	public void exitAsksThenShowsTheOutroAndEndsTheMIDlet() {
		phone.toMainMenu(0);
		// Exit, item 4, asks on screen 17; item 0 returns to the main menu, item 1 shows the
		// outro, screen 22.
		phone.choose(4, 17);
		phone.choose(0, 2);
		assertEquals(4, phone.num("MenuScreen", "selectedIndex"));
		phone.choose(4, 17);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.awaitScreen(22);
		assertTrue(phone.running());
		// The menu's loaded sprite slot 3 is empty again during the outro.
		assertNull("only the logo is loaded", ((Object[]) phone.get("CODII", "sprites"))[3]);
		phone.await("the MIDlet to end", 8000, () -> !phone.running());
		assertNull(music());
	}

	@Test
	public void exitOnTheLanguageScreenEndsTheMIDlet() {
		phone.awaitScreen(0);
		// The right soft key on the language screen goes straight to the outro.
		phone.back(22);
		phone.await("the MIDlet to end", 8000, () -> !phone.running());
	}

	@Test
	public void suspendPausesAndResumesIntoTheInGameMenuWithTheMessage() {
		// German, index 2.
		phone.toMainMenu(2);
		phone.startMission(0, 0, 0);
		phone.dismiss();
		Displayable game = (Displayable) phone.get("CODII", "gameScreen");
		// Showing another Displayable hides the game's screen, as a call would, and that pauses
		// the game.
		phone.display().setCurrent(new Form("call"));
		phone.await("the pause", 2000, () -> phone.num("CODII", "pauseState") == 1);
		assertEquals(8, phone.screen());
		assertNull("the music stops", music());
		assertEquals("the menu's labels are kept", "AUSW.", phone.get("CODII", "pendingMessage"));
		assertEquals("", phone.get("GameScreen", "messageLeft"));
		assertTrue(phone.string(4).startsWith("Spiel unterbrochen"));
		// Showing the game again does not resume it; only the '0' key does, and play resumes in
		// the in-game menu.
		phone.display().setCurrent(game);
		Phone.sleep(500);
		assertEquals("still paused", 1, phone.num("CODII", "pauseState"));
		phone.press('0');
		phone.await("the game", 2000, () -> phone.num("CODII", "pauseState") == 0);
		assertEquals(8, phone.screen());
		assertEquals(5, phone.num("CODII", "gameState"));
		assertEquals("the labels come back", "AUSW.", phone.get("GameScreen", "messageLeft"));
		phone.awaitScreen(8);
		// FIRE on item 0 of the in-game menu continues the mission.
		phone.press(Phone.FIRE);
		phone.await("the mission", 3000, () -> phone.num("CODII", "gameState") == 6);
	}

	@Test
	public void cheatCodesSetTheirBitsAndTakeEffect() {
		phone.toMainMenu(0);
		String[] codes = {"684624", "114774", "137946", "248624", "278466"};
		for (int bit = 0; bit < codes.length; bit++) {
			phone.keys(codes[bit]);
			// Each code sets the next bit while keeping the earlier ones: after code k the value
			// is (2 << k) - 1, so k = 2 gives 7.
			assertEquals(codes[bit], (2 << bit) - 1, phone.num("CODII", "cheatMatched"));
		}
		assertEquals("all years", 15, phone.num("MenuScreen", "enabledMask"));
		// Year 1, unit column 1, slot position 0.
		phone.startMission(1, 1, 0);
		assertEquals(8, phone.num("MenuScreen", "selectedSlot"));
		assertEquals("all weapons", 0x7FFFF, phone.num("GameLevel", "unlockedMask"));
		// Damages object 0 by 500; field 12 staying 2000 shows the cheat blocks it.
		phone.call("GameLevel", "damageObject", 0, 500);
		assertEquals("no harm", 2000, phone.object(0, 12));
		// The length before the dialog closes is compared with the length once the script is
		// compiled.
		int length = phone.num("GameLevel", "scriptLength");
		phone.dismiss();
		phone.await("the script cut to its messages", 3000, () -> (Boolean) phone.get("GameLevel", "scriptCompiled"));
		assertTrue(phone.num("GameLevel", "scriptLength") < length);
	}

	@Test
	public void settingsAreKeptInTheRecordStoreForTheNextStart() {
		// French, index 1, with sound switched off before saving.
		phone.toMainMenu(1);
		phone.choose(1, 3);
		phone.press(Phone.FIRE);
		phone.awaitScreen(10);
		phone.choose(1, 3);
		settings()[2] = 0x3;
		settings()[3] = 61234;
		phone.call("CODII", "saveSettings");
		restart();
		phone.awaitScreen(0);
		// The stored language is preselected on the language screen.
		assertEquals(1, phone.num("MenuScreen", "selectedIndex"));
		assertEquals(0, settings()[0]);
		assertEquals(1, settings()[1]);
		assertEquals(0x3, settings()[2]);
		assertEquals(61234, settings()[3]);
		assertFalse((Boolean) phone.sound("soundEnabled"));
		assertNull("sound stays off", music());
	}

	@Test
	public void soundPlaysTheThemeTheMissionsAndTheResultsAndNothingWhenOff() {
		phone.toMainMenu(0);
		phone.await("the theme", 3000, () -> music() != null);
		// Kept so the mission's music can be told apart from the theme.
		Object theme = music();
		phone.startMission(0, 0, 0);
		phone.await("the mission's music", 3000, () -> music() != null && music() != theme);
		// The clone keeps the old slot 2 so a fresh sound player can be detected by identity.
		Object[] effects = ((Object[]) phone.sound("players")).clone();
		phone.dismiss();
		phone.press(Phone.POUND);
		phone.press(Phone.FIRE);
		assertNotSame("a shot plays its sound", effects[2], ((Object[]) phone.sound("players"))[2]);
		// Walks left until field 2 of object 0 becomes 8, which leads to the defeat screen 31.
		phone.walk(Phone.LEFT, "the minefield", () -> phone.object(0, 2) == 8);
		phone.awaitScreen(31);
		phone.await("the music of defeat", 3000, () -> music() != null);
		// Item 2 on the defeat screen returns to the main menu.
		phone.choose(2, 2);
		phone.choose(1, 3);
		phone.press(Phone.FIRE);
		phone.awaitScreen(10);
		phone.choose(1, 3);
		phone.back(2);
		phone.startMission(0, 0, 0);
		// Gives the mission time in which music would have started.
		Phone.sleep(1000);
		assertNull("no music", music());
		effects = ((Object[]) phone.sound("players")).clone();
		phone.dismiss();
		phone.press(Phone.POUND);
		phone.press(Phone.FIRE);
		assertSame("no sound", effects[2], ((Object[]) phone.sound("players"))[2]);
	}
}
