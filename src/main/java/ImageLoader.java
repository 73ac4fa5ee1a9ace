/*
 * Loads images from the MIDlet's resources.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
	/**
	 * The image at that resource path, or null where there is none, which TileMap.loadArea takes
	 * as no background.
	 */
	public static final Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}
}
