import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: the seven pad types of the pad hall, each with its message. */
public class PadTest {
	private static int cell(int x, int y) {
		return GMCanvas.view.mapOne[x + (y << 5)] & 1;
	}

	private static void step(int message) throws Exception {
		Phone.key(Phone.UP);
		assertEquals(message, GMCanvas.showText);
	}

	@Test
	public void padsOpenDoorsMoveWallsAndSpin() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		Phone.toPadHall();
		Phone.face(GMCanvas.EAST);
		byte[] doors = GMCanvas.view.doorStatus;
		assertEquals(View.DOOR_LOCKED, doors[0]);
		assertEquals(View.DOOR_LOCKED, doors[1]);

		step(0);
		step(3); // type 0 opens door 1
		Phone.waitFor("door 1 open", () -> doors[0] == View.DOOR_OPEN);
		step(0);
		step(3); // type 1 opens door 2 ...
		Phone.waitFor("door 2 open", () -> doors[1] == View.DOOR_OPEN);
		step(3); // ... and locks it again when left
		Phone.waitFor("door 2 locked", () -> doors[1] == View.DOOR_LOCKED);
		assertEquals(0, cell(9, 3));
		step(3); // type 2 moves the wall north of it
		assertEquals(1, cell(9, 3));
		step(0);
		step(3); // type 3 moves its wall while stood on
		assertEquals(1, cell(11, 3));
		step(3);
		assertEquals(0, cell(11, 3));
		step(4); // type 4 spins
		assertEquals(GMCanvas.NORTH, GMCanvas.direction);
		Phone.key(Phone.RIGHT);
		step(0);
		assertEquals(1, cell(15, 3));
		step(3); // type 5 closes its wall
		assertEquals(0, cell(15, 3));
		step(0);
		step(3); // type 6 opens its wall
		assertEquals(1, cell(17, 3));
		Phone.assertAt(17, 4);
		assertEquals("Something moved", GMCanvas.dict.getString(Dictionary.GAME + 3));
	}
}
