/*
 * A sprite type: its sheet, a strip of square cells, and its animations as lists of those cells.
 * The one Sprite of a type in pool is shared by every placement of it, so TileMap sets mode and
 * frame before each draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	/**
	 * Indexed by sprite type; filled by SpriteTable.get.
	 */
	public static final Sprite[] pool = new Sprite[SpriteTable.ANIMATIONS.length];
	/**
	 * One entry per animation, each the sheet cells that it plays.
	 */
	public final int[][] frames;
	/**
	 * Set per placement; the bit of value 2 draws the sprite mirrored.
	 */
	public int mode;
	private final Image sheet;
	private final int size;
	private int cell;

	public Sprite(Image sheet, int[][] frames) {
		this.sheet = sheet;
		this.frames = frames;
		// Cells are square, as tall as the strip.
		size = sheet.getHeight();
	}

	public final int getFrameCount(int animation) {
		return frames[animation].length;
	}

	public final void setFrame(int animation, int index) {
		cell = frames[animation][index];
	}

	/**
	 * True where the current frame drawn at x, y meets the rectangle left, top, width, height.
	 */
	public static final boolean isVisible(Sprite sprite, int x, int y, int left, int top, int width, int height) {
		return x < left + width && x + sprite.size > left && y < top + height && y + sprite.size > top;
	}

	public final void draw(int x, int y) {
		// Transform 2 is the MIDP mirror.
		GMIDlet.graphics.drawRegion(sheet, cell * size, 0, size, size, (mode & 2) != 0 ? 2 : 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
