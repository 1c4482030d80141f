/*
 * Lists a message's attachments and saves the selected one into a folder the user picks, fetching
 * it from the server in 4096-byte chunks. Choosing save queues a callback that opens a folder
 * browser. The chosen folder comes back through onTextChanged, which builds the target path, shows
 * a progress screen and requests the first chunk. Each reply reaches handleStanza, which appends
 * the decoded bytes to the file and requests the next chunk until a short chunk ends the download.
 * filePath, currentIndex, offset, the two streams and downloading make up one download's state,
 * and resetDownload clears it.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class AttachSender extends ItemListScreen
        implements StanzaHandler, Callback, CommandListener, TextChangeListener {

    private Command cmdSave = new Command(ResourceStrings.save, Command.OK, 2);
    private Command cmdBack = new Command(ResourceStrings.back, Command.BACK, 100);

    /**
     * Holds one TextItem per attachment, in the same order as attachments, so the list cursor
     * doubles as the attachment index.
     */
    private Vector items;
    private Vector attachments;

    private String filePath;
    private int currentIndex;
    private int offset;

    private FileSystem fileStore;
    private OutputStream output;

    private boolean downloading = false;
    private long lastActivity = 0L;
    /**
     * Milliseconds allowed between the first chunk request and the first chunk's arrival before
     * the save counts as failed.
     */
    private long timeout = 60 * 1000;

    private BackCommandScreen progress;

    public AttachSender(Vector attachments) {
        open();
        this.setWrapAround(true);
        setHeaderItem(new ListRow(3, new Integer(68), ResourceStrings.attachmentList));

        this.addMenuCommand(cmdSave);
        this.addMenuCommand(cmdBack);
        setMenuListener(this);

        items = new Vector();

        this.attachments = attachments;
        for(int i = 0; i < attachments.size(); i++) {
            Attachment a = (Attachment)attachments.elementAt(i);

            // The icon is chosen by MIME type prefix. startsWith needs the type to be longer than
            // the prefix, so "text/plain" matches while a bare "text" falls to the last icon.
            String icon;
            if(startsWith(a.mimeType, "text"))
                icon = ":txticon28";
            else if(startsWith(a.mimeType, "image"))
                icon = ":imgicon27";
            else if(startsWith(a.mimeType, "audio"))
                icon = ":audioicon29";
            else
                icon = ":arcicon30";

            String html = icon + " " + a.title + " (" + StringUtils.formatSize(a.size) + ")";
            items.addElement(new TextItem("", html, false, this.getContentWidth()));
        }

        // Registering here routes the replies to handleStanza. onTextChanged registers again
        // before each download.
        StanzaDispatcher.getInstance().replaceHandler(this);
    }

    public void paintContent(Graphics g) {
        super.paintContent(g);
    }

    protected int getItemCount() {
        return items.size();
    }

    protected Pane getItem(int index) {
        return (Pane)items.elementAt(index);
    }

    public void commandAction(Command c, Displayable d) {
        if(c == cmdBack) {
            GameCanvas.getInstance().setScreen(previousScreen);
        } else if(c == cmdSave) {
            selectItem();
        }
    }

    public void selectItem() {
        CallbackQueue.getInstance().enqueue(this, null);
    }

    public void invoke(Object param) {
        try {
            new FileBrowserScreen("", this);
        } catch(Exception e) {
        }
    }

    public int handleStanza(XmlElement stanza) {
        try {
            // The timeout is checked only while no chunk has arrived (offset still 0), and only
            // when some stanza comes in. A request sent at time T with no reply fails on the first
            // stanza after T plus 60000 ms.
            if(downloading && (offset == 0)) {
                if((lastActivity + timeout) < System.currentTimeMillis())
                    showSaveFailure();
            }

            String type, id = stanza.getAttribute("id");
            if(id == null)
                return 0;

            // Only iq stanzas with one of these two ids are processed. Any other stanza returns 0.
            if(id.equals("mailrq") || id.equals("attach-partial_1")) {
                if(!(stanza instanceof IqStanza))
                    return 0;

                type = stanza.getAttribute("type");
                if(id.equals("attach-partial_1")) {
                    Attachment a = (Attachment)attachments.elementAt(currentIndex);

                    XmlElement qry = stanza.findChild("query", "yandex:mail:attach");
                    String name = qry.getAttribute("attach");
                    // A reply for a different attachment URL is ignored, so it is never written
                    // into the current file.
                    if(!name.equals(a.url))
                        return 0;

                    Vector e = stanza.findChildren("error", null);
                    if(e != null) {
                        if(e.size() != 0) {
                            showSaveFailure();
                            return 2;
                        }
                    }

                    String data = qry.findChildByName("data").getText();

                    // The file is opened on the first data chunk, not when the download starts.
                    if(fileStore == null || output == null) {
                        fileStore = FileSystem.open(filePath);
                        output = fileStore.openOutputStream();
                    }

                    byte[] b = StringUtils.decodeBase64(data).toByteArray();

                    // offset counts the bytes received so far. It drives the progress bar and
                    // becomes the offset of the next request; after two full chunks it is 8192.
                    offset += b.length;
                    progress.setProgress(offset);

                    output.write(b);

                    // A chunk shorter than the requested size is the last one
                    if(b.length < 4096) {
                        resetDownload();
                        progress.goBack();
                        return 1;
                    } else {
                        // If the user has left the progress screen, the partial file is closed and
                        // no further chunks are requested.
                        if(progress == null || progress.navigatedBack) {
                            resetDownload();
                            return 2;
                        } else {
                            sendChunk(a);
                            return 1;
                        }
                    }
                } else if(type.equals("error")) {
                    showSaveFailure();

                    return 2;
                } else {
                    return 1;
                }
            }
        } catch(Exception e) {
            showSaveFailure();
            return 2;
        }

        return 0;
    }

    /**
     * Closes the progress screen only if it is still shown, then shows an error form and clears
     * the download state.
     */
    private void showSaveFailure() {
        if(progress != null && !progress.navigatedBack)
            progress.goBack();

        downloading = false;

        new CommandForm(ResourceStrings.errorPrefix,
                ResourceStrings.saveAttachmentFailed, this, null);

        resetDownload();
    }

    public void onTextChanged(String folder) {
        if(folder == null || folder.length() <= 0)
            return;

        // currentIndex must be set before sendChunk, because handleStanza uses it to match replies
        // to the attachment.
        currentIndex = this.cursor;
        Attachment a = (Attachment)attachments.elementAt(currentIndex);

        filePath = folder + localFileName(a.title);

        StanzaDispatcher.getInstance().replaceHandler(this);

        progress = new BackCommandScreen(ResourceStrings.save, StringUtils.truncate(
                ResourceStrings.saving + ": " + a.title, DeviceUtil.getScreenWidth() * 2, FontCache.getMediumPlainFont()), this);
        progress.setTotal(a.size);
        sendChunk(a);

        lastActivity = System.currentTimeMillis();
        downloading = true;
    }

    /**
     * Send attachment chunk
     */
    private void sendChunk(Attachment a) {
        IqStanza iq = new IqStanza("mail.ya.ru", 1, "attach-partial_1");

        // Chunk size requested from the server. handleStanza treats any shorter reply as the final
        // chunk.
        int fetchSize = 4096;

        XmlElement qry = iq.addChildNs("query", "yandex:mail:attach");
        qry.setAttribute("attach", a.url);
        qry.addChild("name", a.title);

        XmlElement inband = qry.addChild("inband", null);
        inband.setAttribute("offset", Integer.toString(offset));
        inband.setAttribute("size", Integer.toString(fetchSize));

        MainForm.getInstance().connection.send(iq);
    }

    /**
     * Keeps only the text after the last slash or backslash and replaces '%' with '_'. A name of
     * "." or ".." becomes "_" or "__". For example, "a/b\\c%1.txt" becomes "c_1.txt".
     */
    private static String localFileName(String title) {
        String name = title;
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if(sep >= 0)
            name = name.substring(sep + 1);

        name = name.replace('%', '_');
        if(name.equals(".") || name.equals(".."))
            name = name.replace('.', '_');

        return name;
    }

    public static boolean startsWith(String s, String start) {
        return s.length() > start.length()
                && s.substring(0, start.length()).equals(start);
    }

    public void resetDownload() {
        // Each close has its own try, so a failure closing the stream still lets the file be
        // closed.
        try {
            if(output != null)
                output.close();
        } catch(Exception e) {}

        try {
            if(fileStore != null)
                fileStore.close();
        } catch(Exception e) {}

        output = null;
        fileStore = null;
        filePath = null;
        currentIndex = 0;
        offset = 0;
        downloading = false;
    }
}
