/*
 * Uses one Canvas to show views: painting, key, pointer, size and visibility events go to the
 * overlay view when one is set, otherwise to the screen view. The display, screen and overlay are
 * static, shared by every caller. setDisplay has to be called before setScreen or showDisplayable,
 * which both use the stored display.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class Navigator extends Canvas {
    private static Navigator instance = null;

    private static Display display;

    private static ViewBase screen;

    /**
     * When non-null, takes precedence over screen for both input and painting.
     */
    private static ViewBase overlay;
    

    private Navigator() {}

    public static Navigator getInstance() {
        if (instance == null) {
            instance = new Navigator();
        }
        return instance;
    }
    
    public static void setDisplay(Display display) {
        Navigator.display = display;
    }

    public static Display getDisplay() {
        return display;
    }

    /**
     * Makes this canvas current if another Displayable is showing; a null view only does that and
     * keeps the old screen.
     */
    public final void setScreen(ViewBase screen) {
        if (display.getCurrent() != instance) {
            display.setCurrent(instance);
        }
        if (screen != null) {
            Navigator.screen = screen;
            requestRepaint();
        }
    }

    /**
     * A null view is ignored; clearOverlay is the way to remove the overlay.
     */
    public final void setOverlay(ViewBase screen) {
        if (screen != null) {
            Navigator.overlay = screen;
            requestRepaint();
        }
    }

    public final void clearOverlay() {
        Navigator.overlay = null;
        requestRepaint();
    }

    /**
     * Replaces the canvas on the display; setScreen brings it back.
     */
    public static void showDisplayable(Displayable d) { 
        display.setCurrent(d);
    }

    public static ViewBase getScreen() {
        return screen;
    }

    private static ViewBase activeScreen() {
    	if (overlay == null) {
            return screen;
    	}
    	
        return overlay;
    }

    /**
     * These capability queries answer from ViewBase's static methods instead of the Canvas
     * defaults.
     */
    public final boolean isDoubleBuffered() {
        return ViewBase.isDoubleBuffered();
    }

    public final boolean hasPointerEvents() {
        return ViewBase.hasPointerEvents();
    }

    public final boolean hasPointerMotionEvents() {
        return ViewBase.hasPointerMotionEvents();
    }

    public final boolean hasRepeatEvents() {
        return ViewBase.hasRepeatEvents();
    }

    /**
     * Returns 0 when no view is active, otherwise ViewBase's key code; gameAction is not used.
     */
    public final int getKeyCode(int gameAction) {
        if (activeScreen() == null) {
            return 0;
        }
        return ViewBase.getKeyCode();
    }

    public final String getKeyName(int keyCode) {
        return super.getKeyName(keyCode);
    }

    public final int getGameAction(int keyCode) {
        try {
            return super.getGameAction(keyCode);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Key, pointer and notify events are dropped while neither overlay nor screen is set.
     */
    public final void keyPressed(int keyCode) {
        if (activeScreen() != null) {
            activeScreen().keyPressed(keyCode);
        }
    }
    
    public final void keyRepeated(int keyCode) {
        if (activeScreen() != null) {
            activeScreen().keyRepeated(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (activeScreen() != null) {
            activeScreen().keyReleased(keyCode);
        }
    }

    public final void pointerPressed(int x, int y) {
        if (activeScreen() != null) {
            activeScreen().pointerPressed(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        if (activeScreen() != null) {
            activeScreen().pointerReleased(x, y);
        }
    }

    public final void pointerDragged(int x, int y) {
        if (activeScreen() != null) {
            activeScreen().pointerDragged(x, y);
        }
    }

    public final void showNotify() {
        if (activeScreen() != null) {
            activeScreen().showNotify();
        }
    }

    public final void hideNotify() {
        if (activeScreen() != null) {
            activeScreen().hideNotify();
        }
    }

    public final void paint(Graphics g) {
        if (activeScreen() != null) {
            // Resets any translation and sets the clip to the whole canvas, so the view paints in
            // canvas coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            activeScreen().paint(g);
        }
    }

    public final void sizeChanged(int w, int h) {
        if (activeScreen() != null) {
            activeScreen().sizeChanged(w, h);
        }
    }

    public final int getWidth() {
        return super.getWidth();
    }

    public final int getHeight() {
        return super.getHeight();
    }

    /**
     * Only queues a repaint; paint runs later and reads whichever view is active then.
     */
    private void requestRepaint() {
        repaint();
    }

}
