import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 25: the host's pause stops the loop; on resume the game shows its pause menu. */
public class HostPauseTest {
	@Test
	public void resumeShowsThePauseMenu() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		host.pauseApp();
		int ticks = GMCanvas.tickCount;
		Thread.sleep(1000);
		assertEquals(ticks, GMCanvas.tickCount);
		host.startApp();
		assertTrue(Phone.field(Phone.canvas(), "animationThread") != null);
		assertTrue((Boolean) Phone.field(Phone.canvas(), "forceMenu"));
		// the menu takes the keys: Continue goes back to play
		Phone.key(Phone.FIRE);
		assertEquals(false, Phone.field(Phone.canvas(), "forceMenu"));
		assertEquals(GMCanvas.GM_PLAY, GMCanvas.gameMode);
		Phone.waitFor("play to go on", () -> GMCanvas.tickCount > ticks);
	}
}
