package unnamed;

import javax.microedition.lcdui.Graphics;

/* Base screen with empty default handlers; subclasses override the ones they need. */

public class ViewBase
{
    /**
     * These static flags are the canvas's fixed answers: double buffered, repeat events, no pointer
     * events, no pointer motion.
     */
    public static boolean hasRepeatEvents()
    {
        return true;
    }

    public void keyRepeated(int keyCode)
    {
    }

    public void keyReleased(int keyCode)
    {
    }

    public void keyPressed(int keyCode)
    {
    }

    public static int getKeyCode()
    {
        return 0;
    }

    public static boolean isDoubleBuffered()
    {
        return true;
    }

    public static boolean hasPointerEvents()
    {
        return false;
    }

    public static boolean hasPointerMotionEvents()
    {
        return false;
    }

    public void pointerReleased(int x, int y)
    {
    }

    public void pointerPressed(int x, int y)
    {
    }

    public void pointerDragged(int x, int y)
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
