import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: items on a cell show in the item box and go into free pack slots. */
public class PickUpTest {
	@Test
	public void itemsGoIntoThePack() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		Phone.toItemRoom();
		assertTrue(GMCanvas.showItem);
		assertEquals(Dictionary.PICKUP, GMCanvas.iLeft);
		Phone.key(Phone.FIRE);
		View view = GMCanvas.view;
		assertEquals(9, view.itemType[GMCanvas.invItem[0] - 1]);
		assertEquals(1, view.itemType[GMCanvas.invItem[1] - 1]);
		assertEquals(41, view.itemType[GMCanvas.invItem[2] - 1]);
		assertEquals(0, GMCanvas.invItem[3]);
		assertFalse(GMCanvas.showItem);
		assertEquals(0, view.mapItem[4][12] & 1);
	}
}
