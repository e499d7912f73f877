/**
 * Formats scores as decimal text and calls onFinished when hidden mid-run.
 */
public class ScoreScreen extends GameCanvas {
	public void setScore(int score) {}

	public String formatScore(int score) { return ""+score; }

	public void hideNotify() {
		boolean p = started && isPaused() == false;
		super.hideNotify();
		if (p) onFinished();
	}
}
