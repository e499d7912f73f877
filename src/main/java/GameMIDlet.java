/*
 * Boots the game: loads localized strings and help text, opens the high-score table, builds the
 * title and race screens, and runs one loop thread that ticks whichever screen is active. The
 * state field picks that screen, and when the active screen reports isFinished, the loop switches
 * to the other. hasSave is kept in step with whether a race is running, so the title can offer
 * Continue. Stopping is cooperative: destroyApp or requestExit sets stop, and the loop then stops
 * the active screen, releases both screens and calls notifyDestroyed.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private Display display;
    private TitleScreen title;
    private boolean firstStart;
    /**
     * -1 until startApp first runs, then 0 while the title is active and 1 during a race.
     */
    private int state;
    private RaceScreen race;
    /**
     * Set by the loop itself once it has handled stop; it ends the loop.
     */
    private boolean notified;
    private boolean stop;
    private Thread thread;
    private static String[] strings;
    private RecordTable hallOfFame;
    private boolean restart;

    public String getString(int id) {
        return strings[id];
    }

    // help entries follow the 18 fixed UI strings
    public static String getHelpString(int item) {
        return strings[18+item];
    }

    public static int getHelpCount() {
        return strings.length-18;
    }

    public GameMIDlet() {
        firstStart = true;
        state = -1;
        stop = false;
        notified = false;
        try {
            String n = null;
            try {
                // If the property is missing, n.length() throws, the catch leaves n null and the
                // /it resource is used; "en-US" is cut to "en".
                n = System.getProperty("microedition.locale");
                if (n.length() > 2) n = n.substring(0, 2);
            }
            catch (Exception ex) {}
            String s = null;
            if (n != null) s = "/" + n.toLowerCase();
            else s = "/it";
            InputStream is = getClass().getResourceAsStream(s);
            if (is == null) is = getClass().getResourceAsStream("/it");
            DataInputStream dis = new DataInputStream(is);
            // The table holds one byte giving the count, followed by that many UTF strings.
            strings = new String[dis.readByte()];
            for (int i = 0; i < strings.length; i++) strings[i] = dis.readUTF();
            is.close();
            is = null;
            is = getClass().getResourceAsStream(s+".hlp");
            if (is == null) is = getClass().getResourceAsStream("/it.hlp");
            dis = new DataInputStream(is);
            String help = dis.readUTF();
            is.close();
            is = null;
            try {
                // A table that cannot be opened leaves hallOfFame null, and every use below checks
                // for that.
                hallOfFame = new RecordTable("HallOfFame", "aaa", 0, 1, 10, true);
            } catch (Throwable t) {
                hallOfFame = null;
            }
            display = Display.getDisplay(this);
            ScreenSize ss = new ScreenSize();
            title = new TitleScreen();
            title.setText(help);
            title.setHallOfFame(hallOfFame);
            title.setMidlet(this);
            title.load(ss);
            title.setCommandListener(title);
            GameConfig config = new GameConfig();
            race = new RaceScreen();
            race.setMidlet(this);
            race.load(config);
            // The title screen also listens for commands on the race screen, so all menu commands
            // are handled in one place.
            race.setCommandListener(title);
            Sound.init(this);
            title.setFormatter(race);
            GameCanvas.setHasSave(race.isRunning());
        } catch (Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public void startApp() {
        try {
            // On first start the title is shown; later calls follow pauseApp and resume whichever
            // screen was active.
            if (firstStart) {
                title.start();
                Device.init();
                display.setCurrent(title);
                state = 0;
            } else if (state == 0) title.resume();
            else race.resume();
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        } catch (Exception e) {  
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public void pauseApp() {
        if (state == 0) title.pause();
        else race.pause();
    }

    public void destroyApp(boolean unconditional) {
        stop = true;
        try {
            // Waits for the loop to notice stop and finish its cleanup.
            if (thread != null) thread.join();
        }
        catch (Exception e) {}
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
        // Leaves state at 0 so the finished title hands over to the race, with restart choosing a
        // new game or continue.
        state = 0;
    }

    private void showTitle() {
        if (state == 0) return;
        state = 0;
        boolean newRecord = false;
        // A finished race that is no longer running is a completed game: the race is stopped,
        // Continue is withdrawn, and a qualifying score opens the name form.
        if (race.isFinished() && !race.isRunning()) {
            race.stop();
            GameCanvas.setHasSave(false);
            if (hallOfFame != null && hallOfFame.isBeyondLast(0, race.getScore())) newRecord = true;
        }
        else {
            // Otherwise the player left mid-race, so the race is paused and can be continued.
            if (!race.isPaused()) race.pause();
            GameCanvas.setHasSave(race.isRunning());
        }
        title.start();
        display.setCurrent(title);
        title.rewindTimer();
        if (newRecord) title.showNameForm(0, race.getScore());
    }

    private void switchScreen() {
        switch (state) {
            case 0:
                showRace();
                break;
            case 1:
                showTitle();
                break;
        }
    }

    public void requestExit() {
        stop = true;
    }

    private void showRace() {
        if (state == 1) return;
        GameCanvas.setHasSave(true);
        title.stop();
        state = 1;
        // New game: an unfinished race is stopped first, except on the very first start, and the
        // starting score comes from hallOfFame.getPriority(0, 0), or 0 without a table.
        if (restart) {
            if (!race.isFinished() && !firstStart)
                race.stop();
            race.repaint();
            if (hallOfFame != null) race.setScore(hallOfFame.getPriority(0, 0));
            else race.setScore(0);
            race.start();
            if (display.getCurrent() != race) display.setCurrent(race);
        }
        else {
            // Continue: a finished race is started again; otherwise it is resumed.
            if (race.isFinished()) race.start();
            else race.resume();
            if (display.getCurrent() != race) display.setCurrent(race);
        }
        firstStart = false;
    }

    public void run() {
        // Tracks race.isRunning between ticks so that hasSave, and with it the Continue command,
        // follows changes.
        boolean oldRunning = race.isRunning();
        while (!notified) {
            boolean done = false;
            if (state == 0) {
                title.tick();
                done = title.isFinished();
            }
            else if (state == 1) {
                race.tick();
                done = race.isFinished();
            }
            if (done) switchScreen();
            else if (oldRunning != race.isRunning()) {
                oldRunning = race.isRunning();
                GameCanvas.setHasSave(oldRunning);
            }
            // stop is checked after the tick, so the active screen is stopped before the loop ends
            // and both screens are released.
            if (stop) {
                if (state == 0) title.stop();
                else race.stop();
                notified = true;
            }
        }
        race.release();
        title.release();
        notifyDestroyed();
    }
}
