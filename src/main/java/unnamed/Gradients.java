/*
 * Lazily slices a bundled image into vertical color strips and paints them as horizontal line
 * fills. The first getRow call loads every column once into a shared vector, and drawGradient then
 * reads one strip by index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gradients
{
    /**
     * Holds one int array per image column, each gradientHeight pixels long, filled by
     * loadGradients.
     */
    private static Vector rows;

    public static int gradientHeight;

    private Gradients() { }

    public static int[] getRow(int row)
    {
        if (rows == null) {
            loadGradients();
        }

        return (int[]) rows.elementAt(row);
    }

    private static synchronized void loadGradients()
    {
        try {
            Image gradients = Image.createImage("/gradients.png");
            int w = gradients.getWidth();
            int h = gradients.getHeight();
            gradientHeight = h;

            rows = new Vector(w);

            // every pixel column of the image is one gradient
            for (int i = 0; i < w; i++) {
                int[] row = new int[h];
                // Reads a one-pixel-wide column at x = i into row, with scanlength 1.
                gradients.getRGB(row, 0, 1, i, 0, 1, h);
                rows.addElement(row);
            }
        }
        catch (Exception ex) {
        }
    }

    public static void drawGradient(Graphics g, int rowIndex, int x, int y, int width, int height)
    {
        int[] row = getRow(rowIndex);

        // Example: a strip of 20 colors and a height of 30 paint 20 lines top-down, then 10 lines
        // using row[19] down to row[10].
        int drawn = (height > row.length ? row.length : height);
        int right = x + width;
        for (int i = 0; i < drawn; i++) {
            g.setColor(row[i]);
            g.drawLine(x, y + i, right, y + i);
        }

        if (height <= drawn) {
            return;
        }

        y += drawn;

        // the rest of the area gets the gradient mirrored
        drawn = height - drawn;
        // The mirrored part is also capped at the strip length, so heights past twice the strip
        // length leave the bottom unpainted.
        drawn = (drawn > row.length ? row.length : drawn);
        for (int i = 0; i < drawn; i++) {
            g.setColor(row[row.length - i - 1]);
            g.drawLine(x, y + i, right, y + i);
        }
    }
}
