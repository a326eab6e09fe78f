import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 17: Save and Load in the pause menu, and Continue after the host closed the game. */
public class SaveLoadTest {
	/** Opens the pause menu from play and takes the entry three steps down. */
	private static void pauseMenuThirdStep(int entry) throws Exception {
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_LEFT);
		Phone.keys(Phone.DOWN, 3);
		assertEquals(entry, GMCanvas.option);
		Phone.key(Phone.FIRE);
	}

	private static void assertCarriesFirstItems() {
		assertEquals(9, GMCanvas.view.itemType[GMCanvas.invItem[0] - 1]);
		assertEquals(41, GMCanvas.view.itemType[GMCanvas.invItem[2] - 1]);
		assertEquals(0, GMCanvas.view.mapItem[4][12] & 1);
	}

	@Test
	public void savedAndQuickSavedGamesComeBack() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		Phone.pickUpFirstItems();
		pauseMenuThirdStep(4); // Save, past the disabled Load
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.UP);
		Phone.assertAt(4, 13);
		// Load now stands in the pause menu
		pauseMenuThirdStep(3);
		Phone.waitFor("the saved game", () -> GMCanvas.gameMode == GMCanvas.GM_PLAY && GMCanvas.view != null);
		Phone.assertAt(4, 12);
		assertEquals(GMCanvas.SOUTH, GMCanvas.direction);
		assertCarriesFirstItems();

		Phone.key(Phone.DOWN);
		Phone.assertAt(4, 11);
		Phone.restart();
		Phone.waitTitle();
		assertTrue(GMCanvas.options[0]);
		assertTrue(GMCanvas.options[3]);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the quick-saved game", () -> GMCanvas.gameMode == GMCanvas.GM_PLAY && GMCanvas.view != null);
		Phone.assertAt(4, 11);
		assertCarriesFirstItems();

		// the host closes the game while a new game's level loads: the quick save fails, which
		// turns Continue off in the flag store
		Phone.restart();
		Phone.waitTitle();
		Phone.display().keyPressed(Phone.FIRE);
		Phone.display().keyReleased(Phone.FIRE);
		Phone.waitFor("the level to load", () -> GMCanvas.gameMode == GMCanvas.GM_INIT_LEVEL && GMCanvas.view == null);
		MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		host.pauseApp();
		try {
			host.destroyApp(true);
		} catch (IllegalArgumentException e) { // Store Failed
		}
		MIDletBridge.notifyDestroyed();
		Phone.restart();
		Phone.waitTitle();
		assertFalse(GMCanvas.options[0]);
		assertTrue(GMCanvas.options[3]);
	}
}
