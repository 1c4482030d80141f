package unnamed;

public class Attachment {
	public String url;
	public String fileName;
	public String mimeType;
	public int size;
	public String title;
	public String text;

	/**
	 * Only the text is kept; every other field stays unset.
	 */
	public Attachment(String text) {
		this.text = text;
	}

	public Attachment(String url, String title, String mimeType, String fileName, int size) {
		this.url = url;
		this.title = title;
		this.mimeType = mimeType;
		this.fileName = fileName;
		this.size = size;
	}
}
