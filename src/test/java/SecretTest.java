/*
 * Walks west from the pad hall onto a secret cell and checks the message and its found mark, then
 * steps off and back on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: a secret cell says so once. */
public class SecretTest {
	@Test
	public void secretIsFoundOnce() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		Phone.toPadHall();
		Phone.face(GMCanvas.WEST);
		Phone.key(Phone.UP);
		Phone.assertAt(2, 4);
		assertEquals(6, GMCanvas.showText);
		assertEquals("You found a secret!", GMCanvas.dict.getString(Dictionary.GAME + 6));
		assertEquals(1, GMCanvas.view.secretFound[0]);
		// Leaving the cell and coming back to it must not show text 6 again: showText stays 0.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.UP);
		Phone.assertAt(2, 4);
		assertEquals(0, GMCanvas.showText);
	}
}
