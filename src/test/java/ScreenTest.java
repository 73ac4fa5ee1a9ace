/*
 * The Screen that GMIDlet shows, painted into an image as the emulator paints it, before and
 * after the arrow keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenTest {
	/**
	 * Rows of the canvas that no sprite of area 0 crosses at y 0 or at the lowest view, y 64.
	 */
	private static final int[] TILE_ROWS = { 30, 100, 160 };
	private static Screen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = Emulator.start();
	}

	private static int[] paint() throws Exception {
		return Emulator.draw(Screen.width, Screen.height, () -> screen.paint(GMIDlet.graphics));
	}

	private static void press(int gameAction, int times) {
		for (int i = 0; i < times; i++) {
			screen.keyPressed(screen.getKeyCode(gameAction));
		}
	}

	/**
	 * The tile rows of area 0 drawn straight, with Screen's bounds, at x, y.
	 */
	private static int[] direct(int x, int y) throws Exception {
		TileMap map = TileMap.loadArea(Screen.width, Screen.height, 0, 0);
		map.setBounds(0, 0, 3, 1);
		return rows(Emulator.draw(Screen.width, Screen.height, () -> map.draw(x, y)));
	}

	private static int[] rows(int[] pixels) {
		int[] rows = new int[TILE_ROWS.length * Screen.width];
		for (int i = 0; i < TILE_ROWS.length; i++) {
			System.arraycopy(pixels, TILE_ROWS[i] * Screen.width, rows, i * Screen.width, Screen.width);
		}
		return rows;
	}

	@Test
	public void startShowsAreaZeroAnimating() throws Throwable {
		Emulator.onEventThread(() -> {
			int[] first = paint();
			int[] second = paint();
			Image tiles = ImageLoader.load("/bg1");
			Image sprites = ImageLoader.load("/s0");
			// a0 row 0 is sky, tile 1, frame 0; row 8, column 3 is tile 6, listed as frame 6.
			assertEquals(Emulator.colour(tiles, 10, 10), first[10 * Screen.width + 10]);
			assertEquals(Emulator.colour(tiles, 50, 30), first[170 * Screen.width + 70]);
			// The layer 0 sprite at 40, 120 plays cells 0 to 3 of /s0, one a paint.
			int cell = 0;
			while (cell < 4 && Emulator.colour(sprites, cell * 20, 0) != first[130 * Screen.width + 50]) {
				cell++;
			}
			assertTrue(cell < 4);
			assertEquals(Emulator.colour(sprites, (cell + 1) % 4 * 20, 0), second[130 * Screen.width + 50]);
		});
	}

	@Test
	public void arrowKeysScrollAcrossTheWrapAndStop() throws Throwable {
		Emulator.onEventThread(() -> {
			press(Canvas.LEFT, 300);
			press(Canvas.UP, 100);
			assertArrayEquals(direct(0, 0), rows(paint()));
			press(Canvas.RIGHT, 1);
			assertArrayEquals(direct(4, 0), rows(paint()));
			// Across the edge of the first repeat, 320 pixels wide.
			press(Canvas.RIGHT, 74);
			assertArrayEquals(direct(300, 0), rows(paint()));
			// Three repeats less the canvas, and the map's height less the canvas.
			press(Canvas.RIGHT, 300);
			press(Canvas.DOWN, 100);
			int[] last = rows(paint());
			assertArrayEquals(direct(3 * 320 - Screen.width, 240 - Screen.height), last);
			press(Canvas.RIGHT, 1);
			assertArrayEquals(last, rows(paint()));
			// Back to where the game starts, which the other test reads.
			press(Canvas.LEFT, 300);
			press(Canvas.UP, 100);
		});
	}
}
