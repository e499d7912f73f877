import javax.microedition.media.Manager;

public class SoundPlayer {
	// the start lights
	public static void playBeep() {
		playNote(72, 150);
	}

	// a checkpoint reached
	public static void playCheckpoint() {
		playNote(79, 250);
	}

	// the player won
	public static void playFanfare() {
		playNote(84, 800);
	}

	private static void playNote(int note, int duration) {
		if (!Sound.enabled) return;
		try {
			Manager.playTone(note, duration, 80);
		} catch (Exception ex) {}
	}
}
