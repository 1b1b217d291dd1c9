import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effect and music playback.
 */
public final class SoundPlayer
{
	/** Whether sound and music are played. */
	public boolean soundEnabled = true;		// On by default

	/** Players for the sound effects. */
	Player[] players;

	/** The background MIDI player.  The game only ever
	needs to keep track of one. */
	static Player currentMusic = null;

	/** Game loops to wait before starting the background music. */
	static int musicDelay = 0;

	public SoundPlayer()
	{
		// Five fixed slots; loadSounds and the loops expect exactly five sounds.
		players = new Player[5];
	}
	
	/**
	 * Loads the five sound effects "<name>.mid" from the given names.
	 */
	public final void loadSounds(String[] arr)
	{
		for (int i = 0; i < 5; i++)
		{
			try
			{
				InputStream fis = getClass().
				getResourceAsStream(arr[i] + ".mid");
				players[i] = Manager.createPlayer(fis, "audio/midi");
				players[i].realize();
			}
			catch (Exception exception)
			{
				// A failed slot keeps whatever player it held before.
				System.out.println("Can't load SFX - " + arr[i]);
			}
		}
		
		stopAllSounds();
	}
	
	/**
	 * Closes all loaded sound effect players.
	 */
	private void releaseSounds()
	{
		for (int i = 0; i < 5; i++)
			if (players[i] != null)
				players[i].close();
	}
	
	/**
	 * Stops the music, reloads the sound effects and plays the one with
	 * the given index.
	 */
	final void playSound(int index)
	{
		if (currentMusic != null)
			stopMusic();
		
		if (!soundEnabled)
			return;

		// Every play closes and reloads all five players, so only one effect sounds at a time and
		// the music is stopped first.
		releaseSounds();
		loadSounds(GameLevel.soundPaths);

		try
		{
			// A missing player throws here, and the error is ignored.
			players[index].start();
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Stops the sound effect with the given index.
	 */
	private void stopSound(int index)
	{
		// Valid player at all? If so, stop it
		if (players[index] == null) return;

		try
		{
			players[index].stop();
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Stops all sound effects.
	 */
	final void stopAllSounds()
	{
		for (int i = 0; i < 5; i++)
			stopSound(i);
	}
	
	/**
	 * Counts down {@link #musicDelay} once per game loop and starts the
	 * background music when it reaches zero.
	 */
	final static void updateMusicDelay()
	{
		// 0 means no music is waiting to start.
		if (musicDelay <= 0)
			return;

		musicDelay--;

		try
		{
			if (musicDelay == 0)
				currentMusic.start();
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Stops any music and sounds and prepares the given track, which
	 * starts a few game loops later.
	 */
	final void playMusic(String track, boolean looping)
	{
		if (!soundEnabled)
			return;
				
		releaseSounds();

		// Only allow one background midi to play
		if (currentMusic != null)
			stopMusic();
		stopAllSounds();
			
		try
		{
			if (track != "")
			{
				currentMusic = Manager.createPlayer(
				getClass().getResourceAsStream(track), "audio/midi");
				currentMusic.realize();
				if (looping)
					currentMusic.setLoopCount(-1);

				// At 50 ms or more per loop, the music starts about 400 ms later.
				musicDelay = 8;			// in game loops
			}
		}
		catch ( Exception e )
		{
			System.out.println("InitMidi Exception: " + e);
		}					
	}
	
	/**
	 * Closes the music player, if any.
	 */
	static void stopMusic()
	{
		if (currentMusic != null)
		{
			try
			{
				currentMusic.close();
			}
			catch (Exception exception) {}

			// Clearing the reference makes later calls treat the music as stopped.
			currentMusic = null;
		}
	}
	
	/**
	 * Is a music player present while sound is enabled?
	 */
	final boolean isMusicPlaying()
	{
		if (!soundEnabled)
			return false;

		if (currentMusic != null)
			return true;
		return false;
	}
}
