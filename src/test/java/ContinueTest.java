/*
 * Checks, against the MIDlet's own loop rather than Phone.drive, that Continua resumes a race in
 * progress, that a pause and resume of the app leaves a single game loop going on with it, and
 * that Nuova gara resets the race. Race fields are read by reflection through Phone and polled
 * with sleeps, because the loop advances in real time on its own thread.
 */
import java.util.Iterator;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

// the MIDlet's own loop runs the race here, in real time
public class ContinueTest {
	/**
	 * Polls every 10 ms, up to 1500 times (about 15 seconds), until the named int field holds the
	 * value, then asserts it so a timeout fails with the field name as message.
	 */
	private static void waitForState(RaceScreen race, String name, int value) throws Exception {
		for (int i = 0; i < 1500 && Phone.getInt(race, name) != value; i++) Thread.sleep(10);
		assertEquals(name, value, Phone.getInt(race, name));
	}

	/**
	 * Counts GameMIDlet.run frames over the stacks of all live threads, which is how the test
	 * tells how many game loops are running.
	 */
	private static int gameLoops() {
		int loops = 0;
		for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext(); ) {
			StackTraceElement[] stack = (StackTraceElement[]) i.next();
			for (int k = 0; k < stack.length; k++)
				if (stack[k].getClassName().equals("GameMIDlet") && stack[k].getMethodName().equals("run")) loops++;
		}
		return loops;
	}

	@Test
	public void continueKeepsTheRaceAndNewRaceRestartsIt() throws Exception {
		Phone.start();
		RaceScreen race = Phone.race;
		Phone.give(GameCanvas.cmdStart);
		assertTrue(Phone.waitFor(race));
		waitForState(race, "initPhase", 3);
		// Key 5 on the difficulty menu starts the race; raceState 3 is the state Phone.toDriving
		// waits for as driving.
		race.keyPressed(Canvas.KEY_NUM5);
		waitForState(race, "raceState", 3);
		race.keyReleased(Canvas.KEY_NUM5);
		race.keyPressed(Canvas.KEY_NUM2);
		Thread.sleep(500);
		assertTrue(Phone.labels(race).contains("Continua"));
		// Distance and score must both keep growing after Continua, so the race went on instead of
		// starting over.
		Phone.give(GameCanvas.cmdContinue);
		Thread.sleep(300);
		int distance = Phone.getInt(race, "distance");
		int score = race.getScore();
		assertTrue(distance > 0);
		Thread.sleep(500);
		assertTrue(Phone.getInt(race, "distance") > distance);
		assertTrue(race.getScore() > score);

		// the phone pauses the game (a call, say) and resumes it: one loop goes on with the race
		Phone.midlet.pauseApp();
		Phone.midlet.startApp();
		// Resuming must not leave a second loop thread running next to the first.
		assertEquals(1, gameLoops());
		distance = Phone.getInt(race, "distance");
		Thread.sleep(500);
		assertTrue(Phone.getInt(race, "distance") > distance);
		race.keyReleased(Canvas.KEY_NUM2);

		// Nuova gara from the race brings distance back to 0 and the difficulty menu back.
		Phone.give(GameCanvas.cmdStart);
		waitForState(race, "distance", 0);
		waitForState(race, "initPhase", 3);
		race.keyPressed(Canvas.KEY_NUM8);
		waitForState(race, "selectedOption", 1);
		race.keyReleased(Canvas.KEY_NUM8);
		race.keyPressed(Canvas.KEY_NUM5);
		// The second choice sets checkpointTime to 230, the amount JobsTest sees added to timeLeft
		// at a checkpoint.
		waitForState(race, "checkpointTime", 230);
		// raceState 1 is the difficulty menu state that JobsTest sees after startRace, so the race
		// has left it.
		assertTrue(Phone.getInt(race, "raceState") != 1);
	}
}
