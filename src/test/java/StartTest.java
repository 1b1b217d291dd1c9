import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** From startApp through the logo, the splash and the loading bar to the main menu. */
public class StartTest {
	Phone phone = new Phone();

	@After
	public void close() {
		phone.close();
	}

	@Test
	public void bootsToTheLanguageScreenThenTheMainMenuInEnglish() {
		assertEquals("v1.0.0", phone.get("CODII", "version"));
		phone.await("the logo", 3000, () -> phone.num("CODII", "gameState") == 1);
		phone.await("the splash", 5000, () -> phone.num("CODII", "gameState") == 2);
		phone.await("the loading bar", 6000, () -> phone.num("CODII", "gameState") == 4);
		phone.await("loading", 10000, () -> phone.num("CODII", "progress") > 0);
		phone.awaitScreen(0);
		assertEquals(256, phone.num("CODII", "progress"));
		assertTrue("the menu assets are loaded", ((Object[]) phone.get("CODII", "sprites"))[3] != null);
		phone.press(Phone.FIRE);
		phone.awaitScreen(2);
		String[] items = (String[]) phone.get("MenuScreen", "menuItems");
		assertEquals("CAMPAIGN", items[0]);
		assertEquals("OPTIONS", items[1]);
		assertEquals("EXIT", items[4]);
		assertEquals(5, phone.num("MenuScreen", "menuItemCount"));
	}
}
