/*
 * Starts the 160-wide build on a 128x160 screen and checks the warning in the ticker and that
 * every title entry is disabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 28: the 160 version on a narrow screen warns and leaves only Exit. */
public class WrongVersionTest {
	@Test
	public void wrongVersionLeavesOnlyExit() throws Exception {
		Phone.startSized(128, 160, "MIDlet-For-ScreenSize: 160");
		Phone.waitTitle();
		assertEquals(128, GMCanvas.VIS_WIDTH);
		assertTrue(Standard.tickerBuf.toString().indexOf("wrong version") >= 0);
		// All five entries are off, so the cursor rests on entry 5 and DOWN cannot move it.
		for (int i = 0; i < 5; i++)
			assertFalse(GMCanvas.options[i]);
		assertEquals(5, GMCanvas.option);
		Phone.key(Phone.DOWN);
		assertEquals(5, GMCanvas.option);
	}
}
