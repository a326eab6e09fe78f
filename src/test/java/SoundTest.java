import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 24: with sound on, the effects play through the host's players. */
public class SoundTest {
	@Test
	public void doorPlaysItsSound() throws Exception {
		Phone.toTitle();
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertTrue(GameEffects.soundOn);
		Phone.key(Phone.UP);
		Phone.newGame();
		for (Player p : (Player[]) Phone.field(GMCanvas.ge, "players"))
			assertTrue(p != null);
		Phone.keys(Phone.UP, 16);
		Phone.display().keyPressed(Phone.FIRE);
		// set once the door's player has started
		Phone.waitFor("the door's sound", () -> (Integer) Phone.field(GMCanvas.ge, "currentPriority") == 4);
	}
}
