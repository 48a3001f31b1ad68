import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the MIDlet in headless MicroEmulator, in this JVM, and reaches its state by reflection
 * through the MIDlet's own class loader. Record stores are files under user.home (set by the
 * pom), so they outlive a run.
 */
final class Game {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, ZERO = '0';
	static final File STORES = new File(System.getProperty("user.home"), ".microemulator");
	/** What MicroEmulator reports, platformRequest addresses among them. */
	static final List<String> messages = new CopyOnWriteArrayList<String>();

	final MIDlet midlet;
	final ClassLoader loader;

	private Game(MIDlet midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	/** A new run of the MIDlet; without keepData its record stores are wiped first. */
	static synchronized Game start(boolean keepData) throws Exception {
		if (!keepData) {
			delete(STORES);
		}
		if (messages.isEmpty()) {
			Message.addListener((level, title, text, t) -> messages.add(String.valueOf(text)));
			messages.add("started");
		}
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--quiet", "--rms", "file", "--appclasspath", "target/classes", "XConnection" });
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != before && m.getClass().getName().equals("XConnection")) {
				Game game = new Game(m);
				game.await("the canvas", () -> game.canvas() != null);
				return game;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the MIDlet did not start: " + messages);
	}

	/** Whether the host holds a record store of that name, from this run or an earlier one. */
	static boolean stored(String name) {
		File[] suites = STORES.listFiles();
		for (int i = 0; suites != null && i < suites.length; ++i) {
			if (new File(suites[i], name + ".rs").exists()) {
				return true;
			}
		}
		return false;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	Object canvas() throws Exception {
		return field(loader.loadClass("XConnection"), null, "screen");
	}

	/** A field of GameCanvas, static or of the running canvas. */
	Object get(String name) throws Exception {
		return get(canvas(), name);
	}

	int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	/** A field of any object, or a static field when target is a Class. */
	static Object get(Object target, String name) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		return field(type, target, name);
	}

	private static Object field(Class<?> type, Object target, String name) throws Exception {
		Field f = find(type, name);
		return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
	}

	private static Field find(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	void set(String name, Object value) throws Exception {
		set(canvas(), name, value);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Field f = find(type, name);
		f.set(Modifier.isStatic(f.getModifiers()) ? null : target, value);
	}

	/** Calls a method of GameCanvas (static or on the canvas) by name and argument count. */
	Object call(String name, Object... args) throws Exception {
		return call(canvas(), name, args);
	}

	/** Calls a method by name and argument count; a Class target calls a static method. */
	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	Class<?> type(String name) throws Exception {
		return loader.loadClass(name);
	}

	/** Presses and releases each key in turn, as the host sends them. */
	void press(int... codes) {
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		DisplayAccess display = context.getMIDletAccess().getDisplayAccess();
		for (int code : codes) {
			display.keyPressed(code);
			display.keyReleased(code);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Polls until the condition holds; the frame loop runs in real time. */
	void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	boolean inScene(int scene) throws Exception {
		return getInt("sceneId") == scene && !(Boolean) get("transitioning");
	}

	void awaitScene(int scene) throws Exception {
		await("scene " + scene, () -> inScene(scene));
	}

	/** Answers the startup question (fire for music on, right soft for off) and waits for the menu. */
	void toMenu(int answer) throws Exception {
		await("the music question", () -> {
			Object sprite = get("confirmSprite");
			return sprite != null && (Integer) call(sprite, "getState") == 1;
		});
		press(answer);
		awaitScene(4);
		await("the menu at rest", () -> (Integer) call(get("spriteRight"), "getState") == 3);
	}

	/** Moves the main menu to the item, one down key at a time. */
	void select(int item) throws Exception {
		while (getInt("menuIndex") != item) {
			int from = getInt("menuIndex");
			await("the menu at rest", () -> (Integer) call(get("spriteRight"), "getState") == 3);
			press(DOWN);
			await("the menu to move", () -> getInt("menuIndex") != from);
		}
		await("the menu at rest", () -> (Integer) call(get("spriteRight"), "getState") == 3);
	}

	/** From the start of a run, opens the game of main menu item 0 (endless) or 1 (challenge). */
	void startGame(int item, int answer) throws Exception {
		toMenu(answer);
		select(item);
		press(FIRE);
		awaitScene(10);
		await("the first piece", () -> get("pieceCells") != null);
	}

	/** The board cell at row, col (a ToolSlot). */
	Object cell(int row, int col) throws Exception {
		return ((Object[][]) get("board"))[row][col];
	}

	int type(int row, int col) throws Exception {
		return (Integer) get(cell(row, col), "type");
	}

	/** Pauses the frame loop's scene work, so the test can change the board between frames. */
	void hold(boolean held) throws Exception {
		set("paused", held);
		Thread.sleep(120);
	}

	/** Gives the falling piece's four cells these types, row by row. */
	void piece(int a, int b, int c, int d) throws Exception {
		Object[][] cells = (Object[][]) get("pieceCells");
		int[] types = { a, b, c, d };
		for (int i = 0; i < 4; ++i) {
			call(cells[i / 2][i % 2], "setSubtype", 0);
			call(cells[i / 2][i % 2], "setType", types[i]);
		}
	}

	/**
	 * Ends the frame loop through the game's own exit path and puts the canvas back, so the test
	 * alone drives the game from here, one call at a time.
	 */
	void freeze() throws Exception {
		Object canvas = canvas();
		set("exitRequested", true);
		await("the frame loop to end", this::ended);
		set(type("XConnection"), "screen", canvas);
	}

	/** Key bits as pressed on this frame, for a frozen game. */
	void keys(int bits) throws Exception {
		set("keysPressed", bits);
		set("keysHeld", bits);
	}

	/** A new ObjectList of the game's own holding the items. */
	Object list(Object... items) throws Exception {
		Object list = type("ObjectList").getDeclaredConstructor().newInstance();
		for (Object item : items) {
			call(list, "add", item);
		}
		return list;
	}

	boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Ends the run through the game's own exit path, which stops its thread. */
	void stop() throws Exception {
		if (!ended()) {
			set("exitRequested", true);
			await("the MIDlet to end", this::ended);
		}
	}
}
