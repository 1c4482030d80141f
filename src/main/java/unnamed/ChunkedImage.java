package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * An image attachment of a mail, or an image the HTML body links to, loaded in chunks of 4096
 * bytes (the mail component sends each chunk base64-encoded); a shorter chunk is the last one and
 * the collected bytes are then decoded into the preview image.
 */
public final class ChunkedImage extends Attachment {
    /** Size the mail component is asked to scale previews to. */
    public static int thumbWidth = 120;
    public static int thumbHeight = 90;

    private ByteArrayOutputStream data = new ByteArrayOutputStream();
    private Image image;
    /** Set when the body shows the image in place (an img tag refers to it). */
    private boolean inline;

    public ChunkedImage(String url, String title, String mimeType, String contentId, int bytes) {
        super(url, title, mimeType, contentId, bytes);
    }

    /** An image the HTML body links to by its src. */
    public ChunkedImage(String src) {
        super(src);
    }

    public Image getImage() {
        return image;
    }

    /** Bytes held so far, which is also the offset of the next chunk. */
    public int getDataLength() {
        return data.size();
    }

    /** Adds one base64 chunk; returns true when it was the last one and the image is decoded. */
    public boolean loadChunk(String base64) {
        byte[] chunk = StringUtils.decodeBase64(base64).toByteArray();
        data.write(chunk, 0, chunk.length);
        if (chunk.length >= 4096) {
            return false;
        }
        byte[] bytes = data.toByteArray();
        image = Image.createImage(bytes, 0, bytes.length);
        return true;
    }

    public boolean isInline() {
        return inline;
    }

    public void markInline() {
        inline = true;
    }
}
