/*
 * The sprite types that areas place. get builds a type's Sprite on first use, from its sheet
 * "/s<type>" and its animations below, and keeps it in Sprite.pool for TileMap to draw.
 */
public final class SpriteTable {
	/**
	 * Per type, per animation, the sheet cells that the animation plays in order.
	 */
	static final int[][][] ANIMATIONS = {
		{ { 0, 1, 2, 3 }, { 4, 5 } },
		{ { 0, 1 } },
	};

	public static final Sprite get(int type) {
		// The sheet is loaded once; every later call hands back the pooled Sprite.
		if (Sprite.pool[type] == null) {
			Sprite.pool[type] = new Sprite(ImageLoader.load("/s" + type), ANIMATIONS[type]);
		}
		return Sprite.pool[type];
	}
}
