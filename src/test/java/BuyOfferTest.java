import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 19 and 22: Exit on the locked title offers the purchase; No, or no server, ends the MIDlet. */
public class BuyOfferTest {
	@Test
	public void exitOffersPurchaseThenEnds() throws Exception {
		Phone.toTitle("SW-Server: http://localhost:1/");
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.buyScreen("the buy offer", 3);
		Phone.command(SWBuy.no);
		Phone.waitFor("the MIDlet to end", () -> !Phone.running());

		// Yes with no server behind the address ends it too.
		Phone.restart();
		Phone.waitTitle();
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.buyScreen("the buy offer", 3);
		Phone.command(SWBuy.yes);
		Phone.waitFor("the MIDlet to end", () -> !Phone.running());
		assertTrue(Phone.sw().errorCode != 0);
		assertFalse(Phone.sw().unlocked);
	}
}
