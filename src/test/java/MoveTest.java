import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: steps, turns and side steps; walls and closed doors block. */
public class MoveTest {
	@Test
	public void movesTurnsAndIsBlocked() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		Phone.assertAt(3, 10);
		assertEquals(GMCanvas.EAST, GMCanvas.direction);
		Phone.key(Phone.UP);
		Phone.assertAt(4, 10);
		Phone.key(Phone.DOWN);
		Phone.assertAt(3, 10);
		Phone.key(Phone.LEFT);
		assertEquals(GMCanvas.NORTH, GMCanvas.direction);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		assertEquals(GMCanvas.SOUTH, GMCanvas.direction);
		Phone.key(Phone.LEFT);
		// 1 steps to the left of the facing (north), 3 to the right, 7 and 9 likewise
		Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM1);
		Phone.assertAt(3, 9);
		Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM9);
		Phone.assertAt(3, 10);
		// a wall to the south
		Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM3);
		Phone.assertAt(3, 10);
		// the closed door at (20, 10)
		Phone.keys(Phone.UP, 20);
		Phone.assertAt(19, 10);
	}
}
