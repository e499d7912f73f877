/*
 * Title screen and menu: it shows a splash picture for the first four seconds, then a centred
 * title image, and answers the menu commands. Start and Continue set selectedGame and the stop
 * flag, so isFinished reports true and the main loop switches to the race, with setRestart telling
 * it which was chosen. Help, About and the high scores appear as text in one reused form, whose
 * Back returns to the displayable saved in lastDisplay. setText, setHallOfFame and setMidlet must
 * come before load, and setFormatter before scores are shown or sound is toggled.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

public class TitleScreen extends GameCanvas {
    private TextField nameField;
    private RecordTable hallOfFame;
    private boolean redraw = true;
    private Image titleImage;
    private Form textForm;
    private Form nameForm;
    private ScreenSize ss;
    private int score;
    private ScoreScreen formatter;
    private String help;
    private boolean firstUpdate = true;
    private boolean stop;
    /**
     * Displayable to return to when Back is chosen on the text form.
     */
    private Displayable lastDisplay;
    /**
     * 0 while on the title, 1 for a new game, 2 to continue.
     */
    private int selectedGame;
    /**
     * Milliseconds spent on the title; set to 100000 to push it past every time check.
     */
    private int timer;
    private Image splash;
    private int nextSecond;
    private int nextSlot;

    public void setText(String helpString) {
        help = helpString;
    }

    public void setFormatter(ScoreScreen formatter) {
        this.formatter = formatter;
    }

    private void leaveTitle() {
        stop = true;
        // Only 1 means a new game; the choice is then cleared for the next visit.
        midlet.setRestart(selectedGame == 1);
        selectedGame = 0;
    }

    public void onStart() {
        timer = 0;
    }

    public synchronized void commandAction(Command c, Displayable d) {
        super.commandAction(c, d);
        if (c == cmdExit) midlet.requestExit();
        else if (d == textForm && c == cmdBack) {
            Display disp = Display.getDisplay(midlet);
            // Returning to the title restarts its timer.
            if (lastDisplay == this)
                timer = 0;
            // Returns to what was shown before; the form's items are then deleted so the next text
            // starts empty.
            disp.setCurrent(lastDisplay);
            lastDisplay = null;
            while (textForm.size() > 0) textForm.delete(0);
        }
        else if (c == cmdStart) {
            selectedGame = 1;
            leaveTitle();
        }
        else if (c == cmdContinue) {
            selectedGame = 2;
            leaveTitle();
        }
        else if (c == cmdHelp) {
            textForm.setTitle(midlet.getString(1));
            textForm.append(help);
            Display disp = Display.getDisplay(midlet);
            lastDisplay = disp.getCurrent();
            disp.setCurrent(textForm);
        }
        else if (c == cmdScores) {
            Display disp = Display.getDisplay(midlet);
            Displayable last = disp.getCurrent();
            showHighScores(last);
        }
        else if (c == cmdAbout) {
            textForm.setTitle(midlet.getString(11));
            textForm.append("Racing experience v1.1.2\nCopyright 2002 Example Studio\nwww.studio.example");
            Display disp = Display.getDisplay(midlet);
            lastDisplay = disp.getCurrent();
            disp.setCurrent(textForm);
        }
        else if (c == cmdSoundOff || c == cmdSoundOn) {
            // Toggles the sound flag: 1 becomes 2, then 0, and 0 becomes 1.
            settings[1]++;
            settings[1] %= 2;
            refreshCommands();
            // Each canvas carries its own sound command, so each must swap it.
            formatter.refreshCommands();
            Sound.setEnabled(settings[1] == 1);
            saveSettings();
        }
        else if (c == cmdOk) {
            if (hallOfFame != null) {
                // Stores the typed name with the score in column 0 and saves; save errors are
                // ignored, and the list then opens with Back leading to the title.
                hallOfFame.insertSorted(0, nameField.getString(), score);
                try {
                    hallOfFame.save();
                }
                catch (Exception ex) {}
            }
            showHighScores(this);
        }
    }

    private void showHighScores(Displayable last) {
        textForm.setTitle(midlet.getString(2));
        String str = "";
        if (hallOfFame != null) {
            int col = 0;
            // One line per entry, e.g. "1. abc - 1200", with the score text from the formatter.
            for (int i = 0; i < hallOfFame.getColumns(); i++){
                str += ""+(i+1)+". ";
                str += hallOfFame.getValue(col, i);
                str += " - ";
                str += formatter.formatScore(hallOfFame.getPriority(col, i));
                str += "\n";
            }
        }
        textForm.append(str);
        lastDisplay = last;
        Display disp = Display.getDisplay(midlet);
        disp.setCurrent(textForm);
    }

    public void load(Object data) throws Exception {
        // The parent load creates the shared commands, which the forms below need.
        super.load(data);
        ss = (ScreenSize)data;
        try {
            // The splash is optional; without it, the title appears at once.
            splash = Image.createImage("/splash.png");
        }
        catch (Exception ex) { splash = null; }
        textForm = new Form("");
        textForm.addCommand(cmdBack);
        textForm.setCommandListener(this);
        nameField = new TextField(midlet.getString(8), "", ss.getNameLength(), 0);
        nameField.setMaxSize(ss.getNameLength());
        nameForm = new Form(midlet.getString(7));
        nameForm.addCommand(cmdOk);
        nameForm.setCommandListener(this);
        nameForm.append(nameField);
    }

    public void setHallOfFame(RecordTable table) {
        hallOfFame = table;
    }

    public void start() {
        try {
            // Reloaded on each start, because stop drops it.
            titleImage = Image.createImage("/title.png");
        }
        catch (Exception ex) {}
        selectedGame = 0;
        stop = false;
        redraw = true;
        super.start();
    }

    public void rewindTimer() {
        timer = 0;
    }

    public void update(int delta, int totTime) {
        try {
            nextSlot += delta;
            if (nextSlot > 20) {
                nextSlot = 0;
                nextSecond++;
            }
            timer += delta;
            // the splash image is shown for the first 4 seconds
            if (splash != null) {
                // Redraws every tick while the splash is up, because drawTitle picks its phase
                // from the timer.
                redraw = true;
                if (timer < 4000) return;
                splash = null;
                // After four seconds the splash is dropped and the timer restarts for the title.
                timer = 0;
            }
            // Fires the onFinished hook as the timer passes 5000: with delta 20, a timer of 4990
            // qualifies, and the next one, 5010, does not.
            if (timer + delta >= 5000 && timer <= 5000) onFinished();
            if (firstUpdate) {
                firstUpdate = false;
                // Sound starts once, on the first update after the splash.
                Sound.play();
            }
            switch (selectedGame) {
                case 1:
                case 2:
                    break;
                default:
                    // While no game is chosen, each update sleeps 10 ms to slow the loop.
                    Thread.sleep(10);
                    break;
            }
        }
        catch (Exception ex) {}
    }

    public void render(Graphics g) {
        // Drawing happens only when redraw is set, so a static title is not repainted every tick.
        if (redraw) {
            if (Display.getDisplay(midlet).isColor()) g.setColor(255, 0, 0);
            else g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (redraw) {
            redraw = false;
            drawTitle(g);
        }
    }

    private void drawTitle(Graphics g) {
        if (titleImage == null) return;
        // Centres the ScreenSize area on the canvas; for example, a 176-wide canvas and a 160-wide
        // area give x = 8.
        int x = (getWidth() - ss.getWidth()) / 2;
        int y = (getHeight() - ss.getHeight()) / 2;
        if (splash != null) {
            // Splash phases: blank before 1000 ms, the splash from 1000 to 3000, then background
            // again until the splash is dropped at 4000.
            if (timer >= 3000) {
                if (Display.getDisplay(midlet).isColor()) g.setColor(255, 0, 0);
                else g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            else if (timer >= 1000) {
                int rx = (ss.getWidth() - splash.getWidth()) / 2;
                int ry = (ss.getHeight() - splash.getHeight()) / 2;
                g.drawImage(splash, rx+x, ry+y, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        x += (ss.getWidth() - titleImage.getWidth()) / 2;
        y += (ss.getHeight() - titleImage.getHeight()) / 2;
        g.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void onKeyDown(int k, int a) {
        onFinished();
    }

    public void showNotify() {
        super.showNotify();
        // Another displayable may have covered the canvas, so the title is drawn again.
        redraw = true;
    }

    public void stop() {
        super.stop();
        Sound.stop();
        // Pushes the timer past the 5000 mark so onFinished is not fired later.
        timer = 100000;
        titleImage = null;
        splash = null;
    }

    public void showNameForm(int game, int score) {
        this.score = score;
        nameField.setString("");
        Display disp = Display.getDisplay(midlet);
        disp.setCurrent(nameForm);
        // The timer is moved past 5000 here too, while the name is entered.
        timer = 100000;
    }

    public boolean isFinished() {
        // Set only by leaveTitle, after Start or Continue.
        return stop;
    }
}
