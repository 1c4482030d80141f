/*
 * Keeps one full-screen canvas that forwards the device's paint, key, pointer, visibility and size
 * callbacks to the active InputListener: the overlay when one is set, otherwise the current
 * screen. The display and both screens are static. setDisplay must run before setScreen or
 * showDisplayable, because both use the display. Key and pointer presses and releases that reach a
 * listener are also logged through AppUsageStats with event codes 0 to 3. Repeats and drags are
 * not logged. Painting resets the graphics origin and clip, so the listener draws in canvas
 * coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	private static GameCanvas instance;
	private static Display display;
	/**
	 * The underlying screen. getScreen returns it even while an overlay is taking input.
	 */
	private static InputListener currentScreen;
	/**
	 * When non-null, this takes all input and painting in place of currentScreen until
	 * clearOverlay is called.
	 */
	private static InputListener overlayScreen;

	static {
		instance = null;
	}

	private GameCanvas() {
	}

	public static synchronized GameCanvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
		}
		return instance;
	}

	public static void setDisplay(final Display newDisplay) {
		display = newDisplay;
	}

	public static Display getDisplay() {
		return display;
	}

	public final void setScreen(final InputListener screen) {
		// Calls setCurrent only when another displayable is showing, which avoids a redundant
		// switch.
		if (display.getCurrent() != GameCanvas.instance) {
			display.setCurrent(GameCanvas.instance);
		}
		// A null screen only brings the canvas to the front and keeps the previous screen.
		if (screen != null) {
			currentScreen = screen;
			this.repaint();
		}
	}

	public static void showDisplayable(final Displayable d) {
		display.setCurrent(d);
	}

	public final void setOverlay(final InputListener screen) {
		if (screen != null) {
			overlayScreen = screen;
			this.repaint();
		}
	}

	public final void clearOverlay() {
		overlayScreen = null;
		this.repaint();
	}

	public static InputListener getScreen() {
		return currentScreen;
	}

	private static InputListener getActiveScreen() {
		InputListener report = null;
		if (overlayScreen == null) {
			report = currentScreen;
		} else {
			report = overlayScreen;
		}
		return report;
	}

	@Override
	public final boolean isDoubleBuffered() {
		return true;
	}

	@Override
	public final boolean hasPointerEvents() {
		return false;
	}

	@Override
	public final boolean hasPointerMotionEvents() {
		return false;
	}

	@Override
	public final boolean hasRepeatEvents() {
		return true;
	}

	@Override
	public final int getKeyCode(final int gameAction) {
		final InputListener screen = getActiveScreen();
		if (screen == null) {
			return 0;
		}
		return 0;
	}

	@Override
	public final String getKeyName(final int keyCode) {
		return super.getKeyName(keyCode);
	}

	@Override
	public final int getGameAction(final int keyCode) {
		// MIDP's getGameAction throws for an invalid key code. Any throwable here yields 0, which
		// matches no game action constant.
		int action = 0;
		try {
			action = super.getGameAction(keyCode);
		} catch (Throwable t) {
			action = 0;
		}
		return action;
	}

	@Override
	public final void keyPressed(final int keyCode) {
		final InputListener screen = getActiveScreen();
		// Key code 0 is ignored, so neither the listener nor the usage log sees it.
		if ((screen != null) && (keyCode != 0)) {
			screen.onKeyPressed(keyCode);
			// Logged after the listener has handled the key, with event code 0 and a label from
			// keyLabel. Releases use code 1.
			AppUsageStats.getInstance().recordEvent(0, this.keyLabel(keyCode));
		}
	}

	@Override
	public final void keyRepeated(final int keyCode) {
		final InputListener screen = getActiveScreen();
		if ((screen != null) && (keyCode != 0)) {
			screen.onKeyRepeated(keyCode);
		}
	}

	@Override
	public final void keyReleased(final int keyCode) {
		final InputListener screen = getActiveScreen();
		if ((screen != null) && (keyCode != 0)) {
			screen.onKeyReleased(keyCode);
			AppUsageStats.getInstance().recordEvent(1, this.keyLabel(keyCode));
		}
	}

	@Override
	public final void pointerPressed(final int x, final int y) {
		final InputListener screen = getActiveScreen();
		if (screen != null) {
			screen.onPointerPressed(x, y);
			// Pointer events use codes 2 and 3 with the position as text. For example, a press at
			// (10, 40) logs "x=10;y=40".
			AppUsageStats.getInstance().recordEvent(2, "x=" + x + ";y=" + y);
		}
	}

	@Override
	public final void pointerReleased(final int x, final int y) {
		final InputListener screen = getActiveScreen();
		if (screen != null) {
			// The listener gets no coordinates on release, although the log records them.
			screen.onPointerReleased();
			AppUsageStats.getInstance().recordEvent(3, "x=" + x + ";y=" + y);
		}
	}

	@Override
	public final void pointerDragged(final int x, final int y) {
		final InputListener screen = getActiveScreen();
		if (screen != null) {
			screen.onPointerDragged(x, y);
		}
	}

	@Override
	public final void showNotify() {
		final InputListener screen = getActiveScreen();
		if (screen != null) {
			screen.onShow();
		}
	}

	@Override
	public final void hideNotify() {
	}

	@Override
	public final void paint(final Graphics g) {
		final InputListener screen = getActiveScreen();
		if (screen != null) {
			// On platform 3 the screen size is re-read on every paint, not only in sizeChanged.
			if (DeviceUtil.getPlatform() == 3) {
				DeviceUtil.setScreenSize(GameCanvas.instance);
			}
			// Translating by the negated current offset moves the origin back to the canvas
			// corner. The clip then covers the whole canvas, so state left by earlier drawing
			// can't shift or cut off the listener's output.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			screen.paintContent(g);
		}
	}

	@Override
	protected final void sizeChanged(final int w, final int h) {
		// DeviceUtil is updated first, so it already holds the new size when the listener reacts.
		DeviceUtil.setScreenSize(this);
		final InputListener screen = getActiveScreen();
		if (screen != null) {
			screen.onSizeChanged(w, h);
		}
	}

	/**
	 * Check order decides the label: soft keys come first, then game actions, then 'C', '*', '#'
	 * and digits. Digit keys become "0".."9", and anything else becomes "keyCode:" plus the
	 * number.
	 */
	private String keyLabel(final int keyCode) {
		// Any exception leaves action at 0, so only the key-code checks below can match.
		int action = 0;
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception e) {
			action = 0;
		}
		if (keyCode == MenuCanvas.KEY_SOFT_LEFT) {
			return "SOFT_LEFT";
		}
		if (keyCode == MenuCanvas.KEY_SOFT_RIGHT) {
			return "SOFT_RIGHT";
		}
		if (action == Canvas.FIRE) {
			return "SELECT";
		}
		if (action == Canvas.UP) {
			return "UP";
		}
		if (action == Canvas.DOWN) {
			return "DOWN";
		}
		if (action == Canvas.LEFT) {
			return "LEFT";
		}
		if (action == Canvas.RIGHT) {
			return "RIGHT";
		}
		if (keyCode == MenuCanvas.KEY_CLEAR) {
			return "C";
		}
		if (keyCode == Canvas.KEY_STAR) {
			return "*";
		}
		if (keyCode == Canvas.KEY_POUND) {
			return "#";
		}
		// Digits reach this point only when the device maps them to no game action. KEY_NUM7 (55)
		// gives 55 - 48, which is "7", but a device that maps '2' to UP labels that key "UP".
		if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
			return Integer.toString(keyCode - Canvas.KEY_NUM0);
		}
		return "keyCode:" + keyCode;
	}
}
