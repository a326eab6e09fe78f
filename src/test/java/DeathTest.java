import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: HP below 0 brings the death screen, game over, and the buy offer of the locked game. */
public class DeathTest {
	@Test
	public void deathLeadsToTheBuyOfferThenTitle() throws Exception {
		Phone.toTitle("SW-Server: http://localhost:1/");
		Phone.newGame();
		Phone.toMonster();
		Phone.waitFor("death", 120, () -> GMCanvas.gameMode == 7);
		assertEquals(0, GMCanvas.HP);
		Phone.waitFor("the death screen", () -> GMCanvas.tickCount > 20);
		Phone.display().keyPressed(Phone.FIRE);
		Phone.buyScreen("the buy offer", 3);
		Phone.command(SWBuy.no);
		Phone.waitTitle();
		assertEquals(false, GMCanvas.options[0]);
	}
}
