import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import billing.BillingServer;

/** Job 20: the purchase by SMS, against the billing stand-in, which answers unpaid; Exit ends. */
public class PurchaseTest {
	@Test
	public void buyBySmsLeavesTheGameLockedWhileUnpaid() throws Exception {
		HttpServer server = BillingServer.start(0, new BillingServer());
		Phone.toTitle("SW-Server: http://localhost:" + server.getAddress().getPort() + "/");
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.buyScreen("the buy offer", 3);
		Phone.command(SWBuy.yes);
		SWBuy buy = Phone.buyScreen("the countries", 0);
		StringItem price = (StringItem) Phone.field(buy, "pri");
		assertEquals(3, buy.country.size());
		assertEquals("United Kingdom", buy.country.getString(0));
		assertEquals("1.50 GBP", price.getText());

		// Down to the popup, open it, pick the second country; this host tells the form of the
		// choice when the popup is next opened, so it is opened and closed once more.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		assertEquals(1, SW.selectedCountry);
		assertEquals("1.99 EUR", price.getText());

		Phone.command(SWBuy.ok);
		assertEquals(1, buy.status);
		assertEquals("1.99 EUR", price.getText());
		Phone.command(SWBuy.yes);
		Phone.waitFor("the title", () -> GMCanvas.gameMode == GMCanvas.GM_TITLE2);
		assertTrue(Phone.output().indexOf("SMS to 44160: DH 2 " + Phone.sw().licCode) >= 0);
		assertFalse(Phone.sw().unlocked);
		assertTrue(GMCanvas.unlockedCnt > 0);

		// Exit on the countries ends the MIDlet
		assertEquals(5, GMCanvas.option);
		Phone.key(Phone.FIRE);
		Phone.buyScreen("the buy offer", 3);
		Phone.command(SWBuy.yes);
		Phone.buyScreen("the countries", 0);
		Phone.command(SWBuy.exit);
		Phone.waitFor("the MIDlet to end", () -> !Phone.running());
		server.stop(0);
	}
}
