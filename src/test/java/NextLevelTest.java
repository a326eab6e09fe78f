import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import billing.BillingServer;

/** Job 18: the unlocked game goes on through the five levels, carrying the inventory, then the title. */
public class NextLevelTest {
	private static final String[] STORIES = { "", "", "The stair leads down", "Deeper still", "The mines flood",
			"The last hall" };

	/** Each level's file and block sets its start and its monsters' attack. */
	private static void level(int level, int startX, int monsterAttack, int steps) throws Exception {
		Phone.waitFor("level " + level, () -> GMCanvas.gameLevel == level && GMCanvas.gameMode == GMCanvas.GM_PLAY
				&& GMCanvas.storyBuf != null);
		assertTrue(GMCanvas.storyBuf.toString().startsWith(STORIES[level]));
		Phone.key(Phone.FIRE);
		Phone.assertAt(startX, 10);
		assertEquals(monsterAttack, GMCanvas.view.monAttack);
		assertEquals(9, GMCanvas.view.itemType[GMCanvas.invItem[0] - 1]);
		assertEquals(41, GMCanvas.view.itemType[GMCanvas.invItem[2] - 1]);
		Phone.keys(Phone.UP, steps);
	}

	@Test
	public void levelsFollowWithTheInventory() throws Exception {
		HttpServer server = BillingServer.start(0, new LicenceTest.PaidServer());
		Phone.toTitle("SW-Server: http://localhost:" + server.getAddress().getPort() + "/");
		Phone.buyBySms();
		Phone.waitFor("the unlock", () -> Phone.sw().unlocked);
		Phone.waitTitle();
		Phone.key(Phone.DOWN);
		assertEquals(1, GMCanvas.option);

		Phone.newGame();
		Phone.pickUpFirstItems();
		Phone.face(GMCanvas.NORTH);
		Phone.keys(Phone.UP, 2);
		Phone.face(GMCanvas.EAST);
		Phone.keys(Phone.UP, 15);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the corridor's door", () -> GMCanvas.view.doorStatus[3] == View.DOOR_OPEN);
		Phone.keys(Phone.UP, 9); // past (23, 10), to the exit
		level(2, 27, 15, 1); // 1.a, other block
		level(3, 26, 16, 2); // 2.a
		level(4, 27, 16, 1); // 2.a, other block
		level(5, 26, 17, 2); // 3.a
		Phone.waitTitle();
		assertTrue(Phone.sw().unlocked);
		server.stop(0);
	}
}
