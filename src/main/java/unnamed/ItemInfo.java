package unnamed;

// ===========================================================================
/** Holder for two positions and two strings. */
final class ItemInfo {

	int start;
	int end;

	String label;
	String hint;

	/**
	 * The byte argument is ignored; all fields keep their defaults.
	 */
	private ItemInfo(byte unused) {
	}

	ItemInfo() {
		this((byte) 0);
	}

} // ItemInfo
