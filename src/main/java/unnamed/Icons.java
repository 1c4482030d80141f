package unnamed;

/**
 * The program's icon sheet, /icons.png: 16 columns of square tiles, built on first use.
 */
public final class Icons extends Icon {
    private static Icons instance;

    public static synchronized Icons getInstance() {
        if (instance == null) {
            instance = new Icons();
        }
        return instance;
    }

    private Icons() {
        super("/icons.png", 0, 16);
    }
}
