/*
 * Shows one mail message, or a compose form, as a scrolling list of text items: subject, date,
 * sender or recipient, and body. It also loads the body and image thumbnails from the server.
 * open() reuses the single static instance when the message, compose mode and mode all match.
 * Otherwise it builds a new view, whose constructor either replays a cached response or sends a
 * request and registers as the dispatcher's handler. handleStanza() sends body replies to
 * applyMessageBody(), which parses attachments, adds phone and email link markup and asks for the
 * first image. Image chunk replies go to processImageAttachmentBlock(), which chains further
 * requests until the byte budget is spent.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Screen that shows one mail message or composes one. Only one instance is kept, and open() hands
 * it back when the same message is asked for again. Server responses reach it through handleStanza(),
 * after the constructor registers it with StanzaDispatcher.
 */
public final class MessageView extends ItemListScreen implements StanzaHandler, Updatable, CommandListener {
    
    /**
     * Bit flags tested against viewFlags; a set bit adds an arrow tag to the header and lets
     * pageUp or pageDown act.
     */
    private static final int VIEW_PREV = 1;
    private static final int VIEW_NEXT = 2;
    /**
     * Element 0 is the prefix pickPrefixed adds; any later entries are only recognised.
     */
    private static final String[] REPLY_PREFIXES = { "Re:" };
    /**
     * Order matters because pickPrefixed tests the entries in turn: "Fwd:" must come before "Fw:",
     * or "Fwd: x" would match "Fw:" and leave "d: x" behind.
     */
    private static final String[] FORWARD_PREFIXES = { "Fwd:", "Fw:" };
    
    /**
     * The one live view; open() either hands it back or replaces it.
     */
    private static MessageView instance = null;
    /**
     * Cleared by releaseMemory so that the next open() builds a fresh view even for the same
     * message.
     */
    private static boolean initialized = false;
    /**
     * These three keys, with initialized, decide whether open() can reuse the instance; the
     * message is compared by reference, not by content.
     */
    private static MailListItem lastMessage;
    private static boolean lastComposeMode;
    private static int lastMode;
    
    private TextItem fromItem;
    private TextItem toItem;
    private TextItem subjectItem;
    private TextItem bodyItem;
    
    /**
     * The message being shown or composed; its node keys the cache, the body request and the draft
     * overwrite.
     */
    private MailListItem message;
    
    private Command pickAddressCommand = new Command(ResourceStrings.addressPicker, Command.ITEM, 1);
    private Command sendCommand = new Command(ResourceStrings.send, Command.OK, 2);
    private Command saveDraftCommand = new Command(ResourceStrings.saveDraft, Command.SCREEN, 3);
    private Command attachmentsCommand = new Command(ResourceStrings.attachmentList, Command.SCREEN, 1);
    private Command replyCommand = new Command(ResourceStrings.reply, Command.SCREEN, 2);
    private Command forwardCommand = new Command(ResourceStrings.forward, Command.SCREEN, 3);
    private Command deleteCommand = new Command(ResourceStrings.delete, Command.SCREEN, 4);
    private Command closeCommand = new Command(ResourceStrings.close, Command.BACK, 101);
    
    /**
     * In compose mode the to, subject and body fields are editable, the menu offers send, save and
     * address picking, and the base background is painted.
     */
    private boolean composeMode;
    /**
     * Running estimate of decoded image memory at 2 bytes per pixel, checked against
     * DeviceUtil.cacheLimit; it is reset when a body request is sent.
     */
    private int loadedBytes = 0;
    
    private Vector items;
    
    /**
     * Both lists are null until a body reply is applied and again after releaseMemory; they are
     * rebuilt on each applied reply.
     */
    private Vector imageAttachments;
    private Vector fileAttachments;
    
    /**
     * Holds VIEW_PREV and VIEW_NEXT bits; on reuse, open() keeps the flags of the existing view
     * because viewFlags is not part of the match.
     */
    private int viewFlags = 0;
    /**
     * Both stay -1 until setPosition is called, and the header shows "... " while mailNumber is
     * negative.
     */
    private int mailNumber = -1;
    private int mailCount = -1;
    /**
     * 0 for a plain view; once the body arrives, 1 opens a forward, 2 opens a reply and 3 reopens
     * it as an editable draft. In compose mode, 3 also forces the body to be loaded.
     */
    private int mode = 0;
    
    /**
     * The current body link selection: line index in bodyItem.items, element index in that line,
     * and the line's pixel offset inside the item; -1 means none.
     */
    private int selectedLineIndex = -1;
    private int selectedPosition = -1;
    private int selectedLineOffset = -1;

    public static synchronized MessageView getInstance() {
        return instance;
    }

    /**
     * A reused view only gets the new previousScreen and is shown again. Exceptions are swallowed;
     * if the constructor throws, the previous instance is returned while the last* keys already
     * describe the new request.
     */
    public static synchronized MessageView open(MailListItem message, boolean composeMode, InputListener previousScreen, int viewFlags, int mode) {
        try {
            if (initialized && lastMessage == message && lastComposeMode == composeMode && instance != null && lastMode == mode) {
                instance.previousScreen = previousScreen;
                GameCanvas.getInstance().setScreen(instance);
                ItemListScreen.repaintScreen();
            } else {
                // The keys are stored before construction, so any request made for the same
                // message during construction will match them.
                initialized = true;
                lastMessage = message;
                lastComposeMode = composeMode;
                lastMode = mode;
                instance = new MessageView(message, composeMode, previousScreen, viewFlags, mode);
            }
        } catch (Exception e) { }

        return instance;
    }

    /**
     * The view is shown before its items exist, which is why getItemCount accepts a null items
     * vector.
     */
    private MessageView(MailListItem msg, boolean composeMode, InputListener previousScreen, int viewFlags, int mode) {
        this.previousScreen = previousScreen;
        GameCanvas.getInstance().setScreen(this);
        ItemListScreen.repaintScreen();
        this.setWrapAround(false);        
        
        this.composeMode = composeMode;
        message = msg;
        // Opening a message in either mode marks it read.
        message.setUnread(false);
        this.viewFlags = viewFlags;
        this.mode = mode;
        
        // The header reads message, viewFlags and composeMode, so it must come after those fields
        // are set.
        updateHeader();
        
        addMenuCommand(closeCommand);
        setMenuListener(this);
        
        if (composeMode) {
            addMenuCommand(sendCommand);
            addMenuCommand(saveDraftCommand);
            addMenuCommand(pickAddressCommand);
        } else {
            addMenuCommand(replyCommand);
            addMenuCommand(forwardCommand);
            addMenuCommand(deleteCommand);
        }
        
        items = new Vector();

        String fromName;
        if (msg.fromTitle == null) {
            fromName = msg.from;
        } else {
            fromName = new StringBuffer()
                    .append(msg.fromTitle)
                    .append("<")
                    .append(msg.from)
                    .append(">")
                    .toString();
        }

        String body = null;
        body = msg.body;
        
        fromItem = new TextItem(ResourceStrings.fromPrefix, fromName, false, this.getContentWidth());
        toItem = new TextItem(ResourceStrings.toPrefix, msg.to, composeMode, this.getContentWidth());
        subjectItem = new TextItem(ResourceStrings.subjectPrefix, msg.name, composeMode, getContentWidth());
        bodyItem = new TextItem(null, body, composeMode, getContentWidth());

        // maxLength is handed to TextInputForm when the body is edited in selectItem.
        bodyItem.maxLength = -1;

        // Only editable fields and the body can take the cursor; the body is selectable in view
        // mode too, so links in it can be chosen.
        fromItem.selectable = false;
        toItem.selectable = composeMode;
        subjectItem.selectable = composeMode;
        bodyItem.selectable = true;

        TextItem dateItem = new TextItem(ResourceStrings.datePrefix, TimeUtil.formatDateAndTime(msg.timestamp), false, this.getContentWidth());

        // Header fields get a shaded background, and rebuild() is called after the colour change
        // so it takes effect.
        subjectItem.backgroundColor = 0xece9d8;
        subjectItem.rebuild();
        // Items go in this order: subject, date (view only), exactly one of from or to, then the
        // body; to is shown when composing or when showRecipient is set.
        items.addElement(subjectItem);

        if (!composeMode) {
            dateItem.backgroundColor = 0xece9d8;
            dateItem.rebuild();
            items.addElement(dateItem);
        }

        if (!composeMode && !msg.showRecipient) {
            fromItem.backgroundColor = 0xece9d8;
            fromItem.rebuild();
            items.addElement(fromItem);
        }

        if (composeMode || msg.showRecipient) {
            toItem.backgroundColor = 0xece9d8;
            toItem.rebuild();
            items.addElement(toItem);
        }

        items.addElement(bodyItem);

        // reset() runs after the item vector is complete so the base screen lays out every item.
        reset();

        if (composeMode) {
            subjectItem.setHint(ResourceStrings.subjectHint);
            toItem.setHint(ResourceStrings.recipientHint);
            // An empty subject or recipient becomes null before the hints are relied on; the
            // body.equals calls need both bodies to be non-null here.
            if (subjectItem.body.equals("")) subjectItem.setBody(null);
            if (toItem.body.equals("")) toItem.setBody(null);
        }

        // A new compose form just shows a hint. Viewing, and mode 3 loading a draft, fetch the
        // body instead.
        if (composeMode && mode != 3) {
            bodyItem.setHint(ResourceStrings.bodyHint);
        } else {
            bodyItem.setHint(ResourceStrings.loading);

            // Cached replies are the body stanzas that applyMessageBody stores under the message
            // node.
            XmlElement element = (XmlElement) MessageCache.getInstance().get(message.node);

            // Registration comes before the request or the cached replay so that the reply, and
            // later image chunks, reach this instance.
            StanzaDispatcher.getInstance().replaceHandler(this);

            // Compose mode always asks the server again, even on a cache hit; view mode uses the
            // cache when it can.
            if (element == null || composeMode) {
                IqStanza request = new IqStanza("mail.ya.ru", 1, "mailrq");
                XmlElement mailRequest = request.addChildNs("query", "yandex:mail");
                mailRequest.setAttribute("node", message.node);
                // The body limit sent is 15 * 1024 = 15360.
                mailRequest.addChild("bodylimit", Integer.toString(15 * 1024));
                showToast(ResourceStrings.loadingMail);
                StanzaDispatcher.getInstance().enqueue(request, true);
                loadedBytes = 0;
            } else {
                // A cached stanza goes through the same route as a live reply; it passed
                // handleStanza's id and type checks when it was stored, so it reaches
                // applyMessageBody again.
                handleStanza(element);
            }
        }
    }

    /**
     * Reply, forward, delete, attachments and address picking return and leave this view on
     * screen. Every other command unregisters the handler, does its work and returns to
     * previousScreen.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == replyCommand) {
            replyTo(message, false);

            return;
        } else if (c == forwardCommand) {
            forwardTo(message, false);
            
            return;
        } else if (c == deleteCommand) {
            confirmDelete();

            return;
        } else if (c == attachmentsCommand) {
            // Only attachments whose src is null are offered; images that carry a src are left
            // out.
            Vector allAttachments = new Vector();
            
            // сначала добавляем файлы, потом картинки
            Enumeration enu = fileAttachments.elements();
            Attachment att;
            
            while (enu.hasMoreElements()) {
                att = (Attachment)enu.nextElement();
                
                if (att.src == null) {
                    allAttachments.addElement(att);
                }
            }
            
            enu = imageAttachments.elements();
            
            while (enu.hasMoreElements()) {
                att = (Attachment)enu.nextElement();
                
                if (att.src == null) {
                    allAttachments.addElement(att);
                }
            }
            
            // AttachSender receives the combined list built above, file attachments first.
            new AttachSender(allAttachments);
            return;
        } else if (c == pickAddressCommand) {
            try {
                // The picker is bound to toItem; any exception while opening it is ignored and the
                // view stays as it is.
                new ItemSelectForm(toItem);
            } catch (Exception e) {
            }
            
            return;
        } else {
            // This branch covers send, save draft, close and any command not listed above; after
            // it the view no longer gets server replies.
            StanzaDispatcher.getInstance().removeHandler(this);
        }
        
        // Send and save build the same stanza from the current field texts; save adds a draft
        // marker.
        if ((c == sendCommand) || (c == saveDraftCommand)) {
            SendRequest stz = new SendRequest("mail.ya.ru");
            stz.setBody(bodyItem.body);
            stz.addChild("subject", subjectItem.body);
            XmlElement x = stz.addChildNs("x", "yandex:mail");
            x.addChild("to", toItem.body);

            if (c == saveDraftCommand) {
                x.addChild("draft", null);
                if (message != null && message.node != null) {
                    String node = message.node;
                    // Only the part after the first '/' of the node is sent, e.g. "folder/123"
                    // gives "123"; a node without '/' is sent whole, since indexOf returns -1.
                    x.addChild("overwrite", node.substring(node.indexOf('/') + 1, node.length()));
                }
            }
            
            // The stanza goes straight to the sender, not through the dispatcher queue used for
            // the body request.
            MainForm.getInstance().stanzaSender.send(stz);
        } else if (c == closeCommand) {
            // Only close frees the attachment lists; send and save leave them in place.
            releaseMemory();
        }
        
        GameCanvas.getInstance().setScreen(previousScreen);
    }
    
    private void confirmDelete() {
        String subj = null;
        
        subj = message.name;
        // Long subjects are cut to 50 characters plus "..."; message.name must not be null here.
        if (subj.length() > 50) subj = subj.substring(0, 50) + "...";

        // This view is passed as the confirmation listener, so accepting the form leads to
        // onConfirmed().
        new CommandForm(
            null,
            ResourceStrings.deleteMail + " <" + subj + ">?",
            null,
            this
        );
    }

    /**
     * The back key asks to delete the message rather than closing the view.
     */
    public final void onUnhandledKey(int keyCode) {
        if (keyCode == backKeyCode) {
            confirmDelete();
        } else
            super.onUnhandledKey(keyCode);
    }
    
    /**
     * Drops the attachment lists before another message is opened; the next open builds a new
     * view. System.gc() is only a request, so it is repeated around a 500 ms pause.
     */
    private void releaseMemory() {
        // Hides any loading toast that is still showing.
        showToast(null);

        imageAttachments = null;
        fileAttachments = null;
        initialized = false;

        System.gc();
        System.gc();
        try {
            Thread.sleep(500);
        } catch (Exception e) { }
        System.gc();
        System.gc();
    }

    /**
     * Returns 0 for stanzas it ignores; otherwise it returns the 1 or 2 from the branch that
     * handled the stanza.
     */
    public final int handleStanza(XmlElement stz) {
        if (stz instanceof PresenceStanza)
            return 0;

        String id = stz.getAttribute("id");

        // Only replies to the body request and to image chunk requests are handled here; all
        // others are passed back with 0.
        if (id != null && (id.equals("mailrq") || id.equals("attach-partial"))) {
            if (stz instanceof IqStanza) {
                // image attachments
                if (id.equals("attach-partial"))
                    return processImageAttachmentBlock(stz);

                IqStanza iq = (IqStanza)stz;

                // On an error reply, the toast is hidden, the error is shown in a CommandForm and
                // the body becomes a single space so the loading hint goes away.
                if (iq.getAttribute("type").equals("error")) {
                    showToast(null);

                    ErrorInfo e = ErrorInfo.parse(iq);
                    
                    new CommandForm(iq.getAttribute("from"), e.toString(), this, null);
                    bodyItem.setBody(" ");

                    return 2;
                }

                // A successful IQ reply carries no body; the body arrives as a SendRequest stanza
                // with the same id, handled below.
                return 1;
            } else if (stz instanceof SendRequest) {
                // body
                return applyMessageBody(stz);
            }
        }

        return 0;
    }
    
    /**
     * Status stays 0 when imageAttachments is null, 1 when a chunk is taken and loading can go on,
     * and 2 when loading stops for an error or the budget.
     */
    private int processImageAttachmentBlock(XmlElement stz) {
        int status = 0;
        IqStanza iq = (IqStanza)stz;
        
        XmlElement query = iq.findChild("query", "yandex:mail:attach");
        
        if (!iq.getAttribute("type").equals("error")) {
            String attachId = query.getAttribute("attach");
            XmlElement img = query.findChildByName("data");
            String imgContent = img.getText();

            if (imageAttachments != null) {
                status = 1;

                Enumeration enu = imageAttachments.elements();
                ChunkedImage ci = null;
                
                while (enu.hasMoreElements()) {
                    ci = (ChunkedImage)enu.nextElement();

                    // Matches either an image still without a picture whose src equals the attach
                    // id, or any image whose url equals it. The url case applies whether or not
                    // the picture is already loaded.
                    if (!((ci.getImage() == null) && (ci.src != null) && (ci.src.equals(attachId)) ||
                        (ci.url != null) && (ci.url.equals(attachId)))) {
                        continue;
                    }

                    // No data, or loadChunk returning false, means another chunk of this image is
                    // asked for. Before that, the budget is checked: with a limit of 100000, 60000
                    // loaded and 15000 held, 60000 + 45000 >= 100000 stops loading.
                    if (imgContent == null || ci.loadChunk(imgContent) == false) {
                        if (loadedBytes + 3 * ci.getDataLength() >= DeviceUtil.cacheLimit) {
                            status = 2;
                        } else {
                            requestImage(ci, ChunkedImage.thumbWidth, ChunkedImage.thumbHeight);
                        }
                    } else {
                        // A finished image adds width * height * 2 bytes, e.g. a 64x48 thumbnail
                        // adds 6144.
                        loadedBytes += ci.getImage().getWidth() * ci.getImage().getHeight() * 2;

                        // Only the element right after the finished image in imageAttachments is
                        // asked for next, so images load one at a time in list order.
                        if (loadedBytes < DeviceUtil.cacheLimit && enu.hasMoreElements()) {
                            requestImage(
                                (ChunkedImage)enu.nextElement(),
                                ChunkedImage.thumbWidth,
                                ChunkedImage.thumbHeight
                            );
                        } else {
                            status = 2;
                        }

                        // Inline images are left to bodyItem.refresh; other images are added to
                        // the body.
                        if (!ci.isInline()) {
                            bodyItem.addImage(ci.getImage());
                        }

                        bodyItem.refresh(imageAttachments);
                        repaintScreen();
                    }

                    // At most one matching image is handled per reply.
                    break;
                }
            }
        } else {
            // On an error reply the parsed error is not shown; only the loading toast is hidden.
            ErrorInfo.parse(iq);
            showToast(null);

            status = 2;
        }
        
        if (status == 2) {
            showToast(null);
        }
        
        return status;
    }

    /**
     * The reply is matched by node, not by stanza id, so a late reply for another message returns
     * 0 and changes nothing.
     */
    private int applyMessageBody(XmlElement stz) {
        XmlElement x = stz.findChild("x", "yandex:mail");
        
        String id = null;
        
        id = x.getAttribute("node");
        if (!id.equals(message.node)) return 0;
        // The whole stanza is cached, so the constructor can replay it when the message is opened
        // again.
        MessageCache.getInstance().put(message.node, stz);

        String body;
        XmlElement bodyEl = null;
        
        bodyEl = stz.findChildByName("body");
        body = bodyEl.getText();
        message.body = new String(body);

        // Modes 1 to 3 open a new compose view, but this one is still filled with the body and
        // attachments below.
        if (mode == 1) {
            forwardTo(message, true);
        } else if (mode == 2) {
            replyTo(message, true);
        } else if (mode == 3) {
            MailListItem draft = null;
            
            // The draft is built from the same node, so saving it later sends an overwrite for
            // that node.
            draft = new MailListItem(message.node);
            draft.setSender(AppState.account.getNickname(), AppState.account.getBareJid());
            draft.to = message.to;
            draft.name = message.name;
            draft.body = StringUtils.stripHtml(message.body);
            
            open(draft, true, previousScreen, 0, 0);
        }
        
        showToast(null);
            
        imageAttachments = new Vector();
        fileAttachments = new Vector();
        
        Vector attachments = null;
            
        attachments = stz.findChildren("x", "yandex:mail:attach");

        // With no attachment elements, both lists stay empty.
        if (attachments == null || attachments.size() == 0) {
        } else {
            Enumeration enu = attachments.elements();
            XmlElement attach = null;

            while (enu.hasMoreElements()) {
                attach = (XmlElement)enu.nextElement();
                
                String url = attach.getAttribute("attach");
                // Each attachment is expected to carry name, type, content_id and bytes children.
                String title = attach.findChildByName("name").getText();
                String mimeType = attach.findChildByName("type").getText();
                String contentId = attach.findChildByName("content_id").getText();
                String bytesStr = attach.findChildByName("bytes").getText();
                int bytes = 0;

                try {
                    // A byte count that fails to parse leaves bytes at 0.
                    bytes = Integer.parseInt(bytesStr, 10);
                } catch (Exception nfe) { }

                // MIME types starting with "image" become ChunkedImage entries that can be loaded
                // in chunks; the rest are plain Attachment entries.
                if (AttachSender.startsWith(mimeType, "image")) {
                    imageAttachments.addElement(new ChunkedImage(url, title, mimeType, contentId, bytes));
                } else {
                    fileAttachments.addElement(new Attachment(url, title, mimeType, contentId, bytes));
                }
            }
        }
        
        String text = null;
        
        // HTML bodies get phone links in their text runs and are then converted with the image
        // list; plain bodies get the \08/\09 link markup straight away.
        if (bodyEl.getAttribute("type").equals("text/html")) {
            text = new HtmlTextBuilder().convert(linkifyHtmlText(body), imageAttachments);
        } else {
            text = wrapLinksText(body);
        }
        
        // Only the first image is requested here; processImageAttachmentBlock asks for each later
        // one as the one before it completes.
        if (imageAttachments != null && imageAttachments.size() > 0) {
            requestImage(
                (ChunkedImage)imageAttachments.elementAt(0),
                ChunkedImage.thumbWidth,
                ChunkedImage.thumbHeight
            );
        }
        
        // Set when at least one image has no src, which counts as an attachment that AttachSender
        // can offer.
        boolean internalAttachments = false;
        
        if (imageAttachments != null && imageAttachments.size() > 0) {
            for (int i = 0; i < imageAttachments.size(); i++) {
                if (((ChunkedImage)imageAttachments.elementAt(i)).src == null) {
                    internalAttachments = true;
                }
            }
        }
        
        // The attachment command appears only with a usable file browser and at least one image
        // with a null src or any file attachment.
        if ((internalAttachments || (fileAttachments != null && fileAttachments.size() > 0)) && FileSystem.detectImpl()) {
            addMenuCommand(attachmentsCommand);
        }
        
        // A leading newline is ensured, email addresses are marked up, and a trailing newline is
        // added last.
        text = ensureLeadingNewline(text);
        text = markupEmailAddresses(text);

        bodyItem.setBody(text + '\n');
        ItemListScreen.repaintScreen();

        if (imageAttachments == null)
            return 2;

        return 1;
    }
    
    /**
     * Leading spaces and tabs are skipped. If the first other character is '\n' the text is kept
     * as is; otherwise "\n" is put in front, so "Hi" becomes "\nHi" and "" becomes "\n".
     */
    private static String ensureLeadingNewline(String text) {
        boolean newLineFound = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\t') {
                continue;
            } else if (c == '\n') {
                newLineFound = true;
                break;
            } else {
                break;
            }
        }

        if (!newLineFound) text = "\n" + text;

        return text;
    }

    /**
     * Splits on space, tab, CR and LF. Each word that is an email address becomes \08 addr \08 \09
     * mailto:addr \09, the same link markup wrapLinksText uses. A last word with no delimiter after
     * it is copied without the check.
     */
    private static String markupEmailAddresses(String text) {
        StringBuffer textBuffer = new StringBuffer();
        StringBuffer wordBuffer = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == '\t' || c == '\n' || c == '\r' || c == ' ') {
                if (wordBuffer.length() > 0 && EmailValidator.isValidEmail(wordBuffer.toString())) {
                    final String addr = wordBuffer.toString();

                    textBuffer.append("\08");
                    textBuffer.append(addr);
                    textBuffer.append("\08");
                    textBuffer.append("\09");
                    textBuffer.append("mailto:").append(addr);
                    textBuffer.append("\09");

                    wordBuffer = new StringBuffer();
                    // On the next pass the word buffer is empty, so the delimiter falls into the
                    // else branch and is copied.
                    i--; // we need to process our delimiter again
                } else {
                    // A word that is not an address is flushed together with its delimiter.
                    wordBuffer.append(c);
                    textBuffer.append(wordBuffer);
                    wordBuffer = new StringBuffer();
                }
            } else {
                wordBuffer.append(c);
            }
        }

        textBuffer.append(wordBuffer);
        return textBuffer.toString();
    }

    /**
     * Text outside tags is passed to wrapLinksHtml; each tag from '<' to '>' is copied as it is,
     * so no link is put inside a tag. A null body gives "".
     */
    private static String linkifyHtmlText(String text) {
        if (text == null) return "";

        StringBuffer out = new StringBuffer();
        StringBuffer tagBuffer = new StringBuffer();
        StringBuffer textBuffer = new StringBuffer();
        boolean insideTag = false;

        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);

            // A '<' inside a tag is kept as part of the tag, and a '>' outside a tag is treated as
            // text.
            if (c == '<' && !insideTag) {
                if (textBuffer.length() != 0) {
                    out.append(wrapLinksHtml(textBuffer.toString()));
                    textBuffer = new StringBuffer();
                }

                insideTag = true;
                tagBuffer.append(c);
            } else if (c == '>' && insideTag) {
                insideTag = false;
                tagBuffer.append(c);
                out.append(tagBuffer);
                tagBuffer = new StringBuffer();
            } else if (insideTag) {
                tagBuffer.append(c);
            } else {
                textBuffer.append(c);
            }
        }

        if (textBuffer.length() != 0) {
            out.append(wrapLinksHtml(textBuffer.toString()));
        }

        return out.toString();
    }

    /**
     * findPhoneNumber returns {start, end} or null. Each match is wrapped in an anchor and the
     * search resumes at end, e.g. "call 5551234" with match {5, 12} gives "call " plus the anchor
     * for "5551234".
     */
    private static String wrapLinksHtml(String text) {
        int[] match = PhoneNumbers.findPhoneNumber(text, 0);
        if (match == null) return text;

        StringBuffer out = new StringBuffer();

        int start = 0;

        while (match != null) {
            String number = text.substring(match[0], match[1]);

            out.append(text.substring(start, match[0]));
            out.append("<a href=").append('"');
            out.append(PhoneNumbers.toTelUri(number));
            out.append('"').append(">").append(number).append("</a>");

            start = match[1];

            match = PhoneNumbers.findPhoneNumber(text, start);
        }

        // The text after the last match is copied unchanged.
        out.append(text.substring(start, text.length()));

        return out.toString();
    }

    /**
     * Same scan as wrapLinksHtml, but it writes the \08 text \08 \09 target \09 markup used for links
     * in plain text.
     */
    private static String wrapLinksText(String text) {
        int[] match = PhoneNumbers.findPhoneNumber(text, 0);
        if (match == null) return text;

        StringBuffer out = new StringBuffer();

        int start = 0;

        while (match != null) {
            String number = text.substring(match[0], match[1]);

            out.append(text.substring(start, match[0]));
            out.append("\08");
            out.append(number);
            out.append("\08");
            out.append("\09");
            out.append(PhoneNumbers.toTelUri(number));
            out.append("\09");

            start = match[1];

            match = PhoneNumbers.findPhoneNumber(text, start);
        }

        out.append(text.substring(start, text.length()));

        return out.toString();
    }

    /**
     * Sends nothing unless settings.loadImages is set. Asks for the next 4096 bytes starting after
     * the data already held; after two full chunks the offset is 8192. The image is to be resized
     * to a JPEG of the given size.
     */
    private static void requestImage(ChunkedImage imgAttachment, int width, int height) {
        // With image loading turned off, no request is sent and the loading toast is not shown
        // either.
        AppSettings settings = AppSettings.getInstance();

        if (settings.loadImages) {
            // The offset is the number of bytes already held for this image, so each reply
            // continues where the last one stopped.
            int offset = imgAttachment.getDataLength();
            IqStanza attachmentRequest = new IqStanza("mail.ya.ru", 1, "attach-partial");
            XmlElement query = attachmentRequest.addChildNs("query", "yandex:mail:attach");

            // Images with a src are addressed by that src. The rest are addressed by their
            // Attachment url.
            query.setAttribute(
                "attach",
                (imgAttachment.src == null) ? imgAttachment.url : imgAttachment.src
            );

            // A src-addressed image also sends its src as url; an image without src sends its
            // title as name when it has one.
            if (imgAttachment.src != null) {
                query.addChild(
                    "url",
                    imgAttachment.src
                );
            } else if (imgAttachment.title != null) {
                query.addChild("name", imgAttachment.title);
            }

            XmlElement inband = query.addChild("inband", null);
            inband.setAttribute("offset", Integer.toString(offset));
            inband.setAttribute("size", Integer.toString(4096));

            XmlElement resize = query.addChild("resize", null);
            resize.setAttribute("type", "image/jpeg");
            resize.setAttribute("width", Integer.toString(width));
            resize.setAttribute("height", Integer.toString(height));
            
            showToast(ResourceStrings.loadingImages);
            // Sent directly rather than queued; the reply comes back through handleStanza with id
            // "attach-partial".
            MainForm.getInstance().stanzaSender.send(attachmentRequest);
        }
    }

    /**
     * Returns 0 while the constructor has not yet built the items.
     */
    protected final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    protected final Pane getItem(int index) {
        return (Pane)items.elementAt(index);
    }
    
    /**
     * An editable item opens a text input form. Otherwise, in the body, the selected
     * link's target is opened.
     */
    public final void selectItem() {
        TextItem item = (TextItem)getCurrentItem();
        
        if (!item.editable) {
            // Only the body opens links, and only when a link is selected.
            if (item == bodyItem && selectedLineIndex != -1 && selectedPosition != -1) {
                String url = "";
                
                if (selectedLineIndex != -1 && selectedPosition != -1) {
                    TextFlow line = (TextFlow)item.items.elementAt(selectedLineIndex);

                    // Scans forward from the selected element to the first link tag (top byte
                    // 0x0A); the element after it is the target. If none is found, url stays "".
                    for (int j = selectedPosition; j < line.size(); j++) {
                        Object o = line.elementAt(j);

                        // a link tag is followed by its target
                        if (
                            (o instanceof Integer)
                            && ((((Integer)o).intValue() & 0xff000000) == 0x0A000000)
                        ) {
                            url = (String)line.elementAt(j + 1);

                            break;
                        }
                    }
                }
                
                openUrl(url);
            }
        } else {
            // Editing goes through TextInputForm, which is given the item to write back into.
            new TextInputForm(item.caption, item.body, item.maxLength, item, 0);
        }
    }
    
    /**
     * direction 1 moves to the next link and 0 to the previous one; linkPositions holds {line,
     * column} pairs. Returns true only when a link in the body gets selected, so the caller can
     * fall back to normal scrolling.
     */
    private boolean moveLinkSelection(int direction) {
        boolean result = false;

        TextItem item = (TextItem)getCurrentItem();

        // posDiff is the on-screen y of the current item's top edge.
        int cursorPos = cursor;
        int posDiff = itemOffsets[cursorPos] - scrollY;

        int possibleLine = selectedLineIndex;
        int possibleColumn = selectedPosition;
        int scrollPos = 0;

        // With no selection, either direction selects the first link, if there is one.
        if (possibleLine == -1 && possibleColumn == -1) {
            Integer[] position;
            
            if (!item.linkPositions.isEmpty()) {
                position = (Integer[])item.linkPositions.elementAt(0);
                possibleLine = position[0].intValue();
                possibleColumn = position[1].intValue();
            }
        } else {
            boolean found = false;
            Integer[] position;
            
            if (direction == 1) {
                for (int i = 0; i < item.linkPositions.size(); i++) {
                    position = (Integer[])item.linkPositions.elementAt(i);
                        
                    if (position[0].intValue() == possibleLine && position[1].intValue() == possibleColumn) {
                        if (i < item.linkPositions.size() - 1) {
                            position = (Integer[])item.linkPositions.elementAt(i + 1);
                            possibleLine = position[0].intValue();
                            possibleColumn = position[1].intValue();
                        }
                            
                        found = true;
                        break;
                    }
                }
                    
                // Forward from a selection not found in linkPositions restarts at the first link. At
                // the last link the selection stays where it is.
                if (!found) {
                    if (!item.linkPositions.isEmpty()) {
                        position = (Integer[])item.linkPositions.elementAt(0);
                        possibleLine = position[0].intValue();
                        possibleColumn = position[1].intValue();
                    }
                }
            } else if (direction == 0) {
                // Backward at the first link, or from a selection not in the list, keeps the
                // current selection.
                for (int i = item.linkPositions.size() - 1; i >= 0; i--) {
                    position = (Integer[])item.linkPositions.elementAt(i);
                        
                    if (position[0].intValue() == possibleLine && position[1].intValue() == possibleColumn) {
                        if (i > 0) {
                            position = (Integer[])item.linkPositions.elementAt(i - 1);
                            possibleLine = position[0].intValue();
                            possibleColumn = position[1].intValue();
                        }
                            
                        break;
                    }
                }
            }
        }

        if (possibleLine != -1 && possibleColumn != -1) {
                int offset = 0;
                int i = 0;
                while (true) {
                    if (i >= item.items.size())
                        break;
                    final TextFlow line = (TextFlow)item.items.elementAt(i);
                    if (i == possibleLine) {
                        scrollPos = offset;
                        break;
                    }
                    offset += line.getHeight();
                    i++;
                }
            }
        
        final int selectionHeight = viewportHeight;
            // A candidate line above the viewport or past its bottom is dropped in favour of the
            // current selection; the result is then false, and the caller scrolls instead.
            if (selectionHeight - posDiff <= scrollPos || posDiff + scrollPos <= 0) {
                possibleLine = selectedLineIndex;
                possibleColumn = selectedPosition;
                scrollPos = selectedLineOffset;
            }

            // Only a changed selection in the body clears the highlights and redraws them.
            if (item == bodyItem && (selectedLineIndex != possibleLine || selectedPosition != possibleColumn)) {
                for (int i = 0; i < item.items.size(); i++) {
                    TextFlow line = (TextFlow)item.items.elementAt(i);

                    line.setHighlight(-1);
                }

                // possibleLine can be -1 here when nothing was ever selected and the item has no
                // links.
                if (possibleLine != -1 && selectionHeight - posDiff > scrollPos && posDiff + scrollPos > 0) {
                    int position = possibleColumn;
                    int lineIndex = possibleLine;
                    boolean reachedLink = false;
                    
                    // highlight the bold run that precedes the selected link, back to the previous link
                    outer:
                    for (int i = lineIndex; i >= 0; i--) {
                        TextFlow line = (TextFlow)item.items.elementAt(i);
                        // Starts just before the link element and moves backward through earlier
                        // lines, toggling highlighting at each 0x09 tag until an earlier link tag
                        // is reached.
                        int start = (i == lineIndex) ? position - 1 : line.size() - 1;

                        boolean highlighting = false;

                        for (int j = start; j >= 0; j--) {
                            if (reachedLink)
                                break outer;

                            Object o = line.elementAt(j);

                            if (o instanceof Integer) {
                                int tag = ((Integer)o).intValue();

                                if ((tag & 0xff000000) == 0x09000000)
                                    highlighting = !highlighting;
                                else if ((tag & 0xff000000) == 0x0A000000)
                                    reachedLink = true;
                            }

                            if (highlighting) {
                                line.setHighlight(j);
                            }
                        }
                    }
                    
                    TextFlow selectedLine = (TextFlow)item.items.elementAt(possibleLine);
                    
                    if (selectedLine != null) {
                        // The offset is stored too, so a later call that falls back to this
                        // selection has its position.
                        selectedLineIndex = possibleLine;
                        selectedPosition = possibleColumn;
                        selectedLineOffset = scrollPos;

                        selectedLine.setHighlight(selectedPosition);
                        result = true;
                    }
                }
            }

        return result;
    }

    /**
     * Link navigation gets the first chance at the key; any exception from it or from the base
     * scroll gives false.
     */
    public final boolean scrollDownWithinItem() {
        try {
            if (moveLinkSelection(1)) return true;

            return super.scrollDownWithinItem();
        } catch (Exception npe) {
            return false;
        }
    }

    /**
     * Mirrors scrollDownWithinItem, moving to the previous link.
     */
    public final boolean scrollUpWithinItem() {
        try {
            if (moveLinkSelection(0)) return true;

            return super.scrollUpWithinItem();
        } catch (Exception npe) {
            return false;
        }
    }

    /**
     * Puts ">" at the start and after each newline: "a\nb" gives ">a\n>b", and "" gives ">".
     */
    private static String quoteLines(String body) {
        StringBuffer quoted = new StringBuffer();
        quoted.append(">");
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (ch == '\n') {
                quoted.append(ch);
                quoted.append(">");
            } else {
                quoted.append(ch);
            }
        }
        return quoted.toString();
    }

    /**
     * A display name, when present, is followed by a space before the bracketed address.
     */
    private static String buildHeader(MailListItem message) {
        StringBuffer header = new StringBuffer();
        header.append("-- ")
                .append(ResourceStrings.originalMessage)
                .append(" ")
                .append("--\n");
        header.append(ResourceStrings.fromPrefix)
                .append(message.fromTitle == null ? "" : message.fromTitle + " ")
                .append("<")
                .append(message.from)
                .append(">\n");
        header.append(ResourceStrings.subjectPrefix)
                .append(message.name)
                .append("\n");
        header.append(ResourceStrings.datePrefix)
                .append(TimeUtil.formatDateAndTime(message.timestamp))
                .append("\n");
        header.append("--\n");
        return header.toString();
    }
    
    /**
     * afterLoad is true when called from a loading view in mode 1 or 2. The new compose view then
     * returns to that view's previous screen rather than to the loading view.
     */
    private void replyTo(MailListItem msg, boolean afterLoad) {
        MailListItem reply = null;
        
        reply = new MailListItem("");
        reply.setSender(AppState.account.getNickname(), AppState.account.getBareJid());
        reply.to = msg.from;
        reply.name = pickPrefixed(msg.name, REPLY_PREFIXES, FORWARD_PREFIXES);
        // The reply goes to the sender, and its body is the header followed by the quoted,
        // tag-stripped text.
        reply.body = new StringBuffer().append(buildHeader(msg)).append(quoteLines(StringUtils.stripHtml(msg.body))).toString();
        
        open(reply, true, afterLoad ? previousScreen : this, 0, 0);
    }
    
    /**
     * Unlike a reply, a forward leaves the recipient empty and does not quote the original text.
     * afterLoad has the same meaning as in replyTo.
     */
    private void forwardTo(MailListItem msg, boolean afterLoad) {
        MailListItem forward = null;
        
        forward = new MailListItem("");
        forward.setSender(AppState.account.getNickname(), AppState.account.getBareJid());
        forward.to = "";
        forward.name = pickPrefixed(msg.name, FORWARD_PREFIXES, REPLY_PREFIXES);
        forward.body = new StringBuffer().append(buildHeader(msg)).append(StringUtils.stripHtml(msg.body)).toString();
        
        open(forward, true, afterLoad ? previousScreen : this, 0, 0);
    }

    /**
     * Opens an empty compose form for the given address that returns to whatever screen is showing
     * now.
     */
    public static void composeTo(String email) {
        MailListItem mail = null;

        mail = new MailListItem("");
        mail.setSender(AppState.account.getNickname(), AppState.account.getBareJid());
        mail.to = email;
        mail.name = "";
        mail.body = null;

        MessageView.open(mail, true, GameCanvas.getInstance().getScreen(), 0, 0);
    }
    
    /**
     * Case-insensitive. For a mail, "Fwd: x" becomes "Re: x", "RE: x" stays, and "x" becomes "Re:
     * x". A null subject gives only the prefix, with no trailing space.
     */
    private static String pickPrefixed(String raw, String[] wanted, String[] opposite) {
        // The first branch rewrites an opposite prefix; the second keeps a wanted one; the last
        // adds wanted[0].
        if (raw == null)
            return wanted[0];
        
        // an opposite prefix is replaced with the wanted one
        for (int i = 0; i < opposite.length; i++) {
            if (raw.length() >= opposite[i].length()
                && raw.substring(0, opposite[i].length())
                    .toLowerCase().equals(opposite[i].toLowerCase())) {
                String rest = raw.substring(opposite[i].length());
                // Only one space after the old prefix is dropped, so the new prefix is followed by
                // exactly one space in the usual case.
                if (rest.startsWith(" ")) rest = rest.substring(1);

                return new StringBuffer()
                        .append(wanted[0]).append(" ")
                        .append(rest)
                        .toString();
            }
        }
        
        // already carries a wanted prefix
        for (int i = 0; i < wanted.length; i++) {
            if (raw.length() >= wanted[i].length()
                    && raw.substring(0, wanted[i].length())
                        .toLowerCase().equals(wanted[i].toLowerCase())) {
                return raw;
            }
        }
        
        // other subject, first prefix must be added
        return new StringBuffer().append(wanted[0]).append(" ").append(raw).toString();
    }

    public static void openUrl(String url) {
        // Only a case-sensitive "mailto:" with an address after it opens a compose form; all other
        // strings, "" included, go to DeviceUtil.openUrl.
        if (url.length() > "mailto:".length() && url.substring(0, "mailto:".length()).equals("mailto:")) {
            MessageView.composeTo(url.substring("mailto:".length(), url.length()));
            return;
        }
        
        DeviceUtil.openUrl(url, false);
    }

    public final void paintBackground(Graphics g, int w, int h) {
        // The view mode fills the whole area with whatever colour g currently has.
        if (composeMode) super.paintBackground(g, w, h);
        else {
            g.fillRect(0, 0, w, h);
        }
    }
    
    /**
     * For example, setPosition(3, 10) makes the header show "3/10 ".
     */
    public final void setPosition(int index, int count) {
        mailNumber = index;
        mailCount = count;
        
        updateHeader();
    }
    
    private void updateHeader() {
        if (message != null) {
            // message.attached picks one of two icon tags for the header.
            int newType = message.attached ? 68 : 66;

            Icons.getInstance();
            Icons.getInstance();

            ListRow row = new ListRow(4, null, null);

            // 96 and 97 are the previous/next arrow tags
            if ((viewFlags & VIEW_PREV) == VIEW_PREV) {
                row.addTag(96);
            }
            row.addTag(newType);

            row.addColor(0xffffff);

            // The position counter is shown only in view mode.
            if (!composeMode) {
                if (mailNumber < 0) row.addElement("... ");
                else row.addElement(new StringBuffer().append(String.valueOf(mailNumber)).append("/").append(String.valueOf(mailCount)).append(" ").toString());
            }

            if ((viewFlags & VIEW_NEXT) == VIEW_NEXT) {
                row.addTag(97);
            }

            setHeaderItem(row);
        }
    }
    
    /**
     * previousScreen must be an ItemListScreen. The selection moves there and the newly selected entry
     * is selected on that screen.
     */
    public final void pageUp() {
        if ((viewFlags & VIEW_PREV) == VIEW_PREV) {
            // Freed first so that opening the neighbouring message builds a new view rather than
            // reusing this one.
            releaseMemory();

            ItemListScreen screen = (ItemListScreen)previousScreen;

            screen.moveUp();
            screen.selectItem();
        }
    }

    public final void pageDown() {
        if ((viewFlags & VIEW_NEXT) == VIEW_NEXT) {
            // Same as pageUp, in the other direction, guarded by VIEW_NEXT.
            releaseMemory();

            ItemListScreen screen = (ItemListScreen)previousScreen;

            screen.moveDown();
            screen.selectItem();
        }
    }
    
    /**
     * The message is deleted and the list shown again only when the previous screen is a MailList;
     * otherwise confirming does nothing.
     */
    public final void onConfirmed() {
        if (previousScreen != null && previousScreen instanceof MailList) {
            MailList mailList = (MailList)previousScreen;
            
            mailList.deleteMail(message);
            GameCanvas.getInstance().setScreen(previousScreen);
        }
    }
    
}
