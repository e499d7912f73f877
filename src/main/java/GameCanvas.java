/*
 * Base canvas for the game's screens, driven by an outside loop that calls tick over and over.
 * Each tick measures the wall time since the previous tick, feeds it into a five-slot running
 * average, and calls update with that average and the running total. It then repaints
 * synchronously, but only when this canvas is on display. load reads the shared settings record
 * and builds the static menu commands once; setMidlet must come first because the command labels
 * come from the MIDlet's strings. start, pause, resume and stop flip flags and reset the clock,
 * and paint routes drawing through render.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements CommandListener {
	private boolean paused;
	private Image offscreen;
        protected GameMIDlet midlet;
        boolean started;
	/**
	 * Five slots; each is read every fifth frame and then holds the frame times added since, so a
	 * read gives the mean of a five-frame window.
	 */
	private int[] times;
	private int avgTime;
	private int timeIdx;
	private int frameTime;
	/**
	 * Cap in milliseconds for one frame, so a 2000 ms stall counts as 500.
	 */
	private int maxTick;
	private int totalTime;
        static Command cmdStart;
	static Command cmdContinue;
	static Command cmdHelp;
	static Command cmdAbout;
	static Command cmdExit;
	static Command cmdBack;
	static Command cmdSoundOff;
	static Command cmdSoundOn;
	static Command cmdScores;
	static Command cmdOk;
        /**
         * Shared settings, persisted as record 1 of the AppData store; index 1 is the sound flag,
         * where 1 means on.
         */
        static byte[] settings = {1, 1, 1};
	byte soundState;
	static boolean hasSave = false;
        private long startTime;

	public GameCanvas() {
		paused = true;
		started = false;
		times = new int[5];
		avgTime = 20;
		frameTime = 20;
		maxTick = 500;
		totalTime = 0;
		// Only needed when the platform does not double buffer; paint draws into it and copies it
		// out in one step.
		if (!isDoubleBuffered())
			offscreen = Image.createImage(getWidth(), getHeight());
	}

	public void setMidlet(GameMIDlet m) {
		midlet = m;
	}

	public void load(Object data) throws Exception {
		// commands and settings are shared by all screens and created once
		if (cmdStart == null) {
			try {
				RecordStore rms = RecordStore.openRecordStore("AppData", true);
				try {
					// An empty store gets the defaults, which become record 1, so saveSettings can
					// later overwrite that record by id.
					if (rms.getNumRecords() == 0)
						rms.addRecord(settings, 0, settings.length);
					else
						settings = rms.getRecord(1);
				} finally {
					rms.closeRecordStore();
				}
				rms = null;
			} catch (Exception ex) { ex.printStackTrace(); }
			// If the store cannot be opened or read, the error is printed and the default settings
			// stay in effect.
			Sound.setEnabled(settings[1] == 1);
			soundState = settings[1];
                	// Labels are looked up by index in the MIDlet's string table; the sound
                	// entries join string 14 with 12 or 13.
                	cmdOk = new Command(midlet.getString(4), Command.OK, 1);
			cmdBack = new Command(midlet.getString(5), Command.BACK, 2);
			cmdStart = new Command(midlet.getString(10), Command.SCREEN, 2);
			cmdContinue = new Command(midlet.getString(0), Command.SCREEN, 1);
			cmdHelp = new Command(midlet.getString(1), Command.SCREEN, 3);
                	cmdScores = new Command(midlet.getString(2), Command.SCREEN, 4);
                	cmdSoundOff = new Command(midlet.getString(14) + midlet.getString(12), Command.SCREEN, 5);
                	cmdSoundOn = new Command(midlet.getString(14) + midlet.getString(13), Command.SCREEN, 5);
			cmdAbout = new Command(midlet.getString(11), Command.SCREEN, 7);
                	cmdExit = new Command(midlet.getString(3), Command.EXIT, 8);
		}
		addCommand(cmdStart);
		addCommand(cmdHelp);
		addCommand(cmdScores);
		if (settings[1] == 1) addCommand(cmdSoundOff);
		else addCommand(cmdSoundOn);
		soundState = settings[1];
		if (cmdAbout != null)
			addCommand(cmdAbout);
		addCommand(cmdExit);
	}

	public void render(Graphics g) {
	}

        public void onKeyDown(int keyCode, int action) {
	}

        public void onKeyUp(int keyCode, int action) {
	}

        public void onKeyRepeat(int keyCode, int action) {
	}

	public void start() {
		refreshCommands();
		started = true;
		paused = false;
		resetFrames();
		startTime = System.currentTimeMillis();
	}

	/**
	 * Primes the slots so that early averages start near frameTime rather than zero: with
	 * frameTime 20, the inner loop adds 20 to slot k once for every i >= k, giving 100, 80, 60,
	 * 40, 20.
	 */
	private void resetFrames() {
		totalTime = 0;
		timeIdx = 0;
		for (int i = 0; i < times.length; i++) times[i] = 0;
		for (int i = times.length - 1; i >= 0; i--)
			for (int k = i; k >= 0; k--)
				times[k] += frameTime;
		avgTime = frameTime;
	}

	// keeps a running average of the frame time over the last frames
	private void recordFrame(int time) {
		if (time > maxTick)
			time = maxTick;
		totalTime += time;
		for (int i = 0; i < times.length; i++)
			times[i] += time;
		// After five steady 30 ms frames, the slot being read holds 150, so the average is 30.
		int t = times[timeIdx] / times.length;
		// Keeps the remainder lost by the division so it carries into that slot's next window; a
		// sum of 153 leaves 3.
		times[timeIdx] %= times.length;
		timeIdx = (timeIdx + 1) % times.length;
		avgTime = t;
	}

        public void pause() {
                if (paused) return;
                paused = true;
        }

        public void resume() {
                if (!paused) return;
                paused = false;
		refreshCommands();
                // Restarting the clock keeps the time spent paused from being recorded as one long
                // frame.
                startTime = System.currentTimeMillis();
        }

	public void stop() {
		started = false;
                paused = false;
	}

        public void release() {
        }

	public void saveSettings() {
		try {
			// Opened without creation, so load must already have created the store and record 1;
			// failures are printed and ignored.
			RecordStore rms = RecordStore.openRecordStore("AppData", false);
			try {
				rms.setRecord(1, settings, 0, settings.length);
			} finally {
				rms.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

        public void update(int elapsedTime, int totalTime) {
        }

	public boolean isPaused() {
		return paused;
	}

	public boolean isFinished() {
		return true;
	}

	public void paint(Graphics g) {
		if (started) {
			if (offscreen != null) {
				Graphics gw = offscreen.getGraphics();
				render(gw);
				g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			else
				render(g);
		}
		else {
			if (Display.getDisplay(midlet).isColor())
				g.setColor(0, 0, 0);
			else
				g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

        protected void keyPressed(int keyCode) {
                onKeyDown(keyCode, getGameAction(keyCode));
        }

        protected void keyReleased(int keyCode) {
                onKeyUp(keyCode, getGameAction(keyCode));
        }

        protected void keyRepeated(int keyCode) {
                onKeyRepeat(keyCode, getGameAction(keyCode));
        }

	public void hideNotify() {
		if (started && isPaused() == false)
			pause();
	}

	public void showNotify() {
		if (started && isPaused())
			resume();
	}

        public void tick() {
                try {
                        if (!isPaused()) {
                                long time = System.currentTimeMillis();
                                recordFrame((int)(time - startTime));
                                startTime = time;
				update(avgTime, totalTime);
				// Repaints only while this canvas is shown; serviceRepaints makes paint finish
				// before tick returns.
				if (Display.getDisplay(midlet).getCurrent() == this) {
                                	repaint();
					serviceRepaints();
				}
                        }
                        Thread.yield();
                }
                catch (Exception e) {
			e.printStackTrace();
                }
        }

	void refreshCommands() {
		// The sound command is swapped only if the setting changed since this canvas last showed
		// it, e.g. after another screen toggled sound.
		if (soundState != settings[1]) {
			if (soundState == 1) removeCommand(cmdSoundOff);
			else removeCommand(cmdSoundOn);
			if (settings[1] == 1) addCommand(cmdSoundOff);
			else addCommand(cmdSoundOn);
			soundState = settings[1];
		}
		// Removing it first means Continue is present exactly when hasSave is true.
		removeCommand(cmdContinue);
		if (hasSave) addCommand(cmdContinue);
	}

	public static void setHasSave(boolean v) {
		hasSave = v;
	}

	public void onFinished() {}

	public void onStart() {}

	public void commandAction(Command c, Displayable d) {}
}
