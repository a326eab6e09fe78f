import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Job 1: the splash, then the title with its ticker and the blinking Demo while locked. */
public class StartTest {
	@Test
	public void startShowsSplashThenTitleWithTickerAndDemo() throws Exception {
		Phone.start("SW-Server: http://localhost:1/");
		Phone.waitFor("a screen", () -> Phone.current() != null);
		assertTrue(Phone.current() instanceof SplashScreen);
		Phone.waitTitle();
		assertTrue(Phone.current() instanceof GMCanvas);
		assertEquals(176, GMCanvas.VIS_WIDTH);
		assertTrue(GMCanvas.imageTitle != null);
		assertEquals("New game", GMCanvas.dict.getString(Dictionary.MENU_1));
		assertEquals("Exit", GMCanvas.dict.getString(Dictionary.MENU_5));
		assertTrue(Standard.tickerBuf.toString().indexOf("Dark Horde") >= 0);
		int x = Standard.tickerX;
		Phone.waitFor("the ticker to scroll", () -> Standard.tickerX < x - 5);
		// locked: the Demo label blinks
		assertTrue(GMCanvas.unlockedCnt > 0);
	}

	@Test
	public void softKeysFoundInTheScanStay() throws Exception {
		Phone.toTitle();
		// a phone whose soft keys are -10 and -11, named only in the scan, and with no key code 0
		Canvas phone = new Canvas() {
			protected void paint(Graphics g) {
			}

			public String getKeyName(int code) {
				if (code == 0)
					throw new IllegalArgumentException();
				return code == -10 ? "SOFT1" : code == -11 ? "SOFT2" : "KEY";
			}
		};
		Standard.LEFT_SOFTKEY1 = Standard.RIGHT_SOFTKEY1 = 0;
		Standard.setSoftKey(phone);
		assertEquals(-10, Standard.LEFT_SOFTKEY1);
		assertEquals(-11, Standard.RIGHT_SOFTKEY1);
	}
}
