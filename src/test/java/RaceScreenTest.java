/*
 * Drives a separate RaceScreen, built and loaded as GameMIDlet builds it, frame by frame through
 * Phone, to test rank, the countdown running out, the winner picture, the three-lap finish and the
 * sprite banks. The screen is created once and reused; each test restarts it, runs it through the
 * start lights to driving, and then sets fields by reflection to reach the case it checks.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

// a race set up as GameMIDlet sets it up, driven frame by frame
public class RaceScreenTest {
	/**
	 * Static and built only when null, so the images are loaded once per JVM.
	 */
	private static RaceScreen race;

	@Before
	public void newRace() throws Exception {
		Phone.start();
		if (race == null) {
			race = new RaceScreen();
			race.setMidlet(Phone.midlet);
			race.load(new GameConfig());
			race.setCommandListener(Phone.title);
		}
		race.start();
		Phone.drive(race, 3);
		Phone.toDriving(race, false);
		assertEquals(3, Phone.getInt(race, "raceState"));
	}

	/**
	 * The first ahead opponents go 1000000 along, the rest to the given distance.
	 */
	private static void placeOpponents(int ahead, int behind) throws Exception {
		int[] opponents = (int[]) Phone.get(race, "opponentDistances");
		for (int i = 0; i < opponents.length; i++) opponents[i] = i < ahead ? 1000000 : behind;
	}

	// lets the countdown run out and drives until the race reaches the given state
	private static void runOutTo(int state) throws Exception {
		// Zeroing timeLeft ends the countdown; 1000 frames bound the wait for the target state.
		Phone.set(race, "timeLeft", 0);
		for (int i = 0; i < 1000 && Phone.getInt(race, "raceState") != state; i++) Phone.drive(race, 1);
		assertEquals(state, Phone.getInt(race, "raceState"));
	}

	@Test
	public void rankFollowsTheOpponentsDistances() throws Exception {
		int[] ranks = {1, 6, 9};
		int[] ahead = {0, 5, 8};
		for (int i = 0; i < ranks.length; i++) {
			// a car level with the player counts as passed
			placeOpponents(ahead[i], (Phone.getInt(race, "distance") >> 2) + 20);
			Phone.drive(race, 1);
			assertEquals(ranks[i], Phone.getInt(race, "rank"));
		}
	}

	@Test
	public void countdownRunningOutEndsTheRaceWithTheRankBonus() throws Exception {
		race.keyPressed(Canvas.KEY_NUM2);
		Phone.drive(race, 60);
		// Two cars far ahead give rank 3 when time runs out.
		placeOpponents(2, 0);
		runOutTo(4);
		assertEquals(3, Phone.getInt(race, "rank"));
		int speed = Phone.getInt(race, "speed");
		assertTrue(speed > 0);
		// In state 4 the speed must drop by exactly one per frame, and state 6 follows only once
		// the car has stopped.
		while (speed > 0) {
			Phone.drive(race, 1);
			assertEquals(4, Phone.getInt(race, "raceState"));
			assertEquals(--speed, Phone.getInt(race, "speed"));
		}
		race.keyReleased(Canvas.KEY_NUM2);
		Phone.drive(race, 1);
		assertEquals(6, Phone.getInt(race, "raceState"));
		int score = race.getScore();
		for (int i = 0; i < 100 && !race.isFinished(); i++) Phone.drive(race, 1);
		assertTrue(race.isFinished());
		assertFalse(race.isRunning());
		// Third place adds 600 while the race runs on to its finish.
		assertEquals(score + 600, race.getScore());
	}

	@Test
	public void firstPlaceShowsTheWinnerBeforeTheRaceEnds() throws Exception {
		placeOpponents(0, 0);
		// With nobody ahead the race passes through 6 to 7, adding 800 for first place.
		runOutTo(6);
		int score = race.getScore();
		runOutTo(7);
		assertEquals(score + 800, race.getScore());
		assertTrue(race.isRunning());
		Image shown = (Image) Phone.get(race, "backBuffer");
		Image winner = (Image) Phone.get(race, "winnerImage");
		int[] a = new int[1], b = new int[1];
		// The centre pixel of backBuffer must equal the centre pixel of winnerImage, so state 7
		// draws the winner picture.
		shown.getRGB(a, 0, 1, shown.getWidth() / 2, shown.getHeight() / 2, 1, 1);
		winner.getRGB(b, 0, 1, winner.getWidth() / 2, winner.getHeight() / 2, 1, 1);
		assertEquals(b[0], a[0]);
		// 120 frames (4.8 seconds) are not enough to end the race; 10 more are.
		Phone.drive(race, 120);
		assertFalse(race.isFinished());
		Phone.drive(race, 10);
		assertTrue(race.isFinished());
		assertFalse(race.isRunning());
	}

	@Test
	public void threeLapsEndTheRace() throws Exception {
		race.keyPressed(Canvas.KEY_NUM2);
		// With two laps done and trackIndex four short of the end of curveTable, driving on
		// completes the third lap and moves to state 5.
		Phone.set(race, "finishedLaps", 2);
		Phone.set(race, "trackIndex", ((int[]) Phone.get(race, "curveTable")).length - 4);
		for (int i = 0; i < 300 && Phone.getInt(race, "raceState") == 3; i++) Phone.drive(race, 1);
		race.keyReleased(Canvas.KEY_NUM2);
		assertEquals(3, Phone.getInt(race, "finishedLaps"));
		assertEquals(5, Phone.getInt(race, "raceState"));
		for (int i = 0; i < 300 && !race.isFinished(); i++) Phone.drive(race, 1);
		assertTrue(race.isFinished());
	}

	@Test
	public void spriteBanksLoadEveryImageWithItsSize() throws Exception {
		// Each bank starts with two blocks behind short lengths and a count byte, then each image
		// gives a short width, a byte height and data behind an unsigned short length.
		String[] banks = {"/statusbar.sum", "/track.sum", "/horizon.sum"};
		String[] fields = {"statusImages", "trackImages", "horizonImages"};
		int[] counts = {23, 82, 4};
		for (int b = 0; b < banks.length; b++) {
			Image[] images = (Image[]) Phone.get(race, fields[b]);
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(banks[b]));
			in.skipBytes(in.readShort());
			in.skipBytes(in.readShort());
			assertEquals(counts[b], in.readUnsignedByte());
			assertEquals(counts[b], images.length);
			for (int i = 0; i < images.length; i++) {
				assertEquals(in.readShort(), images[i].getWidth());
				assertEquals(in.readUnsignedByte(), images[i].getHeight());
				in.skipBytes(in.readUnsignedShort());
			}
		}
	}
}
