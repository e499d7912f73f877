/*
 * Plays the title screen's jobs end to end through Phone in the headless emulator: the menu and
 * splash, a whole race, the new record name entry and its stored table, the high score list, and
 * the help and about pages. The MIDlet and its hall of fame table are shared by all tests, so each
 * test that depends on scores first overwrites all ten entries.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class JobsTest {
	/**
	 * Phone.start boots the emulator only once, so waiting for the title makes each test begin
	 * there whatever the previous one left on show.
	 */
	@Before
	public void startOnTitle() throws Exception {
		Phone.start();
		assertTrue(Phone.waitFor(Phone.title));
	}

	private static String text(Form f) {
		return ((StringItem) f.get(0)).getText();
	}

	@Test
	public void titleScreenShowsItsMenu() throws Exception {
		String[] menu = {"Nuova gara", "Aiuto", "Classifica", "Suono off", "Info", "Esci"};
		// Suono off is the label shown while sound is on.
		for (int i = 0; i < menu.length; i++) assertTrue(menu[i], Phone.labels(Phone.title).contains(menu[i]));
		// the splash gives way to the title picture after four seconds
		for (int i = 0; i < 800 && Phone.get(Phone.title, "splash") != null; i++) Thread.sleep(10);
		assertNull(Phone.get(Phone.title, "splash"));
	}

	@Test
	public void raceRunsFromDifficultyChoiceToTheEnd() throws Exception {
		RecordTable hallOfFame = (RecordTable) Phone.get(Phone.midlet, "hallOfFame");
		// All ten places at 1000000 keep this race out of the table, so it ends back on the title
		// and not on the name form.
		for (int i = 0; i < 10; i++) hallOfFame.setEntry(0, i, "aaa", 1000000);
		RaceScreen race = Phone.startRace();
		assertEquals(1, Phone.getInt(race, "raceState"));
		// the choice that isn't selected, white on red, is as wide as the font it is centred with
		Phone.drive(race, 1);
		Image menu = (Image) Phone.get(race, "backBuffer");
		// Scans 35 rows around two thirds of the screen height for the leftmost and rightmost pure
		// white pixel; the mask drops the alpha byte.
		int y = Phone.getInt(race, "screenHeight") * 2 / 3;
		int left = menu.getWidth(), right = -1;
		int[] row = new int[menu.getWidth()];
		for (int r = y - 15; r < y + 20; r++) {
			menu.getRGB(row, 0, row.length, 0, r, row.length, 1);
			for (int x = 0; x < row.length; x++) if ((row[x] & 0xFFFFFF) == 0xFFFFFF) {
				left = Math.min(left, x);
				right = Math.max(right, x);
			}
		}
		// The white span must match the font width of help string 8 within 3 pixels.
		assertEquals(((Font) Phone.get(race, "font")).stringWidth(GameMIDlet.getHelpString(8)), right - left + 1, 3);
		Phone.key(race, Canvas.KEY_NUM8);
		Phone.key(race, Canvas.KEY_NUM5);
		// the cars wait on the grid for two seconds before the start lights
		Phone.drive(race, 45);
		assertEquals(0, Phone.getInt(race, "raceState"));
		assertEquals(5, Phone.toDriving(race, false));
		assertEquals(1, Phone.getInt(race, "selectedOption"));
		race.keyPressed(Canvas.KEY_NUM2);
		boolean extraTime = false;
		// A frame where timeLeft falls by one and gains 230 marks the checkpoint bonus; 20000
		// frames bound the loop if the race never finishes.
		for (int i = 0; i < 20000 && !race.isFinished(); i++) {
			int before = Phone.getInt(race, "timeLeft");
			Phone.drive(race, 1);
			if (Phone.getInt(race, "timeLeft") == before - 1 + 230) extraTime = true;
		}
		race.keyReleased(Canvas.KEY_NUM2);
		assertTrue("checkpoint time", extraTime);
		assertTrue(race.isFinished());
		assertFalse(race.isRunning());
		assertTrue(race.getScore() > 0);
		assertTrue(Phone.waitFor(Phone.title));
	}

	@Test
	public void newRecordAsksForTheName() throws Exception {
		RecordTable hallOfFame = (RecordTable) Phone.get(Phone.midlet, "hallOfFame");
		// Three places at 1000000 and seven at 0 put the race's score fourth, shifting p3 to p8
		// down one place and dropping p9.
		for (int i = 0; i < 10; i++) hallOfFame.setEntry(0, i, "p" + i, i < 3 ? 1000000 : 0);
		RaceScreen race = Phone.startRace();
		Phone.toDriving(race, false);
		race.keyPressed(Canvas.KEY_NUM2);
		for (int i = 0; i < 20000 && !race.isFinished(); i++) Phone.drive(race, 1);
		race.keyReleased(Canvas.KEY_NUM2);
		int score = race.getScore();
		Form nameForm = (Form) Phone.get(Phone.title, "nameForm");
		assertTrue(Phone.waitFor(nameForm));
		assertEquals("Nuovo record!", nameForm.getTitle());
		((TextField) Phone.get(Phone.title, "nameField")).setString("ann");
		Phone.give(GameCanvas.cmdOk);
		Form list = (Form) Phone.get(Phone.title, "textForm");
		assertTrue(Phone.waitFor(list));
		assertEquals("Classifica", list.getTitle());
		// The list line reads place, name and score.
		assertTrue(text(list).indexOf("4. ann - " + score + "\n") >= 0);
		// A new table on the same store and shape reads back what the name form saved.
		RecordTable stored = new RecordTable("HallOfFame", "aaa", 0, 1, 10, true);
		assertEquals("p2", stored.getValue(0, 2));
		assertEquals("ann", stored.getValue(0, 3));
		assertEquals(score, stored.getPriority(0, 3));
		assertEquals("p8", stored.getValue(0, 9));
		Phone.give(GameCanvas.cmdBack);
		assertTrue(Phone.waitFor(Phone.title));
		// an empty name is kept as a blank
		Phone.title.showNameForm(0, 5);
		assertTrue(Phone.waitFor(nameForm));
		Phone.give(GameCanvas.cmdOk);
		assertEquals(" ", hallOfFame.getValue(0, 4));
		assertTrue(Phone.waitFor(list));
		Phone.give(GameCanvas.cmdBack);
		assertTrue(Phone.waitFor(Phone.title));
	}

	@Test
	public void highScoreListShowsTenEntriesAndGoesBack() throws Exception {
		RecordTable hallOfFame = (RecordTable) Phone.get(Phone.midlet, "hallOfFame");
		String expected = "";
		for (int i = 0; i < 10; i++) {
			// Scores fall from 1000 to 100, so the list order is the insertion order and the
			// expected text is built in the same format.
			hallOfFame.setEntry(0, i, "p" + i, (10 - i) * 100);
			expected += (i + 1) + ". p" + i + " - " + (10 - i) * 100 + "\n";
		}
		Phone.give(GameCanvas.cmdScores);
		Form list = (Form) Phone.get(Phone.title, "textForm");
		assertTrue(Phone.waitFor(list));
		assertEquals("Classifica", list.getTitle());
		assertEquals(expected, text(list));
		Phone.give(GameCanvas.cmdBack);
		assertTrue(Phone.waitFor(Phone.title));
	}

	@Test
	public void helpAndAboutShowTheirPages() throws Exception {
		Form page = (Form) Phone.get(Phone.title, "textForm");
		Phone.give(GameCanvas.cmdHelp);
		assertTrue(Phone.waitFor(page));
		assertEquals("Aiuto", page.getTitle());
		// The help page is the UTF string at the start of the help resource, read with its
		// two-byte length prefix.
		assertEquals(new DataInputStream(getClass().getResourceAsStream("/it.hlp")).readUTF(), text(page));
		Phone.give(GameCanvas.cmdBack);
		assertTrue(Phone.waitFor(Phone.title));
		Phone.give(GameCanvas.cmdAbout);
		assertTrue(Phone.waitFor(page));
		assertEquals("Info", page.getTitle());
		assertTrue(text(page).startsWith("Racing experience v1.1.2"));
		Phone.give(GameCanvas.cmdBack);
		assertTrue(Phone.waitFor(Phone.title));
	}
}
