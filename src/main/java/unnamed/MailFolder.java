package unnamed;

/**
 * A folder row in the mail list: a disco item carrying the mail folder extension, whose
 * attributes give the folder's display name and type.
 */
public final class MailFolder extends TreeItem {
    public String id;
    public String displayName;
    public String folderType;

    public MailFolder(XmlElement item) {
        super(item);
        XmlElement x = item.findChild("x", "yandex:mail:folder");
        id = node;
        displayName = x.getAttribute("name");
        folderType = x.getAttribute("type");
    }

    protected final int getIconFrame() {
        return -1;
    }
}
