import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 5: a door swings open and shut over ticks; a locked door says so. */
public class DoorTest {
	@Test
	public void doorOpensClosesAndLockedDoorSaysSo() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		Phone.keys(Phone.UP, 16);
		Phone.assertAt(19, 10);
		View view = GMCanvas.view;
		int door = view.mapDoors[20][10] - 1;
		assertEquals(View.DOOR_CLOSED, view.doorStatus[door]);
		assertEquals(Dictionary.OPEN, GMCanvas.iLeft);

		// the left soft key acts as fire; the door swings through its steps
		List<Integer> seen = new ArrayList<Integer>();
		Phone.display().keyPressed(Phone.SOFT_LEFT);
		Phone.waitFor("the door to open", () -> {
			if (!seen.contains((int) view.doorStatus[door]))
				seen.add((int) view.doorStatus[door]);
			return view.doorStatus[door] == View.DOOR_OPEN;
		});
		assertTrue("steps seen: " + seen, seen.size() >= 4);
		Phone.waitFor("the Close label", () -> GMCanvas.iLeft == Dictionary.CLOSE);
		Phone.key(Phone.UP);
		Phone.assertAt(20, 10);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the door to close", () -> view.doorStatus[door] == View.DOOR_CLOSED);

		// the coded door south of the socket room is locked
		Phone.keys(Phone.DOWN, 7);
		Phone.assertAt(12, 10);
		Phone.face(GMCanvas.SOUTH);
		Phone.keys(Phone.UP, 4);
		Phone.assertAt(12, 14);
		Phone.key(Phone.FIRE);
		assertEquals(1, GMCanvas.showText);
		assertEquals("The door is locked", GMCanvas.dict.getString(Dictionary.GAME + GMCanvas.showText));
		assertEquals(View.DOOR_LOCKED, view.doorStatus[view.mapDoors[12][15] - 1]);
	}
}
