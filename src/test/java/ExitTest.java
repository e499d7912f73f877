/*
 * Checks that the Esci command ends the MIDlet's loop thread within five seconds and that the
 * emulator then no longer holds this MIDlet as current.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.start();
		Thread loop = (Thread) Phone.get(Phone.midlet, "thread");
		assertTrue(loop.isAlive());
		Phone.give(GameCanvas.cmdExit);
		loop.join(5000);
		assertFalse(loop.isAlive());
		for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == Phone.midlet; i++) Thread.sleep(10);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
