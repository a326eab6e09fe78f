import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: the map after the inventory, with what has been seen; its left soft key pauses. */
public class MapTest {
	@Test
	public void mapShowsExploredCellsAndOpensThePauseMenu() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		Phone.keys(Phone.UP, 3);
		Phone.key(javax.microedition.lcdui.Canvas.KEY_POUND);
		assertEquals(GMCanvas.GM_INV, GMCanvas.gameMode);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(GMCanvas.GM_MAP, GMCanvas.gameMode);
		assertEquals(Dictionary.GAME, GMCanvas.iRight);
		assertEquals(Dictionary.OPTIONS, GMCanvas.iLeft);
		View view = GMCanvas.view;
		for (int x = 3; x <= 9; x++)
			assertTrue("seen " + x, (view.mapItem[x][10] & 4) != 0);
		assertEquals(0, view.mapItem[20][10] & 4);
		// the player's cell blinks: the map mode keeps ticking
		int ticks = GMCanvas.tickCount;
		Phone.waitFor("ticks", () -> GMCanvas.tickCount > ticks + 8);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(true, Phone.field(Phone.canvas(), "forceMenu"));
		assertEquals(0, GMCanvas.option);
	}
}
