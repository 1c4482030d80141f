/*
 * Singleton screen that shows one page of mails from the selected folder, with optional pager
 * rows, and exchanges IQ stanzas with the mail server for every change. Requests go out through
 * sendQuery, which can queue them or replay a cached reply, or straight through the stanza sender.
 * Before sending, this screen registers itself with StanzaDispatcher, and the reply comes back to
 * handleStanza, which routes on the id prefix. Page replies update items, AccountInfo counters and
 * MessageCache. Delete and spam actions first store pendingAction in confirmAction and run later
 * in onConfirmed. updateCommands adds or removes the per-mail menu commands as the cursor moves
 * between mail and pager rows.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The list rows are MailListItem mails and CounterItem pagers, and AccountInfo holds the selected
 * folder and the unread counters.
 */
public final class MailList extends ItemListScreen implements StanzaHandler, Updatable, PaneContainer, CommandListener {
  private Command refreshCommand = new Command(ResourceStrings.checkMail, Command.SCREEN, 3);
  private Command newCommand = new Command(ResourceStrings.newMail, Command.SCREEN, 4);
  private Command foldersCommand = new Command(ResourceStrings.folders, Command.HELP, 5);
  private Command searchCommand = new Command(ResourceStrings.findMail, Command.SCREEN, 6);
  /**
   * Holds the inbox label only until setBackCommandVisible replaces it with a label for the folder
   * saved before a search.
   */
  private Command backCommand = new Command(ResourceStrings.backToPrefix + ResourceStrings.inbox, Command.SCREEN, 7);
  /**
   * The per-mail commands use priorities 101 to 106, which sets them apart from the list-wide
   * commands at 3 to 7.
   */
  private Command viewCommand = new Command(ResourceStrings.open, Command.SCREEN, 101);
  private Command replyCommand = new Command(ResourceStrings.reply, Command.SCREEN, 102);
  private Command forwardCommand = new Command(ResourceStrings.forward, Command.SCREEN, 103);
  private Command deleteCommand = new Command(ResourceStrings.delete, Command.SCREEN, 104);
  private Command markCommand = new Command(ResourceStrings.mark, Command.HELP, 105);
  private Command moveCommand = new Command(ResourceStrings.moveToFolder, Command.HELP, 106);
  /**
   * While true, the next accepted page reply does not reopen the mail at the cursor in
   * MessageView. It is cleared after each page reply for the current folder.
   */
  private boolean reloadPending = false;
  /**
   * Set by a new-mail headline, so that the next accepted page reply plays the mail notification
   * sound once.
   */
  private boolean notifyPending;
  /**
   * Number of mail rows on page 1, which selectItem uses to work out a mail's position in the
   * whole folder.
   */
  private int pageItemCount;
  private static MailList instance;
  /**
   * Replaced as a whole by setItems and edited in place only by the delete reply.
   */
  private Vector items;
  /**
   * Folder node whose page replies are accepted. A search sets it to empty, so any later page
   * reply with a real node no longer matches.
   */
  private String currentNode = "";
  /**
   * Page number of the last accepted page reply, used again by move and headline reloads.
   */
  public int page = 1;
  private boolean listEmpty = true;
  /**
   * These three hold the folder that was open before a search, so the back command can return to
   * it.
   */
  private static String savedFolderType = "";
  private static String savedFolderName = "";
  private static String savedFolderId = "";
  private int pageSize = 0;
  private boolean hasBackCommand = false;
  /**
   * 0 means nothing pending, 1 means delete and 2 means toggle spam. It is read by onConfirmed.
   */
  private int pendingAction;

  /**
   * Creates the screen on first use. The method is synchronized so that two callers cannot create
   * two screens.
   */
  public static synchronized MailList getInstance() {
    if (instance == null) {
      instance = new MailList();
    }
    return instance;
  }

  /**
   * Adds refresh, folders and search, then the per-mail commands through updateCommands, and
   * registers the screen with CommandRouter.
   */
  private MailList() {
    setWrapAround(false);
    setHeaderItem(new ListRow(TabIconSheet.getInstance()));
    setFooterText(ResourceStrings.letter);
    setMenuListener(this);
    addMenuCommand(this.refreshCommand);
    addMenuCommand(this.foldersCommand);
    addMenuCommand(this.searchCommand);
    
    this.items = new Vector();
    updateCommands(true);
    CommandRouter.getInstance().register(this);
  }

  /**
   * Returns null both when there is no connection and when it is not connected. sendQuery takes
   * null to mean offline and reads the cache.
   */
  private static XmppConnection getAccount() {
    XmppConnection account = MainForm.getInstance().connection;
    if (account == null) {
      return null;
    }
    if (!account.connected) {
      return null;
    }
    return account;
  }

  public final int getItemCount() {
    return this.items.size();
  }

  /**
   * Any exception gives null: an index out of range, such as a cursor on an empty list, or an
   * element that is not a Pane.
   */
  public final Pane getItem(int index) {
    try {
      return (Pane) this.items.elementAt(index);
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Keypad shortcuts. Keys 8 and 9 leave handled false, so the base class also receives them, and
   * key 7 goes straight to the base.
   */
  public final void onKeyPressed(int keyCode) {
    boolean handled = false;
    switch (keyCode) {
      case Canvas.KEY_NUM1:
        AppUsageStats.getInstance().recordEvent(5, "KEY_NUM1");
        new StatusMenu((ItemListScreen) GameCanvas.getInstance().getScreen(), true);
        handled = true;
        break;
      case Canvas.KEY_POUND:
        AppUsageStats.getInstance().recordEvent(5, "KEY_POUND");
        new SubFolderMenu((ItemListScreen) GameCanvas.getInstance().getScreen(), true);
        handled = true;
        break;
      case Canvas.KEY_NUM4:
        AppUsageStats.getInstance().recordEvent(5, "KEY_NUM4");
        MessageView.composeTo("");
        handled = true;
        break;
      case Canvas.KEY_NUM5:
        AppUsageStats.getInstance().recordEvent(5, "KEY_NUM5");
        replyToMail();
        handled = true;
        break;
      case Canvas.KEY_NUM6:
        AppUsageStats.getInstance().recordEvent(5, "KEY_NUM6");
        forwardMail();
        handled = true;
        break;
      case Canvas.KEY_NUM7:
        break;
      case Canvas.KEY_NUM8:
        AppUsageStats.getInstance().recordEvent(5, "KEY_NUM8");
        // Key 8 asks the server for the opposite read state. The local flag flips only when the
        // reply reaches handleMarkAction.
        Object item = getCurrentItem();
        if ((item != null) && ((item instanceof MailListItem))) {
          MailListItem message = (MailListItem) item;
          if (message.unread) {
            markRead(message);
          } else {
            markUnread(message);
          }
        }
        break;
      case Canvas.KEY_NUM9:
        AppUsageStats.getInstance().recordEvent(5, "KEY_NUM9");
        confirmAction(2);
        break;
      case Canvas.KEY_NUM0:
      case Canvas.KEY_STAR:
      default:
        // Keys 0, star and any other key are handled here only when they equal the back key code,
        // which asks to delete the mail.
        if (keyCode == ItemListScreen.backKeyCode) {
          AppUsageStats.getInstance().recordEvent(5, "KEY_CLEAR");
          confirmAction(1);
          handled = true;
        }
        break;
    }

    // Unhandled keys fall through to the base list navigation.
    if (!handled) {
      super.onKeyPressed(keyCode);
    }
  }

  /**
   * true adds the per-mail commands and false removes them. Refresh is hidden while the search
   * results folder is selected, because it has no node to reload.
   */
  private void updateCommands(boolean visible) {
    refreshMenuIcon();
    if (visible) {
      addMenuCommand(this.viewCommand);
      addMenuCommand(this.replyCommand);
      addMenuCommand(this.forwardCommand);
      addMenuCommand(this.deleteCommand);
      addMenuCommand(this.markCommand);
      addMenuCommand(this.moveCommand);
      addMenuCommand(this.newCommand);
    } else {
      removeMenuCommand(this.viewCommand);
      removeMenuCommand(this.replyCommand);
      removeMenuCommand(this.forwardCommand);
      removeMenuCommand(this.deleteCommand);
      removeMenuCommand(this.markCommand);
      removeMenuCommand(this.moveCommand);
      removeMenuCommand(this.newCommand);
    }

    String type = AccountInfo.getInstance().getSelectedFolder().type;
    if (type.equals("search")) {
      removeMenuCommand(this.refreshCommand);
    } else {
      addMenuCommand(this.refreshCommand);
    }
  }

  /**
   * Header element 0 becomes icon 0 when nothing is unread and icon 1 otherwise. getFirstChild
   * overrides this with a blinking pair when unreadState is 2.
   */
  private void refreshMenuIcon() {
    AccountInfo info = AccountInfo.getInstance();

    int unreadState = info.unreadState;
    int icon = 0;
    if (unreadState != 0) {
      icon = 1;
    }

    ItemListScreen.blinking = true;
    getHeaderItem().setElementAt(new Integer(icon), 0);
  }

  /**
   * hasBackCommand stops a second add while the command is shown. Each time it is shown, a new
   * Command is built with the current saved folder name.
   */
  public final void setBackCommandVisible(boolean visible) {
    if ((visible) && (!this.hasBackCommand)) {
      String label = null;
      if (savedFolderType.equals("inbox")) {
        label = ResourceStrings.backToPrefix + savedFolderName;
      } else {
        label = ResourceStrings.backInPrefix + savedFolderName;
      }
      // The label is cut to three quarters of the screen width in the tiny font. For example, a
      // 240 px screen allows 180 px.
      label = StringUtils.truncate(label, 3 * DeviceUtil.getScreenWidth() / 4, FontCache.getTinyFont());
      backCommand = new Command(label, Command.SCREEN, 7);
      addMenuCommand(backCommand);
    } else if ((!visible) && (backCommand != null)) {
      removeMenuCommand(backCommand);
    }

    this.hasBackCommand = visible;
  }

  /**
   * A null hint means the rows are painted normally. An empty list and an offline state show the
   * same no-mail text.
   */
  protected final String getHint() {
    if (this.listEmpty) {
      return ResourceStrings.noMails;
    }
    if (!MainForm.getInstance().isOnline()) {
      return ResourceStrings.noMails;
    }
    return null;
  }

  /**
   * Returning the tab bar height tells the base list how much room the header takes.
   */
  protected final int paintHeader(Graphics graphics) {
    TabBar.getInstance().draw(graphics);
    return TabBar.getInstance().getPanelHeight();
  }

  /**
   * Draws a white title strip with the folder name and counts above the rows, then moves top and
   * height past the strip before the base paints the rows.
   */
  public final void paintItems(Graphics graphics, int top, int height) {
    FolderNode node = AccountInfo.getInstance().getSelectedFolder();
    if (node != null) {
      int screenWidth = DeviceUtil.getScreenWidth();
      graphics.translate(0, top);
      Font font = FontCache.getMediumBoldFont();

      int panelHeight = font.getHeight() + 3;
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, screenWidth, panelHeight);

      graphics.translate(4, 3);
      graphics.setColor(0x000000);
      graphics.setFont(font);

      // The suffix appears only when the total is not zero, and the unread part only when unread
      // is not zero. For example, Inbox with 45 mails and 3 unread reads "Inbox: 45 (3)".
      String suffix = "";
      if (node.totalCount != 0) {
        suffix = suffix + ": " + node.totalCount;
        if (node.unreadCount != 0) {
          suffix = suffix + " (" + node.unreadCount + ")";
        }
      }
      // The name is cut with "..." to four fifths of the screen width, and the suffix is kept
      // whole.
      String text = StringUtils.truncateWithSuffix(node.name, suffix, "...", 4 * screenWidth / 5, font);

      graphics.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
      top += panelHeight;
      height -= panelHeight;
    }

    super.paintItems(graphics, top, height);
  }

  /**
   * Runs the action stored by confirmAction. 1 deletes the row at the cursor. 2 marks the current
   * mail according to getFolderKind: 1 sends tospam, 2 sends anti_tospam, and any other value sends
   * nothing.
   */
  public final void onConfirmed() {
    // The row at the cursor is read before branching. It is a MailListItem, because confirmAction
    // sets pendingAction only on a mail row.
    MailListItem item = (MailListItem) getItem(this.cursor);
    if (this.pendingAction == 1) {
      deleteMail(item);
    } else if (this.pendingAction == 2) {
      Object current = getCurrentItem();
      if ((current != null) && ((current instanceof MailListItem))) {
        item = (MailListItem) current;
        int folderKind = AccountInfo.getInstance().getFolderKind();
        if (folderKind == 1) {
          markMail(item, "tospam");
        } else if (folderKind == 2) {
          markMail(item, "anti_tospam");
        }
      }
    }
  }

  /**
   * The id "delete_" followed by the node lets handleStanza find the row to remove when the reply
   * arrives.
   */
  public final void deleteMail(MailListItem message) {
    IqStanza iq = new IqStanza("mail.ya.ru", 0, "delete_" + message.node);
    XmlElement xmlElement = iq.addChildNs("query", "yandex:mail");
    xmlElement.setAttribute("node", message.node);
    xmlElement.addChild("delete", null);

    StanzaDispatcher.getInstance().addHandler(this);
    MainForm.getInstance().stanzaSender.send(iq);

    // The row stays flagged until the delete reply removes it in handleStanza.
    message.special = true;
    ItemListScreen.repaintScreen();
  }

  /**
   * The current folder and currentNode are set before the request, so the reply's node attribute
   * matches and the page is accepted.
   */
  public final void setFolder(String id) {
    ItemListScreen.showToast(ResourceStrings.loadingMails);
    AccountInfo.getInstance().setCurrentFolder(id);
    this.currentNode = id;

    loadPageAt(id, 1);
  }

  public final void reload() {
    // The login asks for it: like a headline's reload, it leaves the viewer on its mail.
    this.reloadPending = true;
    loadPage(1);
  }

  /**
   * Always asks for the folder list so the counters refresh, and asks for the page only when a
   * folder node is set.
   */
  public final void loadPage(int pageNumber) {
    ItemListScreen.showToast(ResourceStrings.loadingMails);

    loadFolderList();
    if ((this.currentNode != null) && (!this.currentNode.equals(""))) {
      loadPageAt(this.currentNode, pageNumber);
    }
  }

  /**
   * No page number (-1), so the request carries no paging set and its cache key has no page.
   */
  private void loadFolderList() {
    sendQuery("http://jabber.org/protocol/disco#items", "mail.ya.ru", "disco1", "", -1, true);
  }

  private void loadPageAt(String node, int pageNumber) {
    sendQuery("http://jabber.org/protocol/disco#items", "mail.ya.ru", "disco2", node, pageNumber, true);
  }

  /**
   * The id has the form "mark-" + action + "-" + node, which handleMarkAction splits at the first
   * and last dash.
   */
  private void markMail(MailListItem message, String action) {
    IqStanza iq = new IqStanza("mail.ya.ru", 0, "mark-" + action + "-" + message.node);
    XmlElement xmlElement = iq.addChildNs("query", "yandex:mail");
    xmlElement.setAttribute("node", message.node);
    xmlElement.addChild("mark", action);
    StanzaDispatcher.getInstance().addHandler(this);

    MainForm.getInstance().stanzaSender.send(iq);
  }

  public final void markRead(MailListItem message) {
    markMail(message, "mark_read");
  }

  public final void markUnread(MailListItem message) {
    markMail(message, "mark_not_read");
  }

  /**
   * The move child carries the target folder node. The reply reloads the current page and the
   * folder list.
   */
  public final void moveMail(MailListItem message, String folderNode) {
    IqStanza iq = new IqStanza("mail.ya.ru", 0, "move_" + message.node);

    XmlElement xmlElement = iq.addChildNs("query", "yandex:mail");
    xmlElement.setAttribute("node", message.node);
    xmlElement = xmlElement.addChild("move", null);
    xmlElement.setAttribute("node", folderNode);
    StanzaDispatcher.getInstance().addHandler(this);

    MainForm.getInstance().stanzaSender.send(iq);
  }

  /**
   * A pageNumber of -1 or less leaves out the paging set. useCache is false for search, so search
   * is never answered from the cache.
   */
  private void sendQuery(String namespace, String server, String xmlId, String node, int pageNumber, boolean useCache) {
    IqStanza iq = new IqStanza(server, 1, xmlId);
    XmlElement xmlElement = iq.addChildNs("query", namespace);
    xmlElement.setAttribute("node", node);
    if (pageNumber > -1) {
      XmlElement rsmSet = xmlElement.addChildNs("set", "yandex:mail:rsm");
      rsmSet.addChild("page", String.valueOf(pageNumber));
    }
    // The cache is read only when there is no connected account; while connected, requests always
    // go out. A hit is passed straight to handleStanza as if it were a reply.
    if (useCache) {
      XmppConnection account = getAccount();
      if (account == null) {
        XmlElement cached = (XmlElement) MessageCache.getInstance().get(buildCacheKey(iq, pageNumber));
        if (cached != null) {
          handleStanza(cached);
          return;
        }
      }
    }
    // The handler is registered before the request is queued, so the reply reaches handleStanza.
    StanzaDispatcher.getInstance().addHandler(this);
    StanzaDispatcher.getInstance().enqueue(iq, true);
  }

  /**
   * Returns 1 when the stanza was consumed here and 0 otherwise. IQ replies are told apart by
   * their id prefix.
   */
  public final int handleStanza(XmlElement element) {
    if ((element instanceof IqStanza)) {
      String id = element.getAttribute("id");
      // The "disco" prefix covers disco1, disco2, discosrch and discoRSearch. Other ids, such as
      // reject_response, are left for other handlers.
      if (!(id.startsWith("disco")) && !(id.startsWith("delete")) && !(id.startsWith("mark")) && !(id.startsWith("move"))) {
        return 0;
      }
      // On an error reply, the full command set is restored, the loading toast is hidden and the
      // server error is shown in a CommandForm.
      if (element.getAttribute("type").equals("error")) {
        updateCommands(true);
        ItemListScreen.showToast(null);

        ErrorInfo errorInfo = ErrorInfo.parse(element);
        new CommandForm(element.getAttribute("from"), errorInfo.toString(), this, null);

        return 1;
      }

      Object item;
      MailListItem message;
      // The mail id is the text after "delete_". The matching row is removed and the unread and
      // total counters of the current folder go down.
      if (id.startsWith("delete")) {
        String deletedMailId = id.substring("delete_".length(), id.length());
        for (int i = 0; i < this.items.size(); i++) {
          item = this.items.elementAt(i);
          if (((item instanceof MailListItem)) && (((MailListItem) item).node.equals(deletedMailId))) {
            message = (MailListItem) item;
            uncountRead(message, this.currentNode);
            AccountInfo.getInstance().decrementTotal(this.currentNode);
            this.items.removeElementAt(i);
            break;
          }
        }

        // When only pager rows remain, the previous page is loaded, but never one below 1. For
        // example, emptying page 3 loads page 2, and emptying page 1 reloads page 1.
        boolean hasMails = false;
        for (int i = 0; i < this.items.size(); i++) {
          item = this.items.elementAt(i);
          if ((item instanceof MailListItem)) {
            hasMails = true;
            break;
          }
        }
        if (!hasMails) {
          loadPage(Math.max(1, this.page - 1));
        }
        if (AccountInfo.getInstance().getSelectedFolder().totalCount == 0) {
          this.listEmpty = true;
        }

        // The cursor is pulled back when it points past the end. For example, with 4 rows left and
        // the cursor at 4, it moves to 3.
        this.reset();
        if (this.cursor >= this.items.size()) {
          this.cursor = Math.max(0, this.cursor - 1);
        }
        layoutItems();

        updateCommands(this.getCurrentItem() instanceof MailListItem);
        ItemListScreen.repaintScreen();
        return 1;
      }
      // Folder list reply: each item that has folder info updates AccountInfo.
      if (id.startsWith("disco1")) {
        XmlElement query = element.findChildByName("query");
        Vector children = query.children;
        if (children != null) {
          Enumeration enumeration = children.elements();
          while (enumeration.hasMoreElements()) {
            XmlElement child = (XmlElement) enumeration.nextElement();
            String name = child.getName();
            if (name.equals("item")) {
              String node = child.getAttribute("node");
              XmlElement folderInfo = child.findChild("x", "yandex:mail:folder");
              if (folderInfo != null) {
                AccountInfo.getInstance().parseFolder(child, false);

                // The first inbox seen while inboxId is empty becomes the start folder. It is
                // saved in AppState and loaded at once.
                if ((AccountInfo.getInstance().inboxId.equals("")) && ("inbox".equals(folderInfo.getChildText("type")))) {
                  AccountInfo.getInstance().inboxId = node;
                  AppState.instance.startFolder = node;
                  AppState.instance.save();

                  setFolder(node);
                }
              }
            }
          }
        }

      } else if (id.startsWith("disco2")) {
        // Page reply: folder counters and paging data are read first, then the rows are rebuilt if
        // the node matches.
        XmlElement query = element.findChildByName("query");
        Vector children = query.children;
        // These defaults of 1 and 1 stay when there is no paging set or its numbers do not parse,
        // so no pager row is added.
        int page = 1;
        int pageCount = 1;
        try {
          XmlElement xmlElement = query.findChild("x", "yandex:mail:folder");
          if (xmlElement != null) {
            AccountInfo.getInstance().parseFolder(query, true);
          }
        } catch (Exception e) {
        }
        try {
          XmlElement xmlElement = query.findChild("set", "yandex:mail:rsm");
          if (xmlElement != null) {
            page = Integer.parseInt(xmlElement.getChildText("page"));
            pageCount = Integer.parseInt(xmlElement.getChildText("pages"));
            int size = Integer.parseInt(xmlElement.getChildText("items"));
            // pageSize only grows: it keeps the largest "items" value seen, which the pager
            // labels show.
            this.pageSize = Math.max(this.pageSize, size);
          }
        } catch (Exception e) {
        }
        String node = query.getAttribute("node");
        // Replies for any other node, such as a folder left before its reply came, are ignored
        // apart from the counter update above.
        if (node.equals(this.currentNode)) {
          ItemListScreen.showToast(null);

          Vector newItems = new Vector();
          CounterItem loadMore;
          // The top pager (70, atTop) appears from page 2 onward. The bottom pager (71, not
          // atTop) appears while pages remain. moveUp and moveDown use atTop to tell the two
          // apart.
          if (page > 1) {
            loadMore = new CounterItem(70, ResourceStrings.loadMore, this.pageSize + " " + ResourceStrings.mailsGenitive);
            loadMore.atTop = true;
            newItems.addElement(loadMore);
          }

          String folderType = AccountInfo.getInstance().getSelectedFolder().type;
          int count = 0;
          if (children != null) {
            Enumeration enumeration = children.elements();
            while (enumeration.hasMoreElements()) {
              XmlElement entry = (XmlElement) enumeration.nextElement();
              String itemName = entry.getName();
              if (itemName.equals("item") && entry.findChild("x", "yandex:mail") != null) {
                MailListItem mail = new MailListItem(entry);
                mail.showRecipient = (folderType.equals("sent")) || (folderType.equals("draft"));
                count++;
                newItems.addElement(mail);
              }
            }
          }
          // Only page 1 sets pageItemCount, so later, shorter pages do not change the position
          // numbering.
          if (page == 1) {
            this.pageItemCount = count;
          }
          if (page < pageCount) {
            // Remaining count shown on the bottom pager, capped at one page. For example, with a
            // folder total of 45 and pageSize of 20, page 1 gives 45 - 20 = 25, shown as 20, and
            // page 2 gives 5.
            int left = AccountInfo.getInstance().getSelectedFolder().totalCount - page * this.pageSize;
            if (left > this.pageSize) {
              left = this.pageSize;
            }
            loadMore = new CounterItem(71, ResourceStrings.loadMore, left + " " + ResourceStrings.mailsGenitive);
            loadMore.atTop = false;
            newItems.addElement(loadMore);
          }

          if (this.notifyPending) {
            this.notifyPending = false;
            SoundPlayer.getInstance().signal(AppSettings.getInstance().mailNotification);
          }
          this.listEmpty = newItems.isEmpty();
          setItems(newItems);
          // From page 2 on, row 0 is the top pager, so the cursor moves one row down.
          if (page > 1) {
            this.cursor += 1;
          }
          // When the message view is on screen and this is not a reload, the mail at the new
          // cursor opens, which lets paging continue from the viewer.
          if (MessageView.getInstance() != null) {
            if ((GameCanvas.getInstance().getScreen() == MessageView.getInstance())
                && (!this.reloadPending)) {
              selectItem();
            }
          }

          // Stored under the reply's node and page, the same key sendQuery builds, so an offline
          // request for this page can replay it.
          MessageCache.getInstance().put(buildCacheKey(element, page), element);
          this.reloadPending = false;
          this.page = page;
        }
      } else if (id.startsWith("discosrch")) {
        ItemListScreen.showToast(null);
        new DataFormScreen(element, getAccount(), "discoRSearch", "query");
      } else if (id.startsWith("discoRSearch")) {
        handleSearchResult(element);
      } else {
        if (id.startsWith("mark")) {
          return handleMarkAction(id);
        }
        if (id.startsWith("move")) {
          loadPage(this.page);
          loadFolderList();
          return 1;
        }
      }
      ItemListScreen.repaintScreen();
      return 1;
    }
    // A headline from the new-mail sender reloads the folder list and the current page of the
    // start folder, with the sound and without reopening the viewer.
    if ((element instanceof SendRequest)) {
      if ("headline".equals(element.getAttribute("type"))) {
        if (element.getAttribute("from").startsWith("lastmail.ya.ru")) {
          this.notifyPending = true;
          this.reloadPending = true;
          if (this.currentNode == null) {
            loadPage(1);
          } else {
            loadFolderList();
            loadPageAt(AppState.instance.startFolder, this.page);
          }
          return 1;
        }
        return 0;
      }
      return 0;
    }

    return 0;
  }

  /**
   * Search results replace the rows without pager rows. currentNode is cleared so that page
   * replies for other folders no longer match.
   */
  private void handleSearchResult(XmlElement element) {
    this.currentNode = "";

    ItemListScreen.showToast(null);
    XmlElement query = element.findChildByName("query");
    Vector children = query.children;
    Vector newItems = new Vector();
    if (children != null) {
      Enumeration enumeration = children.elements();
      while (enumeration.hasMoreElements()) {
        XmlElement item = (XmlElement) enumeration.nextElement();
        if (item.getName().equals("item")) {
          XmlElement mailInfo = item.findChild("x", "yandex:mail");
          if (mailInfo != null) {
            newItems.addElement(new MailListItem(item));
          }
        }
      }
    }
    this.listEmpty = newItems.isEmpty();
    // A folder of type "search" is selected, which hides refresh in updateCommands and keeps
    // startSearch from overwriting the saved folder.
    FolderNode folder = new FolderNode(ResourceStrings.searchResults, "", "search", 0, 0, 0L);
    AccountInfo.getInstance().setSelectedFolder(folder);
    setItems(newItems);
  }

  /**
   * For example, the id "mark-mark_read-17" gives action "mark_read" and mail id "17".
   */
  private int handleMarkAction(String id) {
    int firstPos = id.indexOf('-');
    int secondPos = id.lastIndexOf('-');
    Object item;
    MailListItem message;
    String action = id.substring(firstPos + 1, secondPos);
    String mailId = id.substring(secondPos + 1, id.length());
    // The read toggle flips the local flag, and the counter is changed before the flip, because
    // countUnread and uncountRead test the old state.
    if ((action.equals("mark_read")) || (action.equals("mark_not_read"))) {
      boolean found = false;
      for (int i = 0; i < this.items.size(); i++) {
        item = this.items.elementAt(i);
        if (((item instanceof MailListItem)) && (((MailListItem) item).node.equals(mailId))) {
          message = (MailListItem) item;
          boolean unread = message.unread;
          if (unread) {
            uncountRead(message, this.currentNode);
          } else {
            countUnread(message, this.currentNode);
          }
          message.setUnread(!unread);

          found = true;
          break;
        }
      }
      // When the mail is not on this page, the folder list is reloaded to bring the counters up to
      // date.
      if (!found) {
        loadFolderList();
      }
    } else if ((action.equals("tospam")) || (action.equals("anti_tospam"))) {
      loadFolderList();
      loadPage(1);
    }
    updateCommands(this.getCurrentItem() instanceof MailListItem);
    ItemListScreen.repaintScreen();
    return 1;
  }

  /**
   * Resets and lays out the new rows, turns the per-mail commands back on and hides the loading
   * toast.
   */
  private void setItems(Vector newItems) {
    this.items = newItems;
    this.reset();
    this.layoutItems();

    updateCommands(true);
    ItemListScreen.showToast(null);
  }

  /**
   * Opens the mail at the cursor, counts it as read locally and tells the server it is read.
   */
  public final void selectItem() {
    super.selectItem();

    Object current = this.getCurrentItem();

    if ((current != null) && ((current instanceof MailListItem))) {
      // Bit 1 means a row exists above and bit 2 means a row exists below. For example, cursor 0
      // of 5 rows gives 2.
      int position = 0;
      if (this.cursor > 0) {
        position |= 1;
      }
      if (this.cursor < this.items.size() - 1) {
        position |= 2;
      }

      MailListItem message = (MailListItem) current;
      uncountRead(message, this.currentNode);

      // handleStanza() ignores the "reject_response" id, so the reply changes nothing locally
      IqStanza iq = new IqStanza("mail.ya.ru", 0, "reject_response");
      XmlElement xmlElement = iq.addChildNs("query", "yandex:mail");
      xmlElement.setAttribute("node", message.node);
      xmlElement.addChild("mark", "mark_read");
      StanzaDispatcher.getInstance().addHandler(this);
      MainForm.getInstance().stanzaSender.send(iq);

      refreshMenuIcon();
      // Drafts open with the true flag and mode 3, and get no position information.
      if (AccountInfo.getInstance().getSelectedFolder().type.equals("draft")) {
        MessageView.open(message, true, this, 0, 3);
      } else {
        // Position in the whole folder. Page 1, cursor 0 gives 1. Page 2, cursor 1 (after the top
        // pager) with 20 mails per page gives 21.
        int number = this.cursor + (this.page - 1) * this.pageItemCount;
        if (this.page == 1) {
          number += 1;
        }
        FolderNode node = AccountInfo.getInstance().getSelectedFolder();
        int total = node == null ? 0 : node.totalCount;
        MessageView.open(message, false, this, position, 0).setPosition(number, total);
      }
    }
  }

  /**
   * CommandRouter sees every command first, then the menu choice is handled here.
   */
  public final void commandAction(Command command, Displayable displayable) {
    CommandRouter.getInstance().commandAction(command, displayable);
    if (command == viewCommand) {
      AppUsageStats.getInstance().recordEvent(4, "MAIL_VIEW");
      selectItem();
    } else if (command == this.newCommand) {
      AppUsageStats.getInstance().recordEvent(4, "MAIL_NEW");
      MessageView.composeTo("");
    } else if (command == replyCommand) {
      AppUsageStats.getInstance().recordEvent(4, "MAIL_REPLY");
      replyToMail();
    } else if (command == this.forwardCommand) {
      AppUsageStats.getInstance().recordEvent(4, "MAIL_FORWARD");
      forwardMail();
    } else if (command == foldersCommand) {
      AppUsageStats.getInstance().recordEvent(4, "MAIL_FOLDERS");
      new SubFolderMenu((ItemListScreen) GameCanvas.getInstance().getScreen(), false);
    } else if (command == searchCommand) {
      AppUsageStats.getInstance().recordEvent(4, "MAIL_Q_SEARCH");
      startSearch();
    } else if (command == this.refreshCommand) {
      AppUsageStats.getInstance().recordEvent(4, "MAIL_REFRESH");
      loadPage(1);
    } else if (command == this.deleteCommand) {
      AppUsageStats.getInstance().recordEvent(4, "MAIL_DELETE");
      confirmAction(1);
    } else if (command == this.backCommand) {
      AppUsageStats.getInstance().recordEvent(4, "MAIL_GO_BACK_FROM_SEARCH");
      setFolder(savedFolderId);
      setBackCommandVisible(false);
    } else if (command == this.markCommand) {
      AppUsageStats.getInstance().recordEvent(4, "MAIL_MARK");
      // The cast assumes the per-mail commands are shown only while the cursor is on a mail row,
      // which updateCommands keeps in step with.
      MailListItem item = (MailListItem) getCurrentItem();
      if (item != null) {
        new SubscriptionMenuListener((ItemListScreen) GameCanvas.getInstance().getScreen(), item);
      }
    } else if (command == this.moveCommand) {
      AppUsageStats.getInstance().recordEvent(4, "MAIL_MOVE_TO_FOLDER");
      MailListItem item = (MailListItem) getCurrentItem();
      if (item != null) {
        new FolderMoveMenu((ItemListScreen) GameCanvas.getInstance().getScreen(), item);
      }
    }
  }

  /**
   * The unread counter is lowered before the mail opens in mode 2. The row's own flag is not
   * changed here.
   */
  private void replyToMail() {
    if (!(getCurrentItem() instanceof MailListItem)) {
      return;
    }
    MailListItem item = (MailListItem) getCurrentItem();
    uncountRead(item, this.currentNode);

    MessageView.open(item, false, this, 0, 2);
  }

  /**
   * Same as reply, but it opens in mode 1.
   */
  private void forwardMail() {
    if (!(getCurrentItem() instanceof MailListItem)) {
      return;
    }
    MailListItem item = (MailListItem) getCurrentItem();
    uncountRead(item, this.currentNode);

    MessageView.open(item, false, this, 0, 1);
  }

  /**
   * The folder is saved only when it is not already the search folder, so repeated searches still
   * lead back to the original folder.
   */
  public final void startSearch() {
    FolderNode folder = AccountInfo.getInstance().getSelectedFolder();
    if ((folder != null) && (!folder.type.equals("search"))) {
      savedFolderType = folder.type;
      savedFolderName = folder.name;
      savedFolderId = folder.id;
    }
    sendQuery("yandex:mail:search", "mail.ya.ru", "discosrch", "", -1, false);
  }

  /**
   * pendingAction is cleared first and set only when the cursor is on a mail row, so no prompt
   * appears on a pager row and onConfirmed then does nothing. Subjects longer than 50 characters are
   * cut to 50 plus "...".
   */
  private void confirmAction(int action) {
    // For example, a subject of 60 characters is shown as its first 50 characters followed by
    // "...".
    this.pendingAction = 0;
    Pane item = getItem(this.cursor);
    if ((item instanceof MailListItem)) {
      String subject = ((MailListItem) item).name;
      if (subject.length() > 50) {
        subject = subject.substring(0, 50) + "...";
      }
      if (action == 1) {
        new CommandForm(null, new StringBuffer().append(ResourceStrings.deleteMail).append(" <").append(subject).append(">?").toString(), null, instance);
      } else if (action == 2) {
        // Folder kind 1 asks whether to mark the mail as spam, and any other kind asks whether to
        // mark it as not spam. onConfirmed sends nothing for kinds other than 1 and 2.
        int folderKind = AccountInfo.getInstance().getFolderKind();
        boolean markAsSpam = false;
        if (folderKind == 1) {
          markAsSpam = true;
        }
        new CommandForm(null, new StringBuffer().append(markAsSpam ? ResourceStrings.markAsSpam : ResourceStrings.markAsNotSpam).append(" <").append(subject).append(">?").toString(), null, instance);
      }
      this.pendingAction = action;
    }
  }

  public final void confirmSpam() {
    confirmAction(2);
  }

  /**
   * Shows this screen again and recalculates the unread state, then the header icon.
   */
  public final void refresh() {
    GameCanvas.getInstance().setScreen(this);
    AccountInfo.getInstance().keepState = false;
    AccountInfo.getInstance().recalcUnreadState();

    refreshMenuIcon();
  }

  /**
   * Paging switches between screens in ScreenRing, not between mail pages.
   */
  public final void pageUp() {
    ScreenRing.getInstance().previous();
  }

  public final void pageDown() {
    ScreenRing.getInstance().next();
  }

  public final void moveUp() {
    Object item = getCurrentItem();
    if ((item != null) && ((item instanceof CounterItem))) {
      CounterItem pager = (CounterItem) item;
      // Pressing up on the highlighted top pager (atTop true) triggers it through the base
      // selectItem, bypassing the override that opens mail. moveDown does the same for the bottom
      // pager (atTop false).
      if ((pager.highlighted) && (pager.atTop)) {
        pager.highlighted = false;
        super.selectItem();
      }
    }

    super.moveUp();
    // The per-mail commands are shown only when the cursor has landed on a mail row.
    updateCommands(isNotOnPager());
  }

  public final void moveDown() {
    Object item = this.getCurrentItem();
    if ((item != null) && ((item instanceof CounterItem))) {
      CounterItem pager = (CounterItem) item;
      if ((pager.highlighted) && (!pager.atTop)) {
        pager.highlighted = false;
        super.selectItem();
      }
    }
    super.moveDown();
    updateCommands(this.isNotOnPager());
  }

  /**
   * True on a mail row and also when there is no current row.
   */
  private boolean isNotOnPager() {
    boolean value = true;
    Pane item = (Pane) getCurrentItem();
    if ((item != null) && ((item instanceof CounterItem))) {
      value = false;
    }
    return value;
  }

  /**
   * When unreadState is 2, the header icon alternates between 16 and 17 on the blink frame.
   */
  public final Pane getFirstChild() {
    if (AccountInfo.getInstance().unreadState == 2) {
      if (ItemListScreen.blinkFrame == 0) {
        getHeaderItem().setElementAt(new Integer(16), 0);
      } else {
        getHeaderItem().setElementAt(new Integer(17), 0);
      }
    }
    return headerItem;
  }

  /**
   * Builds the tab label row with the same unread icon rule as refreshMenuIcon.
   */
  public final Pane getSecondChild() {
    AccountInfo info = AccountInfo.getInstance();

    int unreadState = info.unreadState;
    int icon = 0;
    if (unreadState != 0) {
      icon = 1;
    }

    ListRow row = new ListRow(TabIconSheet.getInstance());
    row.addTag(icon);
    row.addElement(" " + ResourceStrings.mail);
    return row;
  }

  public final void goBack() {
    ScreenRing.getInstance().removeCurrent();
  }

  /**
   * The key is xmlns + node + page; a page below 1 is left out. Returns null when there is no
   * query child.
   */
  private String buildCacheKey(XmlElement element, int page) {
    StringBuffer sbuf = new StringBuffer();
    XmlElement query = element.findChildByName("query");
    if (query == null) {
      return null;
    }

    sbuf.append(query.getAttribute("xmlns"));
    sbuf.append(query.getAttribute("node"));

    if (page > 0) {
      sbuf.append(Integer.toString(page));
    }
    return sbuf.toString();
  }

  public final void setCurrentNode(String nodeId) {
    this.currentNode = nodeId;
  }

  /**
   * Replaces the rows without a reset or layout, so the view changes only at the next setItems or
   * layout.
   */
  public final void clearItems() {
    this.items = new Vector();
  }

  /**
   * Adds one unread only when the mail is currently read. It is synchronized with uncountRead so
   * counter updates do not interleave.
   */
  private synchronized void countUnread(MailListItem item, String folder) {
    if (!item.unread) {
      AccountInfo.getInstance().addUnread(folder, 1);
    }
  }

  /**
   * Removes one unread only when the mail is currently unread, so calling it for a mail already
   * read changes nothing.
   */
  private synchronized void uncountRead(MailListItem item, String folder) {
    if (item.unread) {
      AccountInfo.getInstance().addUnread(folder, -1);
    }
  }
}
