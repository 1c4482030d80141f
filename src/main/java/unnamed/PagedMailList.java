/*
 * Mail screen that lists folders, mails and paging rows for the current account and folder, fed by
 * service-discovery item queries. requestPage, openNode, search and deleteMessage send requests
 * with ids built by makeId or a delete_ prefix. Every reply, and any cached listing, comes back
 * through handleStanza, which updates page, counts and titles and rebuilds the rows. folderId,
 * account, page, headerTitle and folderTitle are state read by most methods, and a blank or null
 * folderId means the root listing, where item commands are hidden. Menu commands, cursor moves and
 * selection lead back into openFolder or requestPage.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedMailList
        extends ItemListScreen
        implements CommandListener, StanzaHandler, PaneContainer, Updatable {
    /**
     * Priorities 3 to 7 are list-wide commands. Priorities 101 to 104 act on the mail at the
     * cursor and are added or removed by updateCommands.
     */
    private Command checkCommand = new Command(ResourceStrings.checkMail, Command.SCREEN, 3);
    private Command newMailCommand = new Command(ResourceStrings.newMail, Command.SCREEN, 4);
    private Command foldersCommand = new Command(ResourceStrings.folders, Command.SCREEN, 5);
    private Command searchCommand = new Command(ResourceStrings.findMail, Command.SCREEN, 6);
    /**
     * Placeholder only; setBackVisible replaces it with a command whose label names the saved
     * folder.
     */
    private Command backCommand = new Command(ResourceStrings.backToPrefix + ResourceStrings.inbox, Command.SCREEN, 7);
    private Command openCommand = new Command(ResourceStrings.open, Command.SCREEN, 101);
    private Command replyCommand = new Command(ResourceStrings.reply, Command.SCREEN, 102);
    private Command forwardCommand = new Command(ResourceStrings.forward, Command.SCREEN, 103);
    private Command deleteCommand = new Command(ResourceStrings.delete, Command.SCREEN, 104);
    private AppState appState = AppState.getInstance();
    private Vector items;
    private String account;
    public String folderId;
    private String headerTitle;
    public String folderTitle;
    public int messageCount;
    public int unreadCount;
    /**
     * The constructor sets this to 0. handleStanza overwrites it from each listing's paging
     * element, and cacheKey adds it to the key only when it is positive.
     */
    private int page = 1;
    private int firstPageCount;
    private String mailbox = "inbox";
    private static PagedMailList instance;
    /**
     * Set by markNotify and consumed by the next listing reply, which then asks the Notifier for
     * the mail notification setting.
     */
    private boolean notifyPending;
    /**
     * True when the last listing had no rows, so getHint shows the no-mail text. requestPage
     * clears it while a request is loading.
     */
    private boolean listEmpty;
    /**
     * When true, a listing reply that arrives while MailView is on screen does not call
     * selectItem. Each listing resets it to false.
     */
    public boolean skipRefresh;
    /**
     * handleStanza clears this when folderId is null or differs from it, and leaves it set when
     * the two match.
     */
    private String pendingFolder;
    private boolean backVisible;
    /**
     * Title and folder that the back command returns to. search records them, and they are static,
     * so every instance shares them.
     */
    private static String savedTitle = "";
    private static String savedFolderId;

    {
        messageCount = 0;
        unreadCount = 0;
        listEmpty = true;
        skipRefresh = false;
        pendingFolder = null;
        backVisible = false;
    }

    /**
     * Returns the MainForm connection only when it exists and is connected, otherwise null.
     * requestPage uses this to choose between network and cache.
     */
    private static XmppConnection connectedAccount() {
        XmppConnection info;

        if ((info = MainForm.getInstance().connection) == null) {
            return null;
        }
        if (!info.connected) {
            return null;
        }
        return info;
    }

    /**
     * With page 0 and a blank folderId the screen starts at the root, so refreshState hides both
     * the item commands and the new-mail command. The last constructed instance becomes the one
     * getInstance returns.
     */
    public PagedMailList() {
        super.setWrapAround(false);
        super.setHeaderItem(new ListRow(TabIconSheet.getInstance()));
        setFooterText(ResourceStrings.letter);
        setMenuListener(this);
        addMenuCommand(checkCommand);
        addMenuCommand(foldersCommand);
        items = new Vector();
        folderId = "";
        account = "";
        page = 0;
        folderTitle = ResourceStrings.inbox;
        refreshState(true);
        CommandRouter.getInstance().register(this);
        instance = this;
    }

    public static PagedMailList getInstance() {
        return instance;
    }

    /**
     * Appends the account's hash to the anchor. handleStanza compares reply ids with
     * makeId("disco2"), so a listing reply sent under a previous account does not match unless the
     * two hashes are equal.
     */
    private String makeId(String anchor) {
        return (new StringBuffer()).append(anchor)
                                   .append(account.hashCode())
                                   .toString();
    }

    public final int getItemCount() {
        return items.size();
    }

    public final Pane getItem(int index) {
        return (Pane) items.elementAt(index);
    }

    public final void resetTabs() {
        TabBar.getInstance();
    }

    /**
     * The key equal to backKeyCode asks to delete the mail at the cursor; every other unhandled
     * key goes to the superclass.
     */
    public final void onUnhandledKey(int softKey) {
        if (softKey == backKeyCode) {
            confirmDelete();
        } else {
            super.onUnhandledKey(softKey);
        }
    }

    private void refreshState(boolean hasSelection) {
        updateMenuModel();
        updateCommands(hasSelection);
    }

    /**
     * Sets the header tab icon to 1 while the account reports any non-zero unread state, and to 0
     * otherwise. It also sets the shared ItemListScreen.blinking flag.
     */
    private void updateMenuModel() {
        int status;
        boolean state;

        status = AccountInfo.getInstance().unreadState;
        state = false;

        if (status != 0) {
            state = true;
        }

        ItemListScreen.blinking = true;
        ((ListRow) getHeaderItem()).setElementAt(new Integer(state ? 1 : 0), 0);
    }

    /**
     * Mail commands appear only when the list has rows, the folder is not root and shouldAdd is
     * true; otherwise they are removed. New mail is then added for any non-root folder and removed
     * at the root, so an empty non-root folder shows New mail but no Open.
     */
    private void updateCommands(boolean shouldAdd) {
        int itemCount;
        boolean isRoot;

        itemCount = 0;

        try {
            itemCount = items.size();
        } catch (Exception _ex) {
        }

        isRoot = isRootFolder();

        if (itemCount > 0 && !isRoot && shouldAdd) {
            addMenuCommand(openCommand);
            addMenuCommand(replyCommand);
            addMenuCommand(forwardCommand);
            addMenuCommand(deleteCommand);
        } else {
            removeMenuCommand(openCommand);
            removeMenuCommand(replyCommand);
            removeMenuCommand(forwardCommand);
            removeMenuCommand(deleteCommand);

            if (isRoot) {
                removeMenuCommand(newMailCommand);

                return;
            }
        }

        addMenuCommand(newMailCommand);
    }

    private boolean isRootFolder() {
        // This is an identity comparison: only the very string object ResourceStrings.searchResults
        // matches, not an equal copy. Search results are never root.
        if (folderTitle == ResourceStrings.searchResults) {
            return false;
        }
        if (folderId != null && folderId.length() != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the no-mail text for an empty non-root listing or while offline, and null, meaning
     * no hint, otherwise.
     */
    protected final String getHint() {
        if (!isRootFolder() && listEmpty) {
            return ResourceStrings.noMails;
        }
        if (!MainForm.getInstance().isOnline()) {
            return ResourceStrings.noMails;
        }
        return null;
    }

    protected final int paintHeader(Graphics g) {
        TabBar.getInstance().draw(g);

        return TabBar.getInstance().getPanelHeight();
    }

    public final void paintItems(Graphics g, int yOffset, int height) {
        if (headerTitle != null) {
            int width;
            Font font;
            int fontHeight;
            String label;

            // Strip width is the screen width, the same value setBackVisible scales for
            // wrapping.
            width = DeviceUtil.getScreenWidth();
            g.translate(0, yOffset);

            font = FontCache.getMediumBoldFont();
            fontHeight = font.getHeight() + 3;
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, fontHeight);
            g.translate(4, 3);
            g.setColor(0);
            g.setFont(font);

            label = headerTitle;

            // Example: headerTitle "Inbox" with 42 messages and 3 unread gives "Inbox: 42 (3)".
            // The counts are left out at the root or when messageCount is 0, and the unread part
            // is left out when unreadCount is 0.
            if (messageCount != 0 && !isRootFolder()) {
                label = (new StringBuffer()).append(label)
                                            .append(": ")
                                            .append(messageCount)
                                            .toString();

                if (unreadCount != 0) {
                    label = (new StringBuffer()).append(label)
                                                .append(" (")
                                                .append(unreadCount)
                                                .append(")")
                                                .toString();
                }
            }

            g.drawString(label, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The rows start below the strip, because yOffset and height shrink by the strip
            // height, which is the font height plus 3.
            yOffset += fontHeight;
            height -= fontHeight;
        }

        super.paintItems(g, yOffset, height);
    }

    /**
     * Queries the current account and folder; pageNum -1 omits the paging element. With force or a
     * connected account the request goes to the network. Otherwise a cached reply is fed straight
     * to handleStanza, and only a cache miss goes to the network.
     */
    private void requestPage(String xmlns, String idType, int pageNum, boolean force, String statusText) {
        StanzaDispatcher connMgr;
        IqStanza request;
        XmlElement query;
        XmlElement child;
        XmlElement cached;

        // Clearing listEmpty hides the no-mail hint while the request is outstanding.
        listEmpty = false;
        showToast(statusText);

        // The id carries idType, so handleStanza's prefix tests route the reply: disco2 for
        // listings, discosrch for search forms and discoredirect for start-up.
        request = new IqStanza(account, 1, makeId(idType));
        query = request.addChildNs("query", xmlns);
        query.setAttribute("node", folderId);

        if (pageNum > -1) {
            child = query.addChildNs("set", "yandex:mail:rsm");
            child.setAttribute("page", String.valueOf(pageNum));
        }

        if (force || connectedAccount() != null) {
            connMgr = StanzaDispatcher.getInstance();
            connMgr.addHandler(this);
            connMgr.enqueue(request, true);
        } else {
            (new StringBuffer()).append("Reading cache ")
                                .append(xmlns)
                                .append(" p=")
                                .append(pageNum)
                                .toString();

            // The lookup key is built from the request's query and the page field, the same scheme
            // handleStanza uses when it stores replies.
            cached = (XmlElement) MessageCache.getInstance()
                                              .get(cacheKey(request));

            if (cached != null) {
                // A cache hit is handled synchronously, so the list is rebuilt before requestPage
                // returns and the entry is stored again.
                handleStanza(cached);
            } else {
                StanzaDispatcher.getInstance().addHandler(this);
                StanzaDispatcher.getInstance().enqueue(request, true);
            }
        }
    }

    /**
     * Always asks for page 1. pendingFolder lets handleStanza drop the reply if another folder is
     * open when it arrives.
     */
    public final void openNode(String nodeId) {
        StanzaDispatcher connMgr;
        IqStanza request;
        XmlElement query;
        XmlElement child;

        // Unlike requestPage, this shows no toast, leaves listEmpty untouched and always enqueues
        // the request rather than reading the cache.
        request = new IqStanza(account, 1, makeId("disco2"));
        query = request.addChildNs("query", "http://jabber.org/protocol/disco#items");
        query.setAttribute("node", nodeId);

        child = query.addChildNs("set", "yandex:mail:rsm");
        child.setAttribute("page", String.valueOf(1));

        connMgr = StanzaDispatcher.getInstance();
        connMgr.addHandler(this);
        connMgr.enqueue(request, true);
        pendingFolder = nodeId;
    }

    /**
     * Entry point for replies. Returns 0 for anything that is not an IqStanza with an id starting
     * "disco" or "delete", and 1 once handled.
     */
    public final int handleStanza(XmlElement element) {
        int pageCount;
        String idStr;
        String nodeId;
        XmlElement queryElem;
        Vector rawItems;
        String jidVal;

        pageCount = 0;

        if (!(element instanceof IqStanza)) {
            return 0;
        }

        idStr = element.getAttribute("id");

        if (!idStr.startsWith("disco") && !idStr.startsWith("delete")) {
            return 0;
        }

        // An error reply restores the commands, clears the toast and shows the sender and the
        // parsed error in a TimedAlert, passing this screen.
        if (element.getAttribute("type")
                   .equals("error")) {
            refreshState(true);
            showToast(null);

            ErrorInfo errInfo = ErrorInfo.parse(element);
            String sender = element.getAttribute("from");

            new TimedAlert(sender, errInfo.toString(), this, null);

            return 1;
        }

        if (idStr.startsWith("delete")) {
            // The node is everything after "delete_", so "delete_m42" gives "m42". Only the first
            // mail row with that node is removed, after its unread and total counts are taken off.
            // With no match, the list is only laid out again.
            nodeId = idStr.substring("delete_".length(),
                              idStr.length());

            for (int i = 0; i < items.size(); i++) {
                Object obj = items.elementAt(i);

                if (obj instanceof MailListItem) {
                    MailListItem mail = (MailListItem) obj;

                    if (mail.node.equals(nodeId)) {
                        decrementUnread(mail);
                        decrementCount();
                        items.removeElementAt(i);

                        break;
                    }
                }
            }

            layoutItems();
            updateCursor();
            // The mail commands come back only if the cursor now rests on a mail row.
            refreshState(getCurrentItem() instanceof MailListItem);
            repaintScreen();

            return 1;
        }

        queryElem = element.findChildByName("query");
        rawItems = queryElem.children;

        // Folder metadata updates the shared folder registry. Parse errors are swallowed and the
        // listing still goes on.
        try {
            XmlElement folderElem = queryElem.findChild("x", "yandex:mail:folder");

            if (folderElem != null) {
                AccountInfo.getInstance()
                              .parseFolder(queryElem, false);
            }
        } catch (Exception ex) {
            (new StringBuffer()).append("MailList exception0 ")
                                .append(element.toString())
                                .toString();
        }

        // A null folderId clears pendingFolder. Otherwise, while pendingFolder is set and differs
        // from folderId, the reply is dropped after only the header icon is refreshed. When the
        // two match, pendingFolder stays set.
        if (folderId == null) {
            pendingFolder = null;
        } else {
            if (pendingFolder != null && folderId != null
                    && !pendingFolder.equals(folderId)) {
                pendingFolder = null;

                updateMenuModel();

                return 1;
            }
        }

        // page is parsed before pages, so a bad pages value still updates page and leaves
        // pageCount at 0. With no paging element, page keeps its value and pageCount stays 0, so
        // no next-page row is added.
        try {
            XmlElement setElem = queryElem.findChild("set",
                                              "yandex:mail:rsm");

            if (setElem != null) {
                page = Integer.parseInt(setElem.getAttribute("page"));
                pageCount = Integer.parseInt(setElem.getAttribute("pages"));
            }
        } catch (Exception ex) {
            (new StringBuffer()).append("MailList exception1 ")
                                .append(element.toString())
                                .toString();
        }

        try {
            XmlElement folderInfo = queryElem.findChild("x",
                                               "yandex:mail:folder");

            // A non-empty folder name becomes folderTitle, which applyItems then moves into the
            // header.
            if (folderInfo != null) {
                messageCount = Integer.parseInt(folderInfo.getAttribute("messages"));
                unreadCount = Integer.parseInt(folderInfo.getAttribute("unread"));

                String folderName = folderInfo.getAttribute("name");

                if (folderName != null && folderName.length() > 0) {
                    folderTitle = folderName;
                }
            }
        } catch (Exception ex2) {
            (new StringBuffer()).append("MailList exception2 ")
                                .append(element.toString())
                                .toString();
        }

        // Ids other than this account's listing id or a search-result id belong to command,
        // search-form or start-up redirect replies, and these rebuild no rows.
        if (!idStr.equals(makeId("disco2")) && !idStr.startsWith("discoRSearch")) {
            if (idStr.startsWith("discocmd")) {
                showToast(null);

                new DataFormScreen(element,
                                connectedAccount(),
                                "discocmd",
                                "command");
            } else if (idStr.startsWith("discosrch")) {
                showToast(null);

                new DataFormScreen(element,
                                connectedAccount(),
                                "discoRSearch",
                                "query");
            } else if (idStr.startsWith("discoredirect")) {
                Enumeration elemEnum = rawItems.elements();

                while (elemEnum.hasMoreElements()) {
                    XmlElement item = (XmlElement) elemEnum.nextElement();

                    if (!item.getName().equals("item")) {
                        continue;
                    }

                    String folderId = item.getAttribute("node");
                    XmlElement folderMeta = item.findChild("x", "yandex:mail:folder");

                    if (folderMeta != null
                            && "inbox".equals(folderMeta.getAttribute("type"))) {
                        openFolder("mail.ya.ru", folderId, 1);
                        appState.startFolder = folderId;
                        appState.save();

                        return 1;
                    }
                }
            }
        } else {
            showToast(null);

            Vector finalItems = new Vector();

            // Rows on page 2 onward begin with a flagged previous-page row, which moveUp
            // activates.
            if (page > 1) {
                MoreItem moreItem;

                moreItem = new MoreItem(this,
                                   70,
                                   "...");
                moreItem.flag();
                finalItems.addElement(moreItem);
            }

            int itemIndex = 0;

            if (rawItems != null) {
                Enumeration rawEnum = rawItems.elements();

                while (rawEnum.hasMoreElements()) {
                    XmlElement item = (XmlElement) rawEnum.nextElement();

                    String name = item.getName();

                    if (!name.equals("item")) {
                        continue;
                    }

                    jidVal = item.getAttribute("jid");

                    Pane listItem;
                    XmlElement mailElem = item.findChild("x", "yandex:mail");

                    // Each item becomes one of four rows. It is a mail row (counted in itemIndex),
                    // a folder row (also registered, and retitling the header to the folder list),
                    // a row named after its node, or a row showing its jid.
                    if (mailElem != null) {
                        MailListItem mailItem;

                        mailItem = new MailListItem(item);
                        mailItem.showRecipient = mailbox.equals("sent")
                                                 || mailbox.equals("draft");
                        listItem = mailItem;
                        itemIndex++;
                    } else {
                        mailElem = item.findChild("x", "yandex:mail:folder");

                        if (mailElem != null) {
                            AccountInfo.getInstance()
                                          .parseFolder(item, false);

                            MailFolder folder = new MailFolder(item);

                            listItem = folder;
                            folderTitle = ResourceStrings.folders;
                        } else if (item.getAttribute("node") != null) {
                            listItem = new ListRow(item.getAttribute("name"));
                        } else {
                            listItem = new ListRow(
                                                     jidVal
                                                     );
                        }
                    }

                    finalItems.addElement(listItem);
                }
            }

            // The mail count of page 1 serves as the page size when selectItem turns a row into
            // a folder-wide position.
            if (page == 1) {
                firstPageCount = itemIndex;
            }

            // While more pages remain, an unflagged next-page row closes the list for moveDown to
            // activate. For example, page 2 of 5 gets both paging rows.
            if (page < pageCount) {
                MoreItem moreItem;

                moreItem = new MoreItem(this,
                                   71,
                                   "...");
                moreItem.unflag();
                finalItems.addElement(moreItem);
            }

            if (notifyPending) {
                notifyPending = false;

                Notifier.getInstance()
                        .request(AppSettings.getInstance().mailNotification);
            }

            // Empty means no rows at all, paging rows included.
            listEmpty = finalItems.isEmpty();
            applyItems(finalItems);

            if (page > 1) {
                // Index 0 now holds the previous-page row, so the cursor moves one row forward and
                // leaves index 0 when it starts there.
                cursor++;
            }

            // If the mail view is on screen, selectItem opens the mail now under the cursor of the
            // new listing.
            if (MailView.getInstance() != null) {
                GameCanvas.getInstance();
                if (GameCanvas.getScreen() == MailView.getInstance()
                        && !skipRefresh) {
                    selectItem();
                }
            }

            if (pageCount > 0) {
                (new StringBuffer()).append("page ")
                                    .append(page)
                                    .append(" of ")
                                    .append(pageCount)
                                    .append(": ")
                                    .toString();
            }

            // The reply is cached under the key derived from its own query and the page just
            // parsed, for requestPage's offline path.
            MessageCache.getInstance()
                        .put(cacheKey(element), element);
            skipRefresh = false;
        }

        repaintScreen();

        return 1;
    }

    /**
     * Replaces the row vector and recomputes the commands. A waiting folderTitle becomes
     * headerTitle and is then cleared, so a listing without a new title keeps the old header.
     */
    private void applyItems(Vector items) {
        try {
            reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.items = items;
        layoutItems();
        refreshState(true);

        if (folderTitle != null) {
            headerTitle = folderTitle;
            folderTitle = null;
        }

        showToast(null);
    }

    public final void selectItem() {
        MailListItem mailItem;
        int viewFlags;
        int pageOffset;
        super.selectItem();

        Object selected;
        if ((selected = getCurrentItem()) != null) {
            if (selected instanceof BaseEntry) {
                // A BaseEntry opens the root listing, using the user part of its jid as the
                // account.
                openFolder(new EmailAddress(((BaseEntry) selected).jid).getUser(),
                        null,
                        1);
            }

            if (selected instanceof MailListItem) {
                // viewFlags bit 1 means there is a row above and bit 2 a row below. For example,
                // cursor 0 of 5 rows gives 2, cursor 4 gives 1 and cursor 2 gives 3.
                viewFlags = 0;

                if (cursor > 0) {
                    viewFlags = 1;
                }

                if (cursor < getItemCount() - 1) {
                    viewFlags |= 2;
                }

                mailItem = (MailListItem) selected;
                decrementUnread(mailItem);
                updateMenuModel();

                if (mailbox.equals("draft")) {
                    // Drafts open in mode 2, the same mode the reply command uses, with no
                    // neighbour flags.
                    MailView.open(mailItem,
                            false,
                            this,
                            0,
                            2);
                } else {
                    // This is the position within the whole folder. Page 1 has no previous-page
                    // row, so cursor 0 is mail 1. On later pages index 0 is that row, so the
                    // cursor is already 1-based. For example, page 3 with 20 mails on page 1 and
                    // cursor 5 gives 5 + 40 = 45.
                    pageOffset = cursor + (page - 1) * firstPageCount;

                    if (page == 1) {
                        pageOffset++;
                    }

                    MailView.open(mailItem,
                            false,
                            this,
                            viewFlags,
                            0)
                            .setPosition(pageOffset, messageCount);
                }
            } else if (selected instanceof MailFolder) {
                MailFolder folder = (MailFolder) selected;

                folderTitle = folder.displayName;
                mailbox = folder.folderType;

                // Under the registry lock the folder loses its starred mark and becomes current.
                // The counts stay zeroed until the folder's reply reports them.
                AccountInfo registry = AccountInfo.getInstance();

                synchronized (registry) {
                    FolderNode entry;

                    entry = registry.findFolder(folder.id);
                    entry.starred = false;

                    registry.updateFolder(entry);
                    registry.setCurrentFolder(entry.id);
                }

                messageCount = 0;
                unreadCount = 0;

                openFolder(account, folder.id, 1);
            }
        }
    }

    /**
     * Sets page, account and folder before requesting, so cacheKey and the reply handling see the
     * new values. A null folder shows the data-loading text instead of the mail-loading text.
     */
    private void openFolder(String store, String folderId, int page) {
        this.page = page;
        account = store;
        this.folderId = folderId;
        AccountInfo.getInstance().setCurrentFolder(folderId);
        requestPage("http://jabber.org/protocol/disco#items",
                "disco2",
                this.page,
                false,
                folderId == null ? ResourceStrings.loadingData : ResourceStrings.loadingMail);
    }

    /**
     * Open, new mail, reply and forward are handled first. Every command is then passed to
     * CommandRouter before the folder, search, check, delete and back commands run.
     */
    public final void commandAction(Command command, Displayable disp) {
        MailListItem mail;

        if (command == openCommand) {
            selectItem();
        } else if (command == newMailCommand) {
            MailView.composeTo("");
        } else if (command == replyCommand) {
            mail = (MailListItem) getCurrentItem();
            decrementUnread(mail);
            MailView.open(mail,
                    false,
                    this,
                    0,
                    2);
        } else if (command == forwardCommand) {
            mail = (MailListItem) getCurrentItem();
            decrementUnread(mail);
            MailView.open(mail,
                    false,
                    this,
                    0,
                    1);
        }

        CommandRouter.getInstance().commandAction(command, disp);

        if (command == foldersCommand) {
            setBackVisible(false);
            // Page 0 still sends a paging element, since only -1 omits it, but it adds no page to
            // the cache key.
            openFolder("mail.ya.ru", null, 0);

            return;
        }

        if (command == searchCommand) {
            search();

            return;
        }

        // Check forces a network request for the current page even when the cache holds it.
        if (command == checkCommand) {
            if (account != null) {
                setBackVisible(false);
                requestPage("http://jabber.org/protocol/disco#items",
                        "disco2",
                        page,
                        true,
                        ResourceStrings.loadingMails);
            }
        } else if (command == deleteCommand) {
            confirmDelete();
        } else {
            if (command == backCommand) {
                // Back restores the title and folder that search saved and opens page 1 of that
                // folder.
                folderTitle = savedTitle;
                setBackVisible(false);
                openFolder(account, savedFolderId, 1);
            }
        }
    }

    /**
     * Counts are cleared until results arrive. The current title and folder are saved only when
     * the header is not already the search-results title, so repeated searches keep the folder
     * that Back returns to.
     */
    public final void search() {
        messageCount = 0;
        unreadCount = 0;

        if (!headerTitle.equals(ResourceStrings.searchResults)) {
            savedTitle = headerTitle;
            savedFolderId = folderId;
        }

        requestPage("yandex:mail:search",
                "discosrch",
                -1,
                false,
                ResourceStrings.searching);
    }

    private void confirmDelete() {
        MailListItem mail;

        Object obj;
        // Subjects longer than 50 characters are cut to 50 plus "..." for the alert. The deletion
        // itself runs from onConfirmed.
        if ((obj = getItem(cursor)) instanceof MailListItem) {
            mail = (MailListItem) obj;

            String subject = mail.name;

            if (subject.length() > 50) {
                subject = (new StringBuffer()).append(subject.substring(0, 50))
                                              .append("...")
                                              .toString();
            }

            new TimedAlert(ResourceStrings.deleteMail, subject, null, this);
        }
    }

    /**
     * Brings this screen to the front, clears the registry's keepState flag and refreshes the
     * header icon.
     */
    public final void refresh() {
        GameCanvas.getInstance().setScreen(this);
        AccountInfo.getInstance().keepState = false;
        updateMenuModel();
    }

    public final void showPrevious() {
        ScreenRing.getInstance().previous();
    }

    public final void showNext() {
        ScreenRing.getInstance().next();
    }

    /**
     * Moving up from a previous-page row that is still pending activates it once through
     * super.selectItem before the cursor moves. The mail commands are then shown unless the cursor
     * lands on a paging row.
     */
    public final void moveUp() {
        Object selected;
        MoreItem moreItem;
        boolean shouldEnable;
        if ((selected = getCurrentItem()) != null && selected instanceof MoreItem
                && (moreItem = (MoreItem) selected).pending
                && moreItem.flagged) {

            moreItem.pending = false;
            super.selectItem();
        }

        super.moveUp();
        selected = getCurrentItem();
        shouldEnable = true;

        if (selected != null && selected instanceof MoreItem) {
            shouldEnable = false;
        }

        refreshState(shouldEnable);
    }

    /**
     * Mirror of moveUp, for the unflagged next-page row.
     */
    public final void moveDown() {
        Object selected;
        MoreItem moreItem;
        boolean shouldEnable;
        if ((selected = getCurrentItem()) != null && selected instanceof MoreItem
                && (moreItem = (MoreItem) selected).pending
                && moreItem.isUnflagged()) {

            moreItem.pending = false;
            super.selectItem();
        }

        super.moveDown();
        selected = getCurrentItem();
        shouldEnable = true;

        if (selected != null && selected instanceof MoreItem) {
            shouldEnable = false;
        }

        refreshState(shouldEnable);
    }

    public final Pane getFirstChild() {
        int status;
        status = AccountInfo.getInstance().unreadState;

        // While unreadState is 2 the header icon alternates between 16 and 17 with blinkFrame.
        // Other states keep the icon that updateMenuModel set.
        if (status == 2) {
            if (ItemListScreen.blinkFrame == 0) {
                ((ListRow) getHeaderItem()).setElementAt(new Integer(16), 0);
            } else {
                ((ListRow) getHeaderItem()).setElementAt(new Integer(17), 0);
            }
        }

        return headerItem;
    }

    public final Pane getSecondChild() {
        int status;
        ListRow model;

        status = AccountInfo.getInstance().unreadState;
        // Builds a new row on each call: tag 1 when any unread state is reported and 0 otherwise,
        // followed by the mail label.
        model = new ListRow(TabIconSheet.getInstance());
        model.addTag(status != 0 ? 1 : 0);
        model.addElement((new StringBuffer()).append(" ")
                                              .append(ResourceStrings.mail)
                                              .toString());

        return model;
    }

    public final void closeScreen() {
        ScreenRing.getInstance().removeCurrent();
    }

    /**
     * From the root, with no saved start folder, the root listing is requested with a
     * discoredirect id so handleStanza can find the inbox; with a saved one, that folder is
     * opened. A null folderId skips this and opens the root. Exceptions, such as a null
     * startFolder, are swallowed.
     */
    public final void reload() {
        String targetFolder;

        try {
            if (folderId != null && folderId.equals("")) {
                targetFolder = appState.startFolder;

                if (targetFolder.length() == 0) {
                    account = "mail.ya.ru";
                    folderId = "";
                    requestPage("http://jabber.org/protocol/disco#items",
                            "discoredirect",
                            -1,
                            false,
                            ResourceStrings.loadingMails);

                    return;
                }

                openFolder("mail.ya.ru",
                        targetFolder,
                        1);
            }

            openFolder("mail.ya.ru", folderId, 1);
        } catch (Exception ex) {
        }
    }

    /**
     * The key is the query's xmlns and node attributes followed by the page when it is positive,
     * so node n7 on page 2 ends in n72. Returns null when the element has no query child.
     */
    private String cacheKey(XmlElement root) {
        XmlElement query;
        StringBuffer key;

        key = new StringBuffer();
        query = root.findChildByName("query");

        if (query == null) {
            return null;
        }

        key.append(query.getAttribute("xmlns"));
        key.append(query.getAttribute("node"));

        if (page > 0) {
            key.append(Integer.toString(page));
        }

        return key.toString();
    }

    public final void onConfirmed() {
        MailListItem selected;
        // confirmDelete raises the alert only for a mail row, so the cursor row is expected to be
        // one.
        selected = (MailListItem) getItem(cursor);
        deleteMessage(selected);
    }

    public final void deleteMessage(MailListItem mail) {
        StanzaDispatcher connMgr;
        IqStanza request;
        XmlElement query;

        // The "delete_" prefix lets handleStanza find and remove the row when the reply arrives.
        request = new IqStanza(account,
                    0,
                    (new StringBuffer()).append("delete_")
                                        .append(mail.node)
                                        .toString());

        query = request.addChildNs("query", "yandex:mail");
        query.setAttribute("node", mail.node);
        query.setAttribute("delete", null);

        connMgr = StanzaDispatcher.getInstance();
        connMgr.addHandler(this);
        // The dispatcher's outbox keeps the request while the account is disconnected.
        MainForm.getInstance().stanzaSender.send(request);
        // The row is only marked here; handleStanza removes it when the delete reply arrives.
        mail.special = true;
        repaintScreen();
    }

    public final void resetItems() {
        items = new Vector();
    }

    public final void markNotify() {
        notifyPending = true;
    }

    /**
     * Only unread mails change the counts. The folder's registry count and the local unread count
     * each drop by one, never below zero, and the item's unread flag is left as it is.
     */
    private synchronized void decrementUnread(MailListItem item) {
        if (item.unread) {
            AccountInfo registry = AccountInfo.getInstance();

            synchronized (registry) {
                FolderNode entry;

                if ((entry = registry.findFolder(folderId)) != null) {
                    if (entry.unreadCount > 0) {
                        entry.unreadCount--;
                        registry.updateFolder(entry);
                    }
                }
            }

            if (unreadCount > 0) {
                unreadCount--;
            }
        }
    }

    /**
     * Runs only while messageCount is positive, and the registry total drops too when it is above
     * zero.
     */
    private synchronized void decrementCount() {
        if (messageCount > 0) {
            AccountInfo registry = AccountInfo.getInstance();

            synchronized (registry) {
                FolderNode entry;

                if ((entry = registry.findFolder(folderId)) != null) {
                    if (entry.totalCount > 0) {
                        entry.totalCount--;
                        registry.updateFolder(entry);
                    }
                }
            }

            messageCount--;
        }
    }

    public final void setBackVisible(boolean enabled) {
        String label;

        // Only a hidden command is rebuilt. The label is back-to plus the title when the saved
        // title is the inbox label, and back-in otherwise, cut to 4/5 of the screen width (192
        // pixels on a 240-pixel screen).
        if (enabled && !backVisible) {
            label = null;

            if ((savedTitle).equals(ResourceStrings.inbox)) {
                label = (new StringBuffer()).append(ResourceStrings.backToPrefix)
                                            .append(savedTitle)
                                            .toString();
            } else {
                label = (new StringBuffer()).append(ResourceStrings.backInPrefix)
                                            .append(savedTitle)
                                            .toString();
            }

            label = StringUtils.truncate(label,
                    4 * DeviceUtil.getScreenWidth() / 5,
                    FontCache.getMediumPlainFont());
            backCommand = new Command(label, Command.SCREEN, 7);
            addMenuCommand(backCommand);
        } else if (!enabled) {
            if (backCommand != null) {
                removeMenuCommand(backCommand);
            }
        }

        backVisible = enabled;
    }

    // Paging helpers used by MoreItem.
    public static int decrementPage(PagedMailList target) {
        // Returns the page from before the decrement; MoreItem ignores it and reads currentPage
        // afterwards.
        return target.page--;
    }

    public static int currentPage(PagedMailList target) {
        return target.page;
    }

    /**
     * Gives MoreItem access to the private request method.
     */
    public static void requestPage(PagedMailList target, String xmlns, String idType, int pageNum, boolean force, String statusText) {
        target.requestPage(xmlns, idType, pageNum, force, statusText);
    }

    public static int incrementPage(PagedMailList target) {
        return target.page++;
    }
}
