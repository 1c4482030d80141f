package unnamed;

/**
 * Resource icon.
 *
 */
public final class SmilesImage extends Icon {
    /** Singleton instance. */
    private static Icon instance;

    /** Private constructor. Use {@link #getInstance()} to get instance.*/
    private SmilesImage() {
        super("/smiles.png", 0, 16);
    }

    /**
     * Returns existing or initializes a new icon objects.
     *
     * @return icon instance
     */
    public static synchronized Icon getInstance() {
        if(instance == null)
            instance = new SmilesImage();

        return instance;
    }
}
