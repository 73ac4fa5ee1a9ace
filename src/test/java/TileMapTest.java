/*
 * TileMap called as the game calls it, drawn on MicroEmulator's own lcdui and read back pixel by
 * pixel. SHEET's cells are 16 pixels, eight a row, and each quarter of a cell has its own colour,
 * which tells the frame and the quarter of the source cell that landed there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {
	private static final int[] NONE = {};
	private static Image SHEET;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		int[] argb = new int[128 * 128];
		for (int i = 0; i < argb.length; i++) {
			int x = i % 128, y = i / 128;
			int frame = x / 16 + y / 16 * 8;
			int quarter = (y % 16 >= 8 ? 2 : 0) + (x % 16 >= 8 ? 1 : 0);
			argb[i] = 0xFF000000 | quarter << 16 | frame << 8;
		}
		SHEET = Image.createRGBImage(argb, 128, 128, false);
	}

	/**
	 * A map for a 40 by 40 view, read from bytes laid out as in /a: 16-pixel tiles from rows of
	 * ids, the remap as pairs of tile id and the short the file holds, the attribute overrides as
	 * pairs, and sprites as x, y, layer, mode, animation and type.
	 */
	private static TileMap map(int[][] tiles, int[] remap, int[] attrs, int[] sprites) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 0, 16, 0 });
		out.writeShort(tiles[0].length);
		out.writeShort(tiles.length);
		int highest = 3;
		for (int[] row : tiles) {
			for (int id : row) {
				out.writeByte(id);
				highest = Math.max(highest, id);
			}
		}
		out.writeByte(remap.length / 2);
		out.writeByte(highest - 3);
		for (int i = 0; i < remap.length; i += 2) {
			out.writeShort(remap[i + 1]);
			out.writeByte(remap[i]);
		}
		out.writeByte(0);
		out.writeShort(attrs.length / 2);
		for (int value : attrs) {
			out.writeByte(value);
		}
		out.write(new byte[] { 0, 0, 0, 0, 1, 0, 0 });
		out.writeShort(sprites.length / 6);
		for (int i = 0; i < sprites.length; i += 6) {
			out.writeShort(sprites[i]);
			out.writeShort(sprites[i + 1]);
			for (int k = 2; k < 6; k++) {
				out.writeByte(sprites[i + k]);
			}
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		TileMap map = new TileMap(40, 40);
		map.loadTileData(in);
		in.readUnsignedByte();
		map.readRegions(in);
		map.readSprites(in);
		map.background = SHEET;
		map.tilesPerRow = 8;
		return map;
	}

	/**
	 * Eight by six tiles, each id 1 to 48 once, every id listed as frame id - 1, the column plus
	 * eight times the row.
	 */
	private static TileMap grid(int[] sprites) throws Exception {
		int[][] tiles = new int[6][8];
		int[] remap = new int[2 * 46];
		for (int id = 1; id <= 48; id++) {
			tiles[(id - 1) / 8][(id - 1) % 8] = id;
			if (id > 2) {
				remap[2 * (id - 3)] = id;
				remap[2 * (id - 3) + 1] = id;
			}
		}
		return map(tiles, remap, NONE, sprites);
	}

	private static int[][] expected(int col, int row) {
		int[][] frames = new int[3][3];
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 3; i++) {
				frames[j][i] = (col + i) % 8 + (row + j) % 6 * 8;
			}
		}
		return frames;
	}

	private static int[] view(TileMap map, int x, int y) throws Exception {
		return Emulator.draw(40, 40, () -> {
			map.updateView(x, y);
			map.draw(x, y);
		});
	}

	private static int[] direct(TileMap map, int x, int y) throws Exception {
		return Emulator.draw(40, 40, () -> map.draw(x, y));
	}

	/**
	 * The frame, or 255 where nothing was drawn, seen at the top-left quarter of each view cell.
	 */
	private static int[][] frames(int[] pixels) {
		int[][] frames = new int[3][3];
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 3; i++) {
				frames[j][i] = pixels[(j * 16 + 4) * 40 + i * 16 + 4] >> 8 & 0xFF;
			}
		}
		return frames;
	}

	private static int quarter(int[] pixels, int col, int row) {
		return pixels[(row * 16 + 4) * 40 + col * 16 + 4] >> 16;
	}

	@Test
	public void loadAreaReadsAreaZero() {
		TileMap map = TileMap.loadArea(176, 176, 0, 0);
		assertEquals(20, map.tileSize);
		assertEquals(16, map.mapWidth);
		assertEquals(12, map.mapHeight);
		// /bg1 is four 20-pixel cells wide.
		assertEquals(4, map.tilesPerRow);
		assertArrayEquals(new short[][] { { 0, 160, 320, 240 } }, map.regionData);
		// Placements are scaled by 20/16; a non-zero mode byte reads as 3.
		assertArrayEquals(new short[] { 40, 200, 120, 280 }, map.spriteX);
		assertArrayEquals(new byte[] { 0, 0, 1, 1 }, map.spriteLayer);
		assertArrayEquals(new byte[] { 1, 3, 1, 1 }, map.spriteMode);
	}

	@Test
	public void loadAreaBackgroundVariantsAndShortOrMissingAreas() {
		TileMap none = TileMap.loadArea(176, 176, 0, -1);
		assertEquals(16, none.mapWidth);
		assertNull(none.background);
		assertEquals(0, none.tilesPerRow);
		// /bg1__2, among the test resources, is three cells wide.
		assertEquals(3, TileMap.loadArea(176, 176, 0, 2).tilesPerRow);
		// /a1 stops after the background id: its tiles and background stand, its regions don't.
		TileMap cut = TileMap.loadArea(176, 176, 1, 0);
		assertEquals(16, cut.mapWidth);
		assertEquals(4, cut.tilesPerRow);
		assertNull(cut.regionData);
		// There is no /a9, so background id 0 is looked for, and there is no /bg0.
		TileMap missing = TileMap.loadArea(176, 176, 9, 0);
		assertEquals(0, missing.mapWidth);
		assertNull(missing.background);
		assertEquals(0, missing.tilesPerRow);
	}

	@Test
	public void setBoundsSizesAndClamps() throws Throwable {
		Emulator.onEventThread(() -> {
			TileMap map = grid(NONE);
			map.setBounds(0, 1, 2, 3);
			assertEquals(256, map.pixelWidth);
			assertEquals(192, map.pixelHeight);
			map.allocBuffer(40, 40);
			// Rows run from 6, one map height down, to 14, three heights less the view's 4 rows;
			// columns from 0 to 12, two widths less 4.
			assertArrayEquals(expected(0, 6), frames(view(map, 0, 96)));
			assertFalse(map.updateView(0, 80));
			assertArrayEquals(expected(12, 14), frames(view(map, 192, 224)));
			assertFalse(map.updateView(208, 240));
		});
	}

	@Test
	public void prepareSpritesCountsFramesAndBuildsSkyline() throws Exception {
		// Column 0 is empty, column 1 has tile 3 under an empty row, column 2 starts with tile 1.
		TileMap map = map(new int[][] { { 0, 0, 1 }, { 0, 3, 2 } }, NONE, new int[] { 3, 0x41 }, new int[] {
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 1, 0,
			0, 0, 0, 0, 2, 0,
			0, 0, 0, 0, 0, 1 });
		map.prepareSprites();
		// Type 0 plays 4 and 2 frames and has no animation 2; type 1 plays 2.
		assertArrayEquals(new int[] { 4, 2, 0, 2 }, map.spriteFrameCount);
		assertEquals(0, map.getColumnTop(0));
		assertEquals(0x41, map.getColumnTop(16));
		assertEquals(0, map.getColumnTop(32));
		// Past the map's width, columns repeat.
		assertEquals(0x41, map.getColumnTop(3 * 16 + 20));
	}

	@Test
	public void bufferedStepsAndJumpsShowWhatDirectDrawingShows() throws Throwable {
		Emulator.onEventThread(() -> {
			TileMap buffered = grid(NONE);
			TileMap direct = grid(NONE);
			buffered.setBounds(0, 0, 3, 1);
			direct.setBounds(0, 0, 3, 1);
			buffered.allocBuffer(40, 40);
			buffered.offsetX = 16;
			assertArrayEquals(expected(3, 2), frames(view(buffered, 32, 32)));
			buffered.offsetX = 5;
			direct.offsetX = 5;
			// A jump, a diagonal step that moves the ring start off 0, a step right, a step back
			// up and left, and a jump across the wrap edge.
			int[][] moves = { { 21, 12 }, { 37, 28 }, { 53, 28 }, { 37, 12 }, { 150, 20 } };
			for (int[] xy : moves) {
				assertArrayEquals(direct(direct, xy[0], xy[1]), view(buffered, xy[0], xy[1]));
			}
			// Column 7 is all tile 0, and with rowStep 1 column 8's top row lies above the map:
			// stepping them in clears the ring cells that held columns 3 and 4, and column 8's next
			// row shows tile 2.
			int[][] tiles = new int[6][8];
			for (int[] row : tiles) {
				Arrays.fill(row, 0, 7, 2);
			}
			TileMap gaps = map(tiles, NONE, NONE, NONE);
			gaps.setBounds(0, 0, 3, 1);
			gaps.rowStep = 1;
			gaps.allocBuffer(40, 40);
			view(gaps, 48, 0);
			view(gaps, 64, 0);
			int[] pixels = view(gaps, 90, 0);
			assertEquals(0, pixels[4 * 40 + 26]);
			assertEquals(0, pixels[4 * 40 + 39]);
			assertEquals(0x100, pixels[20 * 40 + 39]);
		});
	}

	@Test
	public void highIdsRemapAndAttributeBitsTransform() throws Throwable {
		Emulator.onEventThread(() -> {
			// Tile 3 is listed as short 10, frame 9; tile 4 is not listed. Tiles 5 to 7 are
			// listed as themselves, with the transform bits 0x40, 0x80 and both.
			TileMap map = map(new int[][] { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 7, 7 } },
				new int[] { 3, 10, 5, 5, 6, 6, 7, 7 }, new int[] { 5, 0x40, 6, 0x80, 7, 0xC0 }, NONE);
			map.setBounds(0, 0, 1, 1);
			map.allocBuffer(40, 40);
			int[] pixels = view(map, 0, 0);
			assertArrayEquals(new int[][] { { 0, 1, 9 }, { 2, 4, 5 }, { 6, 6, 6 } }, frames(pixels));
			// A cell's top-left shows the source's top-right when mirrored, its bottom-left when
			// flipped, and its bottom-right when turned round.
			assertEquals(0, quarter(pixels, 0, 0));
			assertEquals(1, quarter(pixels, 1, 1));
			assertEquals(2, quarter(pixels, 2, 1));
			assertEquals(3, quarter(pixels, 0, 2));
		});
	}

	@Test
	public void directDrawShowsTheViewAndRowStepMovesRepeatsDown() throws Throwable {
		Emulator.onEventThread(() -> {
			TileMap map = grid(NONE);
			map.setBounds(0, 0, 3, 1);
			assertArrayEquals(expected(9, 1), frames(direct(map, 144, 16)));
			// Columns 8 on are the second repeat, a row lower: their top row lies above the map
			// and stays blank.
			map.rowStep = 1;
			assertArrayEquals(new int[][] { { 7, 255, 255 }, { 15, 0, 1 }, { 23, 8, 9 } }, frames(direct(map, 112, 0)));
		});
	}

	@Test
	public void drawLayerDrawsAndAnimatesInViewSpritesOfThatLayerAlsoPastTheWrap() throws Throwable {
		Emulator.onEventThread(() -> {
			// At 20, 20 on layer 0; at 200, 20 on layer 0, out of view; at 0, 0 on layer 1.
			TileMap map = grid(new int[] { 16, 16, 0, 0, 0, 0, 160, 16, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1 });
			map.prepareSprites();
			Image cells = ImageLoader.load("/s0");
			int[] first = Emulator.draw(40, 40, () -> map.drawLayer(0, 0, 0));
			assertEquals(Emulator.colour(cells, 0, 0), first[30 * 40 + 30]);
			assertEquals(0xFFFFFF, first[5 * 40 + 5]);
			assertArrayEquals(new int[] { 1, 0, 0 }, map.spriteFrameIndex);
			int[] second = Emulator.draw(40, 40, () -> map.drawLayer(10, 10, 0));
			assertEquals(Emulator.colour(cells, 20, 0), second[20 * 40 + 20]);
			// Past the wrap edge the first sprite stands again, 128 pixels on and a row lower.
			map.rowStep = 1;
			int[] wrapped = Emulator.draw(40, 40, () -> map.drawLayerWrapped(120, 0, 0, 128));
			assertEquals(Emulator.colour(cells, 40, 0), wrapped[38 * 40 + 30]);
			assertEquals(0xFFFFFF, wrapped[34 * 40 + 30]);
		});
	}

	@Test
	public void wrapFoldsIntoRange() {
		assertEquals(2, TileMap.wrap(-3, 5));
		assertEquals(0, TileMap.wrap(-10, 5));
		assertEquals(2, TileMap.wrap(12, 5));
		assertEquals(4, TileMap.wrap(4, 5));
	}
}
