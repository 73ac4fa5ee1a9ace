/*
 * The MIDlet that the phone starts. It shows the game's Screen and holds what TileMap reaches
 * through it: the running MIDlet, whose class finds the resources, and the Graphics that is drawn on.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GMIDlet extends MIDlet {
	public static GMIDlet midlet;
	/**
	 * Set by Screen.paint to the Graphics it is given, before anything is drawn.
	 */
	public static Graphics graphics;

	protected final void startApp() {
		// startApp runs again after a pause, when the Screen is still shown.
		if (midlet == null) {
			midlet = this;
			Display.getDisplay(this).setCurrent(new Screen());
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
