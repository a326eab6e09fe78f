import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Jobs 19 and 20: the locked game ends at (23, 10) with the buy offer; no server, back to the title. */
public class DemoEndTest {
	@Test
	public void demoEndsAtTheGate() throws Exception {
		Phone.toTitle("SW-Server: http://localhost:1/");
		Phone.newGame();
		Phone.openCorridorDoor();
		Phone.keys(Phone.UP, 3);
		Phone.assertAt(22, 10);
		Phone.display().keyPressed(Phone.UP);
		Phone.buyScreen("the buy offer", 3);
		Phone.command(SWBuy.yes);
		Phone.waitTitle();
		assertFalse(GMCanvas.options[0]);
		assertFalse(Phone.sw().unlocked);
	}
}
