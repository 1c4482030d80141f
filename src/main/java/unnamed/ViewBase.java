package unnamed;

import javax.microedition.lcdui.Graphics;

/* Base screen with empty default handlers; subclasses override the ones they need. */

public class ViewBase
{
    /**
     * These static flags are fixed defaults: supported, touch enabled, key repeat off, not full
     * screen.
     */
    public static boolean isSupported()
    {
        return true;
    }

    public void keyPressed(int keyCode)
    {
    }

    public void keyRepeated(int keyCode)
    {
    }

    public void keyReleased(int keyCode)
    {
    }

    public static int getDefaultValue()
    {
        return 0;
    }

    public static boolean isTouchEnabled()
    {
        return true;
    }

    public static boolean isKeyRepeatEnabled()
    {
        return false;
    }

    public static boolean isFullScreen()
    {
        return false;
    }

    public void pointerDragged(int x, int y)
    {
    }

    public void pointerPressed(int x, int y)
    {
    }

    public void pointerReleased(int x, int y)
    {
    }

    public void showNotify()
    {
    }

    public void hideNotify()
    {
    }

    /**
     * Left empty so that a screen which ignores resizing needs no override.
     */
    public void sizeChanged(int w, int h)
    {

    }

    public void paint(javax.microedition.lcdui.Graphics g)
    {
    }

}
