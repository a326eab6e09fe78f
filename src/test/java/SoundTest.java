import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 24: with sound on, the effects play through the host's players. */
public class SoundTest {
	@Test
	public void padAndDoorPlayTheirSounds() throws Exception {
		Phone.toTitle();
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertTrue(GameEffects.soundOn);
		Phone.key(Phone.UP);
		Phone.newGame();
		for (Player p : (Player[]) Phone.field(GMCanvas.ge, "players"))
			assertTrue(p != null);
		Phone.toPadHall();
		Phone.face(GMCanvas.EAST);
		Phone.keys(Phone.UP, 2);
		// the priority of the sound playing, set once a player has started: the pad's (1) or its
		// door's (4); with no sound it stays at 20
		Phone.waitFor("the pad's sound", () -> (Integer) Phone.field(GMCanvas.ge, "currentPriority") < 20);

		// sounds that failed to load leave their players empty: the next pad opens its door silently.
		// The players are emptied once door 1 has stopped, so no sound is starting meanwhile.
		Phone.waitFor("door 1 open", () -> GMCanvas.view.doorStatus[0] == View.DOOR_OPEN);
		Arrays.fill((Player[]) Phone.field(GMCanvas.ge, "players"), null);
		Phone.keys(Phone.UP, 2);
		Phone.waitFor("door 2 open", () -> GMCanvas.view.doorStatus[1] == View.DOOR_OPEN);
	}
}
