/*
 * Boots the MIDlet for each test and checks startup: gameState goes to 1 for the logo, 2 for the
 * splash and 4 for the loading bar, while progress counts to 256 before the language screen. Two
 * further tests call PngSprite by reflection once the menu has loaded: one draws a 2×2 image under
 * the four transforms, the other decodes a frame with a set palette, recolour point and target
 * width.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** From startApp through the logo, the splash and the loading bar to the main menu. */
public class StartTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own MIDlet.
	 */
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
		// 256 is the value progress has reached once loading is done.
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

	Object sprite(Image image) throws Exception {
		// Builds a bare PngSprite and fills in only the image and its 2×2 size.
		Constructor<?> make = phone.type("PngSprite").getDeclaredConstructor();
		make.setAccessible(true);
		Object sprite = make.newInstance();
		for (String name : new String[] {"image", "width", "height"}) {
			Field f = sprite.getClass().getDeclaredField(name);
			f.setAccessible(true);
			// The size is boxed as Short because Field.set will not narrow an Integer into a short
			// field.
			f.set(sprite, name.equals("image") ? image : (Object) (short) 2);
		}
		return sprite;
	}

	static int[] pixels(Image image, int x, int y, int width) {
		int[] argb = new int[width];
		// Reads one row of width pixels starting at (x, y).
		image.getRGB(argb, 0, width, x, y, width, 1);
		return argb;
	}

	@Test
	public void aWholeImageIsDrawnMirroredFlippedOrTurnedAsItsTransformSays() throws Exception {
		phone.awaitScreen(0);
		int r = 0xFFFF0000, g = 0xFF00FF00, b = 0xFF0000FF, y = 0xFFFFFF00;
		// Row-major: red and green on top, blue and yellow below.
		Object sprite = sprite(Image.createRGBImage(new int[] {r, g, b, y}, 2, 2, false));
		Method drawAt = sprite.getClass().getDeclaredMethod("drawAt", Graphics.class, int.class, int.class, int.class);
		drawAt.setAccessible(true);
		// By the table, 1 swaps the columns, 2 swaps the rows, and 3 does both, a half turn.
		int[][] cases = {
			// transform, then the four pixels drawn
			{0, r, g, b, y}, {1, g, r, y, b}, {2, b, y, r, g}, {3, y, b, g, r},
		};
		for (int[] c : cases) {
			// A fresh screen for each case, so no pixels are left over.
			Image screen = Image.createImage(2, 2);
			drawAt.invoke(sprite, screen.getGraphics(), 0, 0, c[0]);
			int[] top = pixels(screen, 0, 0, 2), bottom = pixels(screen, 0, 1, 2);
			assertArrayEquals("transform " + c[0], new int[] {c[1], c[2], c[3], c[4]},
				new int[] {top[0], top[1], bottom[0], bottom[1]});
		}
	}

	@Test
	public void imagesDecodeScaledToTheirTargetAndSampleTheRecolourPointFromTheirPalette() throws Exception {
		phone.awaitScreen(0);
		// The frame number is read from index 56 (7 << 3) of the sprite headers.
		int number = ((short[]) phone.get("GameLevel", "spriteHeaders"))[7 << 3];
		phone.set("PngSprite", "cacheState", (byte) 1);
		phone.call("PngSprite", "loadFrame", number);
		byte[] data = (byte[]) phone.get("PngSprite", "cacheData");
		for (int i = 0; i < 81; i++)
			data[i] = (byte) (1 + i % 9);  // nine columns in palette entries 1 to 9
		phone.set("PngSprite", "recolor", true);
		// The recolour point (1, 0) is sampled, and its colour is stored in recolorValues[0].
		phone.set("PngSprite", "recolorPoints", new short[] {1, 0});
		phone.set("PngSprite", "recolorValues", new int[1]);
		Image image = image(phone.call("PngSprite", "loadFrame", number));
		assertEquals(0xFF707070, pixels(image, 1, 0, 1)[0]);
		assertEquals(0xFF707070, ((int[]) phone.get("PngSprite", "recolorValues"))[0]);
		phone.set("PngSprite", "targetWidth", 3);
		image = image(phone.call("PngSprite", "loadFrame", number));
		assertEquals(9, image.getWidth());
		// columns 0, 4 and 8 of the nine stretched over three
		assertArrayEquals(new int[] {0xFF181818, 0xFF5E6670, 0xFF30A030, 0xFF30A030}, pixels(image, 0, 4, 4));
		// Restores the loader's state for later loads.
		phone.call("PngSprite", "resetState");
		phone.set("PngSprite", "cacheState", (byte) 0);
	}

	static Image image(Object sprite) throws Exception {
		// loadFrame returns a sprite; its decoded picture sits in the image field.
		Field f = sprite.getClass().getDeclaredField("image");
		f.setAccessible(true);
		return (Image) f.get(sprite);
	}
}
