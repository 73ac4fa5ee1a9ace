/*
 * Draws a tile map that repeats horizontally, loads it with its regions and sprites from a
 * resource stream, and draws those sprites by layer. loadArea reads tile data, a background id,
 * regions and sprites in that order; setBounds then sizes the view and its clamp limits, and
 * prepareSprites resolves frame counts and the column skyline. Once allocBuffer has run,
 * updateView keeps an off-screen ring buffer of tiles current and draw copies it to the screen in
 * up to four pieces. Otherwise draw paints every visible tile straight onto GMIDlet.graphics. Both
 * paths paint through drawTile, which writes to whatever bufferGraphics holds.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap  {
	/**
	 * Set only by allocBuffer. When true, draw blits the ring buffer and updateView does work;
	 * when false, draw paints tiles directly and updateView returns false at once.
	 */
	private boolean buffered;
	
	/**
	 * Replaced by the value read in loadTileData.
	 */
	public int tileSize = 16; 
	public int pixelWidth;
	public int pixelHeight;
	
	private byte[] tileMap;
	public int mapWidth;
	public int mapHeight;
	
	private byte[] tileAttrs;
	private byte[] tileAttrs2;
	/**
	 * Added to the x given to updateView and draw before any tile math.
	 */
	public int offsetX;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	/**
	 * Indexed by tile id minus 3 and holds the read frame minus 3; drawTile adds 2, so a stored
	 * short s ends up as source frame s - 1.
	 */
	private int[] tileIndexMap;
	public Image background;
	private Image buffer;
	private Graphics bufferGraphics;
	public int tilesPerRow;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Top-left visible tile in tile units, clamped to minX..maxX and minY..maxY.
	 */
	private int originX;
	private int originY;
	/**
	 * Buffer column and row that hold view column and row 0; this is where the ring buffer starts.
	 */
	private int offsetTileX;
	private int offsetTileY;
	private int viewTilesX;
	private int viewTilesY;
	/**
	 * Rows shifted per full horizontal repeat of the map, used by drawTile and drawLayerWrapped.
	 */
	public int rowStep;
	public short[][] regionData;
	public short[] spriteX;
	public short[] spriteY;
	public byte[] spriteLayer;
	public byte[] spriteMode;
	public byte[] spriteFrame;
	public byte[] spriteType;
	public int[] spriteFrameCount;
	public int[] spriteFrameIndex;
	private short[] skyline;
	
	public final void allocBuffer(int width, int height) {
		TileMap map = this;
		map.buffered = true;
		// One spare tile plus one for a partial tile, e.g. width 170 at 16 gives 10 + 1 + 1 = 12
		// tiles.
		width = width / map.tileSize + 1 + (width % map.tileSize != 0 ? 1 : 0);
		height = height / map.tileSize + 1 + (height % map.tileSize != 0 ? 1 : 0);
		// Created only once, so a later call with a larger size keeps the first buffer.
		if (map.buffer == null) {
			map.buffer = Image.createImage(width * map.tileSize, height * map.tileSize);
			map.bufferGraphics = map.buffer.getGraphics();
		}
	}
	
	public final void releaseBuffer() {
		TileMap map = this;
		map.buffer = null;
		map.bufferGraphics = null;
	}
	
	public static final int wrap(int value, int size) {
		// Gives a result in 0..size-1 for positive size, e.g. wrap(-3, 5) = 2 and wrap(12, 5) = 2.
		while (value < 0) {
			value += size;
		}
		if (value >= size) {
			value %= size;
		}
		return value;
	}
	
	public TileMap(int width, int height) {
		TileMap map = this;
		map.viewWidth = width;
		map.viewHeight = height;
	}
	
	public final boolean updateView(int x, int y) {
	    TileMap map = this;

	    if (!map.buffered) {
	        return false;
	    }

	    int worldX = x + map.offsetX;
	    int oldX = map.originX;
	    int oldY = map.originY;

	    // Example: x = 40 with offsetX 0 and tileSize 16 gives originX 2.
	    map.originX = worldX / map.tileSize;
	    map.originY = y / map.tileSize;

	    if (map.originX < map.minX) {
	        map.originX = map.minX;
	    }

	    if (map.originY < map.minY) {
	        map.originY = map.minY;
	    }

	    if (map.originX > map.maxX) {
	        map.originX = map.maxX;
	    }

	    if (map.originY > map.maxY) {
	        map.originY = map.maxY;
	    }

	    int dx = map.originX - oldX;
	    int dy = map.originY - oldY;

	    // An unmoved origin means the buffer already matches it, so the caller has nothing new to
	    // show.
	    if (dx == 0 && dy == 0) {
	        return false;
	    }

	    int endX = map.originX + map.viewTilesX;
	    int endY = map.originY + map.viewTilesY;

	    // small scrolls only redraw the newly exposed row or column of the ring buffer
	    if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
	        // Rotating the ring start keeps the old tiles in place; only the tiles that scrolled
	        // in are painted below.
	        map.offsetTileX = wrap(map.offsetTileX + dx, map.viewTilesX);
	        map.offsetTileY = wrap(map.offsetTileY + dy, map.viewTilesY);

	        int pos;

	        if (dy > 0) {
	            for (pos = map.originX; pos < endX; pos++) {
	                map.drawTile(pos, endY - 1);
	            }
	        }

	        if (dy < 0) {
	            for (pos = map.originX; pos < endX; pos++) {
	                map.drawTile(pos, map.originY);
	            }
	        }

	        if (dx > 0) {
	            for (pos = map.originY; pos < endY; pos++) {
	                map.drawTile(endX - 1, pos);
	            }
	        }

	        if (dx < 0) {
	            for (pos = map.originY; pos < endY; pos++) {
	                map.drawTile(map.originX, pos);
	            }
	        }
	    } else {
	        // A jump of two or more tiles redraws every tile, so the ring start can go back to
	        // zero.
	        map.offsetTileX = 0;
	        map.offsetTileY = 0;

	        for (int col = map.originX; col < endX; col++) {
	            for (int row = map.originY; row < endY; row++) {
	                map.drawTile(col, row);
	            }
	        }
	    }

	    return true;
	}
	
	public final void draw(int x, int y) {
		TileMap map = this;
		Graphics g = GMIDlet.graphics;
		x += map.offsetX;
		if (map.buffered) {
			int offX = x - map.originX * map.tileSize;
			int offY = y - map.originY * map.tileSize;
			// Pixels from the ring start to the buffer's right edge, less the part of the first
			// tile scrolled off. Example: viewTilesX 5, offsetTileX 3, offX 4 gives min(width,
			// 28).
			int leftW = Math.min(map.viewWidth, (map.viewTilesX - map.offsetTileX) * map.tileSize - offX);
			int topH = Math.min(map.viewHeight, (map.viewTilesY - map.offsetTileY) * map.tileSize - offY);
			int rightW = map.viewWidth - leftW;
			int bottomH = map.viewHeight - topH;
			if (leftW > 0 && topH > 0) {
				g.setClip(0, 0, leftW, topH);
				// This piece shows the buffer from the ring start, and the next pieces fill the rest
				// of the view from the buffer's wrapped-around start at 0.
				g.drawImage(map.buffer, -(offX + map.offsetTileX * map.tileSize), -(offY + map.offsetTileY * map.tileSize), Graphics.TOP | Graphics.LEFT);
			}
			if (rightW > 0 && topH > 0) {
				g.setClip(leftW, 0, rightW, topH);
				g.drawImage(map.buffer, leftW, -(offY + map.offsetTileY * map.tileSize), Graphics.TOP | Graphics.LEFT);
			}
			if (leftW > 0 && bottomH > 0) {
				g.setClip(0, topH, leftW, bottomH);
				g.drawImage(map.buffer, -(offX + map.offsetTileX * map.tileSize), topH, Graphics.TOP | Graphics.LEFT);
			}
			if (rightW > 0 && bottomH > 0) {
				g.setClip(leftW, topH, rightW, bottomH);
				g.drawImage(map.buffer, leftW, topH, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			int endX;
			int endY;
			map.originX = x / map.tileSize;
			map.originY = y / map.tileSize;
			if (map.originX < map.minX) {
				map.originX = map.minX;
			}
			if (map.originY < map.minY) {
				map.originY = map.minY;
			}
			if (map.originX > map.maxX) {
				map.originX = map.maxX;
			}
			if (map.originY > map.maxY) {
				map.originY = map.maxY;
			}
			endX = map.originX + map.viewTilesX;
			endY = map.originY + map.viewTilesY;
			// Points drawTile at the target graphics, so tiles land there with no ring offset.
			map.bufferGraphics = g;
			map.offsetTileX = 0;
			map.offsetTileY = 0;
			int offX = x - map.originX * map.tileSize;
			int offY = y - map.originY * map.tileSize;
			// Shifts by the pixel offset inside the first tile, and the translate after the loop
			// undoes it.
			g.translate(-offX, -offY);
			for (int col = map.originX; col < endX; ++col) {
				for (int row = map.originY; row < endY; ++row) {
					map.drawTile(col, row);
				}
			}
			g.translate(offX, offY);
		}
	}
	
	private void drawTile(int col, int row) {
		// Each time col passes another mapWidth, the map row moves by rowStep. Rows that fall
		// above the map's top are blank, as tile 0 is.
		int mapRow = row - col / mapWidth * rowStep;
		int tile = mapRow < 0 ? 0 : tileMap[wrap(col, mapWidth) + wrap(mapRow, mapHeight) * mapWidth] & 255;
		// the top two attribute bits select the tile's transform
		int flags = tileAttrs[tile] & 0xC0;
		if (buffered || tile != 0) {
			int drawX = wrap(col - originX + offsetTileX, viewTilesX) * tileSize;
			int drawY = wrap(row - originY + offsetTileY, viewTilesY) * tileSize;
			// Tile 0 is empty. Only the ring buffer gets here with it, and clears the cell so
			// that no tile from an earlier pass stays.
			if (tile == 0) {
				bufferGraphics.setClip(drawX, drawY, tileSize, tileSize);
				bufferGraphics.fillRect(drawX, drawY, tileSize, tileSize);
				return;
			}
			// Tiles 1 and 2 use frames 0 and 1. Higher tiles map through tileIndexMap, and ids
			// never listed there fall to frame 2.
			int frame = tile > 2 ? tileIndexMap[tile - 3] + 2 : tile - 1;
			bufferGraphics.setClip(drawX, drawY, tileSize, tileSize);
			// The source cell is frame % tilesPerRow by frame / tilesPerRow, e.g. frame 10 with 8
			// per row at 16 gives (32, 16). Attribute bits 0x40, 0x80 and both map to the MIDP
			// transforms mirror, vertical mirror and 180-degree rotation.
			bufferGraphics.drawRegion(background, frame % tilesPerRow * tileSize, frame / tilesPerRow * tileSize, tileSize, tileSize, flags == 192 ? 3 : (flags == 64 ? 2 : (flags == 128 ? 1 : 0)), drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Reads, in order: a skipped byte, the tile size, a skipped byte, width and height as shorts,
	 * the width*height tile bytes, the remap list, the default attribute, two override lists and a
	 * trailing short.
	 */
	public final void loadTileData(DataInputStream in) throws IOException {
		in.readByte();
		tileSize = in.readByte();
		in.readByte();
		mapWidth = in.readShort();
		mapHeight = in.readShort();
		tileMap = new byte[mapWidth * mapHeight];
		in.readFully(tileMap);
		int count = in.readByte() & 0xFF;
		// The read byte is the highest tile id minus 3, so the table gets one more slot than that.
		int tileCount = (in.readByte() & 0xFF) + 1;
		tileIndexMap = new int[tileCount];
		while (count > 0) {
			int frame = in.readShort() - 3;
			tileIndexMap[(in.readByte() & 0xFF) - 3] = frame;
			--count;
		}
		byte defaultAttr = in.readByte();
		// Three extra slots so tile ids 0 to 2 can be indexed directly.
		tileAttrs = new byte[tileCount + 3];
		tileAttrs2 = new byte[tileCount + 3];
		for (count = tileAttrs.length - 1; count >= 0; --count) {
			tileAttrs[count] = defaultAttr;
		}
		// Tiles 0 to 2 never take the default attribute, so they carry no transform bits.
		tileAttrs[0] = 0;
		tileAttrs[1] = 0;
		tileAttrs[2] = 0;
		for (count = in.readShort(); count > 0; --count) {
			int index = in.readByte() & 0xFF;
			byte value = in.readByte();
			tileAttrs[index] = value;
		}
		// The second table is not filled with the default, so tiles not listed here keep 0.
		for (count = in.readShort(); count > 0; --count) {
			int index = in.readByte() & 0xFF;
			byte value = in.readByte();
			tileAttrs2[index] = value;
		}
		in.readShort();
	}
	
	public final void setBounds(int left, int top, int right, int bottom) {
		TileMap map = this;
		int widthTiles = (right - left) * map.mapWidth;
		int heightTiles = (bottom - top) * map.mapHeight;
		map.pixelWidth = widthTiles * map.tileSize;
		map.pixelHeight = heightTiles * map.tileSize;
		// Same sizing as allocBuffer, so the ring buffer and the view agree on tile counts.
		map.viewTilesX = map.viewWidth / map.tileSize + 1 + (map.viewWidth % map.tileSize != 0 ? 1 : 0);
		map.viewTilesY = map.viewHeight / map.tileSize + 1 + (map.viewHeight % map.tileSize != 0 ? 1 : 0);
		// A view wider than the bounded map shrinks to the map, which keeps maxX at or above minX.
		if (map.viewTilesX > widthTiles) {
			map.viewTilesX = widthTiles;
		}
		if (map.viewTilesY > heightTiles) {
			map.viewTilesY = heightTiles;
		}
		// The bounds count whole map repeats, so they are multiplied by the map size in tiles.
		map.minX = left * map.mapWidth;
		map.minY = top * map.mapHeight;
		// Keeps the last visible column inside the right bound.
		map.maxX = right * map.mapWidth - map.viewTilesX;
		map.maxY = bottom * map.mapHeight - map.viewTilesY;
		// far-off origin so the next update redraws everything
		map.originX = -1073741824;
	}
	
	public static final TileMap loadArea(int width, int height, int areaId, int bgVariant) {
	    TileMap map = new TileMap(width, height);
	    InputStream is = GMIDlet.midlet.getClass().getResourceAsStream("/a" + areaId);

	    int bgId = 0;

	    // A missing or short resource throws inside this block, and the map comes back with
	    // whatever was read before the failure.
	    try {
	        DataInputStream in = new DataInputStream(is);
	        map.loadTileData(in);
	        bgId = in.readUnsignedByte();
	        map.readRegions(in);
	        map.readSprites(in);
	    } catch (Exception e) {
	        // ignore
	    } finally {
	        try { is.close(); } catch (Exception e) { }
	    }

	    if (bgVariant >= 0) {
	        // Variant 0 loads "/bg" plus the id; any positive variant appends "__" and the variant
	        // number.
	        String path = bgVariant == 0 ? "/bg" + bgId : "/bg" + bgId + "__" + bgVariant;
	        map.background = ImageLoader.load(path);
	    }

	    // tilesPerRow stays 0 when no background loaded, and drawTile divides by it.
	    if (map.background != null) {
	        map.tilesPerRow = map.background.getWidth() / map.tileSize;
	    }

	    return map;
	}

	public final void readRegions(DataInputStream input) throws Exception {
	    int count = input.readUnsignedShort();
	    regionData = new short[count][];

	    for (int i = 0; i < count; ++i) {
	        // Each region holds its pair count times two shorts.
	        int pairs = input.readUnsignedShort();
	        short[] region = new short[pairs * 2];

	        for (int j = 0; j < region.length; ++j) {
	            region[j] = input.readShort();
	        }

	        regionData[i] = region;
	    }
	}

	public final void readSprites(DataInputStream in) throws Exception {
		int count = in.readUnsignedShort();
		spriteX = new short[count];
		spriteY = new short[count];
		spriteLayer = new byte[count];
		spriteMode = new byte[count];
		spriteFrame = new byte[count];
		spriteType = new byte[count];
		spriteFrameCount = new int[count];
		spriteFrameIndex = new int[count];
		int i = 0;
		while (i < count) {
			// Positions are scaled by 20/16 with integer division, e.g. 32 becomes 40.
			spriteX[i] = (short)(in.readShort() * 20 / 16);
			spriteY[i] = (short)(in.readShort() * 20 / 16);
			spriteLayer[i] = in.readByte();
			// A zero byte becomes mode 1 and any other value becomes mode 3.
			spriteMode[i] = (byte)(in.readByte() == 0 ? 1 : 3);
			spriteFrame[i] = in.readByte();
			spriteType[i] = in.readByte();
			++i;
		}
	}
	
	public final int getColumnTop(int x) {
		// Needs prepareSprites to have filled skyline first. x is taken modulo the map width in
		// tiles, so it must be non-negative.
		int column = x / tileSize % mapWidth;
		return skyline[column];
	}
	
	public final void prepareSprites() {
		int count = spriteX.length;
		int i = 0;
		while (i < count) {
			Sprite sprite = SpriteTable.get(spriteType[i]);
			byte frame = spriteFrame[i];
			// Sprites whose frame is out of range keep a frame count of 0, and drawSprite skips
			// them.
			if (sprite.frames != null && sprite.frames.length != 0 && frame < sprite.frames.length) {
				spriteFrameCount[i] = sprite.getFrameCount(frame);
				spriteFrameIndex[i] = 0;
			}
			++i;
		}
		// attribute of the topmost non-empty tile in each column
		skyline = new short[mapWidth];
		int col = 0;
		while (col < mapWidth) {
			int index = col;
			int row = 0;
			// Scans down each column. A column with no tile keeps 0.
			while (row < mapHeight) {
				int tile;
				if ((tile = tileMap[index] & 0xFF) != 0) {
					skyline[col] = tileAttrs[tile];
					break;
				}
				index += mapWidth;
				++row;
			}
			++col;
		}
	}
	public final void drawLayer(int x, int y, int layer) {
		// Resets the clip that draw leaves set to its last piece.
		GMIDlet.graphics.setClip(0, 0, Screen.width, Screen.height);
		int count = spriteX.length;
		int i = 0;
		while (i < count) {
			if (layer == spriteLayer[i]) {
				drawSprite(i, x, y);
			}
			++i;
		}
	}
	
	public final void drawLayerWrapped(int x, int y, int layer, int width) {
		GMIDlet.graphics.setClip(0, 0, Screen.width, Screen.height);
		int wrappedX = x % width;
		// Every full wrap of width shifts rows by rowStep tiles, matching drawTile. Example: width
		// 320, x 700, rowStep 2, tile 16 gives x 60 and y - 64.
		int shiftedY = y - tileSize * rowStep * (x / width);
		int count = spriteX.length;
		int i = 0;
		while (i < count) {
			if (layer == spriteLayer[i]) {
				drawSprite(i, wrappedX, shiftedY);
			}
			++i;
		}
		// A second pass is needed only when the view reaches past the wrap edge into the next
		// repeat.
		if (wrappedX + viewWidth < width) {
			return;
		}
		wrappedX -= width;
		shiftedY -= tileSize * rowStep;
		i = 0;
		while (i < count) {
			if (layer == spriteLayer[i]) {
				drawSprite(i, wrappedX, shiftedY);
			}
			++i;
		}
	}
	
	private void drawSprite(int index, int x, int y) {
		int frameCount;
		if ((frameCount = spriteFrameCount[index]) == 0) {
			return;
		}
		int drawX = spriteX[index] - x;
		int drawY = spriteY[index] - y;
		byte mode = spriteMode[index];
		byte frame = spriteFrame[index];
		byte type = spriteType[index];
		int frameIndex = spriteFrameIndex[index];
		// The pooled sprite is shared by every placement of this type, so mode and frame are set
		// again before each use.
		Sprite sprite = Sprite.pool[type];
		sprite.mode = mode;
		sprite.setFrame(frame, frameIndex);
		if (!Sprite.isVisible(sprite, drawX, drawY, 0, 0, viewWidth, viewHeight)) {
			return;
		}
		// The animation only advances while the sprite is visible, so sprites out of view stay on
		// their frame.
		spriteFrameIndex[index] = (frameIndex + 1) % frameCount;
		sprite.draw(drawX, drawY);
	}

}
