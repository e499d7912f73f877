/*
 * holds one shared midi player for the title tune, built by init; play and stop quietly do nothing
 * while it is null, and turning sound off stops it at once
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Sound {
	/**
	 * read by SoundPlayer too, so turning sound off also silences its tones
	 */
	static boolean enabled = true;
	private static Player player;

	// prepares the title tune; a phone that can't give a player leaves the game silent
	public static void init(MIDlet midlet) {
		try {
			InputStream is = midlet.getClass().getResourceAsStream("/title.mid");
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
		} catch (Exception ex) {
			player = null;
		}
	}

	public static void setEnabled(boolean on) {
		enabled = on;
		if (!on) stop();
	}

	public static void play() {
		if (!enabled || player == null) return;
		try {
			player.start();
		} catch (Exception ex) {}
	}

	public static void stop() {
		if (player == null) return;
		try {
			player.stop();
		} catch (Exception ex) {}
	}
}
