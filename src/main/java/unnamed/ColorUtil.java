/*
 * Color helpers: one swaps three exact RGB values for replacement colors and passes every other
 * value through, the other formats a color as six hex digits.
 */
package unnamed;

/**
 * функции работы с цветом
 */
public final class ColorUtil {

    public static int mapColorCode(int colorCode) {
        int color = colorCode;

        switch (colorCode) {
            case 0x000000B0:

                color = 0x000060FF;
                break;

            case 0x00B00000:

                color = 0x00FF4000;
                break;

            case 0x00006000:

                color = 0x0000C040;
                break;
        }

        return color;
    }

    public static String toHex6(int colorCode) {
        // Left-pads with zeros and keeps the last six characters, e.g. 0x60FF gives "60ff", then
        // "00000060ff", then "0060ff" (lowercase digits).
        String hex = "000000" + Integer.toString(colorCode, 16);
        return hex.substring(hex.length() - 6);
    }
}
