import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged MIDlet in MicroEmulator's Headless runner on the CODII
 * device, presses its keys and reads the game's state. The game's classes are
 * loaded by MicroEmulator's MIDlet class loader, so they are reached through
 * the running MIDlet.
 */
class Phone {
	/**
	 * Key codes as the device reports them; POUND is the character code of '#'.
	 */
	static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -11, DOWN = -12, LEFT = -13, RIGHT = -14,
		FIRE = -5, POUND = 35;

	final Object midlet;

	Phone(String... extra) {
		String[] args = new String[extra.length + 3];
		System.arraycopy(extra, 0, args, 0, extra.length);
		args[extra.length] = "--device";
		args[extra.length + 1] = "codii/device.xml";
		// The jar comes last, after the extra arguments and the device; the property codii.jar
		// overrides its path.
		args[extra.length + 2] = System.getProperty("codii.jar", "target/codii.jar");
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Fails at once if the running MIDlet is not the game.
		if (!midlet.getClass().getName().equals("CODII"))
			throw new IllegalStateException("the MIDlet did not start");
	}

	/** Ends the MIDlet and its frame loop. */
	void close() {
		// Only while this MIDlet is still current, so a game that already ended itself is not
		// cleaned again.
		if (running())
			MIDletBridge.getMIDletAccess().getDisplayAccess().clean();
	}

	boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	Class<?> type(String name) {
		try {
			// The game's classes are visible only through the MIDlet's class loader.
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private Field field(String cls, String name) throws Exception {
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of the game, e.g. get("MenuScreen", "screenState"). */
	Object get(String cls, String name) {
		try {
			// get(null) reads only static fields; an instance field fails here.
			return field(cls, name).get(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	void set(String cls, String name, Object value) {
		try {
			field(cls, name).set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	int num(String cls, String name) {
		// Works for byte, short, int and long fields alike.
		return ((Number) get(cls, name)).intValue();
	}

	Object call(String cls, String name, Object... args) {
		try {
			// Matches on the name and the argument count only; the first such method found is
			// called.
			for (Method m : type(cls).getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(null, args);
				}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException(name);
	}

	String string(int id) {
		return (String) call("CODII", "getString", id);
	}

	/** A field of the sound player. */
	Object sound(String name) {
		try {
			Object player = get("CODII", "soundPlayer");
			Field f = player.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(player);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A field of the object in slot i of GameLevel.objects. */
	int object(int i, int field) {
		return ((int[][]) get("GameLevel", "objects"))[i][field];
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	void down(int key) {
		display().keyPressed(key);
	}

	void up(int key) {
		display().keyReleased(key);
	}

	/** Presses and releases a key, a few frames each. */
	void press(int key) {
		// Each state is held long enough for the frame loop to see it.
		down(key);
		sleep(150);
		up(key);
		sleep(150);
	}

	/** Holds a key for the given time. */
	void hold(int key, long millis) {
		down(key);
		sleep(millis);
		up(key);
		sleep(100);
	}

	void keys(String keys) {
		for (char c : keys.toCharArray())
			press(c);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	interface Check {
		boolean ok();
	}

	/** Waits until the check holds, or fails after the timeout. */
	void await(String what, long millis, Check check) {
		long end = System.currentTimeMillis() + millis;
		// The check runs before the deadline is tested, so a condition that already holds passes
		// at once.
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	int screen() {
		return num("MenuScreen", "screenState");
	}

	/** Waits for a menu screen to settle after its transition. */
	void awaitScreen(int screen) {
		// Waiting for the transition to finish keeps presses from being lost while the screen
		// slides.
		await("screen " + screen, 10000, () -> num("CODII", "gameState") == 5 && screen() == screen
			&& num("MenuScreen", "transitionOffset") == 0);
	}

	/** From the start to the language screen, then the language with this index. */
	void toMainMenu(int language) {
		// At least 2, since the start may already have moved past that state.
		await("the logo", 5000, () -> num("CODII", "gameState") >= 2);
		press(FIRE);
		awaitScreen(0);
		while (num("MenuScreen", "selectedIndex") != language)
			press(DOWN);
		press(FIRE);
		awaitScreen(2);
	}

	/** The right soft key: back, or the in-game menu. */
	void back(int next) {
		press(SOFT_RIGHT);
		awaitScreen(next);
	}

	/** Chooses item n of the current menu. */
	void choose(int n, int next) {
		while (num("MenuScreen", "selectedIndex") != n)
			press(DOWN);
		press(FIRE);
		awaitScreen(next);
	}

	/** From the main menu to the mission in this year, unit column and slot position. */
	void startMission(int year, int column, int position) {
		choose(0, 19);
		choose(year, 20);
		if (column == 1)
			press(DOWN);
		for (int i = 0; i < position; i++)
			press(RIGHT);
		press(FIRE);
		awaitScreen(13);
		press(FIRE);
		await("the mission", 15000, () -> num("CODII", "gameState") == 6);
	}

	/** Closes the dialog on screen. */
	void dismiss() {
		await("a dialog", 5000, () -> num("GameLevel", "gameState") == 2);
		sleep(600);
		press(FIRE);
		await("the dialog to close", 2000, () -> num("GameLevel", "gameState") != 2);
	}

	int playerX() {
		// Positions keep 8 fraction bits; e.g. 0x1280 >> 8 = 18.
		return object(0, 5) >> 8;
	}

	int playerY() {
		return object(0, 6) >> 8;
	}

	/** Walks with the key held until the check holds. */
	void walk(int key, String what, Check check) {
		down(key);
		try {
			await(what, 20000, check);
		} finally {
			up(key);
		}
	}
}
