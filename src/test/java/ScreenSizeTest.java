/*
 * Starts the game at two small screen sizes and checks the view size, the background and inventory
 * images, and the inventory slot size picked for each. It then presses the right soft key from
 * play: once into the inventory, and on the lowest screen a second time into the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 27: below 160 wide but at least 128 high, the 120x80 layout with its images; lower still,
 * 96x70 with no background image.
 */
public class ScreenSizeTest {
	@Test
	public void smallScreenUsesThe120x80Layout() throws Exception {
		// 128 wide and 160 high is under 160 wide and at least 128 high, so the 120x80 layout
		// applies.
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

	@Test
	public void narrowLowScreenUses96x70WithoutBackground() throws Exception {
		// 120 high is below 128, so the 96x70 layout without a background image applies.
		Phone.startSized(128, 120);
		Phone.waitTitle();
		Phone.newGame();
		assertEquals(96, GMCanvas.view.xSize);
		assertEquals(70, GMCanvas.view.ySize);
		assertFalse(GMCanvas.availBG);
		Phone.pickUpFirstItems();
		assertTrue(GMCanvas.invItem[0] != 0);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(GMCanvas.GM_INV, GMCanvas.gameMode);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(GMCanvas.GM_MAP, GMCanvas.gameMode);
		// The count is read before the wait, so the wait passes only if the loop ticks again while
		// the map is shown.
		int tick = GMCanvas.tickCount;
		Phone.waitFor("the loop ticking", () -> GMCanvas.tickCount > tick);
	}
}
