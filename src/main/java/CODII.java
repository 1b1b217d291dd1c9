import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Top-level MIDlet class for Call of Duty II (Mobile).
 * 
 * Manages the game lifecycle, state transitions, input state,
 * resource loading, and persistent settings.
 */
public class CODII extends MIDlet
{
	/** The canvas that runs the frame loop and receives key events. */
	static GameScreen gameScreen;
	
	/** Main runtime engine for gameplay. */
	static GameLevel scene;
	
	/** Menu system for game states. */
	static MenuScreen ui;
	
	/** Audio system for sound effects and music. */
	static SoundPlayer soundPlayer;
	
	/** Version string built from the MIDlet-Version property. */
	static String version;
	
	/** Current game phase: 1 = logo, 2 = splash, 4 = loading,
	5 = menus, 6 = running game. */
	static int gameState = 0;
	
	/** Readiness flag; not read in this class. */
	static boolean ready = false;

	/** A mission is in progress. */
	static boolean campaignStarted = false;
	
	/** Elapsed time since last game loop tick, in milliseconds. */
	static int frameTime;
	
	/** Game time at which the last game loop tick occurred. */
	static long lastFrameTime = 1;

	/** Time recorded when the pause began. */
	static long pauseStartTime;
	
	/** Accumulated pause duration subtracted from system time
	*	to apply delta timing. */
	static long timeOffset;

	/** Game pause state.
	*	0 = not paused,
	*	1 = paused, awaiting a key press,
	*	2 = key pressed, one more paused frame,
	*	3 = pause completed, normal execution resumes. */
	static int pauseState = 0;
	
	/** Current screen height in pixels. */
	static int screenHeight;
	
	/** Current screen width in pixels. */
	static int screenWidth;
	
	/** Horizontal center coordinate of the screen. */
	static int centerX;

	/** Vertical center coordinate of the screen. */
	static int centerY;
	
	/** Key bitmask of keys currently held. */
	static int keys;
	
	/** Keys newly pressed during current frame. */
	static int pressedKeys;
	
	/** Key bitmask from previous frame for edge detection. */
	static int lastKeys;
	
	/** Custom mapped key value used by the action system. */
	static int mappedKey;
	
	/** Digit of a digit key pressed this frame, or -1. */
	static int digitKey;
	
	/** Indexed table of loaded sprites. */
	static PngSprite[] sprites = new PngSprite[112];
	
	/** Array of active application settings. See {@link #loadSettings()},
	{@link #resetSettings()}. */
	static int[] settings = new int[20];
	
	/** Start time of the logo or splash screen. */
	static long logoStartTime;
	
	/** Current horizontal offset of the logo banner reveal, in pixels. */
	static int logoOffset;
	
	/** Current substate value for the loading screen. */
	static int titleState = 0;
	
	/** Current loading progress from 0 to 256. */
	static int progress = 0;
	
	/** Array index of resource to be loaded each frame. */
	static int loadIndex;
	
	/** Digits typed in the menus, four bits per digit, compared against
	the cheat codes. */
	static int cheatCode = 0;
	
	/** Cheat bitmask.  Once a bit is set, it stays set as long as the
	game is running. */
	static int cheatMatched = 0;
	
	/** Frames until the main music is restarted.  999 stops the
	countdown. */
	static int musicRestartTimer = 0;
	
	/** Bold system font used for game text. */
	static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
	Font.SIZE_MEDIUM);
	
	/** Small system font used for game text. */
	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
	Font.SIZE_SMALL);
	
	/** Left message hidden during the pause and shown again afterwards. */
	static String pendingMessage;
	
	/** Right message hidden during the pause and shown again afterwards. */
	static String pendingTitle;

	/** Display time of the message hidden during the pause. */
	static int pendingMessageTime;

	/** Publisher credits. */
	static String copyright = "\u00a92005 Sample Studio Ltd.";
	static String website = "studio.example/COD";
	
	/** Color scale level for each component, 256 = unscaled. */
	static int colorScaleR = 256;
	static int colorScaleG = 256;
	static int colorScaleB = 256;

	/** List of sprite ids that failed to load.  Used for debugging. */
	static String missingSpriteLog = "NULL=";
	
	/** Raw contents of the loaded language file. */
	static byte[] babbleData;
	
	/** Index of the active language. */
	static byte languageIndex = 0;
	
	/** Stream over {@link #babbleData} used to look up strings. */
	protected static DataInputStream babbleStream;
	
	/**
	 * Language assets supported by this build.
	 * Strings use locale identifiers to match
	 * the target platform naming conventions.
	 */
	public static final String[] languageCodes = {
		"en-GB",
		"fr-FR",
		"de-DE",
		"it-IT",
		"es-ES"
	};
	
	/**
	 * Built-in strings for word ids 0 to 4, indexed by word and language.
	 */
	static final String[][] languageStrings = {
		{
			"ENGLISH",
			"FRAN\u00c7AIS",  /* French */
			"DEUTSCH",
			"ITALIANO",
			"ESPA\u00d1OL"
		}, {
			"SELECT",
			"S\u00c9LECT.",
			"AUSW.",
			"SELEZ.",
			"SELEC."
		}, {
	   		"EXIT",
	   		"QUITT.",
	   		"BEEND.",
	   		"USCIRE",
	   		"SALIR"
		}, {
			"LOADING",
			"CHARGEMENT",
			"LADEN",
			"LOADING",
			"CARGANDO"
		}, {
			"Game Suspended - Press any key to resume",
			"Partie interrompue - App. sur une tche pour reprendre.",
			"Spiel unterbrochen - Dr\u00fccke eine Taste, um fortzufahren",
			"Game Suspended - Press any key to resume",
			"En pausa - Pulsa cualquier tecla para reanudar"
		}
	};
	
	/**
	 * Defined in Javadoc for {@link javax.microedition.midlet.MIDlet}.
	 * 
	 * On the first call, creates the canvas and subsystems, loads the
	 * settings and starts the frame loop on the logo screen.
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 * 
	 * @throws MIDletStateChangeException
	 */
   protected final void startApp() throws MIDletStateChangeException
   {
	// The subsystems are built only on the first call, because gameState leaves 0 right after; a
	// later call skips straight to showing the canvas.
	if (gameState == 0)
	{
		// The canvas must exist before its sizes are copied; its constructor fixes them at 132 by
		// 176, so centerX is 66 and centerY is 88.
		gameScreen = new GameScreen(this);
		screenWidth = gameScreen.screenWidth;
		screenHeight = gameScreen.screenHeight;
		centerX = gameScreen.halfWidth;
		centerY = gameScreen.halfHeight;
		timeOffset = 0;

		version = "v" + getAppProperty("MIDlet-Version");
		
		ui = new MenuScreen(this);
		scene = new GameLevel(this);
		// soundPlayer has to exist before initSettings, because resetSettings writes
		// soundPlayer.soundEnabled.
		soundPlayer = new SoundPlayer();

		PngSprite.setResourcePath("/i");
		
		initSettings();
		// Stored values overwrite the defaults just set; a record that ends early leaves the
		// remaining entries at their defaults.
		loadSettings();
		
		// Kick off the logo screen
		gameState = 1;

		// Not paused
		pauseState = 0;
		
		// Start the frame loop
		gameScreen.requestFrame();
	}

			// Runs on every call, so the canvas is made current again whenever the MIDlet is
			// started.
			Display.getDisplay(this).setCurrent(gameScreen);
   }

	/**
	 * Defined in Javadoc for {@link javax.microedition.midlet.MIDlet}.
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected final void destroyApp(boolean unconditional)
	{
		GameScreen.collectGarbage();
	}

	/**
	 * Stops music and sounds, then ends the MIDlet.
	 */
	final void quit()
	{
		SoundPlayer.stopMusic();
		soundPlayer.stopAllSounds();
		destroyApp(false);
		notifyDestroyed();
	}
	
	/**
	 * Defined in Javadoc for {@link javax.microedition.midlet.MIDlet}.
	 * 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected final void pauseApp()
	{

	}

   	/**
   	 * Runs one game loop tick: reads input, handles the pause state,
   	 * updates the frame timing and the music restart countdown, then
   	 * updates the current game state.
   	 */
   	static void updateGame()
   	{
		// Watch keys even while paused.
		gameScreen.updateInput();
		// While paused, the timing and state updates are skipped, so frameTime keeps its last
		// value.
		if (pauseState > 0)
		{
			if (pauseState == 1)
			{
				// Wait for player to hit a key.
				if (pressedKeys != 0)
				{
					// State 2 lets render() paint one more black frame and set state 3; time only
					// resumes on the tick after that.
					pauseState++;
					return;
				}
			}
			else if (pauseState == 3)
			{
				// Adding the paused span to timeOffset keeps game time continuous: a 5000 ms pause
				// raises the offset by 5000, so the next frameTime covers one frame, not the whole
				// pause.
				timeOffset += System.currentTimeMillis() - pauseStartTime;

				// Restart the main music in the menus after a short delay.
				if (gameState == 5)
					musicRestartTimer = 15;

				pauseState = 0; // Proceed with game.
				// Restores the message hidden by beginTransition; an empty pair with time -1 stays
				// empty.
				GameScreen.showMessage(pendingMessage, pendingTitle, pendingMessageTime, 0x00effbde);
			}
			
			// This is a pause - do nothing else.
			return;
		}
		
		// Record how much time has passed.
		long lastLast = lastFrameTime;
		// lastFrameTime starts at 1, so the first frameTime is almost the whole system time; only
		// the logo state runs then, and it reads the clock directly.
		lastFrameTime = (System.currentTimeMillis() - timeOffset);
		frameTime = (int)(lastFrameTime - lastLast);

		// 999 freezes the countdown and 0 means nothing is pending.
		if (musicRestartTimer > 0 && musicRestartTimer != 999)
		{
			musicRestartTimer--;
			// If gameplay started during the countdown, the main music is not restarted.
			if (musicRestartTimer == 0 && gameState != 6)
				// Countdown finished outside gameplay: restart the main music.
				soundPlayer.playMusic(GameLevel.musicPaths[0], false);
		}

		switch (gameState)
		{
			case 1:
				updateLogo();
				break;
				
			case 2:
				updateSplash();
				break;
				
			case 3:
				break;
				
			case 4:
				updateLoading();
				break;
				
			case 5:
				// Collect typed digits and check them against the cheat codes.
				if (MenuScreen.screenState != 0 && digitKey != -1)
				{
					// Each digit takes four bits and the mask keeps the last six: typing 1, 2, 3
					// gives 0x123.
					cheatCode = ((cheatCode << 4) + digitKey) & 0x00ffffff;
					for (int ii = 0; ii < GameLevel.cheatCodes.length; ii++)
						if (cheatCode == GameLevel.cheatCodes[ii])
						{
							// Bit ii marks cheat ii; matching the same code again leaves the bit
							// set.
							cheatMatched |= 1 << ii;
							MenuScreen.computeStats();
						}
				}

				// Only update the menu screen system state.
				MenuScreen.tick();
				break;
				
			case 6:
				// Only update the dynamic elements of the game engine.
				GameLevel.updateFrame();
				break;
		}
	}
	
	/**
	 * Renders the current game state.
	 * 
	 * Called from the canvas paint after {@link #updateGame()}.
	 */
   	static void render(Graphics g)
   	{
		// Both subsystems draw through this frame's Graphics, so the references are set before
		// anything renders.
		GameLevel.graphics = g;
		MenuScreen.graphics = g;

		if (pauseState > 0)
		{
			g.setColor(0x00000000);	// Black
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);

			if (pauseState == 1)
			{
				// Render the pause screen text.
				g.setColor(0x00ffffff);	// White
				g.setFont(MenuScreen.mediumFont);
				MenuScreen.drawWrappedText(getString(4),
				MenuScreen.mediumFont, centerX, 70, screenWidth - 10, 1);
			}
			else
				// A key was pressed; resume on the next tick.
				pauseState = 3;

			// This is a pause - do nothing else.
			return;
		}

		switch (gameState)
		{
			case 1:
				drawLogo(g);
				break;
				
			case 2:
				drawSplash(g);
				break;
				
			case 3:
				break;
				
			case 4:
				drawLoading(g);
				break;
				
			case 5:
				// Only render the menu screen.
				MenuScreen.render();
				break;
				
			case 6:
				// Only render the game engine.
				GameLevel.render();
				break;
		}
   	}

   	/**
	 * Enters the pause state when the canvas is hidden.
	 * 
	 * If a game was in progress but its level state is 0, returns to the
	 * menus; otherwise stops the music.  Any message on screen is saved
	 * and hidden until the pause ends.
	 */
	static void beginTransition()
	{
		if (gameState == 6)
		{
			if (GameLevel.gameState == 0)
			{
				// A game in level state 0 is dropped back to the menus and all sounds stop;
				// otherwise only the music stops and the level keeps its state.
				MenuScreen.setScreen(8, 0);
				gameState = 5;
				SoundPlayer.stopMusic();
				soundPlayer.stopAllSounds();
			}
			else
				SoundPlayer.stopMusic();
		}
		else
		{
			SoundPlayer.stopMusic();
		}
		
		pauseState = 1;
		// The pause length is measured from here when updateGame reaches state 3.
		pauseStartTime = System.currentTimeMillis();
		
		if (GameScreen.messageLeft != "" || GameScreen.messageRight != "")
		{
			// The current message is saved and cleared so it does not cover the pause screen.
			pendingMessage = GameScreen.messageLeft;
			pendingTitle = GameScreen.messageRight;
			pendingMessageTime = GameScreen.messageTimer;
			// A time of -1 keeps the empty message until it is changed.
			GameScreen.showMessage("", "", -1, 0x00effbde);
		}
		else
		{
			// Nothing to show again after this pause
			pendingMessage = "";
			pendingTitle = "";
			pendingMessageTime = -1;
		}
	}

   	/**
   	 * Game logo.  Called every frame until the logo screen ends.
   	 */
   	static void updateLogo()
   	{
   		// A null logo sprite marks the first tick of this state, so sprites load and the clock
   		// starts only once.
   		if (sprites[0] == null)
   		{
			loadSprite(0);
			loadSprite(1);
			logoOffset = screenWidth;
			logoStartTime = System.currentTimeMillis();
   		}
   		
		// The edge moves left one pixel every 4 ms; with a width of 132 the offset passes -396
		// after about (132 + 396) * 4 = 2112 ms, which ends the logo.
		logoOffset = screenWidth - (int) ((System.currentTimeMillis() - logoStartTime) >> 2);

		if (logoOffset < -(screenWidth * 3))
		{
			unloadSprite(0);
			unloadSprite(1);

			gameState = 2;		// Advance to splash screen
		}
   	}

   	/**
   	 * Draws the logo and reveals its banner as {@link #logoOffset} moves left.
   	 */
   	static void drawLogo(Graphics g)
   	{
		if (sprites[0] == null)
			return;

		// Height of the sprite below its 22-pixel banner row; 0 means no lines are drawn.
		int halfH = sprites[1].height - 22;
		// The 22-pixel banner row is centered vertically: with a height of 176 it starts at y 77.
		int ay = (centerY - 11);
		int ax = centerX - (sprites[1].width >> 1);
		// Right end of the reveal, 9 pixels inside the banner's right edge.
		int px = ax + sprites[1].width - 9;
		
		g.setColor(0x00000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);

		PngSprite.drawFrame(g, sprites[0], centerX, centerY, 768);
				
		g.setClip(0, ay, screenWidth, 22);

		// While the moving edge is still right of the banner's left end, only the part between the
		// edge and px is shown.
		if (logoOffset >= ax)
		{
			// Reveal the banner behind the moving edge
			g.clipRect((logoOffset + 22), ay, (px - (logoOffset + 22)), 22);
			PngSprite.drawFrame(g, sprites[1], centerX, ay, 256);
			
			// Draw the moving edge itself.
			g.setClip(0, ay, screenWidth, 22);
			g.clipRect(logoOffset, ay, 24, 22);
			PngSprite.drawFrame(g, sprites[1], logoOffset, ay, 0);
			return;
		}

		// The banner is fully revealed.
		PngSprite.drawFrame(g, sprites[1], (screenWidth >> 1), ay, 256);

		if (halfH != 0)
		{
			// Two white lines below the banner spread outwards from the center.
			g.setColor(0x00ffffff);
			// With d = ax - logoOffset, the clip spans exactly from the left line at centerX - d -
			// 1 to the right one at centerX + d, so the lines spread one pixel each way as the
			// offset moves one pixel.
			g.setClip((centerX - (ax - logoOffset) - 1), ay + 22,
			2 + ((ax - logoOffset) << 1), halfH);
			g.fillRect((centerX - (ax - logoOffset) - 1), ay + 22, 1, halfH);
			g.fillRect((centerX + (ax - logoOffset)), ay + 22, 1, halfH);
			PngSprite.drawFrame(g, sprites[1], centerX, ay, 256);
		}
   	}
   	
   	/**
	 * Updates the splash screen; it ends after four seconds or on a key press.
	 */
	static void updateSplash()
	{
		if (sprites[2] == null)
		{
			loadSprite(2);
			logoStartTime = System.currentTimeMillis();
		}

		logoOffset = screenWidth - (int) ((System.currentTimeMillis() - logoStartTime) >> 4);

		// 0x20e00 is 0x200 and 0x400 for key codes -1 and -4, 0x800 for fire, and 0x20000 for
		// digit 5 (0x1000 << 5).
		if ((System.currentTimeMillis() - logoStartTime) > 4000
		|| (pressedKeys & 0x20e00) != 0)
		{
			unloadSprite(2);
			// titleState 1 makes drawLoading paint the background on the next frame.
			startTitleScreen();
			gameState = 4;		// Loading screen
		}
	}
	
	/**
	 * Draws the splash screen and the copyright text.
	 */
	static void drawSplash(Graphics g)
	{
		if (sprites[2] == null)
			return;
		
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		PngSprite.drawFrame(g, sprites[2], centerX, 20, 256);
		g.setColor(0x00ffffff);
		MenuScreen.drawWrappedText("(c) 2005\\Sample Publisher\\All rights reserved.", smallFont, centerX, 20 + sprites[2].height + 25, screenWidth, 1);
	}
	
	/**
	 * Loads the loading screen background and logo and resets the loader.
	 */
	static void startTitleScreen()
	{
		loadSprite(3);
		loadSprite(11);

		titleState = 1;
		progress = 0;
		loadIndex = 0;
	}

	/**
	 * Loads one sprite per frame.  Past half way, the menu assets and
	 * sounds are loaded; when done, the main menu is shown.
	 */
	static void updateLoading()
	{
		// State 1 does nothing here; drawLoading moves it to 2 after painting, so loading starts
		// only once the background has been drawn.
		if (titleState == 2)
		{
			// Run the loader
			progress = loadNextSprite();
			// Menu assets and sounds load once, as soon as just over half the queue is done.
			if (progress > 128)
			{
				MenuScreen.loadDefaultAssets();
				titleState = 3;
				
				// Sound initialization
				soundPlayer.loadSounds(GameLevel.soundPaths);
			}
		}
		else if (titleState == 3)
		{
			progress = loadNextSprite();
			// 256 is reached only after the last entry, when loadIndex equals the queue length.
			if (progress == 256)
			{
				// settings[1] holds the language index.
				MenuScreen.setScreen(0, settings[1]);
				gameState = 5;		// Jump to primary menu.
			}
		}
	}
	
	/**
	 * Draws the loading screen once, then the progress bar every frame.
	 */
	static void drawLoading(Graphics g)
	{
		if (titleState == 1)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			// Draw the background if it's loaded.
			if (sprites[3] != null)
			{
				PngSprite.drawFrame(g, sprites[3], 0, 0, 0);
				// Later frames repaint only the progress bar, so the background sprite is not
				// needed after this single draw.
				unloadSprite(3); // No longer needed
			}
			else
			{
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}

			// Draw the logo
			if (sprites[11] != null)
			{
				PngSprite.drawFrame(g, sprites[11], (screenWidth / 2),
				GameScreen.messageY - 2, 65792);
				unloadSprite(11);
			}

			g.setFont(smallFont);
			g.setColor(0x00ffffff);
			g.setFont(boldFont);
			// Reads the built-in word 3 directly with settings[1] rather than through getString.
			g.drawString(languageStrings[3][settings[1]],
			centerX,			// X
			(50 * screenHeight / 100) - ((2 + boldFont.getHeight()) * 4 / 2),
			Graphics.TOP | Graphics.HCENTER);
			
			titleState = 2; // Loading state
		}

		if (titleState > 1)
			// Progress is a value from 0 to 256
			drawProgressBar(g, progress);
	}

	/**
	 * Draws the progress bar for the loading screen.
	 * "percent" is a value from 0 to 256.
	 */
	static void drawProgressBar(Graphics g, int percent)
	{
		int barW = screenWidth - 20;
		int barH = boldFont.getHeight() + 2;
		
		// Draw progress bar 50% down the screen.
		int barY = ((50 * screenHeight / 100) - (barH / 2));

		g.setClip(0, 0, screenWidth, screenHeight);
		
		// Draw background of bar
		g.setColor(0x004c5364);
		g.fillRect(10, barY, barW, barH);
		
		// Draw filled part of bar
		g.setColor(0x0069748c);
		// percent is on a 0 to 256 scale, so >> 8 divides by 256: at 128 with a bar width of 112
		// the fill is 56 pixels.
		g.fillRect(10, barY, ((percent * barW) >> 8), barH);

		g.setColor(0x00828fac);
		g.fillRect(10, barY + 2, ((percent * barW) >> 8), barH - 4);

		// Draw border around bar
		g.setColor(0x00000000);
		g.drawRect(10, barY, barW, barH);
		
		// Draw progress text;
		g.setColor(0x00ffffff);
		g.setFont(boldFont);
		// 256 shows 100% and 128 shows 50%.
		g.drawString(((percent * 100) >> 8) + "%", // Text
		centerX,// X
		(barY + 1),// Y
		Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Loads a sprite using its entry in the sprite header table.
	 */
	static void loadSprite(int index)
	{
		// Each sprite has eight header ints: entry 0 goes to the loader, 1 to 3 are color factors,
		// 4 to 6 grid values and 7 flags.
		int idx = index << 3;
		
		// The scales are 8.8 fixed point: 256 leaves a header value unchanged and 128 halves it.
		PngSprite.setColorScale(((GameLevel.spriteHeaders[idx + 1] * colorScaleR) >> 8),
		((GameLevel.spriteHeaders[idx + 2] * colorScaleG) >> 8),
		((GameLevel.spriteHeaders[idx + 3] * colorScaleB) >> 8));
		PngSprite.setFlags(GameLevel.spriteHeaders[idx + 7]);
		
		if (GameLevel.spriteHeaders[idx + 4] <= 1)
			sprites[index] = PngSprite.loadFrame(GameLevel.spriteHeaders[idx]);
		else
			sprites[index] = PngSprite.loadGrid(GameLevel.spriteHeaders[idx],
			GameLevel.spriteHeaders[idx + 4], GameLevel.spriteHeaders[idx + 5], GameLevel.spriteHeaders[idx + 6]);
		
		// Color scale and flags are global loader state, so they are reset so they do not carry
		// over to the next sprite.
		PngSprite.resetState();
	}
	
	/**
	 * Unloads a sprite from memory
	 */
	static void unloadSprite(int index)
	{
		sprites[index] = null;
	}
	
	/**
	 * Loads the next sprite in the queue, keeps track of the progress
	 * 
	 * @return progress from 0 to 256
	 */
	static int loadNextSprite()
	{
		int index = GameLevel.loadingSprites[loadIndex];		// Get the next sprite ID
		
		try {
			loadSprite(index);
			// A null result is recorded in missingSpriteLog, and exceptions are caught so the
			// queue still advances.
			if (sprites[index] == null)
			{
				missingSpriteLog = missingSpriteLog + index + ",";
			}
		}
		catch (Exception e)
		{
		}
		
		loadIndex++;
		// Progress is the fraction of the queue done, scaled to 256: 3 of 12 gives 64.
		return (loadIndex << 8) / GameLevel.loadingSprites.length;
	}
	
	/**
	 * Loads the language file for the given language index.
	 */
	static void loadLanguage(int lid)
	{
		loadBabbleFile("/language", null, lid);
	}
	
	/**
	 * Initializes reset configuration data for the entire app
	 */
	static void initSettings()
	{
		resetSettings();
		
		cheatMatched = 0;
		
		// Default color scale
		setColorScale(0x000100, 0x000100, 0x000100);
	}
	
	/**
	 * Change global color scale
	 */
	static void setColorScale(int r, int g, int b)
	{
		colorScaleR = r;
		colorScaleG = g;
		colorScaleB = b;
	}
	
	/**
	 * Resets settings to default
	 */
	static void resetSettings()
	{
		settings[0] = 1;		// Sound on
		settings[1] = 0;		// English
		settings[2] = 0;
		
		// Entries 3 to 19, seventeen in all.
		for (int i = 0; i < 17; i++)
			settings[3 + i] = 0;
		
		soundPlayer.soundEnabled = true;
	}
	
	/**
	 * Reads the settings from the record store.
	 */
	static void loadSettings()
	{
		byte[] raw = null;
		ByteArrayInputStream ra = null;
		DataInputStream da = null;
		RecordStore rs;
		
		try
		{
			// false: a missing store is not created when reading.
			rs = RecordStore.openRecordStore("coddata", false);
		}
		catch (Exception e) {
			// Data record not available, apply reset configuration
			resetSettings();
			return;
		}
		
		try
		{
			
			// How many records are in there?
			if (rs.getNumRecords() == 0)
			{
				// No records in the store, keep the current configuration
				return;
			}
			
			// Record 1 is the only one saveSettings writes.
			raw = rs.getRecord(1);
			ra = new ByteArrayInputStream(raw);
			da = new DataInputStream(ra);
			
			// Twenty big-endian ints, 80 bytes; a short record throws at the first missing int and
			// leaves later entries unchanged.
			for (int i = 0; i < 20; i++)
				settings[i] = da.readInt();
		}
		catch (Exception e) {
			// Something went wrong, keep going
		}
		finally
		{
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception e) {
			}
		}
		
		// The byte cast keeps only the low eight bits of the stored index.
		languageIndex = (byte) settings[1];
		
		if (settings[0] == 0) soundPlayer.soundEnabled = false;
		else soundPlayer.soundEnabled = true;
		
		return;
	}

	/**
	 * Put current settings into the record store
	 */
	static void saveSettings()
	{
		byte[] raw = null;
		ByteArrayOutputStream ra = null;
		DataOutputStream da = null;
		RecordStore rs;
		
		try
		{
			// true creates the store on the first save.
			rs = RecordStore.openRecordStore("coddata", true);
		}
		catch (Exception e) {
			// Data record not available, don't bother saving
			return;
		}
		
		ra = new ByteArrayOutputStream();
		da = new DataOutputStream(ra);
		
		try
		{
			// The layout must match loadSettings: 20 ints in the same order.
			for (int i = 0; i < 20; i++)
				da.writeInt(settings[i]);
		}
		catch (IOException ie) {
			return;
		}
		
		raw = ra.toByteArray();

		try
		{
			if (rs.getNumRecords() > 0)
				// Record already exists, overwrite
				rs.setRecord(1, raw, 0, raw.length);
			else
				// First time save, create new record
				rs.addRecord(raw, 0, raw.length);
		}
		catch (RecordStoreException e) {
		}
		finally
		{
			try
			{
				rs.closeRecordStore();
			}
			catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Convert a locale string to a language index.
	 * Params: locale - such as "fr-FR"; null means the system locale.
	 * Returns: index into {@link #languageCodes}, with bit 0x8000 set if
	 * only the language part matched, or -1 if nothing matched.
	 */
	public static int findLanguageIndex(String locale)
	{
		int chosenIndex = -1;

		// If no language is specified we resolve to the system locale.
		try
		{
			if (locale == null)
				locale = System.getProperty("microedition.locale");
		}
		catch (Exception ex)
		{}

		if (locale != null)
		{
			// If the full locale string matches, use this variant.
			for (int index = 0; index < languageCodes.length; index++)
				if (languageCodes[index].toLowerCase().compareTo(locale.toLowerCase()) == 0)
				{
					chosenIndex = index;
					break;
				}

			if (chosenIndex == -1)
			{
				// Compare only the first two letters of each language code.
				for (int index = 0; index < languageCodes.length; index++)
				{
					if (languageCodes[index].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0)
					{
						// A language-only match such as "fr-CA" returns 1 | 0x8000 = 0x8001.
						return (index | 0x8000);
					}
				}
			}
		}
		
		return chosenIndex;
	}
	
	/**
	 * Loads the file "<filename>.<language code>" from the jar into
	 * {@link #babbleData} and opens {@link #babbleStream} over it.
	 * 
	 * Param: lid - language index; if negative, the language is found from
	 * "locale" (English if nothing matches).
	 */
	public static void loadBabbleFile(String filename, String locale, int lid)
	{
		try
		{			
			if (lid < 0)
				if ((lid = findLanguageIndex(locale)) == -1) lid = 0;

			// The mask drops the 0x8000 flag: 0x8001 becomes 1.
			languageIndex = (byte) (lid & 0x00007fff);
			
			// For index 1 this opens "/language.fr-FR".
			InputStream fjis = Runtime.getRuntime().getClass().getResourceAsStream(filename + "." + languageCodes[languageIndex]);
			DataInputStream dfjis = new DataInputStream(fjis);

			// The file starts with the length of the data.
			babbleData = new byte[dfjis.readInt()];
			
			int currentlyRead = 0;
			int totalRead = 0;

			while (true)
			{
				// read may return fewer bytes than asked, so it loops until the array is full.
				currentlyRead = dfjis.read(babbleData, totalRead, babbleData.length - totalRead);
				totalRead += currentlyRead;
				if (totalRead >= babbleData.length) break;
			}
			dfjis.close();
		}
		catch(IOException IOEx)
		{
			System.out.println("ERROR: Couldn't load babble file." + IOEx);
		}
		
		// The stream covers the whole array, so reset() in getString returns to offset 0.
		babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));		
	}

	/**
	 * Gets a word in the currently-loaded language.  Words 0 to 4 come from
	 * {@link #languageStrings}; the others are looked up in the babble data
	 * through its table of offsets.
	 */
	public static String getString(int index)
	{
		String ref = null;
		
		try
		{
			// Words 0 to 4 never need the language file.
			if (index <= 4)
				return languageStrings[index][languageIndex];
			
			index -= 5;
			babbleStream.reset();
			// Word 5 uses table slot 0; slots are 4-byte ints, so word 7 reads the int at byte 8.
			babbleStream.skip(index << 2);
			// The stored offset counts from just after its own slot; two bytes are then skipped
			// before the string and its length prefix.
			babbleStream.skip(babbleStream.readInt());
			babbleStream.skip(2);
			ref = babbleStream.readUTF();
		}
		catch (IOException ex)
		{
			System.out.println("Couldn't find word " + index + " " + ex);
		}
		
		// null is returned when the lookup fails.
		return ref;
	}

}
