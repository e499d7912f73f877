/*
 * Checks that the sound command swaps the Suono on and Suono off labels on both the title and the
 * race screens, flips Sound.enabled, is stored in the AppData record store, and is read back by a
 * new GameMIDlet.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

public class SoundTest {
	private static void assertSoundLabel(String shown, String hidden) throws Exception {
		assertTrue(Phone.labels(Phone.title).contains(shown));
		assertTrue(Phone.labels(Phone.race).contains(shown));
		assertFalse(Phone.labels(Phone.title).contains(hidden));
		assertFalse(Phone.labels(Phone.race).contains(hidden));
	}

	@Test
	public void soundCommandSwapsAndTheSettingIsKept() throws Exception {
		Phone.start();
		assertSoundLabel("Suono off", "Suono on");
		Phone.give(GameCanvas.cmdSoundOff);
		assertSoundLabel("Suono on", "Suono off");
		assertFalse(Sound.enabled);
		Phone.give(GameCanvas.cmdSoundOn);
		assertSoundLabel("Suono off", "Suono on");
		assertTrue(Sound.enabled);
		Phone.give(GameCanvas.cmdSoundOff);
		RecordStore rms = RecordStore.openRecordStore("AppData", false);
		// The second byte of record 1 holds the setting, 0 after Suono off.
		assertEquals(0, rms.getRecord(1)[1]);
		rms.closeRecordStore();

		// a new start reads the stored setting
		GameCanvas.cmdStart = null;
		// Settings of all ones with sound on mean the 0 and the off state seen next can come only
		// from the store.
		GameCanvas.settings = new byte[] {1, 1, 1};
		Sound.setEnabled(true);
		GameMIDlet again = new GameMIDlet();
		assertEquals(0, GameCanvas.settings[1]);
		assertFalse(Sound.enabled);
		assertTrue(Phone.labels((TitleScreen) Phone.get(again, "title")).contains("Suono on"));
	}
}
