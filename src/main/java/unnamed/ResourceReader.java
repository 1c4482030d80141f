package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import midlet.YaOnline;

public final class ResourceReader {
    public static int[] readIntArray(String resourcePath) {
        try {
            InputStream stream = YaOnline.instance.getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(stream);
            int length = dataInputStream.readInt();
            int[] array = new int[length];

            for(int index = 0; index < length; ++index) {
                array[index] = dataInputStream.readInt();
            }

            return array;
        } catch (Exception e) {
            return null;
        }
    }

    public static short[] readShortArray(String resourcePath) {
        try {
            InputStream stream = YaOnline.instance.getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(stream);
            int length = dataInputStream.readInt();
            short[] array = new short[length];

            for(int index = 0; index < length; ++index) {
                array[index] = dataInputStream.readShort();
            }

            return array;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readByteArray(String resourcePath) {
        try {
            InputStream stream = YaOnline.instance.getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(stream);
            int length = dataInputStream.readInt();
            byte[] array = new byte[length];
            dataInputStream.readFully(array);
            return array;
        } catch (Exception e) {
            return null;
        }
    }
}
