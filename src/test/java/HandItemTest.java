import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: a scroll in the hand slot is used up by fire: 65 heals, 66..71 start a timed effect. */
public class HandItemTest {
	/** Moves the item one key away from the first pack slot to the hand, then fires. */
	private static void toHandAndUse(int key) throws Exception {
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(key);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		assertTrue(GMCanvas.invItem[12] != 0);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(GMCanvas.GM_PLAY, GMCanvas.gameMode);
		Phone.key(Phone.FIRE);
		assertEquals(0, GMCanvas.invItem[12]);
	}

	@Test
	public void scrollsAreUsedFromTheHand() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		Phone.toItemRoom();
		Phone.keys(Phone.UP, 2);
		Phone.key(Phone.FIRE); // scroll 67 at (4, 14)
		Phone.face(GMCanvas.WEST);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE); // 66
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE); // 65
		Phone.assertAt(2, 14);
		View view = GMCanvas.view;
		assertEquals(65, view.itemType[GMCanvas.invItem[2] - 1]);

		toHandAndUse(Phone.DOWN);
		assertEquals(62, GMCanvas.HP);

		toHandAndUse(Phone.RIGHT);
		assertTrue(view.scrolls[2] > 100);
		Phone.waitFor("the effect to run down", () -> view.scrolls[2] < 90);
	}
}
