import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: the inventory's cursor, selection, swap, equip, potion and drops. */
public class InventoryTest {
	@Test
	public void selectSwapEquipDrinkAndDrop() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		Phone.pickUpFirstItems(); // sword, helmet, potion in slots 0..2
		byte[] inv = GMCanvas.invItem;
		byte sword = inv[0], helmet = inv[1];
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(GMCanvas.GM_INV, GMCanvas.gameMode);
		assertEquals(0, GMCanvas.itemCurrent);
		Phone.key(Phone.UP);
		assertEquals(6, GMCanvas.itemCurrent);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.LEFT);
		assertEquals(9, GMCanvas.itemCurrent);
		Phone.key(Phone.RIGHT);
		assertEquals(0, GMCanvas.itemCurrent);

		// the sword goes to the hand: Att up, Dex down
		Phone.key(Phone.FIRE);
		assertEquals(Dictionary.USE, GMCanvas.iLeft);
		Phone.key(Phone.FIRE);
		assertEquals(sword, inv[12]);
		assertEquals(0, inv[0]);
		assertEquals(10, GMCanvas.iAtt);
		assertEquals(12, GMCanvas.iDex);

		// the helmet moves to slot 3
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		assertEquals(Dictionary.MOVE, GMCanvas.iLeft);
		Phone.key(Phone.FIRE);
		assertEquals(helmet, inv[3]);
		assertEquals(0, inv[1]);

		// the potion is drunk
		Phone.key(Phone.LEFT);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		assertEquals(42, GMCanvas.HP);
		assertEquals(0, inv[2]);

		// the helmet is dropped with the right soft key
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertEquals(Dictionary.DROP, GMCanvas.iRight);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, inv[3]);
		assertEquals(4, GMCanvas.view.itemX[helmet - 1]);
		assertEquals(1, GMCanvas.view.mapItem[4][12] & 1);

		// the sword, used again from the hand, goes to the drop square: Att and Dex come back
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.DOWN);
		assertEquals(12, GMCanvas.itemCurrent);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		assertEquals(0, inv[12]);
		assertEquals(6, GMCanvas.iAtt);
		assertEquals(10, GMCanvas.iDex);
		assertEquals(4, GMCanvas.view.itemX[sword - 1]);

		// picked up again, the sword is selected in the pack and dropped on the drop square
		Phone.keys(Phone.SOFT_RIGHT, 2);
		Phone.key(Phone.FIRE);
		assertEquals(sword, inv[0]);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.LEFT);
		assertEquals(9, GMCanvas.itemCurrent);
		Phone.key(Phone.FIRE);
		assertEquals(0, inv[0]);
		assertEquals(4, GMCanvas.view.itemX[sword - 1]);
	}
}
