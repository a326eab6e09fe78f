import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: fire on a monster shows the hit and lowers its HP; dead, it leaves a corpse and its drop. */
public class FightTest {
	@Test
	public void monsterIsKilledAndDropsItsRing() throws Exception {
		Phone.toTitle();
		Phone.newGame();
		Phone.toMonster();
		View view = GMCanvas.view;
		Phone.waitFor("the monster in front", 30, () -> GMCanvas.iLeft == Dictionary.ATTACK);
		int x = GMCanvas.xMap, y = GMCanvas.yMap;
		Phone.key(Phone.UP);
		Phone.assertAt(x, y);
		while (view.monsterHP[0] > 0) {
			Phone.waitFor("the recovery", () -> GMCanvas.iRecovery == 0);
			int hp = view.monsterHP[0];
			Phone.key(Phone.FIRE);
			assertTrue(GMCanvas.iRecovery > 0);
			assertEquals(Math.max(0, hp - GMCanvas.iHit), view.monsterHP[0]);
		}
		assertEquals(0, view.monsterAction[0]);
		assertEquals(x, view.monsterX[0]);
		assertEquals(y - 1, view.monsterY[0]);
		assertEquals(3, view.mapItem[x][y - 1] & 3); // corpse and item
		assertEquals(34, view.itemType[16]);
		assertEquals(x, view.itemX[16]);
		assertEquals(y - 1, view.itemY[16]);
		// the corpse no longer blocks
		Phone.key(Phone.UP);
		Phone.assertAt(x, y - 1);

		// the corpse is still there in the quick-saved game
		Phone.restart();
		Phone.waitTitle();
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the quick-saved game", () -> GMCanvas.gameMode == GMCanvas.GM_PLAY && GMCanvas.view != null);
		assertEquals(2, GMCanvas.view.mapItem[x][y - 1] & 2);
	}
}
