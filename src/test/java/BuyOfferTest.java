import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Jobs 19 and 22: Exit on the locked title offers the purchase; No, or no server, ends the MIDlet.
 * A phone without the messaging API gets the web address and Back instead.
 */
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

	@Test
	public void withoutMessagingTheOfferGivesTheAddress() throws Exception {
		// The game's classes and resources without stubs/, beside the host and the tests.
		Path classes = new File(SW.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
		Path game = Files.createTempDirectory("game");
		for (Path p : (Iterable<Path>) Files.walk(classes)::iterator) {
			String name = classes.relativize(p).toString();
			if (Files.isRegularFile(p) && !name.matches("(javax|org|billing)\\b.*")) {
				Files.createDirectories(game.resolve(name).getParent());
				Files.copy(p, game.resolve(name));
			}
		}
		String path = System.getProperty("java.class.path").replace(classes.toString(), game.toString());
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", path,
				"BuyOfferTest").inheritIO().start();
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, child.exitValue());
	}

	/** In the child JVM: the title's Exit shows the web address with Back, and Back ends the MIDlet. */
	public static void main(String[] args) {
		try {
			Phone.toTitle("SW-Server: http://localhost:1/");
			Phone.key(Phone.UP);
			Phone.key(Phone.FIRE);
			SWBuy buy = Phone.buyScreen("the buy offer", 3);
			assertEquals("\nSee www.studio.example for purchase details.", ((StringItem) Phone.field(buy, "detail")).getText());
			Phone.command(SWBuy.back);
			Phone.waitFor("the MIDlet to end", () -> !Phone.running());
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
