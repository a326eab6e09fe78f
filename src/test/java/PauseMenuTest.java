import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: the pause menu continues, starts a new game, switches the sound (kept), and quits to the title. */
public class PauseMenuTest {
	private static void pause() throws Exception {
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_LEFT);
		assertTrue((Boolean) Phone.field(Phone.canvas(), "forceMenu"));
	}

	@Test
	public void continueNewGameSoundAndQuit() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		pause();
		Phone.key(Phone.FIRE);
		assertFalse((Boolean) Phone.field(Phone.canvas(), "forceMenu"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(GMCanvas.GM_PLAY, GMCanvas.gameMode);

		Phone.key(Phone.UP);
		pause();
		Phone.key(Phone.DOWN);
		Phone.newGame();
		Phone.assertAt(3, 10);
		int tick = GMCanvas.tickCount;
		Phone.waitFor("the loop ticking", () -> GMCanvas.tickCount > tick);

		pause();
		Phone.keys(Phone.DOWN, 2);
		boolean sound = GameEffects.soundOn;
		Phone.key(Phone.FIRE);
		assertEquals(!sound, GameEffects.soundOn);
		assertEquals(!sound, Standard.getValue(Standard.GM_SOUND, new StringBuffer("DUNS")));
		// no save yet: Load is skipped on the way to Save, then Quit
		Phone.key(Phone.DOWN);
		assertEquals(4, GMCanvas.option);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitTitle();
		assertFalse(GMCanvas.options[0]);
	}
}
