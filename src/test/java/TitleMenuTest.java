import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the title menu skips disabled entries; the sound entry switches and is kept. */
public class TitleMenuTest {
	@Test
	public void menuSkipsDisabledEntriesAndTogglesSound() throws Exception {
		Phone.toTitle();
		// no save yet: Continue, Load and Save are off
		assertFalse(GMCanvas.options[0]);
		assertFalse(GMCanvas.options[3]);
		assertEquals(1, GMCanvas.option);
		Phone.key(Phone.UP);
		assertEquals(5, GMCanvas.option);
		Phone.key(Phone.DOWN);
		assertEquals(1, GMCanvas.option);
		Phone.key(Phone.DOWN);
		assertEquals(2, GMCanvas.option);
		Phone.key(Phone.DOWN);
		assertEquals(5, GMCanvas.option);

		Phone.key(Phone.UP);
		boolean before = GameEffects.soundOn;
		Phone.key(Phone.FIRE);
		assertEquals(!before, GameEffects.soundOn);
		assertEquals(!before, Standard.getValue(Standard.GM_SOUND, new StringBuffer("DUNS")));
		assertEquals("Sound: on", GMCanvas.dict.getString(Dictionary.MENU_8));
	}
}
