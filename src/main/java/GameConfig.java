import javax.microedition.lcdui.Image;

public class GameConfig {
	public Image loadImage(String name) throws Exception {
		return Image.createImage(name);
	}

	public int getMarginY() {
		return 20;
	}

	public int getMarginX() {
		return 10;
	}

	public int getTimeLimit() {
		return 500;
	}

	public int getScreenWidth() {
		return 176;
	}

	public int getPanelHeight() {
		return 143;
	}

	public int getButtonWidth() {
		return 88;
	}

	public int getIconSize() {
		return 83;
	}

	public int getSpacing() {
		return 33;
	}

	public int getRowHeight() {
		return 59;
	}

	public int getLabelY() {
		return 89;
	}

	public int getPanelWidth() {
		return 143;
	}

	public int getIndent() {
		return 5;
	}

	public int getPadding() {
		return 8;
	}

	public int getBarHeight() {
		return 75;
	}

	public int getBorderWidth() {
		return 7;
	}

	public int getScreenHeight() {
		return 145;
	}

	public int getLineGap() {
		return 3;
	}

	public int getCursorSize() { 
		return 19;
	}

	public int getFontSize() {
		return 45;
	}
}
