/*
 * Draws rounded speech-bubble frames from a corner sprite sheet and gradient strips, and draws
 * one-line text labels inside such a frame. drawLabel measures the text, places the origin by the
 * alignment flags and calls drawBubbleFrame. drawBubbleFrame leaves the Graphics translated down
 * by one corner size and clipped to the inner area, so the label text is drawn in inner
 * coordinates. Callers get back a Graphics whose translation and clip both changed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BubbleRenderer {
   /**
    * Loaded once when the class initializes; its tile width is used as the corner size both across
    * and down.
    */
   private static Icon cornerSprites = new Icon("/mcorners.png", 2, 4);

   public static int getCornerSize() {
      return cornerSprites.tileWidth;
   }

   /**
    * height is the inner height between the top and bottom corner rows, so the drawn bubble is
    * height plus two corner sizes tall. Style 1 shifts the gradient rows by 5, uses 4-pixel edge
    * gradients and starts at corner frame 2; any other style uses the defaults.
    */
   public static void drawBubbleFrame(Graphics g, int height, int width, int style) {
      int cornerSize = cornerSprites.tileWidth;
      int colorOffset = 0;
      int edgeHeight = 18;
      int cornerFrameOffset = 0;
      if(style == 1) {
         colorOffset = 5;
         edgeHeight = 4;
         cornerFrameOffset = 2;
      }

      // The edge gradients are capped at half the inner height so the top and bottom ones never
      // overlap; e.g. style 0 with height 20 gives an edgeHeight of 10 instead of 18.
      if(height < edgeHeight << 1) {
         edgeHeight = height / 2;
      }

      Gradients.drawGradient(g, colorOffset + 2, cornerSize, 0, width - (cornerSize << 1), cornerSize);
      Gradients.drawGradient(g, colorOffset + 3, cornerSize, height + cornerSize, width - (cornerSize << 1), cornerSize);
      Gradients.drawGradient(g, colorOffset + 5, 0, cornerSize, width - 1, edgeHeight);
      Gradients.drawGradient(g, colorOffset + 4, 0, height + cornerSize - edgeHeight, width - 1, edgeHeight);
      cornerSprites.drawFrame(g, cornerFrameOffset, 0, 0);
      cornerSprites.drawFrame(g, cornerFrameOffset + 1, width - cornerSize, 0);
      cornerSprites.drawFrame(g, cornerFrameOffset + 16, 0, height + cornerSize);
      cornerSprites.drawFrame(g, cornerFrameOffset + 17, width - cornerSize, height + cornerSize);
      // From here on, y 0 is the top of the inner area; the fill, the side lines and the clip
      // below use inner coordinates, and the shift is left in place for the caller.
      g.translate(0, cornerSize);
      g.setColor(Gradients.getRow(colorOffset + 4)[0]);
      g.fillRect(0, edgeHeight, width, height - (edgeHeight << 1));
      g.setColor(Gradients.getRow(colorOffset + 2)[0]);
      g.drawLine(0, 0, 0, height);
      g.setColor(Gradients.getRow(colorOffset + 3)[cornerSize - 1]);
      g.drawLine(width - 1, 0, width - 1, height);
      // This only narrows the existing clip and is not undone.
      g.clipRect(0, 0, width, height);
   }

   public static void drawLabel(Graphics canvas, String text, int alignFlags) {
      Font font = FontCache.getLargePlainFont();
      canvas.setFont(font);
      // Ten pixels of padding; drawing the text at x 5 leaves 5 on each side.
      int bubbleWidth = font.stringWidth(text) + 10;
      int bubbleHeight = font.getHeight();
      // Graphics.RIGHT ends the bubble at the origin, and Graphics.BOTTOM puts it above the origin.
      int originX = (alignFlags & Graphics.RIGHT) != 0?-bubbleWidth:0;
      int originY;
      if((alignFlags & Graphics.BOTTOM) != 0) {
         originY = -bubbleHeight - 2 * cornerSprites.tileWidth;
      } else {
         originY = 0;
      }

      // If the bubble top would sit above the current clip top, it is pushed down to the clip top;
      // e.g. originY -40 with a clip y of -30 gives an overflow of -10 and a clipOffset of -30.
      int clipOffset = originY;
      int overflow;
      if((overflow = originY - canvas.getClipY()) < 0) {
         clipOffset -= overflow;
      }

      // This translation adds to the one drawBubbleFrame makes, so text drawn at y 0 lands just
      // below the top corner row.
      canvas.translate(originX, clipOffset);
      drawBubbleFrame(canvas, bubbleHeight, bubbleWidth, 1);
      canvas.setColor(0);
      canvas.drawString(text, 5, 0, 0);
   }
}
