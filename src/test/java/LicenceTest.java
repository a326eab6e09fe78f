import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import billing.BillingServer;

/**
 * Job 21: a payment left pending asks for validation at the next start; only the server's yes
 * unlocks, and the unlock is kept.
 */
public class LicenceTest {
	/** Test-only billing server whose payments are all made. */
	static class PaidServer extends BillingServer {
		protected String paid(String code) {
			return "1";
		}
	}

	@Test
	public void pendingPaymentIsValidatedAtNextStart() throws Exception {
		HttpServer server = BillingServer.start(0, new BillingServer());
		int port = server.getAddress().getPort();
		Phone.toTitle("SW-Server: http://localhost:" + port + "/");
		Phone.buyBySms();
		Phone.waitFor("the title", () -> GMCanvas.gameMode == GMCanvas.GM_TITLE2);
		int code = Phone.sw().licCode;

		// unpaid: the request comes back at the next start, and No leaves the game locked
		Phone.restart();
		Phone.buyScreen("the licence request", 2);
		assertEquals(code, Phone.sw().licCode);
		Phone.command(SWBuy.no);
		Phone.waitTitle();
		assertFalse(Phone.sw().unlocked);

		server.stop(0);
		server = BillingServer.start(port, new PaidServer());
		Phone.restart();
		Phone.buyScreen("the licence request", 2);
		Phone.command(SWBuy.yes);
		Phone.waitFor("the validation", () -> Phone.sw().unlocked);
		Phone.waitTitle();

		Phone.restart();
		Phone.waitTitle();
		assertTrue(Phone.sw().unlocked);
		assertFalse(Phone.sw().paymentPending);
		// unlocked: Exit ends without the buy offer
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", () -> !Phone.running());
		server.stop(0);
	}
}
