/**
 * Fixed name length and screen width and height in pixels.
 */
public class ScreenSize {
	public int getNameLength() {
		return 8;
	}

	public int getWidth() {
		return 176;
	}

	public int getHeight() {
		return 144;
	}
}
