/*
 * Starts GMIDlet once, as MicroEmulator's headless emulator starts it, and runs test code on the
 * emulator's event thread, where the Screen's own paints and keys run too.
 */
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

final class Emulator {
	interface Body {
		void run() throws Exception;
	}

	static synchronized Screen start() throws InterruptedException {
		if (GMIDlet.midlet == null) {
			Headless.main(new String[] { "--appclassloader", "system", "GMIDlet" });
		}
		while (GMIDlet.midlet == null || Display.getDisplay(GMIDlet.midlet).getCurrent() == null) {
			Thread.sleep(10);
		}
		return (Screen) Display.getDisplay(GMIDlet.midlet).getCurrent();
	}

	static void onEventThread(final Body body) throws Throwable {
		start();
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(GMIDlet.midlet).callSerially(() -> {
			try {
				body.run();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				done.countDown();
			}
		});
		done.await();
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * The RGB pixels that drawing leaves on GMIDlet.graphics, pointed at a new white image.
	 */
	static int[] draw(int width, int height, Body drawing) throws Exception {
		Image image = Image.createImage(width, height);
		GMIDlet.graphics = image.getGraphics();
		drawing.run();
		return pixels(image);
	}

	static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	static int colour(Image image, int x, int y) {
		return pixels(image)[y * image.getWidth() + x];
	}
}
