package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Icon
{
	private Image image;
	public int tileWidth;
	public int tileHeight;
	public Icon (final String name, final int rows, final int cols)
	{
		try
		{
			this.image = Image.createImage (name);
			this.tileWidth = this.image.getWidth() / cols;
			this.tileHeight = rows == 0 ? tileWidth : this.image.getHeight() / rows;
		}
		catch (Exception ex)
		{
			new StringBuffer().append ("Can't load ").append (name);
			return;
		}
	}
	public Icon (Image image)
	{
		this.image = image;
		tileWidth = image.getWidth();
		tileHeight = image.getHeight();
	}
	public void drawFrame (Graphics g, int index, int x, int y)
	{
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		// low four bits of index select the column, the rest the row
		int x1 = x - (tileWidth * (index & 15));
		int y1 = y - (tileHeight * (index >> 4));
		g.clipRect (x, y, tileWidth, tileHeight);
		try
		{
			g.drawImage (image, x1, y1, Graphics.TOP | Graphics.LEFT);
		}
		catch (Exception ex)
		{
		}
		g.setClip (clipX, clipY, clipWidth, clipHeight);
	}
}
