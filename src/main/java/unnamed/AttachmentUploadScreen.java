/*
 * Lists mail attachments, each with a type icon and a size, and saves the chosen one to a local
 * file by requesting it in 4096-byte base64 chunks over the stanza connection. The save command
 * and selectItem enqueue a callback whose invoke opens a FileBrowserScreen with this screen as its
 * listener. A non-empty path passed to onTextChanged is joined to the attachment's file name, the
 * first chunk is requested and a progress form is shown. Each reply reaches handleStanza, which
 * writes the decoded bytes, advances receivedBytes and asks for the next chunk until a short chunk
 * ends the file. The fields filePath, currentIndex, receivedBytes, file and outputStream describe
 * one download at a time, and closeStreams clears them.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class AttachmentUploadScreen
        extends    ItemListScreen
        implements Callback, CommandListener, StanzaHandler, TextChangeListener
{
    public AttachmentUploadScreen(Vector attachments)
    {
        super.open();
        super.setWrapAround(false);
        super.setHeaderItem(
            new ListRow(
                3,
                new Integer(68),
                ResourceStrings.attachmentList));

        super.addMenuCommand(saveCommand);
        super.addMenuCommand(backCommand);
        super.setMenuListener(this);

        // Rows are added in the same order as the attachments, so a row index is also an
        // attachment index; onTextChanged relies on this when it reads the cursor.
        this.rows = new Vector();
        this.attachments = attachments;

        for (int i = 0; i < attachments.size(); ++i)
        {
            addAttachment((Attachment) attachments.elementAt(i));
        }

        // Registering here lets handleStanza see every incoming element, which is also where the
        // timeout check runs.
        StanzaDispatcher.getInstance().addHandler(this);
    }

    private void addAttachment(Attachment attach)
    {
        String icon = null;

        // startsWith needs src to be strictly longer, so a MIME type equal to "text" falls through
        // to the archive icon.
        if (AttachmentUploadScreen.startsWith(attach.mimeType, "text"))
        {
            icon = ":txticon28";
        }
        else if (AttachmentUploadScreen.startsWith(attach.mimeType, "image"))
        {
            icon = ":imgicon27";
        }
        else if (AttachmentUploadScreen.startsWith(attach.mimeType, "audio"))
        {
            icon = ":audioicon29";
        }
        else
        {
            icon = ":arcicon30";
        }

        // Example: an "image/jpeg" attachment titled "a.jpg" of 2048 bytes gives ":imgicon27 a.jpg
        // (2 " followed by the kilobytes string and ")".
        String caption = new StringBuffer().append(icon).append(" ").append(attach.title).append(" (")
                         .append(formatSize(attach.size))
                         .append(")").toString();
        // The caption goes in as the subtitle, with empty content and editing off, limited to the
        // content width.
        FolderPickerScreen.PickerItem item = new FolderPickerScreen.PickerItem("", caption, false, getContentWidth());

        rows.addElement(item);
    }

    public final void paintContent(Graphics g)
    {
        super.paintContent(g);
    }

    public final int getItemCount()
    {
        return rows.size();
    }

    public final Pane getItem(int i)
    {
        return (Pane) rows.elementAt(i);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            GameCanvas.getInstance().setScreen(previousScreen);
        }
        else if (c == saveCommand)
        {
            this.selectItem();
        }
    }

    public final void selectItem()
    {
        // Saving does not open the browser directly; invoke(null) runs when the callback queue
        // reaches this entry.
        CallbackQueue.getInstance().enqueue(this, null);
    }

    public final void invoke(Object extra)
    {
        try
        {
            // If the browser cannot be created, the exception is dropped and this screen stays as
            // it is.
            new FileBrowserScreen("", this);
        }
        catch (Exception x)
        {
        }
    }

    /**
     * Returns 0 for elements this screen does not handle, 1 when a reply was handled and the
     * transfer goes on or finishes, and 2 after an abort or when the transfer stops.
     */
    public final int handleStanza(XmlElement m)
    {
        try
        {
            // Watchdog: if no byte has arrived within timeoutMillis (60 s) of the start, the
            // download is aborted on the next incoming element.
            if ((downloading) && (receivedBytes == 0) && (downloadStartTime + timeoutMillis < System.currentTimeMillis()))
            {
                this.abortDownload();
            }

            String id = m.getAttribute("id");

            if (id == null)
            {
                return 0;
            }

            // Only the two request ids this screen uses are taken, and only when they arrive as IQ
            // stanzas.
            if (!id.equals("mailrq") && !id.equals("attach-partial_1"))
            {
                return 0;
            }

            if (!(m instanceof IqStanza))
            {
                return 0;
            }

            if (id.equals("attach-partial_1"))
            {
                // currentIndex was fixed in onTextChanged, and a reply that names a different
                // attachment url is left to other handlers.
                Attachment attach = (Attachment) attachments.elementAt(currentIndex);
                XmlElement query = m.findChild("query", "yandex:mail:attach");
                String attachId = query.getAttribute("attach");

                if (!attachId.equals(attach.url))
                {
                    return 0;
                }

                XmlElement data;

                Vector errors = null;

                errors = m.findChildren("error", null);

                // Any error child ends the transfer, even if data is present.
                if ((errors != null) && (errors.size() != 0))
                {
                    this.abortDownload();

                    return 2;
                }

                data = query.findChildByName("data");

                String value = data.getText();

                // The file is opened when the first chunk arrives, so a request that fails at once
                // leaves no file open.
                if ((file == null) || (outputStream == null))
                {
                    file = FileSystem.open(filePath);
                    outputStream = file.openOutputStream();
                }

                byte[] bytes = StringUtils.decodeBase64(value).toByteArray();

                // receivedBytes also becomes the offset of the next request, so it must grow
                // before sendChunk is called.
                receivedBytes += bytes.length;
                progressAlert.setProgress(receivedBytes);
                outputStream.write(bytes);

                // A chunk shorter than the requested size is the last one
                if (bytes.length < 4096)
                {
                    this.closeStreams();
                    progressAlert.close();

                    return 1;
                }
                else if ((progressAlert != null) && (!progressAlert.closed))
                {
                    sendChunk(attach);

                    return 1;
                }

                this.closeStreams();

                return 2;
            }
            else
            {
                // A "mailrq" reply counts as handled unless its type is "error", which aborts any
                // running download.
                if (!m.getAttribute("type").equals("error"))
                {
                    return 1;
                }

                this.abortDownload();

                return 2;
            }
        }
        catch (Exception x)
        {
            // Any exception, such as a missing query or data child or a failed write, ends in the
            // same abort.
            this.abortDownload();

            return 2;
        }
    }

    /**
     * closeStreams runs last and resets the state, so the next save starts again at offset 0.
     */
    private void abortDownload()
    {
        if ((progressAlert != null) && (!progressAlert.closed))
        {
            progressAlert.close();
        }

        downloading = false;
        this.showErrorAlert();
        this.closeStreams();
    }

    public final void onTextChanged(String path)
    {
        if ((path != null) && (path.length() > 0))
        {
            // The list cursor selects the attachment; this index is used for every chunk of the
            // download.
            currentIndex = this.cursor;

            Attachment attach = (Attachment) attachments.elementAt(currentIndex);

            // Example: path "/e/" and title "docs\report.txt" give "/e/report.txt".
            this.filePath = new StringBuffer().append(path).append(localFileName(attach.title)).toString();

            StanzaDispatcher.getInstance().addHandler(this);
            // The first request goes out before the progress form exists and before downloading
            // and the start time are set.
            sendChunk(attach);
            progressAlert =
                new ClosableForm(
                    ResourceStrings.save,
                    StringUtils.truncate(
                        new StringBuffer().append(ResourceStrings.saving).append(": ").append(attach.title).toString(),
                        2 * DeviceUtil.getScreenWidth(),
                        FontCache.getMediumPlainFont()),
                    this);
            // The total is the attachment's declared size; handleStanza moves the progress to
            // receivedBytes after each chunk.
            progressAlert.setTotal(attach.size);
            // Start time for the watchdog check in handleStanza.
            downloadStartTime = System.currentTimeMillis();
            downloading = true;
        }
    }

    public final void finishDownload()
    {
        this.closeStreams();
    }

    private void showErrorAlert()
    {
        // With no listener the alert has only its close command.
        new TimedAlert(ResourceStrings.errorPrefix, ResourceStrings.saveAttachmentFailed, this, null);
    }

    private void sendChunk(Attachment attach)
    {
        // The id "attach-partial_1" is what handleStanza matches replies against.
        IqStanza iq = new IqStanza("mail.ya.ru", 1, "attach-partial_1");
        XmlElement query = iq.addChildNs("query", "yandex:mail:attach");
        query.setAttribute("attach", attach.url);
        query.addChild("name", attach.title);

        XmlElement inband = query.addChild("inband", null);

        // The offset is the count of bytes already written: after two full chunks it is 8192, and
        // each request asks for 4096 more.
        inband.setAttribute("offset", Integer.toString(receivedBytes));
        inband.setAttribute("size", Integer.toString(4096));
        MainForm.getInstance().connection.send(iq);
    }

    /*--------------------------------------------------------------
     Formats a byte count with its unit.
     -----------------------------------------------------------------*/
    private static String formatSize(int size)
    {
        // Examples: 1023 gives "1023" and the bytes string; 5000 gives (5001)/1024 = 4 KB; 150000
        // gives 10 * (150000 / 10240) = 140 KB; 3145728 gives "3.0" MB; 50 MB stays 50; sizes of 1
        // GB and up give whole gigabytes.
        String result = "";

        if (size < 1024)
        {
            result = new StringBuffer().append("").append(size).append(" ").append(ResourceStrings.bytes).toString();
        }
        else if (size < 100 * 1024)
        {
            result = new StringBuffer().append("").append((size + 1) / 1024).append(" ").append(
                ResourceStrings.kilobytes).toString();
        }
        else if (size < 1024 * 1024)
        {
            result =
                new StringBuffer().append("").append(
                10 * (size / (10 * 1024))).append(" ").append(
                ResourceStrings.kilobytes).toString();
        }
        else if (size < 10 * 1024 * 1024)
        {
            int megabytes = size / (1024 * 1024);
            // The part after the dot counts whole tenths: 1.5 MB (1572864 bytes) is shown as "1.5".
            int tenths = (size - megabytes * 1024 * 1024) / 104858;

            result = new StringBuffer().append("").append(megabytes).append(".").append(tenths).append(" ").append(
                ResourceStrings.megabytes).toString();
        }
        else if (size < 100 * 1024 * 1024)
        {
            result = new StringBuffer().append("").append(size / (1024 * 1024)).append(" ").append(ResourceStrings.megabytes).toString();
        }
        else if (size < 1024 * 1024 * 1024)
        {
            // 100 MB to 1 GB is shown in steps of 10 MB.
            result = new StringBuffer().append("").append(10 * (size / (10 * 1024 * 1024))).append(" ").append(ResourceStrings.megabytes).toString();
        }
        else
        {
            result = new StringBuffer().append("").append(size / (1024 * 1024 * 1024)).append(" ").append(ResourceStrings.gigabytes).toString();
        }

        return result;
    }

    private static String localFileName(String name)
    {
        // Keeps only the text after the last '/' or '\': "a/b\c.txt" gives "c.txt", and a name
        // ending in a separator gives "".
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(cut + 1);

        if (base.equals(".") || base.equals(".."))
        {
            // "." becomes "_" and ".." becomes "__", so the result is never one of the directory
            // names.
            base = base.replace('.', '_');
        }

        return base;
    }

    /**
     * Returns true only when dst is a proper prefix of src; a null src or dst throws.
     */
    public static boolean startsWith(String src, String dst)
    {
        String sub = "";
        boolean res = false;

        if (src.length() > dst.length())
        {
            sub = src.substring(0, dst.length());

            if (sub.equals(dst))
            {
                res = true;
            }
        }

        return res;
    }

    /**
     * Does not touch the streams or the progress form; closeStreams clears those itself.
     */
    private void resetState()
    {
        filePath = null;
        currentIndex = 0;
        receivedBytes = 0;
        downloading = false;
    }

    private void closeStreams()
    {
        try
        {
            // The two closes are guarded separately, so a failure closing the stream still lets
            // the file be closed.
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
        catch (Exception ee)
        {
        }

        try
        {
            if (file != null)
            {
                file.close();
            }
        }
        catch (Exception ee)
        {
        }

        this.outputStream = null;
        this.file = null;
        // After this the next download starts again at offset 0 with no path.
        this.resetState();
    }

    public Command saveCommand = new Command(ResourceStrings.save, Command.OK, 2);
    public Command backCommand = new Command(ResourceStrings.back, Command.BACK, 100);
    /**
     * Holds PickerItem rows, one per attachment and in the same order.
     */
    private Vector rows;                  // PickerItem[]
    private Vector attachments;                  // Attachment[]
    private String filePath;
    /**
     * Index into attachments of the file being downloaded.
     */
    private int currentIndex;
    /**
     * Bytes written so far; also the offset of the next chunk request.
     */
    private int receivedBytes;
    private FileSystem file;
    private OutputStream outputStream;
    /**
     * Read only by the watchdog in handleStanza.
     */
    private boolean downloading = false;
    private long downloadStartTime = 0;
    private long timeoutMillis = 60000;
    private ClosableForm progressAlert;
}
