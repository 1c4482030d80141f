package unnamed;

import java.io.IOException;

/**
 * A deflate or inflate failure reported by the compressing streams.
 */
public class ZStreamException extends IOException {
    public ZStreamException(String message) {
        super(message);
    }
}
