import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas of the game.  Runs the frame loop through
 * callSerially(), paints the current state and collects key events.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
	/** Handle to the MIDlet instance. */
	CODII game;
	
	/** Current screen height in pixels. */
	static int screenHeight;
	
	/** Current screen width in pixels. */
	static int screenWidth;
	
	/** X coordinate of the screen center point */
	static int halfWidth;
	
	/** Y coordinate of the screen center point */
	static int halfHeight;

	/**
	 * Written by the key callbacks and copied once per frame by updateInput, so the game sees one
	 * stable value for a whole tick.
	 */
	static int keyState = 0;
	static int mappedKey = -1;	
	static int digitKey = -1;

	/** Start of the current one-second frame counting period. */
	static long secondStartTime = 0;

	/** Frames counted in the current one-second period. */
	static int framesThisSecond;

	/** Selects {@link #digitMapB} instead of {@link #digitMapA} for digit keys. */
	static boolean numpadMode = false;
	
	static long lastRepeatTime;
	static int lastPressedState;
	static boolean repeatPending = false;
	
	/** Mapped key values for the digit keys 0 to 9. */
	static int[] digitMapA = new int[] {-1, 7, 0, 1, 6, -1, 2, 5, 4, 3};
	static int[] digitMapB = new int[] {3, 7, 0, 6, 4, 5, 1, 0, 2, 4};
	
	/** Left and right messages shown at the bottom of the screen. */
	static String messageLeft = "";
	static String messageRight = "";
	
	/** How many frames to keep showing the message; -1 means until changed. */
	static int messageTimer = 0;
	
	/** Color used for rendering messages. */
	static int messageColor = 0x00ffffff;
	
	/** Y position of the messages. */
	static int messageY = 0;
	
	/** Stores font object used for messages */
	static Font messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
	Font.SIZE_SMALL);

   	/** Frames until the soft keys are released automatically. */
   	static byte releaseCountdown = 3;

	static int lastInputTime = 0;
	static long frameCount = 0;
	
	/**
	 * Constructor.
	 * 
	 * Switches to full screen mode and sets the screen dimensions.
	 * 
	 * @param game The MIDlet owning this canvas
	 */
	GameScreen(CODII game)
	{
		super(false);
		setFullScreenMode(true);
		
		this.game = game;

		// Fixed at 132 by 176, whatever the real canvas size is.
		screenHeight = 176;
		screenWidth = 132;
		
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
	}

	/**
	 * Defined in Javadoc for {@link javax.microedition.lcdui.Canvas}.
	 * Renders the game, then the messages at the bottom of the screen.
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(Graphics)
	 */
	public final void paint(Graphics g)
	{
		// The text slides down in its last three frames: with a 14-pixel font, a timer of 2 puts
		// it (16 * 2) >> 2 = 8 pixels above the bottom.
		if (messageTimer != -1 && messageTimer <= 3)
		{
			// Slide the message out of view during its last frames.
			if (messageTimer != 0)
				messageY = screenHeight - (((2 + messageFont.getHeight()) * messageTimer) >> 2);
			else
				messageY = screenHeight;
		}
		else
			// Fully visible at the bottom of the screen.
			messageY = screenHeight - messageFont.getHeight() + 2;
		
		// The timer counts paint calls, which happen once per frame.
		if (messageTimer > 0)
			messageTimer--;
		
		CODII.render(g);
		
		// A timer of -1 keeps the message up and 0 hides it.
		if (messageTimer != 0 && messageY <= screenHeight)
		{
			g.setColor(messageColor);
			g.setFont(messageFont);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawString(messageLeft, 2, messageY, Graphics.TOP | Graphics.LEFT);
			g.drawString(messageRight, screenWidth - 2, messageY, Graphics.TOP | Graphics.RIGHT);
		}
	}
	
		/**
		 * Shows two messages for the given number of frames in the given color.
		 */
	static void showMessage(final String msg1, final String msg2, final int frames, final int color)
	{
		messageLeft = msg1;
		messageRight = msg2;

		messageTimer = frames;
		messageColor = color;
	}

   	/**
   	 * Copies the current key state into the game's key variables once per
   	 * frame and works out newly pressed keys.  A key pressed again within
   	 * 300 ms gets the repeat flag 0x1000000 while it is held.
   	 */
   	final void updateInput()
   	{
		CODII.keys = keyState;

		// Find out what buttons were just pushed.
		CODII.pressedKeys = (keyState & ~CODII.lastKeys);
				
		CODII.lastKeys = keyState;
		CODII.mappedKey = mappedKey;

		// Report the digit only when a digit key was just pressed.
		if ((CODII.pressedKeys & 0x3ff000) != 0)
			CODII.digitKey = digitKey;
		else
			CODII.digitKey = -1;
		
		if (CODII.pressedKeys != 0)
		{
			// The flag is added only when exactly the same set of keys is pressed again within 300
			// ms.
			if (CODII.pressedKeys == lastPressedState
			&& ((System.currentTimeMillis() - lastRepeatTime) < 300))
			{
				// Same keys pressed again quickly.
				CODII.pressedKeys |= 0x1000000;
				repeatPending = true;
			}
			else
				lastPressedState = CODII.pressedKeys;

			lastRepeatTime = System.currentTimeMillis();
		}

		// The repeat flag stays only while exactly those keys are held; any change clears it.
		if (repeatPending && CODII.keys == lastPressedState)
			// Keep the repeat flag while the keys are held.
			CODII.keys |= 0x1000000;
		else
			repeatPending = false;
   	}
	
	/**
	 * Clears the key state and the mapped key.
	 */
	static void clearKeys()
	{
		keyState = 0;
		mappedKey = -1;
	}

	/**
	 * Converts a key code to a key flag.
	 */
	private int mapKey(final int keyCode)
	{
		switch ( keyCode )
		{
			case -4:
			return 0x0400;
				
			case -1:
			return 0x0200;
				
			case Canvas.KEY_POUND:
			return 0x400000;
				
			case Canvas.KEY_STAR:
			return 0x800000;
		}
		
		// Otherwise use the key's game action.
		switch (getGameAction(keyCode))
		{
			case Canvas.UP:		return 0x0004;
			case Canvas.LEFT:		return 0x0001;
			case Canvas.RIGHT:		return 0x0002;
			case Canvas.DOWN:		return 0x0008;
			case Canvas.FIRE:		return 0x0800;
		}
		
		// Ignore the key event -- report that there was no known key
		return 0;
	}

	/**
	 * Defined in Javadoc for {@link javax.microedition.lcdui.Canvas}.
	 * Sets the flag of the pressed key in the key state.
	 *
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	protected final void keyPressed(final int keyCode)
   	{
		if (System.currentTimeMillis() - lastInputTime < 100) return;
		
		// Keep track of the numeric keys
		if (keyCode >= 48 && keyCode <= 57)
		{
			// Digit 0 sets 0x1000 and digit 9 sets 0x200000.
			keyState |= (0x1000 << (keyCode - 48));
			
			if (numpadMode) mappedKey = digitMapB[keyCode - 48];
			else			mappedKey = digitMapA[keyCode - 48];
			
			digitKey = keyCode - 48;
			return;
		}
		digitKey = -1;
	
		int action = mapKey(keyCode);
		keyState |= action;
		
		// Opposite directions cancel each other.
		if (action == 0x0008)
			keyState &= ~0x0004;
		
		if (action == 0x0004)
			keyState &= ~0x0008;
		
		if (action == 0x0001)
			keyState &= ~0x0002;
		
		if (action == 0x0002)
			keyState &= ~0x0001;
		
		// Restart the automatic release countdown.
		if ((action == 0x0200 || action == 0x0800) && releaseCountdown == 0)
		{
			releaseCountdown = 3;
		}
   	}
	
   	/**
	 * Clears the flag of the released key in the key state.
	 *
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	protected final void keyReleased(final int keyCode)
	{		
		// Keep track of the numeric keys
		if (keyCode >= 48 && keyCode <= 57)
		{
			keyState &= ~(0x1000 << (keyCode - 48));
			mappedKey = -1;
			digitKey = -1;
			return;
		}

		keyState &= ~mapKey(keyCode);
	}
	
	/**
	 *  Asks the Java Virtual Machine to free up memory.
	 */
	static void collectGarbage()
	{
		System.gc();
	}
	
	/**
	 * Notifies the object that it is no longer in the foreground; pauses
	 * the game.
	 */
	protected final void hideNotify()
	{
		CODII.beginTransition();
	}
	
	/**
	 * Notifies the object that it is once again in the foreground.
	 */
	protected final void showNotify()
	{
	}

	/**
	 * Queues {@link #run()} on the display to start the frame loop.
	 */
	final synchronized void requestFrame()
	{
		Display.getDisplay(game).callSerially(this);
	}

	/**
	 * Runs one frame: updates and paints the game, then waits so that a
	 * frame takes at least 50 ms, and queues itself again.
	 */
	public final void run()
	{
		frameCount++;
		long startTime = System.currentTimeMillis();

		CODII.updateGame();
		
		repaint();
		// serviceRepaints waits for paint to finish, so each tick's update and drawing stay in
		// step.
		serviceRepaints();

		SoundPlayer.updateMusicDelay();

		// Count frames per second.
		long now = System.currentTimeMillis();
		if ((now - secondStartTime) >= 1000)
		{
			secondStartTime = now;
			framesThisSecond = 0;
		}
		else
			framesThisSecond++;
		
		long timeTaken = now - startTime;
		// Frames take at least 50 ms, which caps the loop at 20 frames per second.
		if (timeTaken < 50)
		{
			// Wait out the rest of the 50 ms frame

			try
			{
				synchronized(this){wait(50 - timeTaken);}
			}
			catch (Exception e)
			{}
		}
		
		try
		{
			Thread.yield();
		}
		catch (Exception e) {}
				
   		// Release the soft keys when the countdown runs out
   		if (releaseCountdown > 0)
   		{
   			releaseCountdown--;
   			if (releaseCountdown == 0)
   			{
   				// Key codes -1 and -4 map to 0x200 and 0x400, clearing both soft key bits.
   				keyReleased(-1);
   				keyReleased(-4);
   			}
   		}

		// Post another call for ourselves
		Display.getDisplay(game).callSerially(this);
	}
}
