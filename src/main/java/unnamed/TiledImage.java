package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledImage
{
    public Image image;
    public int tileWidth;
    public int tileHeight;

    /**
     * When rows is 0 the tiles are square, so the tile height is taken from the width.
     */
    public TiledImage(String name, int rows, int cols)
    {
        try
        {
            image = Image.createImage(name);
            tileWidth = image.getWidth() / cols;

            if (rows == 0)
            {
                tileHeight = tileWidth;
            }
            else
            {
                tileHeight = image.getHeight() / rows;
            }
        }
        catch (Exception e)
        {
            // A load failure leaves image null and both tile sizes 0, and the message built here
            // is thrown away.
            new StringBuffer().append("Can't load ").append(name).toString();
        }
    }

    public TiledImage(Image image)
    {
        this.image = image;
        this.tileWidth = image.getWidth();
        this.tileHeight = image.getHeight();
    }

    /*------------------------------------------------------
     * Draws one tile at (destX, destY). The low four bits of
     * tile give the column, the remaining bits the row.
     ------------------------------------------------------*/
	
    public void drawTile (Graphics graphics, int tile, int destX, int destY)
    {
        int oldClipH = graphics.getClipHeight();
        int oldClipW = graphics.getClipWidth();
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        // Example: tile 0x23 gives row 2 and column 3, so the image is shifted up by 2 tile
        // heights and left by 3 tile widths.
        int diffY = tile >> 4;
		
        diffY = destY - diffY * tileHeight;
        int diffX = destX - (tile & 0xF) * tileWidth ;

        // This narrows the existing clip, so only the part of the selected tile inside the old
        // clip is drawn.
        graphics.clipRect(destX, destY, tileWidth, tileHeight);
		
        try
        {
            graphics.drawImage(image, diffX, diffY, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex)
        {
            //No draw in case of exception
        }
		
        // The caller's clip is restored even when drawing failed.
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
