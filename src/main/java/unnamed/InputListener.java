package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen shown on the shared GameCanvas. The canvas forwards its input and paint calls to the
 * active screen through these methods; a screen overrides only the ones it needs.
 */
public abstract class InputListener {
    protected void onKeyPressed(int keyCode) {
    }

    /** Called by GameCanvas.keyRepeated. */
    protected void onKeyRepeated(int keyCode) {
    }

    /** Called by GameCanvas.keyReleased. */
    protected void onKeyReleased(int keyCode) {
    }

    protected void onPointerPressed(int x, int y) {
    }

    protected void onPointerDragged(int x, int y) {
    }

    /** Called by GameCanvas.sizeChanged with the new width and height. */
    protected void onSizeChanged(int w, int h) {
    }

    /** Called by GameCanvas.pointerReleased. */
    protected void onPointerReleased() {
    }

    /** Called by GameCanvas.showNotify. */
    protected void onShow() {
    }

    protected abstract void paintContent(Graphics g);
}
