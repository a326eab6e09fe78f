/*
 * Drives play on the first level through three fixtures: the inscription, read with FIRE; two
 * crystal sockets that unlock the coded door; and two levers. The walk helper moves between them,
 * and position asserts check the route. Door states are read from the view's doorStatus array, and
 * the levers from its mapOne array.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the inscription, the crystal sockets of the coded door, and the two levers. */
public class SpecialTest {
	/**
	 * Turns first and then presses UP steps times, so each press counts as one step in that
	 * direction.
	 */
	private static void walk(int direction, int steps) throws Exception {
		Phone.face(direction);
		Phone.keys(Phone.UP, steps);
	}

	@Test
	public void socketsLeversAndInscription() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		View view = GMCanvas.view;
		walk(GMCanvas.EAST, 1);
		Phone.face(GMCanvas.NORTH);
		Phone.key(Phone.FIRE);
		assertEquals(5, GMCanvas.showText);

		walk(GMCanvas.SOUTH, 2);
		walk(GMCanvas.EAST, 2);
		Phone.key(Phone.FIRE);
		// invItem holds 1-based indexes into itemType, hence the - 1. Type 50 is the crystal, the
		// same item that comes back out later.
		assertEquals(50, view.itemType[GMCanvas.invItem[1] - 1]);
		walk(GMCanvas.WEST, 2);
		walk(GMCanvas.NORTH, 2);
		walk(GMCanvas.EAST, 8);
		walk(GMCanvas.SOUTH, 2);
		walk(GMCanvas.WEST, 1);
		Phone.assertAt(11, 12);
		Phone.face(GMCanvas.NORTH);
		assertEquals(Dictionary.INSERT, GMCanvas.iLeft);
		Phone.key(Phone.FIRE);
		// With the crystal set in socket 1, its specType becomes 2 and the first pack slot
		// empties. The door stays locked until the second socket is filled.
		assertEquals(2, view.specType[1]);
		assertEquals(0, GMCanvas.invItem[0]);
		byte[] doors = view.doorStatus;
		assertEquals(View.DOOR_LOCKED, doors[5]);
		walk(GMCanvas.EAST, 2);
		Phone.face(GMCanvas.NORTH);
		Phone.key(Phone.FIRE);
		assertEquals(3, view.specType[2]);
		// The door opens over later ticks, so the test waits rather than asserting at once.
		Phone.waitFor("the coded door to open", () -> doors[5] == View.DOOR_OPEN);
		// the crystal comes back out
		assertEquals(Dictionary.REMOVE, GMCanvas.iLeft);
		Phone.key(Phone.FIRE);
		assertEquals(1, view.specType[2]);
		assertEquals(50, view.itemType[GMCanvas.invItem[0] - 1]);

		walk(GMCanvas.WEST, 1);
		walk(GMCanvas.NORTH, 2);
		walk(GMCanvas.EAST, 5);
		walk(GMCanvas.SOUTH, 2);
		walk(GMCanvas.WEST, 1);
		Phone.assertAt(16, 12);
		Phone.face(GMCanvas.NORTH);
		assertEquals(View.DOOR_LOCKED, doors[6]);
		Phone.key(Phone.FIRE);
		assertEquals(3, GMCanvas.showText);
		Phone.waitFor("the lever's door to open", () -> doors[6] == View.DOOR_OPEN);
		walk(GMCanvas.EAST, 2);
		Phone.face(GMCanvas.NORTH);
		// Index 16 + (15 << 5) = 16 + 480 = 496. Bit 0 there is 0 before FIRE on the second lever
		// and 1 after.
		assertEquals(0, view.mapOne[16 + (15 << 5)] & 1);
		Phone.key(Phone.FIRE);
		assertEquals(1, view.mapOne[16 + (15 << 5)] & 1);
	}
}
