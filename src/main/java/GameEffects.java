import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * This class encapsulates the sounds and their corresponding priorities within the game.
 * The sounds can play from 100% to 0% of their volume.
 * Sounds have a priority value, which determines if they are allowed to play over the top
 * of a currently playing sound. A sound whose priority value is lower than or equal to
 * that of the current sound will be allowed to play.
 * This class also allows the sounds to be paused.
 */
class GameEffects implements Control {
	/** current priority (player priority) */
	private volatile int currentPriority;
	/** current player */
	private volatile int currentPlayer;
	/** flag to indicate if the sound system is set on | off */
	public static boolean soundOn = false;
	/** array that contains the players */
	private Player players[];
	/** flag to indicate that the sound system is paused */
	public boolean isPaused;

	/** default constructor */
	GameEffects()	{
		currentPriority = 0;
		currentPlayer = 0;
		isPaused = false;
		
		// The play methods use these fixed indexes, so reordering the array means changing them
		// too.
		players = new Player[6];
		
		players[0] = createSoundPlayer("/sw.wav", "audio/x-wav");
		players[1] = createSoundPlayer("/h.wav", "audio/x-wav");
		players[2] = createSoundPlayer("/c.wav", "audio/x-wav");
		players[3] = createSoundPlayer("/f.wav", "audio/x-wav");
		players[4] = createSoundPlayer("/w.wav", "audio/x-wav");
		players[5] = createSoundPlayer("/sc.wav", "audio/x-wav");
		
	}

	/**
	 * Creates a player with the required content type and returns it 
	 * @param fileName the filename to load the player with
	 * @param contentType the type of player to create
	 * @return the created player - or null if the creation failed
	 */
	private Player createSoundPlayer(String fileName, String contentType) {
		Player snd = null;
		try {	
			snd = Manager.createPlayer(getClass().getResourceAsStream(fileName), contentType);
			snd.realize();
			// All six players are WAV, so all are prefetched.
			if (contentType.equals("audio/x-wav")) snd.prefetch();
		}
		catch (IOException ioe) {
		}
		catch (MediaException me) {
		}
		catch (Exception e) {
		}
		
		return snd;  // may be null
	}

	/**
	 * Helper function to set the paused flag to the required value (synchronized)
	 * @param value the new value for the paused flag
	 */
	private synchronized void setIsPaused(boolean value) {
		isPaused = value;
	}

	/**
	 * Pauses the sound system. Can be resumed with resume()
	 */
	void pause() {
		setIsPaused(true);
		stopSound() ;  // shut off any playing sound immediately
	}

	/**
	 * Stops the sound system from being paused. Will start playing sounds again if soundOn == true
	 */
	void resume() {
		setIsPaused(false);
	}
	
	/**
	 * Stops the current player and deallocates
	 */
	public void stopSound() {
	      // shut off the sound
	      if (players[currentPlayer] != null) {
			// Errors from stopping are ignored, so the priority below is always reset.
			try	{
				players[currentPlayer].stop() ;
				players[currentPlayer].deallocate() ;
			}
			catch (Exception e)	{
			}
	      }
	      // 20 is above every priority the play methods use (1 to 6), so the next sound may always
	      // start.
	      currentPriority = 20 ;  // allow new sound to free the player
	}  // stopSound()

	/**
	 * Checks if the sound has ended on its own or was stopped 
	 * @return true if the sound has ended, false if sound is still playing
	 */
	public boolean soundEnded() {
	      boolean retValue = true;
	      
	      if ( (players[currentPlayer] != null) && (players[currentPlayer].getState() == Player.STARTED ) ) {
			retValue = false;
	      }
	      
	      return retValue;
	}  // soundEnded()
	
	/**
	 * Starts playing the wave with a new priority and volume
	 * @param priority the priority of the sound to play (a lower or equal value can interrupt the current sound)
	 * @param player the player to play
	 * @param volume the volume to play the sound at
	 * @param loops not used
	 */
	private void playSound(int priority, Player player, int volume, int loops) {
		// A player that failed to load stays null and plays nothing.
		if (soundOn && player != null) {
			if (!isPaused) {
				try {
					// A lower priority value wins. A new sound starts if nothing is playing or its
					// value is at most the current one. Example: a swoosh (6) can't cut in on a
					// door (4), but a hit (2) can.
					if ((players[currentPlayer] == null) ||
					     // no current player
					     ((players[currentPlayer] != null) && (players[currentPlayer].getState() != Player.STARTED)) ||
					     // or current player not started
					     (priority <= currentPriority)) {
						// or priority value of new sound not above current sound, so play

						if (players[currentPlayer] != null) {
							// This is the previous sound's player, because callers update
							// currentPlayer only after playSound returns.
							players[currentPlayer].stop();
							players[currentPlayer].deallocate();
						}
	
						player.prefetch();
						VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
						if (vc != null) { vc.setLevel(volume); }
						
						player.start();
						currentPriority = priority;
					}
				}
				catch (MediaException me) {
					// After a failed start, only a priority of 0 or less can interrupt a player
					// still reporting STARTED.
					currentPriority = 0;
				}
			}
		}
	}  // playSound()

	void playHit() {
		playSound(2, players[1], 100, 1);
		// Set after playSound so the stop there applies to the previous player. It is set even
		// when the sound was refused or sound is off.
		currentPlayer = 1;
	}
	
	void playSwoosh() {
		playSound(6, players[0], 100, 1);
		currentPlayer = 0;
	}
	
	void playDoor() {
		playSound(4, players[4], 100, 1);
		currentPlayer = 4;
	}
	
	void playCrys() {
		playSound(1, players[2], 100, 1);
		currentPlayer = 2;
	}
	
	void playScroll() {
		playSound(5, players[5], 100, 1);
		currentPlayer = 5;
	}
	
	/**
	 * Case 1 plays at full volume with priority 3. Case 3 plays at 20% with priority 1, so it
	 * interrupts more readily. Values other than 1 to 3 play nothing but still make player 3
	 * current.
	 */
	void playFoot(int i) {
		switch (i) {
		case 1:
			playSound(3, players[3], 100, 1);
			break;
		case 2:
			playSound(2, players[3], 60, 1);
			break;
		case 3:
			playSound(1, players[3], 20, 1);
			break;
		}
		currentPlayer = 3;
	}
}
