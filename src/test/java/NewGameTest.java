import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a new game shows level 1's story, which scrolls and closes, then the 3D view. */
public class NewGameTest {
	@Test
	public void storyScrollsAndClosesIntoTheView() throws Exception {
		Phone.toTitle();
		Phone.key(Phone.FIRE);
		Phone.waitFor("the story box", () -> GMCanvas.gameMode == GMCanvas.GM_PLAY && GMCanvas.storyBuf != null);
		assertTrue(GMCanvas.storyBuf.toString().startsWith("The Dark Horde has broken out"));
		assertTrue(Standard.totLines > Standard.showLines);
		Phone.key(Phone.DOWN);
		assertEquals(1, Standard.strtLine);
		Phone.key(Phone.UP);
		assertEquals(0, Standard.strtLine);
		Phone.key(Phone.FIRE);
		Phone.waitFor("play", () -> GMCanvas.storyBuf == null);
		Phone.assertAt(3, 10);
		assertEquals(32, GMCanvas.HP);
		assertEquals(Dictionary.INV, GMCanvas.iRight);
		// the view is drawn: its walls are in the view's pixels
		View view = GMCanvas.view;
		int wall = view.color[0][view.gfx[1][0]];
		Phone.waitFor("walls in the view", () -> {
			for (int pixel : view.view)
				if ((pixel & 0xffffff) == wall)
					return true;
			return false;
		});
	}
}
