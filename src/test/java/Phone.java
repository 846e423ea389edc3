/*
 * Starts GTSMIDlet headless in MicroEmulator and gives tests key presses, painted frames, polling,
 * and reflective access to private members. press hands a key to a canvas, then waits for the
 * canvas's loop to take it. waitFor does all waiting on conditions, with a 15-second limit.
 * GTSMIDlet.map is the battle canvas the helpers start from.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** GTSMIDlet started in MicroEmulator as the host starts it, and its keys pressed */
final class Phone {

	/**
	 * The key codes BattleCanvas's loop checks to open the board for viewing (-6) or submitting
	 * (-7).
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	/**
	 * Unlike Runnable, a condition may throw, so lambdas can call get.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	static void start(String jad) throws Exception {
		// Record stores kept in memory, MIDlet classes from the test's own loader so statics such
		// as GTSMIDlet.map are the ones the test reads, and a 240 by 320 screen.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad,
				"--resizableDevice", "240", "320", "GTSMIDlet" });
		waitFor(() -> GTSMIDlet.map != null && current() == GTSMIDlet.map);
	}

	/** destroyApp, then the host starts the MIDlet again, with the same record stores */
	static void restart() throws Exception {
		GTSMIDlet old = GTSMIDlet.instance;
		old.destroyApp(true);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor(() -> GTSMIDlet.instance != old && current() == GTSMIDlet.map);
	}

	static Displayable current() {
		return Display.getDisplay(GTSMIDlet.instance).getCurrent();
	}

	static BattleCanvas battle() {
		return GTSMIDlet.map;
	}

	/** A key pressed on the canvas, and the canvas's loop given the tick that takes it */
	static void press(Canvas canvas, int keyCode) throws Exception {
		if (canvas instanceof BattleCanvas) {
			((BattleCanvas) canvas).keyPressed(keyCode);
		} else {
			((ScoreBoardCanvas) canvas).keyPressed(keyCode);
		}
		// The loop zeroes keyCode when it takes the key; the 150 ms sleep outlasts the rest of
		// that tick, whose own sleep is 100 ms.
		waitFor(() -> ((Integer) get(canvas, "keyCode")).intValue() == 0);
		Thread.sleep(150);
	}

	static void pressAction(Canvas canvas, int gameAction, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(canvas, canvas.getKeyCode(gameAction));
		}
	}

	/** A frame painted on the host's event thread, between its own paints */
	static Image frame(final BattleCanvas canvas) throws Exception {
		final Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
		final Throwable[] thrown = new Throwable[1];
		final boolean[] done = new boolean[1];
		// paint runs on the event thread, between the host's paints; anything it throws is passed
		// back and rethrown on the test thread as an AssertionError.
		Display.getDisplay(GTSMIDlet.instance).callSerially(() -> {
			try {
				canvas.paint(frame.getGraphics());
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done[0] = true;
		});
		waitFor(() -> done[0]);
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
		return frame;
	}

	static int pixel(Image frame, int x, int y) {
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB; the mask drops alpha to match the 0xRRGGBB constants.
		return rgb[0] & 0xFFFFFF;
	}

	static void waitFor(Condition condition) throws Exception {
		// Polls every 20 ms for up to 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static Object get(Object object, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, not its superclasses.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void set(Object object, String name, Object value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	/** A private method called with the given arguments, all of them strings */
	static Object call(Object object, String name, String... arguments) throws Exception {
		Class[] types = new Class[arguments.length];
		java.util.Arrays.fill(types, String.class);
		// Only methods whose parameters are all String match. A throw inside arrives wrapped in
		// InvocationTargetException.
		Method method = object.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(object, (Object[]) arguments);
	}
}
