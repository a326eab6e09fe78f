import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: a monster comes for the player and hits; the damage shows on the side it came from. */
public class MonsterTest {
	@Test
	public void monsterChasesAndHits() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		Phone.toMonster();
		Phone.face(GMCanvas.EAST);
		View view = GMCanvas.view;
		int before = GMCanvas.HP;
		Phone.waitFor("a hit", 60, () -> GMCanvas.HP < before && GMCanvas.showBlood[GMCanvas.WEST][GMCanvas.COUNT] > 0);
		// it came from the north, the player's left
		assertEquals(before - GMCanvas.HP, GMCanvas.showBlood[GMCanvas.WEST][GMCanvas.BLOOD]);
		assertEquals(GMCanvas.xMap, view.monsterX[0]);
		assertEquals(GMCanvas.yMap - 1, view.monsterY[0]);
		assertTrue(view.monsterY[0] != 6);
	}
}
