package unnamed;

public class Attachment {
	public String url;
	public String contentId;
	public String mimeType;
	public int size;
	public String title;
	public String src;

	/**
	 * Only the src is kept; every other field stays unset.
	 */
	public Attachment(String src) {
		this.src = src;
	}

	public Attachment(String url, String title, String mimeType, String contentId, int size) {
		this.url = url;
		this.title = title;
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.size = size;
	}
}
