package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Screen to display chat messages
 */
public final class ChatScreen extends TextListScreen implements FocusListener, Updatable,
        PaneContainer, ValueListener {
    // chat session the screen belongs to
    public BaseEntry chat;

    // contact panel
    private EntryRow contactRow;

    // chat commands
    private Command subscribeCommand = new Command(ResourceStrings.authorize, Command.SCREEN, 2);
    private Command unsubscribeCommand = new Command(ResourceStrings.reject, Command.SCREEN, 3);
    private Command insertCharCommand = new Command(
            AppSettings.getInstance().inlineInput ? ResourceStrings.insertSymbol : ResourceStrings.compose, Command.SCREEN, 2);
    private Command changeLangCommand = new Command(ResourceStrings.language, Command.SCREEN, 3);
    private Command showLocationCommand = new Command(ResourceStrings.sendMyLocation, Command.SCREEN, 4);
    private Command replyCommand = new Command(ResourceStrings.reply, Command.SCREEN, 5);
    private Command quoteCommand = new Command(ResourceStrings.quote, Command.SCREEN, 6);
    private Command linksCommand = new Command(ResourceStrings.followLink, Command.SCREEN, 7);
    private Command contactCommand = new Command(ResourceStrings.contactItem, Command.HELP, 10);
    private Command clearCommand = new Command(ResourceStrings.clearHistory, Command.SCREEN, 11);
    private Command backCommand = new Command(ResourceStrings.contactsTitle, Command.SCREEN, 100);

    // is "typing" notification was sent?
    private boolean typingSent;
    // should the bottom panel be shown?
    private boolean showInputPanel = true;
    private TextItem bottomPanel = null;

    // input field to allow text inputting
    private MultiTapInputField inputField;

    // action to be performed
    public int pendingAction = 0;

    /**
     * Order matters: setChat must run first, since the title row and contactRow both read the
     * chat. The screen is shown before the saved cursor is restored, and only then is it added to
     * the ring and marked as the active chat.
     */
    public ChatScreen(BaseEntry chat) {
        setChat(chat);

        // title
        final ListRow title = new ListRow(chat);

        setHeaderItem(title);
        title.addElement(new Integer(33554432));
        title.addElement(null);
        title.addElement(null);

        // init input field
        if (AppSettings.getInstance().inlineInput) {
            // The input field exists only in debug mode and stays null otherwise. Every use
            // outside debug-only paths must check for null, as setInputText and sendOrInsert do.
            inputField = new MultiTapInputField("", "", 4, 0);
            inputField.setOwner(this);
            inputField.showLabelOnTop();
            inputField.setListener(this);
        }

        // Reset here, then overwritten by setCursor with the chat's saved position once the screen
        // is shown.
        cursor = 0;

        addMenuCommand(insertCharCommand);
        if (AppSettings.getInstance().inlineInput) {
            addMenuCommand(MultiTapInputField.deleteCharCommand);
            addMenuCommand(changeLangCommand);
        }
        addMenuCommand(clearCommand);
        addMenuCommand(contactCommand);
        addMenuCommand(backCommand);

        // add location sending menu item if it is available
        CellLocator.getInstance().getCellInfo();
        if (CellLocator.locationKnown) {
            addMenuCommand(showLocationCommand);
        }

        super.show();
        open();
        setMenuListener(this);
        setMenuCallback(this);
        setCursor(chat.getCursorPosition());

        ScreenRing.getInstance().addScreen(this, true);

        MainForm.setActiveChat(chat.jid);
    }


    /**
     * A screen counts as equal to the BaseEntry it shows. The reverse, chat.equals(screen), is not
     * guaranteed by this method.
     */
    public boolean equals(Object o) {
        if (o instanceof BaseEntry && chat.equals(o)) {
            return true;
        }
        return super.equals(o);
    }

    // navigation bar
    protected int paintHeader(Graphics g) {
        // Drawing the tab bar is a side effect of measuring; the returned height is the bar's own.
        TabBar.getInstance().draw(g);
        return TabBar.getInstance().getPanelHeight();
    }

    public void show() {
        super.show();
    }

    /**
     * The menu is opening: reply and quote are offered on a message, the links of a message that
     * has some, authorize and reject while the contact waits for our authorization.
     */
    public void onFocusChange() {
        removeMenuCommand(replyCommand);
        removeMenuCommand(quoteCommand);
        removeMenuCommand(linksCommand);
        removeMenuCommand(subscribeCommand);
        removeMenuCommand(unsubscribeCommand);
        if (cursor >= 0 && cursor < getMessageCount()) {
            addMenuCommand(replyCommand);
            addMenuCommand(quoteCommand);
            if (((MessageItem) getItem(cursor)).getLinks() != null) {
                addMenuCommand(linksCommand);
            }
        }
        if (chat.pending) {
            addMenuCommand(subscribeCommand);
            addMenuCommand(unsubscribeCommand);
        }
    }

    // refreshes the unread counter if the chat reports a change
    protected void onFire() {
        if (chat.markRead()) {
            MainForm.getInstance().updateUnreadCount();
        }
    }


    public int getMessageCount() { return chat.messages.size(); }

    public Message getMessage(int i) {
        Message m = (Message)chat.messages.elementAt(i);
        // Fetching any highlighted message marks the whole chat read, so painting the list can
        // clear the unread state.
        if (m.highlighted) {
            chat.markRead();
        }
        return m;
    }

    // marks message as read when displayed last message (key press or mouse click)
    public void onCursorChanged(int selected) {
        // Positions past the last message, or before the first unread one, leave the counter
        // untouched.
        if ((selected >= getMessageCount()) || (selected < chat.firstUnread)) {
            return;
        }
        MainForm.getInstance().updateUnreadCount();
    }

    /**
     * Processes command from the control
     */
    public void commandAction(Command command, Displayable d) {
        // The base class sees every command first; the branches below handle only this screen's
        // own commands.
        super.commandAction(command, d);

        if (command == clearCommand) {
            AppUsageStats.getInstance().recordEvent(4, "CHAT_CLEAR_MSG");
            // This does not clear anything itself. It asks for confirmation, and the actual
            // clearing happens in onConfirmed under pendingAction 1.
            confirmClearHistory();
        } else if (command == insertCharCommand) {
            AppUsageStats.getInstance().recordEvent(4, "CHAT_INS_CHAR");
            insertChar();

        } else if (command == changeLangCommand) {
            AppUsageStats.getInstance().recordEvent(4, "CHAT_CHG_LANG");
            inputField.inputMode = MultiTapInputField.nextMode(inputField.inputMode);
            inputField.showModeLabel();

        // add quoted text to message editing screen
        } else if (command == quoteCommand) {
            AppUsageStats.getInstance().recordEvent(4, "CHAT_QUOTE");
            try {
                String text = "" + '\u00bb' + getMessage(cursor).getPlainText() + "\n";
                new BugReportForm(chat, text);

            } catch (Exception ignored) { }

        // add reply to the input box
        } else if (command == replyCommand) {
            AppUsageStats.getInstance().recordEvent(4, "CHAT_RE");
            try {
                // Messages of type 1 and 12 offer no reply; sendMessage creates its own messages
                // with type 1.
                if (getMessage(cursor).type == 1) return;
                if (getMessage(cursor).type == 12) return;
                new BugReportForm(chat, getMessage(cursor).title + ": ");

            } catch (Exception ignored) { }

        // list the links of the current message (a map link opens the map)
        } else if (command == linksCommand) {
            new LinkListScreen(((MessageItem) getItem(cursor)).getLinks());

        // open contact screen for the contact of the current session
        } else if (command == contactCommand) {
            AppUsageStats.getInstance().recordEvent(4, "CHAT_CONTACT_SUB");
            new ContactMenu(this, chat, 4);

        // "Authorize" command
        } else if (command == subscribeCommand) {
            AppUsageStats.getInstance().recordEvent(4, "CHAT_SUBSCR");
            MainForm.getInstance().authorize(chat);

        // and send "unsubscribed" notification
        } else {
            if (command == unsubscribeCommand) {
                AppUsageStats.getInstance().recordEvent(4, "CHAT_UNSUBSCR");
                // The presence goes to the chat's jid.
                MainForm.getInstance().sendSubscription(chat.jid, "unsubscribed");
            } else if (command == MultiTapInputField.deleteCharCommand) {
                AppUsageStats.getInstance().recordEvent(4, "CHAT_CLEAR");
                // This command is only added in debug mode, so inputField is non-null here.
                inputField.commandAction(command);
            // switch to contact list ("back") screen
            } else if (command == backCommand) {
                AppUsageStats.getInstance().recordEvent(4, "CHAT_BACK");
                ScreenRing.getInstance().showScreen(MainForm.getInstance());
            // send location
            } else if (command == showLocationCommand) {
                AppUsageStats.getInstance().recordEvent(4, "CHAT_SHOW_LOCATION");
                final CellLocator locator = CellLocator.getInstance();
                AppUsageStats.getInstance().recordEvent(8, "MAP_REQUEST");
                // Coordinates are cleared before the request so that onConfirmed can tell whether new
                // ones arrived. The result is reported back to this screen as its listener.
                locator.listener = this;
                locator.latitude = null;
                locator.longitude = null;
                CallbackQueue.getInstance().enqueue(locator, null);
                ItemListScreen.showToast(ResourceStrings.locating);
            }
        }
    }

    /**
     * Shows form allowing to input text only permitted character for a given key
     */
    public void insertChar() {
        // Without debug mode there is no input field. The bottom hint panel is hidden, and an
        // empty form is opened instead.
        if (!AppSettings.getInstance().inlineInput) {
            showInputPanel = false;
            BugReportForm form = new BugReportForm(chat, "");
            form.controller = this;
            return;
        }
        final BugReportForm form = new BugReportForm(chat, inputField.getText());
        form.controller = this;
    }

    /** Sends the message or shows "insert character" dialog */
    public void sendOrInsert() {
        // Only non-empty text is sent. Otherwise, and always when there is no field, the compose
        // form opens.
        if (inputField != null && inputField.getText().length() > 0) {
            sendMessage(chat, "", inputField.getText(), false);
            inputField.setText("");

        } else {
            insertChar();
        }
    }

    /**
     * The back key asks to clear the history
     */
    public void onUnhandledKey(int keyCode) {
        super.onUnhandledKey(keyCode);

        if(keyCode == ItemListScreen.backKeyCode) {
            confirmClearHistory();
        }
    }

    private void confirmClearHistory() {
        // An empty list shows no confirmation dialog.
        if (items.isEmpty()) return;
        // pendingAction is read by onConfirmed once the confirmation form completes.
        pendingAction = 1;
        new CommandForm(ResourceStrings.clearHistory, ResourceStrings.confirmClearMessages,
                null, this);
    }

    public void refresh() {
        GameCanvas.getInstance().setScreen(this);
        MainForm.setActiveChat(chat.jid);
    }

    /**
     * LEFT (pageUp) steps the ring back one screen; RIGHT (pageDown) steps it forward.
     */
    public void pageUp() {
        ScreenRing.getInstance().previous();
    }

    public void pageDown() {
        ScreenRing.getInstance().next();
    }

    /**
     * Both children are the same contact pane.
     */
    public Pane getFirstChild() {
        return contactRow;
    }

    public Pane getSecondChild() {
        return contactRow;
    }

    // performs the pending action
    public void onConfirmed() {
        // Clearing replaces the message vector and the list items with new empty ones and marks
        // the chat read.
        if (pendingAction == 1) {
            clear();
            // delete all messages of the session
            chat.messages = new Vector();
            chat.markRead();
            items = new Vector();
            repaintScreen();

        } else if (pendingAction == 2) {
            try {
                String text = ResourceStrings.coordinatesSent + " "
                        + AppState.account.login + " ";
                final CellLocator locator = CellLocator.getInstance();
                // The account name is URL-encoded from its default-charset bytes for the desc
                // parameter.
                String description = new String(UrlCodec.encode(AppState.account.login.getBytes()));
                String locationUrl = null;
                // A map link is built only when both coordinates are present.
                if (locator.latitude != null && locator.longitude != null) {
                    StringBuffer sb = new StringBuffer("http://mobile.maps.yandex.net/ylocation/?");
                    sb.append("lat=").append(locator.latitude);
                    sb.append("&lon=").append(locator.longitude);
                    sb.append("&desc=").append(description);
                    locationUrl = sb.toString();
                } else {
                    // Without them nothing is sent; the failure is shown as the locator shows it.
                    new CommandForm(ResourceStrings.sendMyLocation, ResourceStrings.locationUnknown, null, null);
                    return;
                }
                text += locationUrl;
                sendMessage(chat, null, text, false);

            } catch (Exception ignored) { }
        }
    }


    /**
     * This screen is removed from the ring before the main form is shown.
     */
    public void goBack() {
        ScreenRing ring = ScreenRing.getInstance();
        ring.removeCurrent();
        ring.showScreen(MainForm.getInstance());
    }


    /**
     * Paints chat contact and input panel
     */
    public void paintItems(Graphics g, int offset, int height) {
        int availW = DeviceUtil.getScreenWidth();

        // Vertical layout: a title strip, then the list, then the input panel. For example, a
        // height of 300 with a title of 23 and a panel of 20 leaves 257 for the list.
        g.translate(0, offset);

        // draw chat contact name and its status
        final int titlePaneHeight = chat.getHeight() + 3;

        g.setColor(0xffffff);
        g.fillRect(0, 0, availW, titlePaneHeight);

        g.translate(4, 3);
        String userName = chat.getDisplayName();
        String resourceName = chat.getResourceName();
        if (resourceName == null) {
            BaseEntry.drawName(g, userName, 0, chat.isNameBold());
        } else {
            String s = userName + " - " + resourceName;
            // When name and resource together are too wide, only the resource is drawn, in bold.
            if (g.getFont().stringWidth(s) < availW) {
                BaseEntry.drawName(g, s, 0, chat.isNameBold());
            } else {
                BaseEntry.drawName(g, resourceName, 0, true);
            }
        }

        // draw input panel
        if (bottomPanel == null) {
            // Built once, on the first paint, with the width available at that time minus 6.
            bottomPanel = new TextItem(null, ResourceStrings.sendHint, false, availW - 6);
        }
        // A hidden panel takes no height.
        int inputHeight = showInputPanel ? bottomPanel.getHeight() : 0;

        offset += titlePaneHeight;
        height -= titlePaneHeight + inputHeight;

        if (AppSettings.getInstance().inlineInput) {
            final int fieldHeight = inputField.getHeight();
            translateTo(g, 0, 0);
            // The list gives up the field's height, and the field is then painted in that strip at
            // the bottom.
            super.paintItems(g, offset, height - fieldHeight);

            // paint field last, below the message list
            translateTo(g, 0, 0);
            g.setClip(0, offset, availW, height);
            g.translate(0, offset + height - fieldHeight);

            inputField.paint(g, 0, true);

        } else {
            // draw bottom panel
            if (showInputPanel) {
                translateTo(g, 0, 0);
                g.translate(0, offset + height);
                g.setClip(0, 0, availW, inputHeight);

                g.setColor(0xffffff);
                g.fillRect(0, 0, availW, inputHeight);
                g.translate(4, 0);
                bottomPanel.paint(g, 0, false);
            }

            translateTo(g, 0, 0);
            super.paintItems(g, offset, height);
        }
    }


    public void onKeyRepeated(int keyCode) {
        // Digits repeat through the base class. Any other held key repeats as a fresh action.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            super.onKeyRepeated(keyCode);

        } else {
            onKeyPressed(keyCode);
        }
    }


    public void onKeyPressed(int keyCode) {
        if (AppSettings.getInstance().inlineInput) {
            // While the menu is open, or when there is no field, keys bypass the field.
            if (inputField == null || commands.isActive()) {
                ItemListScreen.keyHold = 0;
                dispatchKey(keyCode);
                return;
            }
            lastKey = keyCode;
            lastKeyTime = System.currentTimeMillis();
            lastKeyCode = keyCode;

            int action = 0;
            try {
                action = GameCanvas.getInstance().getGameAction(keyCode);
            } catch (Exception ignored) { }

            // The soft keys and the clear key always go to normal dispatch.
            if (keyCode == MenuCanvas.KEY_SOFT_LEFT
                    || keyCode == MenuCanvas.KEY_SOFT_RIGHT
                    || keyCode == MenuCanvas.KEY_CLEAR
                    ) {
                ItemListScreen.keyHold = 0;
                dispatchKey(keyCode);
                return;
            }

            // Arrows leave the field only at its edges: left/up at the start, right/down at the
            // end. Digits 2, 4, 6 and 8 map to these game actions too, so they are excluded and
            // still type text.
            if (((action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
                    || (action == Canvas.UP && keyCode != Canvas.KEY_NUM2))
                    && inputField.isAtStart()
                    || ((action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)
                    || (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8))
                    && inputField.isAtEnd()) {

                ItemListScreen.keyHold = 0;
                dispatchKey(keyCode);
                return;
            }

            // Only a dedicated fire key sends; 5 stays a text key.
            if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                sendOrInsert();
            } else {
                // The field takes the key from lastKey when it is painted.
                repaintScreen();
            }

        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Outside debug mode inputField is null, so any digit opens the compose form.
            sendOrInsert();

        } else {
            super.onKeyPressed(keyCode);
        }
    }


    /**
     * Sends the message to a remote contact via a server
     * @param isTyping chat state to send when there is no message
     */
    public void sendMessage(BaseEntry destination, String subject,
            String body, boolean isTyping) {
        String chatState = null;

        // The id is the millisecond clock truncated to int, so it can be negative.
        final String msgId = String.valueOf((int) System.currentTimeMillis());
        // without a message only the "typing" state is sent
        if (body != null || subject != null) {
            // prepare main message object
            Message message = new Message(1, AppState.account.toString(), subject, body);
            message.messageId = msgId;

            // save message in the session history (if not "anonymous" one)
            if (destination.type != 4) {
                destination.addMessage(message);
                chatState = "active";
            }

        } else if (destination.supportsChatStates) {
            chatState = isTyping ? "composing" : "paused";
        }

        // Chat states are sent only when messageEvents is set.
        if (!AppSettings.getInstance().messageEvents) {
            chatState = null;
        }
        // send chat state if needed
        if ((body != null || subject != null) || chatState != null) {
            MainForm.getInstance().sendMessage(destination, msgId, body, subject, chatState);
        }

        // move caret to the end of messages
        goToEnd();
    }


    /**
     * Provides external screen with way to put some text into input field
     * @param text initial text
     */
    public void setInputText(String text) {
        if (inputField != null) {
            inputField.setText(text);
        }
    }

    void setChat(BaseEntry chat) {
        this.chat = chat;

        // Replacing the chat also rebuilds the contact pane.
        contactRow = new EntryRow(chat);
    }

    // sends typing notifications when the input state changes
    public void onStateChanged(int state) {
        // typingSent makes each transition send once: "paused" when the state returns to 0, and
        // "composing" on the first positive state.
        if (typingSent && state == 0) {
            typingSent = false;
            sendMessage(chat, null, null, false);
            return;
        }

        if (!typingSent && state > 0) {
            typingSent = true;
            sendMessage(chat, null, null, true);
        }
    }

}
