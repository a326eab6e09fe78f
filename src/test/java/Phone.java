import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: starts DHMidlet in MicroEmulator without a window, with the MIDlet's
 * classes on the test's own class path, and drives it through the host's key and command events.
 * Record stores are files in a fresh home folder, kept across a restart.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private static String[] lastArgs;
	private static final String[] GAME_CLASSES = { "GMCanvas", "View", "Standard", "SW", "GameEffects", "SWBuy" };
	private static Map<Field, Object> fresh;
	private static MIDlet midlet;

	static {
		// The host's log goes here, not to the test report.
		System.setOut(new PrintStream(output, true));
	}

	/** Attributes are JAD lines, e.g. "SW-Server: http://localhost:8080/". */
	static void start(String... attributes) throws Exception {
		startSized(0, 0, attributes);
	}

	/** With a width above 0, a screen of width x height. */
	static void startSized(int width, int height, String... attributes) throws Exception {
		File home = File.createTempFile("phone", "");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
		if (System.getProperty("microedition.locale") == null)
			System.setProperty("microedition.locale", "en");
		File jad = new File(home, "game.jad");
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Dark Horde, /ic.png, DHMidlet\nMIDlet-Name: Dark Horde\n");
		for (String a : attributes)
			w.write(a + "\n");
		w.close();
		String[] args = { "--resizableDevice", "" + width, "" + height, "--appclassloader", "system",
				"--rms", "file", "--propertiesjad", jad.getPath(), "DHMidlet" };
		boot(width > 0 ? args : Arrays.copyOfRange(args, 3, args.length));
	}

	/** The host closes the game and starts it again, with the same record stores. */
	static void restart() throws Exception {
		boot(lastArgs);
	}

	private static void boot(String[] args) throws Exception {
		if (running())
			stop();
		if (fresh != null) {
			// The game's classes are the test's own: their static fields go back to what a new
			// process has.
			for (Map.Entry<Field, Object> e : fresh.entrySet())
				e.getKey().set(null, copy(e.getValue()));
		}
		lastArgs = args;
		output.reset();
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		if (fresh == null) {
			fresh = new HashMap<Field, Object>();
			for (String name : GAME_CLASSES)
				for (Field f : Class.forName(name).getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						fresh.put(f, copy(f.get(null)));
					}
		}
	}

	private static Object copy(Object o) {
		if (o == null || !o.getClass().isArray())
			return o;
		int n = Array.getLength(o);
		Object a = Array.newInstance(o.getClass().getComponentType(), n);
		for (int i = 0; i < n; i++)
			Array.set(a, i, copy(Array.get(o, i)));
		return a;
	}

	/** The host closes the game (destroyApp, as on the phone's end key). */
	static void stop() throws Exception {
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		MIDletBridge.notifyDestroyed();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() instanceof DHMidlet;
	}

	static GMCanvas canvas() {
		return (GMCanvas) field(midlet, "gmCanvas");
	}

	/** The game's purchase client. */
	static SW sw() {
		return (SW) field(canvas(), "sw");
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses and releases a key, then waits until the game took it and one tick more. */
	static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		waitFor("key " + code + " taken", () -> !(current() instanceof GMCanvas)
				|| GMCanvas.gameActionCurrent == GMCanvas.gameActionCount);
		Thread.sleep(450);
	}

	static void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++)
			key(code);
	}

	/** Waits for the buy screen in the given step, with the game's loop stopped behind it. */
	static SWBuy buyScreen(String what, int status) throws Exception {
		waitFor(what, () -> current() instanceof SWBuy && ((SWBuy) current()).status == status
				&& field(canvas(), "animationThread") == null);
		return (SWBuy) current();
	}

	static void command(Command c) {
		display().commandAction(c, current());
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		waitFor(what, 15, condition);
	}

	static void waitFor(String what, int seconds, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Starts at the title menu, ready for keys. */
	static void toTitle(String... attributes) throws Exception {
		start(attributes);
		waitTitle();
	}

	static void waitTitle() throws Exception {
		waitFor("the title menu", () -> GMCanvas.gameMode == GMCanvas.GM_TITLE2 && GMCanvas.tickCount > 2);
	}

	/** From a menu's New game entry: a new game, its story box closed, in play. */
	static void newGame() throws Exception {
		key(FIRE);
		waitFor("the story box", () -> GMCanvas.gameMode == GMCanvas.GM_PLAY && GMCanvas.storyBuf != null);
		key(FIRE);
		waitFor("play", () -> GMCanvas.storyBuf == null);
	}

	/** From the start, onto the item room's first cell, (4, 12). */
	static void toItemRoom() throws Exception {
		key(UP);
		face(GMCanvas.SOUTH);
		keys(UP, 2);
		assertAt(4, 12);
	}

	/** From the start, picks up the sword, helmet and potion on the item room's first cell. */
	static void pickUpFirstItems() throws Exception {
		toItemRoom();
		key(FIRE);
	}

	/** From the start, up to the west end of the pad hall, (3, 4). */
	static void toPadHall() throws Exception {
		face(GMCanvas.NORTH);
		keys(UP, 6);
		assertAt(3, 4);
	}

	/** From the title: Exit, the buy offer, Yes, Buy for the first country, Yes. */
	static void buyBySms() throws Exception {
		key(UP);
		key(FIRE);
		buyScreen("the buy offer", 3);
		command(SWBuy.yes);
		buyScreen("the countries", 0);
		command(SWBuy.ok);
		command(SWBuy.yes);
	}

	/** From the start, east to (19, 10), where the corridor's door is opened. */
	static void openCorridorDoor() throws Exception {
		keys(UP, 16);
		key(FIRE);
		waitFor("the corridor's door", () -> GMCanvas.view.doorStatus[3] == View.DOOR_OPEN);
	}

	/**
	 * From the start, through the corridor's door and the door north of (21, 10), up into the
	 * passage of the monster that drops the ring, as far as the monster lets.
	 */
	static void toMonster() throws Exception {
		openCorridorDoor();
		keys(UP, 2);
		face(GMCanvas.NORTH);
		key(FIRE);
		waitFor("the passage's door", () -> GMCanvas.view.doorStatus[2] == View.DOOR_OPEN);
		keys(UP, 2);
	}

	/** Turns right until facing direction. */
	static void face(int direction) throws Exception {
		for (int i = 0; i < 4 && GMCanvas.direction != direction; i++)
			key(RIGHT);
	}

	static void assertAt(int x, int y) {
		assertEquals("x", x, GMCanvas.xMap);
		assertEquals("y", y, GMCanvas.yMap);
	}

	/** What the game printed since it started. */
	static String output() {
		return output.toString();
	}
}
