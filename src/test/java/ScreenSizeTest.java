import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 27: below 160 wide but at least 128 high, the 120x80 layout with its images. */
public class ScreenSizeTest {
	@Test
	public void smallScreenUsesThe120x80Layout() throws Exception {
		Phone.startSized(128, 160);
		Phone.waitTitle();
		Phone.newGame();
		View view = GMCanvas.view;
		assertEquals(120, view.xSize);
		assertEquals(80, view.ySize);
		assertTrue(GMCanvas.availBG);
		assertEquals(120, GMCanvas.imageBg.getWidth());
		assertEquals(48, GMCanvas.imageInv.getWidth());
		assertEquals(16, GMCanvas.invSquareSize);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(GMCanvas.GM_INV, GMCanvas.gameMode);
	}
}
