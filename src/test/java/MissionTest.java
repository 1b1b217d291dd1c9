/*
 * Drives the game on a simulated phone through the campaign menus and missions, checking its state
 * through the phone's read and write access to named fields. Most tests play slot 0, whose script
 * spawns the player at (136, 1928), gives weapons 16 and 14, opens dialog 68, waits for y 1744 and
 * then spawns two sentries. The waits and assertions here depend on those script numbers and on
 * the menu screen numbers. Each test starts from the main menu and closes the phone afterwards, so
 * no test sees another's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Campaign missions: choose, brief, load, play, win and lose. */
public class MissionTest {
	Phone phone = new Phone();

	@Before
	public void toMainMenu() {
		phone.toMainMenu(0);
	}

	@After
	public void close() {
		phone.close();
	}

	/**
	 * Reads CODII's settings array afresh on each call, so values written by a win show up. Index
	 * 2 holds the completed-slot bits and index 3 the best time, as the later tests use them.
	 */
	int settings(int i) {
		return ((int[]) phone.get("CODII", "settings"))[i];
	}

	/** Stalingrad: reach the rally point, where the sentries appear, and lock on to each in turn. */
	void winStalingrad() {
		phone.startMission(0, 0, 0);
		phone.dismiss();
		phone.walk(Phone.UP, "the rally point", () -> phone.playerY() <= 1744);
		phone.await("the sentries", 3000, () -> phone.num("GameLevel", "enemyCount") == 2);
		// Six shots at most, so a missed lock cannot loop forever. The loop ends early once the
		// level shows gameState 2, the winning dialog.
		for (int shot = 0; shot < 6 && phone.num("GameLevel", "gameState") != 2; shot++) {
			phone.hold(Phone.FIRE, 500);
			phone.await("a lock", 1000, () -> phone.num("GameLevel", "lockState") == 2);
			phone.press(Phone.FIRE);
			Phone.sleep(600);
		}
		phone.dismiss();
		phone.awaitScreen(32);
	}

	/** Moves to a locked entry, where select leaves the screen as it is. */
	void assertLocked(String what, int key, int screen) {
		phone.press(key);
		phone.press(Phone.FIRE);
		Phone.sleep(300);
		assertEquals(what + " is locked", screen, phone.screen());
	}

	@Test
	public void choosesAYearAndAMissionSeesItsBriefingAndStartsIt() {
		phone.choose(0, 19);
		// Only 1942 is open at first. Its four slots (0-3) match the 1942 row of the campaign
		// table.
		assertEquals(1, phone.num("MenuScreen", "enabledMask"));
		assertEquals(4, ((int[]) phone.get("MenuScreen", "totalCounts"))[0]);
		assertEquals(0, ((int[]) phone.get("MenuScreen", "doneCounts"))[0]);
		assertLocked("1943", Phone.DOWN, 19);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.awaitScreen(20);
		assertLocked("the second mission", Phone.RIGHT, 20);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		phone.awaitScreen(13);
		assertEquals(0, phone.num("MenuScreen", "selectedSlot"));
		assertEquals("STALINGRAD", phone.string(67));
		assertEquals("NONE", phone.string(243));
		phone.press(Phone.FIRE);
		phone.await("the loading bar", 3000, () -> phone.screen() == 23);
		phone.await("the mission", 15000, () -> phone.num("CODII", "gameState") == 6);
		assertTrue((Boolean) phone.get("CODII", "campaignStarted"));
		assertNotNull("the mission's music", phone.get("SoundPlayer", "currentMusic"));
		// Message 68 is the DIALOG that slot 0's script opens first.
		assertEquals("its briefing dialog", 68, phone.num("GameLevel", "messageId"));
	}

	@Test
	public void playsMovesCrouchesSwitchesWeaponsAndWaitsForTheDialog() {
		phone.startMission(0, 0, 0);
		int y = phone.playerY();
		phone.hold(Phone.UP, 500);
		assertEquals("the dialog holds the action", y, phone.playerY());
		phone.dismiss();
		phone.hold(Phone.UP, 500);
		assertTrue(phone.playerY() < y);
		phone.walk(Phone.RIGHT, "the wall", () -> phone.playerX() >= 226);
		assertTrue("the wall stops him", phone.playerX() < 240);
		int x = phone.playerX();
		y = phone.playerY();
		// Key 1 moves him diagonally, so both coordinates must drop.
		phone.hold('1', 400);
		assertTrue("1 moves him up and left", phone.playerY() < y && phone.playerX() < x);
		assertEquals(0, phone.object(0, 25));
		phone.press(Phone.SOFT_LEFT);
		assertEquals("crouched", 1, phone.object(0, 25));
		assertEquals("Mosin-Nagant", 14, phone.object(0, 23));
		// The script gives 16 and then 14, so the pistol cycle runs 14, 16, 14, 16. Three presses
		// end on the Tokarev, whose magazine of 8 is the burstTimer checked below.
		phone.press(Phone.POUND);
		assertEquals("Tokarev", 16, phone.object(0, 23));
		phone.press(Phone.POUND);
		assertEquals(14, phone.object(0, 23));
		phone.press(Phone.POUND);
		assertEquals("a full magazine", 8, phone.num("GameLevel", "burstTimer"));
		phone.press(Phone.FIRE);
		assertEquals("one shot on the press", 7, phone.num("GameLevel", "burstTimer"));
	}

	@Test
	public void winningSavesTheTimeAndOpensTheNextMission() {
		winStalingrad();
		int time = phone.num("GameLevel", "distanceTravelled");
		assertTrue(time > 0);
		assertTrue((Boolean) phone.get("MenuScreen", "newRecord"));
		assertEquals(1, settings(2) & 1);
		assertEquals(time, settings(3));
		assertFalse((Boolean) phone.get("CODII", "campaignStarted"));
		assertTrue("Tractor Factory opens", (phone.num("MenuScreen", "lockedMask") & 2) != 0);
		phone.press(Phone.FIRE);
		phone.awaitScreen(20);
	}

	@Test
	public void steppingOnMinesLosesTheMissionAndRetryLoadsItAgain() {
		phone.startMission(0, 0, 0);
		phone.dismiss();
		// The walk stops once column 2 of the player's object reads 8. The test treats that as
		// stepping on a mine, and the mission is then lost.
		phone.walk(Phone.LEFT, "the minefield", () -> phone.object(0, 2) == 8);
		phone.awaitScreen(31);
		assertEquals(1, phone.num("GameLevel", "levelResult"));
		assertEquals("MISSION LOST", phone.string(21));
		// A loss records no completed slot.
		assertEquals(0, settings(2));
		phone.press(Phone.FIRE);
		phone.await("the mission again", 15000, () -> phone.num("CODII", "gameState") == 6);
		assertEquals(0, phone.num("MenuScreen", "selectedSlot"));
	}

	@Test
	public void theInGameMenuResumesIntoTheDialogAndQuitsAfterConfirmationLeavingNoDialogBehind() {
		phone.startMission(0, 0, 0);
		phone.await("the dialog", 5000, () -> phone.num("GameLevel", "gameState") == 2);
		phone.back(8);
		assertNull("the music stops", phone.get("SoundPlayer", "currentMusic"));
		phone.press(Phone.FIRE);
		phone.await("the mission", 3000, () -> phone.num("CODII", "gameState") == 6);
		assertEquals("back in the dialog", 2, phone.num("GameLevel", "gameState"));
		assertTrue(phone.num("MenuScreen", "lineCount") > 1);
		phone.back(8);
		phone.choose(3, 11);
		phone.back(8);
		phone.choose(3, 11);
		phone.choose(1, 2);
		assertFalse((Boolean) phone.get("CODII", "campaignStarted"));
		phone.startMission(0, 0, 0);
		phone.dismiss();
		phone.hold(Phone.UP, 500);
		assertTrue("the next mission runs", phone.playerY() < 1928);
	}

	@Test
	public void aSlowerWinKeepsTheBestTime() {
		((int[]) phone.get("CODII", "settings"))[3] = 1;
		winStalingrad();
		assertFalse((Boolean) phone.get("MenuScreen", "newRecord"));
		assertEquals(1, settings(3));
	}

	@Test
	public void yearsAndMissionsOpenAsTheCampaignIsWon() {
		int[] settings = (int[]) phone.get("CODII", "settings");
		// For example, completing only slot 0 (0x1) adds bit 1 to the open slots (0xA525 to
		// 0xA527), which opens its unit's next mission.
		int[][] cases = {
			// completed slots, open years, open slots
			{0, 0x1, 0xA525},
			{0x1, 0x1, 0xA527},
			{0xF, 0x3, 0xA535},
			{0x3EF, 0x7, 0xA535},
			{0xFEF, 0xF, 0xB535},
		};
		for (int[] c : cases) {
			settings[2] = c[0];
			phone.call("MenuScreen", "computeStats");
			assertEquals(c[1], phone.num("MenuScreen", "enabledMask"));
			assertEquals(c[2], phone.num("MenuScreen", "lockedMask") & 0xFFFF);
		}
		int[] done = (int[]) phone.get("MenuScreen", "doneCounts");
		int[] total = (int[]) phone.get("MenuScreen", "totalCounts");
		// After 0xFEF, 1942 has 4 of 4 slots done, 1943 has 5 of 5 (slots 5-9), 1944 has 2 of 2
		// (slots 10 and 11) and 1945 has 0 of 1, since bit 15 is unset.
		assertEquals("[4, 5, 2, 0]", java.util.Arrays.toString(done));
		assertEquals("[4, 5, 2, 1]", java.util.Arrays.toString(total));
	}

	@Test
	public void everyMissionTheMenusOfferLoadsAndRunsItsScript() {
		// The test requires a cheatMatched of 8, so that every year and slot below can be entered
		// from the menus.
		phone.keys("248624");
		assertEquals(8, phone.num("CODII", "cheatMatched"));
		int[][] missions = {
			// year, unit column, position, slot
			{0, 0, 0, 0}, {0, 0, 1, 1}, {0, 1, 0, 2}, {0, 1, 1, 3}, {1, 0, 0, 5}, {1, 0, 1, 6},
			{1, 0, 2, 7}, {1, 1, 0, 8}, {1, 1, 1, 9}, {2, 0, 0, 10}, {2, 0, 1, 11}, {3, 0, 0, 15},
		};
		for (int[] m : missions) {
			phone.startMission(m[0], m[1], m[2]);
			assertEquals(m[3], phone.num("MenuScreen", "selectedSlot"));
			assertEquals("the player comes first", 1, phone.object(0, 0));
			int frame = phone.num("GameLevel", "frame");
			// The opening PLAYER x y and two GIVEs fill the first seven shorts of every script, so
			// a position above 6 shows the script has run beyond them.
			phone.await("the script to run", 5000, () -> phone.num("GameLevel", "scriptPos") > 6);
			Phone.sleep(800);
			// Bit 4 of playerFlags marks a script error.
			assertEquals("no script error", 0, phone.num("GameLevel", "playerFlags") & 4);
			assertEquals(6, phone.num("CODII", "gameState"));
			phone.press(Phone.SOFT_RIGHT);
			phone.awaitScreen(8);
			phone.choose(3, 11);
			phone.choose(1, 2);
		}
	}

	/** Runs these script ops in the mission paused under the in-game menu; they must end. */
	void run(int... ops) throws InterruptedException {
		// Truncates each op to a short, the type of the level's script array.
		short[] script = new short[ops.length];
		for (int i = 0; i < ops.length; i++)
			script[i] = (short) ops[i];
		phone.set("GameLevel", "script", script);
		// Resetting the position and the wait makes runScript start at the first op at once,
		// instead of resuming the mission's own script.
		phone.set("GameLevel", "scriptLength", (short) script.length);
		phone.set("GameLevel", "scriptPos", (short) 0);
		phone.set("GameLevel", "scriptWait", (short) 0);
		ends("the script", () -> phone.call("GameLevel", "runScript"));
	}

	static void ends(String what, Runnable job) throws InterruptedException {
		Thread thread = new Thread(job);
		// A daemon thread, so a runScript that never returns cannot keep the JVM alive. join gives
		// it five seconds before the test fails.
		thread.setDaemon(true);
		thread.start();
		thread.join(5000);
		assertFalse(what + " hangs", thread.isAlive());
	}

	@Test
	public void scriptedSoldiersComeGoAndTakeOrdersEvenWhenBlockedOrDead() throws Exception {
		phone.startMission(0, 0, 0);
		phone.dismiss();
		phone.back(8);
		int[][] objects = (int[][]) phone.get("GameLevel", "objects");
		// Opens group 7 and runs ALLIES 2, 2, which spawns the friendlies altered below.
		run(101, 7, 125, 2, 2);
		for (int[] object : objects)
			if (object[0] == 2)
				object[2] = 8;
		// With every type-2 object set to 8 in column 2, ALLIES 0, 0 leaves friendlyCount at 0, as
		// the message says.
		run(125, 0, 0);
		assertEquals("two dying, none to send back", 0, phone.num("GameLevel", "friendlyCount"));
		// Makes the bottom tile row, 127, solid.
		Arrays.fill(((boolean[][]) phone.get("GameLevel", "solidTiles"))[127], true);
		run(125, 1, 1);
		// Shifting column 6 right by 12 gives the tile row. The soldier lands on row 126, one
		// above the walled row.
		assertEquals("a walled row: the next one up", 126, objects[phone.num("GameLevel", "currentObject")][6] >> 12);
		run(101, 8, 3, 100, 1500);
		int dead = phone.num("GameLevel", "currentObject");
		// Flags the first enemy dead. GROUP_PARAM then sets column 2 only on the living one, so
		// the dead one keeps 0 and the other gets 5.
		objects[dead][10] |= 0x1000000;
		run(3, 168, 1500);
		int alive = phone.num("GameLevel", "currentObject");
		run(146, 8, -1, -1, 5);
		assertEquals(0, objects[dead][2]);
		assertEquals(5, objects[alive][2]);
		// Places the living enemy exactly on the player, so resolveCollisions must part two
		// objects at one spot without hanging.
		objects[alive][5] = objects[0][5];
		objects[alive][6] = objects[0][6];
		ends("pushing apart two at one spot", () -> phone.call("GameLevel", "resolveCollisions"));
	}
}
