/*
 * Supplies fixed layout numbers for a 176 by 143 pixel screen, plus image loading by resource
 * name.
 */
import javax.microedition.lcdui.Image;

public class GameConfig {
	public Image loadImage(String name) throws Exception {
		return Image.createImage(name);
	}

	public int getLinesPerRow() {
		return 20;
	}

	public int getStripeCount() {
		return 10;
	}

	public int getStartObjectX() {
		return 500;
	}

	public int getScreenWidth() {
		return 176;
	}

	public int getScreenHeight() {
		return 143;
	}

	public int getRoadCenterX() {
		// Half of the 176 screen width.
		return 88;
	}

	public int getHorizonY() {
		return 83;
	}

	public int getLayer1Y() {
		return 33;
	}

	public int getLayer2Y() {
		return 59;
	}

	public int getRoadImageY() {
		return 89;
	}

	public int getCarY() {
		// Matches the 143 screen height.
		return 143;
	}

	public int getScoreX() {
		return 5;
	}

	public int getScoreY() {
		return 8;
	}

	public int getTimerX() {
		return 75;
	}

	public int getTimerY() {
		return 7;
	}

	public int getGaugeX() {
		return 145;
	}

	public int getGaugeY() {
		return 3;
	}

	public int getRankY() { 
		return 19;
	}

	public int getMessageY() {
		return 45;
	}
}
