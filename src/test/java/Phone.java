import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator without a window, once per test JVM, and plays it as the phone does.
public class Phone {
	/**
	 * These are set once by start and shared by every test in the JVM.
	 */
	static GameMIDlet midlet;
	static TitleScreen title;
	static RaceScreen race;
	private static int clock;

	static void start() throws Exception {
		// The emulator is started only once; later calls return at once.
		if (midlet != null) return;
		Thread host = new Thread() {
			public void run() {
				// Headless.main blocks, so it runs on a daemon thread that won't keep the JVM
				// alive.
				Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
			}
		};
		host.setDaemon(true);
		host.start();
		// Waits up to 10 s for the emulator to create the MIDlet.
		for (int i = 0; i < 1000 && !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet); i++) Thread.sleep(10);
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		title = (TitleScreen) get(midlet, "title");
		race = (RaceScreen) get(midlet, "race");
		waitFor(title);
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Polls up to 5 s and returns false rather than throwing.
	 */
	static boolean waitFor(Displayable d) throws Exception {
		for (int i = 0; i < 500 && current() != d; i++) Thread.sleep(10);
		return current() == d;
	}

	// a command chosen on the screen on show, given to its listener
	static void give(Command c) {
		// TitleScreen is the listener for both screens.
		title.commandAction(c, current());
	}

	static Vector labels(Displayable d) throws Exception {
		// getCommands is reached by reflection with access checks turned off.
		Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d, new Object[0]);
		Vector labels = new Vector();
		for (int i = 0; i < commands.size(); i++) labels.addElement(((Command) commands.elementAt(i)).getLabel());
		return labels;
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static int getInt(Object o, String name) throws Exception {
		return field(o, name).getInt(o);
	}

	static void set(Object o, String name, int value) throws Exception {
		field(o, name).setInt(o, value);
	}

	private static Field field(Object o, String name) throws Exception {
		// Walks up the superclasses so inherited fields are found; the last NoSuchFieldException
		// is rethrown once there is no superclass.
		for (Class c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException ex) {
				if (c.getSuperclass() == null) throw ex;
			}
		}
	}

	// Nuova gara from the title; once the race shows the difficulty menu the MIDlet's loop is paused
	// and the test drives the race itself
	static RaceScreen startRace() throws Exception {
		give(GameCanvas.cmdStart);
		waitFor(race);
		for (int i = 0; i < 1000 && getInt(race, "initPhase") < 3; i++) Thread.sleep(10);
		// Pausing stops the MIDlet's loop so only drive calls update; the sleep lets the loop stop
		// before the clock is read.
		midlet.pauseApp();
		Thread.sleep(100);
		// The test clock continues from the race's last tick, so each update sees a 40 ms step.
		clock = getInt(race, "lastTickTime");
		return race;
	}

	// one frame of 40 ms
	static void drive(RaceScreen r, int frames) {
		for (int i = 0; i < frames; i++) {
			clock += 40;
			r.update(40, clock);
		}
	}

	static void key(RaceScreen r, int keyCode) {
		r.keyPressed(keyCode);
		drive(r, 1);
		r.keyReleased(keyCode);
	}

	// from the difficulty menu through the start lights to driving; gives the most lights lit
	static int toDriving(RaceScreen r, boolean hard) throws Exception {
		if (hard) key(r, Canvas.KEY_NUM8);
		key(r, Canvas.KEY_NUM5);
		int lights = 0;
		// Up to 500 frames, 20 s, to reach raceState 3.
		for (int i = 0; i < 500 && getInt(r, "raceState") != 3; i++) {
			drive(r, 1);
			lights = Math.max(lights, getInt(r, "startLightCount"));
		}
		return lights;
	}
}
