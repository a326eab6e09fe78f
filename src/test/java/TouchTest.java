import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 26: a tap left of x 120 acts as * (fire), right of it as #. */
public class TouchTest {
	private static void tap(int x) throws Exception {
		Phone.display().pointerPressed(x, 50);
		Phone.display().pointerReleased(x, 50);
		Thread.sleep(450);
	}

	@Test
	public void tapsActAsStarAndPound() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		tap(150);
		assertEquals(GMCanvas.GM_INV, GMCanvas.gameMode);
		tap(120);
		assertEquals(-1, GMCanvas.itemSelect);
		tap(50);
		assertEquals(0, GMCanvas.itemSelect);
	}
}
