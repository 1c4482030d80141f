/*
 * Shows one mail message, either as a read-only view or as an editable draft, and drives its
 * loading over the XML stream. open either builds a screen or shows the cached one again. The
 * constructor lays out the header and body rows, then sends a body request or replays a cached
 * reply. handleStanza fills the body, sorts attachments and starts fetching image previews chunk
 * by chunk through processImageAttachment and requestImagePreview. Reply, forward and draft copies
 * reopen the same class through open, which swaps the static instance. releaseMemory drops
 * attachment data and clears the reuse flag before paging or leaving.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import midlet.YaOnline;

/**
 * Mail reading and composing screen, kept as one shared instance; it also receives incoming XML
 * blocks through handleStanza while it is registered with StanzaDispatcher.
 */
public final class MailView extends ItemListScreen implements CommandListener, StanzaHandler, Updatable {

    /**
     * The constructor picks the menu once: the draft group (send, save, address picker) or the
     * reading group (reply, forward, delete). Back is always added, and the attachment command is
     * added only after a loaded message turns out to have attachments.
     */
    private final Command pickAddressCommand = new Command(ResourceStrings.addressPicker, Command.ITEM, 1);
    private final Command sendCommand = new Command(ResourceStrings.send, Command.OK, 2);
    private final Command saveDraftCommand = new Command(ResourceStrings.saveDraft, Command.SCREEN, 3);
    private final Command showAttachmentsCommand = new Command(ResourceStrings.attachmentList, Command.SCREEN, 1);
    private final Command replyCommand = new Command(ResourceStrings.reply, Command.SCREEN, 2);
    private final Command forwardCommand = new Command(ResourceStrings.forward, Command.SCREEN, 3);
    private final Command deleteCommand = new Command(ResourceStrings.delete, Command.SCREEN, 4);
    private final Command backCommand = new Command(ResourceStrings.back, Command.BACK, 101);
    /**
     * The rows are kept as fields so that commands can read the edited recipient, subject and body
     * text, and so that stanza handling can update the body.
     */
    private FolderPickerScreen.PickerItem fromRow;
    private FolderPickerScreen.PickerItem toRow;
    private FolderPickerScreen.PickerItem subjectRow;
    private FolderPickerScreen.PickerItem bodyRow;
    private MailListItem mailMessage;
    /**
     * Set once per screen; it chooses the menu group, which header rows exist, whether rows are
     * editable and which background is painted.
     */
    private boolean isDraft;
    /**
     * Rows in display order. It stays null until the constructor fills it, and the constructor has
     * already made this the current screen by then.
     */
    private Vector rows;
    /**
     * Both lists are null until a message body arrives, and null again after releaseMemory; image
     * chunks that arrive while imageAttachments is null are ignored.
     */
    private Vector imageAttachments;
    private Vector fileAttachments;
    /**
     * Running estimate of decoded image memory at two bytes per pixel. It is compared with
     * DeviceUtil.cacheLimit to decide when to stop requesting more image data.
     */
    private int loadedBytes = 0;
    /**
     * The cached fields form the key that open compares to decide whether instance can be shown
     * again instead of rebuilt. releaseMemory sets initialized to false, which forces the next
     * open to build a new screen even for the same message.
     */
    private static MailView instance;
    private static boolean initialized = false;
    private static MailListItem cachedMessage;
    private static boolean cachedIsDraft;
    private static int cachedMode;

    public static synchronized MailView getInstance() {
        return instance;
    }

    /**
     * Returns the screen being shown. If building a new one throws, the exception is printed and
     * the previous instance, which may be null, is returned.
     */
    public static synchronized MailView open(MailListItem message, boolean isDraft, InputListener parent, int viewFlags, int mode) {
        try {
            // The message is compared by reference, so an equal but distinct MailListItem still
            // creates a new screen.
            if (initialized && cachedMessage == message && cachedIsDraft == isDraft && instance != null && cachedMode == mode) {
                // Reusing keeps the loaded body and attachments; only the return target changes to
                // the new parent.
                instance.previousScreen = parent;
                GameCanvas.getInstance().setScreen(instance);
                repaintScreen();
            } else {
                initialized = true;
                cachedMessage = message;
                cachedIsDraft = isDraft;
                cachedMode = mode;
                instance = new MailView(message, isDraft, parent, viewFlags, mode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * The screen is shown first and then the header and rows are built. After that, editing starts
     * at once for new drafts; otherwise the body is taken from MessageCache or requested with a
     * 15360 body limit.
     */
    private MailView(MailListItem message, boolean isDraft, InputListener parent, int viewFlags, int mode) {
        this.previousScreen = parent;
        GameCanvas.getInstance().setScreen(this);
        repaintScreen();
        super.setWrapAround(false);
        this.isDraft = isDraft;
        this.mailMessage = message;
        // Opening a message marks it read even before its body has loaded.
        message.setUnread(false);
        this.viewFlags = viewFlags;
        this.openAction = mode;
        updateTitle();
        addMenuCommand(backCommand);
        setMenuListener(this);
        if (isDraft) {
            addMenuCommand(sendCommand);
            addMenuCommand(saveDraftCommand);
            addMenuCommand(pickAddressCommand);
        } else {
            addMenuCommand(replyCommand);
            addMenuCommand(forwardCommand);
            addMenuCommand(deleteCommand);
        }
        rows = new Vector();
        // When a display title exists the sender line is "Title<address>" with no space; otherwise
        // it is the bare address.
        String from = message.fromTitle == null ? message.from : new StringBuffer().append(message.fromTitle).append("<").append(message.from).append(">").toString();
        String body = message.body;
        fromRow = new FolderPickerScreen.PickerItem(ResourceStrings.fromPrefix, from, false, getContentWidth());
        toRow = new FolderPickerScreen.PickerItem(ResourceStrings.toPrefix, message.to, isDraft, getContentWidth());
        subjectRow = new FolderPickerScreen.PickerItem(ResourceStrings.subjectPrefix, message.name, isDraft, getContentWidth());
        bodyRow = new FolderPickerScreen.PickerItem(null, body, isDraft, getContentWidth());
        bodyRow.collapseLimit = -1;
        fromRow.selectable = false;
        toRow.selectable = isDraft;
        subjectRow.selectable = isDraft;
        bodyRow.selectable = true;
        FolderPickerScreen.PickerItem dateRow = new FolderPickerScreen.PickerItem(ResourceStrings.datePrefix, TimeUtil.formatDateAndTime(message.timestamp), false, getContentWidth());
        // Exactly one of the sender and recipient rows is shown. Special messages, drafts and
        // messages flagged to show the recipient get the recipient row; all others get the sender
        // row. The date row appears for received messages only, so a plain received message reads
        // sender, date, subject, body.
        if (!message.special && !isDraft && !message.showRecipient) {
            rows.addElement(fromRow);
        }
        if (message.special || isDraft || message.showRecipient) {
            rows.addElement(toRow);
        }
        if (!isDraft) {
            rows.addElement(dateRow);
        }
        rows.addElement(subjectRow);
        rows.addElement(bodyRow);
        reset();
        if (isDraft) {
            subjectRow.setFallbackText(ResourceStrings.subjectHint);
            toRow.setFallbackText(ResourceStrings.recipientHint);
            // An empty recipient or subject is set to null, leaving only the fallback hint set
            // just above.
            if (subjectRow.subtitle.equals("")) {
                subjectRow.setSubtitle(null);
            }
            if (toRow.subtitle.equals("")) {
                toRow.setSubtitle(null);
            }
        }
        // A new non-special draft has nothing to fetch, so it returns before registering the
        // handler or sending a request. Special drafts load their body like received messages.
        if (isDraft && !message.special) {
            bodyRow.setFallbackText(ResourceStrings.bodyHint);
            return;
        }
        bodyRow.setFallbackText(ResourceStrings.loading);
        // A cached response is replayed through handleStanza so cached and freshly fetched messages
        // follow the same path; the listener is added first so later attachment blocks still
        // arrive.
        XmlElement cachedElement = (XmlElement) MessageCache.getInstance().get(mailMessage.node);
        StanzaDispatcher.getInstance().addHandler(this);
        if (cachedElement != null) {
            handleStanza(cachedElement);
            return;
        }
        // handleStanza recognises the reply by the id "mailrq". loadedBytes starts at zero for
        // this message's image budget.
        IqStanza request = new IqStanza("mail.ya.ru", 1, "mailrq");
        XmlElement query = request.addChildNs("query", "yandex:mail");
        query.setAttribute("node", mailMessage.node);
        query.addChild("bodylimit", Integer.toString(15360));
        showToast(ResourceStrings.loadingMail);
        StanzaDispatcher.getInstance().enqueue(request, true);
        loadedBytes = 0;
    }

    /**
     * Reply, forward, delete, the attachment list and the address picker keep this screen
     * registered and return early. Every other command unregisters the handler, sends or saves
     * when asked, releases memory only on back, and returns to the previous screen.
     */
    public final void commandAction(Command command, Displayable d) {
        if (command == replyCommand) {
            openReply(mailMessage, false);
            return;
        }
        if (command == forwardCommand) {
            openForward(mailMessage, false);
            return;
        }
        if (command == deleteCommand) {
            confirmDelete();
            return;
        }
        // Collects only attachments with no src from both lists and passes them to the upload
        // screen.
        if (command == showAttachmentsCommand) {
            Vector vector = new Vector();
            Enumeration enumeration = fileAttachments.elements();
            Attachment attachment;
            while (enumeration.hasMoreElements())if ((attachment = (Attachment) enumeration.nextElement()).src == null) {
                vector.addElement(attachment);
            }
            Enumeration enumeration1 = imageAttachments.elements();
            while (enumeration1.hasMoreElements())if ((attachment = (Attachment) enumeration1.nextElement()).src == null) {
                vector.addElement(attachment);
            }
            new AttachmentUploadScreen(vector);
            return;
        }
        if (command == pickAddressCommand) {
            try {
                // A failure while opening the address picker is swallowed, and the view stays as
                // it is.
                new FolderPickerScreen(toRow);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // Unregistering first means late body or chunk replies no longer reach a screen that is
        // being left.
        StanzaDispatcher.getInstance().removeHandler(this);
        if (command == sendCommand || command == saveDraftCommand) {
            SendRequest request;
            (request = new SendRequest("mail.ya.ru")).setBody(bodyRow.subtitle);
            request.setField("subject", subjectRow.subtitle);
            XmlElement query;
            (query = request.addChildNs("x", "yandex:mail")).addChild("to", toRow.subtitle);
            if (command == saveDraftCommand) {
                query.addChild("draft", null);
            }
            MainForm.getInstance().stanzaSender.send(request);
        } else if (command == backCommand) {
            releaseMemory();
        }
        GameCanvas.getInstance().setScreen(previousScreen);
    }

    /**
     * Subjects longer than 50 characters are cut to their first 50 followed by "...", so a
     * 60-character subject shows as 53 characters.
     */
    private void confirmDelete() {
        String subject;
        if ((subject = mailMessage.name).length() > 50) subject = new StringBuffer().append(subject.substring(0, 50)).append("...").toString();
        new TimedAlert(ResourceStrings.deleteMail, subject, null, this);
    }

    /**
     * The key matching backKeyCode starts the delete confirmation; other unhandled keys go to the
     * list screen.
     */
    public final void onUnhandledKey(int keyCode) {
        if (keyCode == backKeyCode) {
            confirmDelete();
            return;
        }
        super.onUnhandledKey(keyCode);
    }

    /**
     * Both attachment lists are dropped and initialized is cleared. The gc is then called twice
     * before and twice after a 500 ms sleep, and an interruption of that sleep is ignored.
     */
    private void releaseMemory() {
        showToast(null);
        imageAttachments = null;
        fileAttachments = null;
        initialized = false;
        System.gc();
        System.gc();
        try {
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
        System.gc();
        System.gc();
    }

    /**
     * Returns 0 for stanzas not meant for this view: presence, stanzas without an id, and ids
     * other than "mailrq" or "attach-partial". Image chunk replies go to processAttachment, and a
     * "mailrq" error shows an alert and blanks the body. The message itself arrives as a
     * SendRequest, which is checked against this message's node.
     */
    public final int handleStanza(XmlElement element) {
        if (element instanceof PresenceStanza) return 0;
        String id;
        if ((id = element.getAttribute("id")) == null) return 0;
        if (!id.equals("mailrq") && !id.equals("attach-partial")) return 0;
        XmlElement bodyElement;
        if (element instanceof IqStanza) {
            if (id.equals("attach-partial")) {
                int result;
                if ((result = processAttachment(element)) == 2) showToast(null);
                return result;
            }
            if (element.getAttribute("type").equals("error")) {
                showToast(null);
                ErrorInfo errorInfo = ErrorInfo.parse(element);
                new TimedAlert(element.getAttribute("from"), errorInfo.toString(), this, null);
                bodyRow.setSubtitle(" ");
                return 2;
            }
            // A non-error "mailrq" IQ is only acknowledged with 1; the content is handled in the
            // SendRequest branch.
            return 1;
        } else if (element instanceof SendRequest) {
            XmlElement mailElement;
            // A reply for a different node returns 0, so it never overwrites this body.
            if (!(mailElement = element.findChild("x", "yandex:mail")).getAttribute("node").equals(mailMessage.node)) return 0;
            // Storing the whole element lets a later constructor for the same node replay it
            // without a request.
            MessageCache.getInstance().put(mailMessage.node, element);
            String bodyText = (bodyElement = element.findChildByName("body")).getText();
            mailMessage.body = new String(bodyText);
            // If the load was started to forward (1), reply (2) or edit as a draft (3), the
            // matching compose screen opens now. afterLoad is true, so that screen's back target
            // is this view's parent. This view still finishes parsing below.
            if (openAction == 1) {
                openForward(mailMessage, true);
            } else if (openAction == 2) {
                openReply(mailMessage, true);
            } else if (openAction == 3) {
                openDraft(mailMessage, true);
            }
            showToast(null);
            imageAttachments = new Vector();
            fileAttachments = new Vector();
            Vector attachments;
            if ((attachments = element.findChildren("x", "yandex:mail:attach")) != null && attachments.size() != 0) {
                Enumeration enumeration = attachments.elements();
                while (enumeration.hasMoreElements()) {
                    XmlElement attachment;
                    // Each attachment element must have name, type, content_id and bytes children,
                    // and a bytes value that is not a decimal number leaves the size at 0. Types
                    // beginning with "image" become ChunkedImage entries that load in chunks; all
                    // others become plain Attachment entries.
                    String attachId = (attachment = (XmlElement) enumeration.nextElement()).getAttribute("attach");
                    String attachName = attachment.findChildByName("name").getText();
                    String attachType = attachment.findChildByName("type").getText();
                    String contentId = attachment.findChildByName("content_id").getText();
                    String bytesText = attachment.findChildByName("bytes").getText();
                    int bytes = 0;
                    try {
                        bytes = Integer.parseInt(bytesText, 10);
                    } catch (Exception ex) {
                    }
                    if (AttachmentUploadScreen.startsWith(attachType, "image")) {
                        imageAttachments.addElement(new ChunkedImage(attachId, attachName, attachType, contentId, bytes));
                        continue;
                    } else {
                        fileAttachments.addElement(new Attachment(attachId, attachName, attachType, contentId, bytes));
                    }
                }
            }

            // HTML bodies are converted with the image list passed along, before the first preview
            // request and the scan below.
            if (bodyElement.getAttribute("type").equals("text/html")) {
                bodyText = new HtmlTextBuilder().convert(bodyText, imageAttachments);
            }
            // Only the first image is requested here. Each finished image triggers the next one in
            // processImageAttachment, so images load one at a time in list order.
            if (imageAttachments != null && imageAttachments.size() > 0) requestImagePreview((ChunkedImage) imageAttachments.elementAt(0), ChunkedImage.thumbWidth, ChunkedImage.thumbHeight);
            int hasInternalImages = 0;
            if (imageAttachments != null && imageAttachments.size() > 0) for (int index = 0; index < imageAttachments.size(); ++index) {
                ChunkedImage image;
                if ((image = (ChunkedImage) imageAttachments.elementAt(index)).src == null) {
                    hasInternalImages = 1;
                }
            }
            // The attachment list command is added only when there is a file attachment or an
            // image without src, and only if a file system implementation is detected.
            if ((hasInternalImages != 0) || ((fileAttachments != null) && (fileAttachments.size() > 0))) {
                if (FileSystem.detectImpl()) {
                    addMenuCommand(showAttachmentsCommand);
                }
            }
            // The body gets a leading newline, its e-mail addresses become mailto links, and a
            // trailing newline is appended.
            String linked = linkifyEmails(ensureLeadingNewline(bodyText));
            bodyRow.setSubtitle(new StringBuffer().append(linked).append("\n").toString());
            repaintScreen();
            if (imageAttachments == null) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Skips leading spaces and tabs only. If the first other character is a newline the text is
     * kept as it is; otherwise one newline is prepended. "  \nHi" is returned unchanged, "Hi"
     * becomes "\nHi", and an empty string becomes "\n".
     */
    private static String ensureLeadingNewline(String text) {
        int foundNewline = 0;
        int index = 0;
        while (index < text.length()) {
            char ch;
            if ((ch = text.charAt(index)) == ' ' || ch == '\t') {
                index++;
                continue;
            }
            if (ch == '\n') {
                foundNewline = 1;
            }
            break;
        }
        if (foundNewline == 0) text = new StringBuffer().append("\n").append(text).toString();
        return text;
    }

    // Wraps each e-mail address in link markers that point to a mailto: URL
    private static String linkifyEmails(String text) {
        StringBuffer result = new StringBuffer();
        StringBuffer word = new StringBuffer();
        // Words end at a tab, newline, carriage return or space. After a word EmailValidator
        // accepts, the index steps back so the same separator is read again with an empty word and
        // copied by the else branch. Other words are copied with their separator. A last word with
        // no separator after it is copied unmarked, so an address at the very end is never linked.
        for (int index = 0; index < text.length(); index++) {
            char ch;
            if ((ch = text.charAt(index)) == '\t' || ch == '\n' || ch == '\r' || ch == ' ') {
                if (word.length() > 0 && EmailValidator.isValidEmail(word.toString())) {
                    String email = word.toString();
                    result.append("\08");
                    result.append(email);
                    result.append("\08");
                    result.append("\09");
                    result.append("mailto:").append(email);
                    result.append("\09");
                    word = new StringBuffer();
                    index--;
                } else {
                    word.append(ch);
                    result.append((Object) word);
                    word = new StringBuffer();
                }
            } else {
                word.append(ch);
            }
        }
        result.append((Object) word);
        return result.toString();
    }

    /**
     * Every attach-partial reply is handled as image data.
     */
    private int processAttachment(XmlElement requestElement) {
        return processImageAttachment(requestElement);
    }

    /**
     * Feeds one chunk of image data into the matching attachment; the return follows the
     * handleStanza scheme of 0, 1 and 2.
     */
    private int processImageAttachment(XmlElement requestElement) {
        // Result stays 1 when no image matches the attachment id, and 0 is returned once the image
        // list has been released.
        int result = 1;
        XmlElement query;
        query = requestElement.findChild("query", "yandex:mail:attach");
        if (!requestElement.getAttribute("type").equals("error")) {
            String attachId = query.getAttribute("attach");
            String data = query.findChildByName("data").getText();
            if (imageAttachments == null) return 0;
            Enumeration enumeration = imageAttachments.elements();
            while (enumeration.hasMoreElements()) {
                ChunkedImage image;
                // An attachment matches on its src while its image is not yet decoded, or on its
                // url, the attachment id.
                if (((image = (ChunkedImage) enumeration.nextElement()).getImage() == null && image.src != null && image.src.equals(attachId)) || (image.url != null && image.url.equals(attachId))) {
                    // When a chunk completes an image, its size is added at two bytes per pixel; a
                    // 120 by 90 image adds 21600. Loading stops with 2 once the budget is reached
                    // or the image was last in the list; otherwise the following image is
                    // requested.
                    if (data != null && image.loadChunk(data)) {
                        loadedBytes += 2 * image.getImage().getWidth() * image.getImage().getHeight();
                        if (loadedBytes >= DeviceUtil.cacheLimit || !enumeration.hasMoreElements()) {
                            result = 2;
                        } else {
                            requestImagePreview((ChunkedImage) enumeration.nextElement(), ChunkedImage.thumbWidth, ChunkedImage.thumbHeight);
                        }
                        // Images that are not inline are appended to the body row, and the whole
                        // list is then handed to it.
                        if (!image.isInline()) {
                            bodyRow.addImage(image.getImage());
                        }
                        bodyRow.setImages(imageAttachments);
                        repaintScreen();
                    } else if (loadedBytes + 3 * image.getDataLength() >= DeviceUtil.cacheLimit) {
                        result = 2;
                    } else {
                        requestImagePreview(image, ChunkedImage.thumbWidth, ChunkedImage.thumbHeight);
                    }
                    break;
                }
            }
            return result;
        } else {
            // An error reply ends image loading with 2 and hides the toast; the parsed error is
            // not shown.
            ErrorInfo.parse(requestElement);
            showToast(null);
            return 2;
        }
    }

    /**
     * Does nothing when image loading is off. Otherwise it asks for the next 4096 bytes, starting
     * at the amount already held, resized to a JPEG of the given size. The attach id is src when
     * present and url otherwise; a url child is added for src images and a name child for titled
     * ones.
     */
    private void requestImagePreview(ChunkedImage attachment, int width, int height) {
        if (AppSettings.getInstance().loadImages) {
            int offset = attachment.getDataLength();
            IqStanza request;
            XmlElement attachRequest;
            (attachRequest = (request = new IqStanza("mail.ya.ru", 1, "attach-partial")).addChildNs("query", "yandex:mail:attach")).setAttribute("attach", attachment.src == null ? attachment.url : attachment.src);
            if (attachment.src != null) {
                attachRequest.addChild("url", attachment.src);
            } else if (attachment.title != null) {
                attachRequest.addChild("name", attachment.title);
            }
            XmlElement inband;
            (inband = attachRequest.addChild("inband", null)).setAttribute("offset", Integer.toString(offset));
            inband.setAttribute("size", Integer.toString(4096));
            XmlElement resize;
            (resize = attachRequest.addChild("resize", null)).setAttribute("type", "image/jpeg");
            resize.setAttribute("width", Integer.toString(width));
            resize.setAttribute("height", Integer.toString(height));
            showToast(ResourceStrings.loadingImages);
            MainForm.getInstance().stanzaSender.send(request);
        }
    }

    /**
     * Returns 0 while rows is null, because the constructor shows this screen before building its
     * rows.
     */
    public final int getItemCount() {
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }

    public final Pane getItem(int index) {
        return (Pane) rows.elementAt(index);
    }

    /**
     * On an interactive row, only the body row acts, and only when a link is highlighted, which it
     * opens; other interactive rows do nothing. Non-interactive rows open their own link.
     */
    public final void selectItem() {
        FolderPickerScreen.PickerItem picker;
        if ((picker = (FolderPickerScreen.PickerItem) getCurrentItem()).isInteractive()) {
            if (picker == bodyRow && selectedBlock != -1 && selectedLink != -1) {
                openLink(picker.getLinkUrl(selectedBlock, selectedLink));
            }
            return;
        }
        picker.openLink();
    }

    /**
     * Asks the current row for the next link in the given direction (1 down, 0 up), getting its
     * block, link and vertical offset within the row. A candidate outside the viewport, measured
     * from the scrolled row top, is replaced by the current selection, so nothing moves. A true
     * result tells the scroll methods the key moved the link highlight instead of scrolling.
     */
    private boolean moveSelection(int direction) {
        FolderPickerScreen.PickerItem picker = (FolderPickerScreen.PickerItem) getCurrentItem();
        int currentRow = this.cursor;
        int rowTop = itemOffsets[currentRow] - scrollY;
        int[] found;
        int candidateBlock = (found = picker.findLinkPosition(selectedBlock, selectedLink, direction))[0];
        int candidateLink = found[1];
        int candidateOffset = found[2];
        if (viewportHeight - rowTop <= candidateOffset || rowTop + candidateOffset <= 0) {
            candidateBlock = selectedBlock;
            candidateLink = selectedLink;
            candidateOffset = selectedBlockOffset;
        }
        if (picker == bodyRow && (selectedBlock != candidateBlock || selectedLink != candidateLink)) {
            picker.clearSelection();
            if (candidateBlock != -1 && viewportHeight - rowTop > candidateOffset && rowTop + candidateOffset > 0) {
                picker.unlinkBefore(candidateBlock, candidateLink);
                TextFlow block;
                if ((block = picker.getBlock(candidateBlock)) != null) {
                    selectedBlock = candidateBlock;
                    selectedLink = candidateLink;
                    selectedBlockOffset = candidateOffset;
                    block.setHighlight(selectedLink);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any exception during link movement or scrolling is swallowed and reported as no movement.
     */
    public final boolean scrollDownWithinItem() {
        try {
            if (moveSelection(1)) {
                return true;
            }
            return super.scrollDownWithinItem();
        } catch (Exception ex) {
            return false;
        }
    }

    public final boolean scrollUpWithinItem() {
        try {
            if (moveSelection(0)) {
                return true;
            }
            return super.scrollUpWithinItem();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Removes everything from a '<' to the next '>', and tags whose trimmed text starts with br or
     * hr become one newline. "a<br/>b<i>c</i>" becomes "a\nbc", null gives an empty string, and an
     * unclosed '<' drops the rest of the text.
     */
    private static String stripTags(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        StringBuffer tag = new StringBuffer();
        int inTag = 0;
        for (int index = 0; index < text.length(); ++index) {
            char ch;
            if ((ch = text.charAt(index)) == '<' && inTag == 0) {
                inTag = 1;
            } else if (ch == '>' && inTag != 0) {
                inTag = 0;
                String tagName;
                if ((tagName = tag.toString().trim()).startsWith("br") || tagName.startsWith("hr")) {
                    result.append("\n");
                }
                tag = new StringBuffer();
            } else if (inTag != 0) {
                tag.append(ch);
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Puts '>' before the first line and after every newline: "a\nb" becomes ">a\n>b", and an
     * empty string becomes ">".
     */
    private static String quoteLines(String text) {
        StringBuffer quoted;
        (quoted = new StringBuffer()).append(">");
        for (int index = 0; index < text.length(); ++index) {
            char ch;
            if ((ch = text.charAt(index)) == '\n') {
                quoted.append(ch);
                quoted.append(">");
            } else {
                quoted.append(ch);
            }
        }
        return quoted.toString();
    }

    /**
     * Builds the block placed above reply and forward bodies: separator lines around the sender
     * (with its display title if any), the subject and the formatted date.
     */
    private static String quoteHeader(MailListItem message) {
        StringBuffer header;
        (header = new StringBuffer()).append("-- ").append(ResourceStrings.originalMessage).append(" ").append("--\n");
        header.append(ResourceStrings.fromPrefix).append(message.fromTitle == null ? "" : message.fromTitle + " ").append("<").append(message.from).append(">\n");
        header.append(ResourceStrings.subjectPrefix).append(message.name).append("\n");
        header.append(ResourceStrings.datePrefix).append(TimeUtil.formatDateAndTime(message.timestamp)).append("\n");
        header.append("--\n");
        return header.toString();
    }

    /**
     * When called from an async load (afterLoad true) the new screen returns to this view's parent
     * rather than to this view.
     */
    private void openReply(MailListItem message, boolean afterLoad) {
        // The reply goes to the original sender with a "RE: " subject. Its body is the quote
        // header followed by the tag-stripped original, with every line prefixed by '>'.
        MailListItem reply;
        (reply = new MailListItem("")).setSender(AppState.account.getNickname(), AppState.account.getBareJid());
        reply.to = message.from;
        reply.name = new StringBuffer().append("RE: ").append(message.name).toString();
        reply.body = new StringBuffer().append(quoteHeader(message)).append(quoteLines(stripTags(message.body))).toString();
        open(reply, true, afterLoad ? previousScreen : this, 0, 0);
    }

    /**
     * A forward keeps the stripped original body unquoted under the quote header, with an empty
     * recipient and a "Fwd: " subject; afterLoad chooses the back target as in openReply.
     */
    private void openForward(MailListItem message, boolean afterLoad) {
        MailListItem forward;
        (forward = new MailListItem("")).setSender(AppState.account.getNickname(), AppState.account.getBareJid());
        forward.to = "";
        forward.name = new StringBuffer().append("Fwd: ").append(message.name).toString();
        forward.body = new StringBuffer().append(quoteHeader(message)).append(stripTags(message.body)).toString();
        open(forward, true, afterLoad ? previousScreen : this, 0, 0);
    }

    /**
     * Reopens a stored message as an editable draft with the same recipient and subject and its
     * body stripped of tags.
     */
    private void openDraft(MailListItem message, boolean afterLoad) {
        MailListItem draft;
        (draft = new MailListItem("")).setSender(AppState.account.getNickname(), AppState.account.getBareJid());
        draft.to = message.to;
        draft.name = message.name;
        draft.body = stripTags(message.body);
        open(draft, true, afterLoad ? previousScreen : this, 0, 0);
    }

    /**
     * Starts a blank draft to the given address that returns to the current screen; the null body
     * leaves the body row with its hint.
     */
    public static void composeTo(String to) {
        MailListItem message;
        (message = new MailListItem("")).setSender(AppState.account.getNickname(), AppState.account.getBareJid());
        message.to = to;
        message.name = "";
        message.body = null;
        GameCanvas.getInstance();
        open(message, true, GameCanvas.getScreen(), 0, 0);
    }

    /**
     * Only URLs longer than "mailto:" that begin with it open a draft to the rest of the URL.
     * Everything else, including a bare "mailto:", goes to DeviceUtil.openUrl.
     */
    private static void openLink(String url) {
        if (url.length() > "mailto:".length() && url.substring(0, "mailto:".length()).equals("mailto:")) {
            composeTo(url.substring("mailto:".length(), url.length()));
        } else {
            DeviceUtil.openUrl(url, false);
        }
    }

    /**
     * Drafts use the list screen's background; the reading view fills the whole area with the
     * current color.
     */
    public final void paintBackground(Graphics g, int width, int height) {
        if (isDraft) {
            super.paintBackground(g, width, height);
        } else {
            g.fillRect(0, 0, width, height);
        }
    }

    /**
     * Stores this message's position in its list; the header then shows, for example, "3/10 " for
     * mailNumber 3 and mailCount 10.
     */
    public final void setPosition(int mailNumber, int mailCount) {
        this.mailNumber = mailNumber;
        this.mailCount = mailCount;
        updateTitle();
    }

    /**
     * The header is rebuilt on each call. Bits 0x1 and 0x2 of viewFlags add a tag before and after
     * the other content, and drafts get no position text.
     */
    private void updateTitle() {
        if (mailMessage != null) {
            int icon = mailMessage.attached ? 68 : 66;
            Icons.getInstance();
            Icons.getInstance();
            ListRow menu = new ListRow(4, null, null);
            if ((viewFlags & 0x1) == 1) {
                menu.addTag(96);
            }
            menu.addTag(icon);
            menu.addColor(16777215);
            if (!isDraft) {
                // A negative page index, the default before setPosition runs, is shown as "... ".
                if (mailNumber < 0) {
                    menu.addElement("... ");
                } else {
                    menu.addElement(new StringBuffer().append(String.valueOf(mailNumber)).append("/").append(String.valueOf(mailCount)).append(" ").toString());
                }
            }
            if ((viewFlags & 0x2) == 2) {
                menu.addTag(97);
            }
            super.setHeaderItem(menu);
        }
    }

    /**
     * Pages by moving the parent list's cursor and selecting the item there, so the parent must be
     * an ItemListScreen.
     */
    public final void pageUp() {
        // releaseMemory runs first, so the parent's selection builds a fresh screen through open
        // and the current images can be collected.
        if ((viewFlags & 0x1) == 1) {
            releaseMemory();
            ItemListScreen parentScreen;
            (parentScreen = (ItemListScreen) previousScreen).moveUp();
            parentScreen.selectItem();
        }
    }

    /**
     * Works like pageUp in the other direction, gated by bit 0x2.
     */
    public final void pageDown() {
        if ((viewFlags & 0x2) == 2) {
            releaseMemory();
            ItemListScreen parentScreen;
            (parentScreen = (ItemListScreen) previousScreen).moveDown();
            parentScreen.selectItem();
        }
    }

    /**
     * Deletes only when the parent is a PagedMailList and then returns to it; with any other
     * parent nothing happens.
     */
    public final void onConfirmed() {
        if (previousScreen != null && previousScreen instanceof PagedMailList) {
            ((PagedMailList) previousScreen).deleteMessage(mailMessage);
            GameCanvas.getInstance().setScreen(previousScreen);
        }
    }
    /**
     * Bit 0x1 allows paging up and bit 0x2 paging down; each also adds a header tag.
     */
    private int viewFlags = 0;
    /**
     * Position shown in the header; -1 until setPosition runs.
     */
    private int mailNumber = -1;
    private int mailCount = -1;
    /**
     * A value of 1, 2 or 3 opens a forward, reply or draft once the body has loaded; 0 only shows
     * the message.
     */
    private int openAction = 0;
    /**
     * Current link highlight in the body row, held as block index, link index and vertical offset;
     * -1 means no highlight.
     */
    private int selectedBlock = -1;
    private int selectedLink = -1;
    private int selectedBlockOffset = -1;
}
