/*
 * The game's canvas. It shows area 0 over a few horizontal repeats of its map, moves the view with
 * the arrow keys and repaints on a steady tick so that the sprites animate.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Screen extends Canvas implements Runnable {
	/**
	 * The canvas size; TileMap.drawLayer clips to it.
	 */
	public static int width;
	public static int height;
	/**
	 * Map repeats that the view scrolls over, left to right.
	 */
	private static final int REPEATS = 3;
	/**
	 * Area 0 places its sprites on layers 0 and 1, drawn in that order over the tiles.
	 */
	private static final int LAYERS = 2;
	/**
	 * Pixels the view moves for each arrow key press.
	 */
	private static final int STEP = 4;
	/**
	 * Milliseconds between repaints, and so between animation frames.
	 */
	private static final int TICK = 100;
	private final TileMap map;
	private int x;
	private int y;

	public Screen() {
		width = getWidth();
		height = getHeight();
		map = TileMap.loadArea(width, height, 0, 0);
		map.setBounds(0, 0, REPEATS, 1);
		map.prepareSprites();
		map.allocBuffer(width, height);
		new Thread(this).start();
	}

	protected final void paint(Graphics g) {
		GMIDlet.graphics = g;
		map.updateView(x, y);
		map.draw(x, y);
		for (int layer = 0; layer < LAYERS; layer++) {
			map.drawLayerWrapped(x, y, layer, map.mapWidth * map.tileSize);
		}
	}

	protected final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case LEFT:
			x -= STEP;
			break;
		case RIGHT:
			x += STEP;
			break;
		case UP:
			y -= STEP;
			break;
		case DOWN:
			y += STEP;
			break;
		default:
			return;
		}
		// The view stops at the bounds that setBounds gave the map.
		x = Math.max(0, Math.min(x, map.pixelWidth - width));
		y = Math.max(0, Math.min(y, map.pixelHeight - height));
		repaint();
	}

	/**
	 * A held arrow key keeps the view moving.
	 */
	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public final void run() {
		while (true) {
			repaint();
			try {
				Thread.sleep(TICK);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
