package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import midlet.YaOnline;

public final class MainForm extends ItemListScreen implements CommandListener, Runnable, PaneContainer {
	private EmailAddress myJid;
	public XmppConnection connection;
	/** Takes stanzas whether or not a connection is up; they go out once a session is ready. */
	public final StanzaSink stanzaSender = StanzaDispatcher.getInstance();
	public int unreadCount;
	public boolean connecting;
	public int presence;
	public Vector contacts;
	private Vector visibleContacts;
	private String searchText;
	private Vector activeList;
	public GroupList groups;
	private Command replyCommand;
	private Command closeCommand;
	private Command openCommand;
	private AppSettings settings;
	private AppState appState;
	public long lastActivityTime;
	private int reconnectAttempts;
	private boolean emptyRoster;
	private static Hashtable unreadChats;
	private Object lastSelected;
	public UpdateWorker refreshTask;
	public int savedPresence;
	private long lastKeyTime;
	private static MainForm instance;
	public static boolean hasUnread;
	private static String activeChat;
	/** The own entry; its status text is the mood. */
	public BaseEntry moodItem;
	private String statusLine;
	private int generation;

	public static synchronized MainForm getInstance() {
		if (instance == null) {
			instance = new MainForm();
		}
		return instance;
	}

	private MainForm() {
		this.connecting = false;
		this.presence = 5;
		this.replyCommand = new Command(ResourceStrings.contactLabel, Command.SCREEN, 101);
		this.closeCommand = new Command(ResourceStrings.contactLabel, Command.HELP, 0);
		this.openCommand = new Command(ResourceStrings.clear, Command.SCREEN, 101);
		this.appState = AppState.getInstance();
		this.appState.controller = this;
		this.lastActivityTime = TimeUtil.currentTime();
		this.emptyRoster = true;
		this.refreshTask = null;
		this.savedPresence = 0;
		this.lastKeyTime = 0L;
		showProgress(24);
		this.settings = AppSettings.getInstance();
		setHeaderItem(new ListRow(TabIconSheet.getInstance()));
		this.contacts = new Vector();
		this.groups = new GroupList();
		this.activeList = (this.visibleContacts = new Vector());
		addMenuCommand(this.replyCommand);
		CommandRouter.getInstance().register(this);
		setMenuListener(this);
		refreshView();
		// Roster cache: applyAccount() loads it, persist() stores it
	}

	public final void onPause() {
		synchronized (this.contacts) {
			new RosterPersister(this).save();
		}
	}

	private void showProgressText(final String text, final int notification) {
		// The text is shown as the list's toast; the notification number is not used.
		this.statusLine = text;
		showToast(text);
	}

	private static void showProgress(final int notification) {
	}

	public final void run() {
		refreshStatus(true);
		showProgress(25);
		try {
			this.showProgressText(new StringBuffer().append(ResourceStrings.connectingTo)
					.append(AppState.account.login).toString(), 30);
			this.connection.open();
			this.showProgressText(ResourceStrings.connecting, 40);
			StanzaDispatcher.getInstance().connect(this.connection);
			StanzaDispatcher.getInstance().controller = this;
			this.connection.start();
		} catch (Exception ex) {
			this.showProgressText(ResourceStrings.noConnection, 0);
			this.connecting = false;
			this.presence = 5;
			ex.printStackTrace();
			this.refreshStatus(false);
			repaintScreen();
			// A refused login is not retried: the error and the login form are shown.
			if (this.connection != null && this.connection.authError != null) {
				this.shutdown();
				this.openDialog(ex.getMessage());
				return;
			}
			this.retryConnect(ex);
		}
	}

	public final void resetContacts() {
		synchronized (this.contacts) {
			this.contacts = new Vector();
			this.groups = new GroupList();
			this.visibleContacts = new Vector();
		}
		this.myJid = new EmailAddress(AppState.account.getBareJid());
		this.addContact(AppState.account.resource, this.myJid.address,
				ResourceStrings.ownContacts, "self", false);
		System.gc();
	}

	private static void showAlert(final String message) {
		if (message == null) {
			return;
		}
		if (message.length() == 0) {
			return;
		}
		new CommandForm(ResourceStrings.errorPrefix, message, null, null);
	}

	public final void onCursorChanged(final int index) {
		this.updateMenu();
	}

	public final void updateMenu() {
		this.activeList = this.visibleContacts;
		final Object selected = this.isConnected() ? this.getCurrentItem() : null;
		if (selected == this.lastSelected) {
			return;
		}
		Command command = this.replyCommand;
		if (this.searchText != null) {
			removeMenuCommand(command);
			addMenuCommand(this.openCommand);
			command = this.closeCommand;
		} else {
			removeMenuCommand(this.openCommand);
		}
		removeMenuCommand(this.closeCommand);
		if (selected != null) {
			final Object lastSelected = this.lastSelected;
			if (lastSelected == null || lastSelected.getClass() != selected.getClass()) {
				if (selected instanceof BaseEntry) {
					addMenuCommand(command);
				} else {
					removeMenuCommand(command);
				}
			}
		} else {
			removeMenuCommand(command);
		}
		this.lastSelected = selected;
	}

	public final Pane getItem(final int n) {
		return (ListItem) this.activeList.elementAt(n);
	}

	public final int getItemCount() {
		return this.activeList.size();
	}

	private void refreshView() {
		this.getHeaderItem().setElementAt(new Integer(2), 0);
		// The main TabBar shows the screens' tabs, not the own status (StatusMenu shows that).
		TabBar.getInstance();
	}

	protected final int paintHeader(final Graphics graphics) {
		TabBar.getInstance().draw(graphics);
		return TabBar.getInstance().getPanelHeight();
	}

	public final boolean recountUnread() {
		int unreadCount = 0;
		synchronized (this.contacts) {
			final Enumeration elements = this.contacts.elements();
			while (elements.hasMoreElements()) {
				unreadCount += ((BaseEntry) elements.nextElement()).getUnreadCount();
			}
		}
		this.unreadCount = unreadCount;
		hasUnread = (this.unreadCount > 0);
		this.refreshView();
		repaintScreen();
		if (unreadCount > 0) {
			return true;
		}
		return false;
	}

	public final void removeDisabled() {
		int n = 0;
		synchronized (this.contacts) {
			while (n < this.contacts.size()) {
				if (((BaseEntry) this.contacts.elementAt(n)).getType() == 8) {
					this.contacts.removeElementAt(n);
				} else {
					++n;
				}
			}
		}
		this.scheduleRefresh();
	}

	private void pruneSelectedGroup() {
		final GroupItem group;
		if (!(this.getCurrentItem() instanceof GroupItem)) {
			return;
		}
		if ((group = (GroupItem) this.getCurrentItem()) == null) {
			return;
		}
		if (!group.compact) {
			return;
		}
		int index = 0;
		int kept = 0;
		synchronized (this.contacts) {
			while (index < this.contacts.size()) {
				final BaseEntry contact;
				if (!(contact = (BaseEntry) this.contacts.elementAt(index)).isInGroup(group)) {
					++index;
				} else {
					if (contact.type > 1 && contact.status >= 5
							&& contact.getUnreadCount() == 0) {
						this.contacts.removeElementAt(index);
					} else {
						++index;
						++kept;
					}
				}
			}
			if (kept == 0 && group.type == 7) {
				this.groups.removeGroup(group);
			}
		}
	}

	public final void scheduleRefresh() {
		if (this.refreshTask == null) {
			this.refreshTask = new UpdateWorker(this);
		}
		this.refreshTask.requestRun();
	}

	public final void addContact(final String name, final String address, final String groupName,
			final String subscription, final boolean askPending) {
		int rosterStatus;
		if (subscription.equals("none")) {
			rosterStatus = 7;
		} else {
			rosterStatus = 5;
		}
		if (askPending) {
			rosterStatus = 6;
		}
		if (subscription.equals("remove")) {
			rosterStatus = -1;
		}
		final EmailAddress emailAddress = new EmailAddress(address);
		if (this.findContact(emailAddress, false) == null) {
			this.insertContact(new BaseEntry(name, address, 5, null));
		}
		final Enumeration elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final BaseEntry entry;
			if (!(entry = (BaseEntry) elements.nextElement()).address
					.matches(emailAddress, false)) {
				continue;
			}
			GroupItem group = null;
			if (!entry.address.isValid()) {
				group = this.groups.findByName(groupName);
			} else {
				group = this.groups.findByType(6);
			}
			if (group == null) {
				group = this.groups.addGroup(groupName, 3);
			}
			entry.name = name;
			entry.group = group;
			entry.subscription = subscription;
			entry.rosterStatus = rosterStatus;
			entry.askPending = askPending;
			entry.updateSearchKey((name == null) ? address : name);
		}
		if (rosterStatus < 0) {
			this.pruneContacts();
		}
	}

	private final void pruneContacts() {
		int i = 0;
		synchronized (this.contacts) {
			while (i < this.contacts.size()) {
				if (((BaseEntry) this.contacts.elementAt(i)).rosterStatus < 0) {
					this.contacts.removeElementAt(i);
				} else {
					++i;
				}
			}
			this.recountUnread();
		}
	}

	public final BaseEntry findOrCreateContact(final String jid, final boolean create) {
		if (jid.equals("mail.ya.ru")) {
			return null;
		}
		final EmailAddress emailAddress = new EmailAddress(jid);
		BaseEntry contact;
		if ((contact = this.findContact(emailAddress, false)) == null) {
			if (!create) {
				return null;
			}
			contact = new BaseEntry(null, jid, 5, "none");
			contact.jid = emailAddress.address;
			contact.type = 3;
			contact.group = this.groups.findByType(5);
			this.insertContact(contact);
			repaintScreen();
		}
		return contact;
	}

	private void insertContact(final BaseEntry contact) {
		synchronized (this.contacts) {
			this.contacts.addElement(contact);
			updateSharedContact(contact);
		}
	}

	private BaseEntry findContact(final EmailAddress emailAddress, final boolean matchPath) {
		synchronized (this.contacts) {
			final Enumeration elements = this.contacts.elements();
			BaseEntry contact;
			do {
				if (!elements.hasMoreElements()) {
					return null;
				}
			} while (!(contact = (BaseEntry) elements.nextElement()).address.matches(emailAddress, matchPath));
			return contact;
		}
	}

	public final void setStatus(final int presence) {
		this.presence = presence;
		this.refreshStatus(false);
		if (this.presence != 5) {
			this.savedPresence = this.presence;
		} else {
			synchronized (this.contacts) {
				final Enumeration elements = this.contacts.elements();
				while (elements.hasMoreElements()) {
					final BaseEntry contact;
					(contact = (BaseEntry) elements.nextElement()).setAvailability(5);
					contact.clearPendingStates();
				}
			}
		}
		final PresenceStanza presenceStanza = new PresenceStanza(this.presence,
				0, AppState.getInstance().mood,
				AppState.account.getNickname());
		final BaseEntry selfContact;
		(selfContact = this.getSelfContact()).setAvailability(this.presence);
		selfContact.statusText = AppState.getInstance().mood;
		repaintScreen();
		this.scheduleRefresh();
		if (this.isConnected()) {
			this.connection.send(presenceStanza);
			this.sendPresence('\0', "lastmail.ya.ru", null);
		}
	}

	private void sendPresence(final int status, final String to, final XmlElement child) {
		if (to == null) {
			this.setStatus(status);
			this.reconnect();
			return;
		}
		final PresenceStanza presence;
		(presence = new PresenceStanza(status, 0,
				AppState.getInstance().mood, AppState.account.getNickname()))
						.setTo(to);
		if (child != null) {
			presence.addContent(child);
		}
		if (this.isConnected()) {
			this.connection.send(presence);
		}
	}

	public final void sendPresenceTo(final int status, final BaseEntry contact,
			final XmlElement child) {
		this.sendPresence(status, (contact == null) ? null : contact.jid, child);
	}

	public final boolean isConnected() {
		if (this.connection == null) {
			return false;
		}
		return this.connection.connected;
	}

	private BaseEntry getSelfContact() {
		return this.findContact(this.myJid, false);
	}

	public final void sendPacket(final String to, final String type, final XmlElement child) {
		final XmlElement presence = new PresenceStanza(to, type);
		if (child != null) {
			presence.addContent(child);
		}
		this.connection.send(presence);
	}

	public final void sendSubscriptionReply(final BaseEntry contact) {
		if (contact.subscription == null) {
			return;
		}
		int subscribe = 0;
		if (contact.subscription.startsWith("none") || contact.subscription.startsWith("from")) {
			subscribe = 1;
		}
		if (contact.askPending) {
			subscribe = 0;
		}
		int subscribed = 0;
		if (contact.subscription.startsWith("none") || contact.subscription.startsWith("to")) {
			subscribed = 1;
		}
		final String jid = contact.jid;
		if (subscribed != 0) {
			this.sendPacket(jid, "subscribed", null);
		}
		if (subscribe != 0) {
			this.sendPacket(jid, "subscribe", null);
		}
	}

	public final void sendMessage(final BaseEntry contact, final String id, final String body,
			final String subject, final String chatState) {
		final boolean service = contact.type == 4;
		final StringBuffer sb = new StringBuffer(contact.jid);
		final SendRequest stanza = new SendRequest(sb.toString(), body, subject, service);
		stanza.setAttribute("id", id);
		if (service && body == null && subject == null) {
			return;
		}
		if (chatState != null) {
			stanza.addChildNs(chatState, "http://jabber.org/protocol/chatstates");
		}
		if (!service && body != null && this.settings.messageEvents) {
			stanza.addChildNs("request", "urn:xmpp:receipts");
		}
		StanzaDispatcher.getInstance().enqueue(stanza, true);
		this.lastActivityTime = TimeUtil.currentTime();
	}

	private void sendReceipt(final BaseEntry contact, final String id) {
		if (!this.settings.messageEvents) {
			return;
		}
		if (this.presence == 16) {
			return;
		}
		final SendRequest receipt = new SendRequest(contact.address.getFullAddress());
		receipt.setAttribute("id", id);
		receipt.addChildNs("received", "urn:xmpp:receipts");
		this.connection.send(receipt);
	}

	public final void disconnect(final String message) {
		this.presence = 5;
		new CommandForm(ResourceStrings.errorPrefix, message, this, null);
		try {
			this.connection.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.connection = null;
		System.gc();
		this.refreshStatus(false);
		repaintScreen();
	}

	public final void connect() {
		final StanzaDispatcher dispatcher;
		(dispatcher = StanzaDispatcher.getInstance()).replaceHandler(new LastActivityResponder());
		// StanzaDispatcher answers any other get or set with an error.
		dispatcher.replaceHandler(new TimeIqHandler());
		dispatcher.replaceHandler(new PingIqHandler());
		// The outbox may flush only after the bind request went out.
		this.connection.bind();
		dispatcher.markReady();
		this.connection.connected = true;
		this.reconnectAttempts = 0;
		final RosterIq rosterIq = new RosterIq();
		this.showProgressText(ResourceStrings.loadingContacts, 60);
		this.connection.send(rosterIq);
	}

	public final void changeMyJid(final String jid) {
		this.getSelfContact().address = (this.myJid = new EmailAddress(jid));
	}

	public final int handleStanza(final XmlElement element) {
		try {
			if (element instanceof IqStanza) {
				final String from = element.getAttribute("from");
				final String type = element.getAttribute("type");
				final String id;
				if ((id = element.getAttribute("id")) != null) {
					if (id.startsWith("ping")) {
						this.connection.pingOutstanding = false;
					}
					if (id.equals("getros") && type.equals("result")) {
						this.resetContacts();
						this.handleRoster(element);
						this.groups.reset();
						this.showProgressText(ResourceStrings.connectionEstablished, 100);
						this.scheduleRefresh();
						this.statusLine = null;
						this.setStatus(this.presence);
						MailList.getInstance().reload();
						this.groups.loadStates();
						return 1;
					}
				}
				if (type.equals("result")) {
					return 0;
				}
				if (!type.equals("set")) {
					return 0;
				}
				this.handleRoster(element);
				this.connection.send(new IqStanza(from, 2, id));
				this.scheduleRefresh();
				return 1;
			} else {
				if (element instanceof SendRequest) {
					final SendRequest message;
					String from = (message = (SendRequest) element).getFrom();
					final EmailAddress fromAddress = new EmailAddress(from);
					if (this.myJid.matches(fromAddress, false)) {
						from = message.getTo();
					}
					String body = message.getBody().trim();
					final String thread = message.getThread();
					String type = message.getType();
					if (thread != null) {
						body = new StringBuffer().append(body).append(thread).toString();
					}
					if (body.length() == 0) {
						body = null;
					}
					String subject;
					if ((subject = message.getSubject().trim()).length() == 0) {
						subject = null;
					}
					final long stampMillis = message.getStampMillis();
					int prefixLength = -1;
					int messageType = 10;
					try {
						if (type.equals("error")) {
							body = new StringBuffer().append(ResourceStrings.errorPrefix)
									.append(ErrorInfo.parse(message).toString()).toString();
						}
						if (type.equals("headline")) {
							messageType = 11;
						}
					} catch (Exception ex) {
						type = "chat";
					}
					final BaseEntry contact;
					if ((contact = this.findOrCreateContact(from,
							this.settings.acceptStrangers != '\0')) == null) {
						return 0;
					}
					fromAddress.path.length();
					final String displayName = contact.getDisplayName();
					if (body != null) {
						if (body.startsWith("/me ")) {
							prefixLength = 3;
						}
						if (prefixLength >= 0) {
							// Prefix the text with the sender name enclosed in control characters
							final StringBuffer sb;
							(sb = new StringBuffer("\u0001")).append(displayName);
							sb.append("\u0002");
							if (prefixLength == 0) {
								sb.append("> ");
							} else {
								sb.insert(0, '*');
							}
							sb.append(body.substring(prefixLength));
							body = sb.toString();
						}
					}
					if (type.equals("chat")) {
						if (message.findChild("request", "urn:xmpp:receipts") != null) {
							this.sendReceipt(contact, element.getAttribute("id"));
						}
						if (message.findChild("received", "urn:xmpp:receipts") != null) {
							contact.markDelivered(element.getAttribute("id"));
						}
						if (message.findChild("active",
								"http://jabber.org/protocol/chatstates") != null) {
							contact.supportsChatStates = true;
							contact.composing = false;
						}
						if (message.findChild("paused",
								"http://jabber.org/protocol/chatstates") != null) {
							contact.supportsChatStates = true;
							contact.composing = false;
						}
						if (message.findChild("composing",
								"http://jabber.org/protocol/chatstates") != null) {
							contact.supportsChatStates = true;
							contact.composing = true;
						}
					}
					repaintScreen();
					if (body == null) {
						return 0;
					}
					final Message note = new Message(messageType, from, subject, body);
					if (stampMillis != 0L) {
						note.timestamp = stampMillis;
					}
					note.expanded = false;
					this.notifyMessage(contact, note);
					return 1;
				} else if (!(element instanceof PresenceStanza)) {
					return 0;
				} else {
					if (this.presence == 5) {
						return 0;
					}
					final PresenceStanza presence;
					final String from = (presence = (PresenceStanza) element).getFrom();
					presence.normalize();
					final int statusCode = presence.statusCode;
					final Message note = new Message(
							(statusCode != -1 && statusCode != -2) ? 2 : 15, from, null,
							presence.getBody());
					BaseEntry sender;
					if (statusCode == -2) {
						if (this.settings.subscriptionMode == 2) {
							return 0;
						}
						if (this.settings.subscriptionMode == 3) {
							this.sendPacket(from, "unsubscribed", null);
							return 1;
						}
						sender = this.findOrCreateContact(from, true);
						this.notifyMessage(sender, note);
						if (this.settings.subscriptionMode == 0) {
							this.sendSubscriptionReply(sender);
							this.notifyMessage(sender,
									new Message(15, from, null, ResourceStrings.autoAuthorized));
						}
					} else if ((sender = this.findOrCreateContact(from,
							this.settings.acceptStrangers > 1)) == null) {
						return 0;
					}
					sender.pushState(new EmailAddress(from).path, presence.getShow(),
							statusCode, presence.getStatus());
					if (sender.name == null
							&& sender.status <= 4) {
						final XmlElement child;
						if ((child = presence.findChild("nick",
								"http://jabber.org/protocol/nick")) != null) {
							sender.name = child.getText();
						}
					}
					repaintScreen();
					this.scheduleRefresh();
					return 1;
				}
			}
		} catch (Exception ex2) {
			ex2.printStackTrace();
			return 0;
		}
	}

	private void handleRoster(final XmlElement element) {
		final XmlElement query;
		if ((query = element.findChild("query", "jabber:iq:roster")) == null) {
			return;
		}
		final String from;
		if ((from = element.getAttribute("from")) != null) {
			final EmailAddress emailAddress;
			if (!this.myJid.matches(emailAddress = new EmailAddress(from), emailAddress.hasPath())) {
				return;
			}
		}
		final Vector children;
		if ((children = query.children) != null) {
			for (final Enumeration elements = children.elements(); elements
					.hasMoreElements();) {
				final XmlElement item;
				if ((item = (XmlElement) elements.nextElement()).getName().equals("item")) {
					final String name = item.getAttribute("name");
					final String jid = item.getAttribute("jid");
					final String subscription = item.getAttribute("subscription");
					final boolean ask = item.getAttribute("ask") != null;
					String group;
					if ((group = item.getChildText("group")).length() == 0) {
						group = GroupList.defaultGroup;
					}
					this.addContact(name, jid, group, subscription, ask);
				}
			}
		}
		this.emptyRoster = this.contacts.size() < 2;
		repaintScreen();
		synchronized (this.contacts) {
			new RosterPersister(this).save();
		}
	}

	public final void notifyMessage(final BaseEntry contact, final Message message) {
		if (contact == null) {
			return;
		}
		contact.addMessage(message);
		if (!message.highlighted) {
			return;
		}
		if (this.recountUnread()) {
			this.scheduleRefresh();
		}
		if (this.settings.blinkEnabled) {
			YaOnline.instance.setSuspended(false);
		}
		if (this.settings.focusNewMessage
				&& this.lastKeyTime + 3000L < System.currentTimeMillis()) {
			this.revealContact(contact, false);
		}
		if (message.type != 3) {
			final PaneContainer current;
			if ((current = ScreenRing.getInstance().getCurrent()) instanceof ChatScreen) {
				if (!((ChatScreen) current).chat.jid
						.equals(contact.jid)) {
					SoundPlayer.getInstance().signal(this.settings.chatNotification);
					addUnreadChat(contact.jid);
				}
			} else {
				SoundPlayer.getInstance().signal(this.settings.chatNotification);
				addUnreadChat(contact.jid);
			}
		}
		try {
			final PaneContainer chat;
			if ((chat = findChat(contact)) != null) {
				((ChatScreen) chat).show();
			}
		} catch (Exception ex) {
		}
	}

	private void revealContact(final BaseEntry contact, final boolean b) {
		final GroupItem group = contact.group;
		if (group.compact) {
			group.compact = false;
			this.refreshTask.pendingItem = contact;
			this.refreshTask.requestRun();
			return;
		}
		final int indexOf;
		if ((indexOf = this.visibleContacts.indexOf(contact)) >= 0) {
			this.setCursor(indexOf);
		}
	}

	public final void openDialog(final String message) {
		new CommandForm(ResourceStrings.errorPrefix, message, new LoginForm(true), null);
	}

	public final void handleError(final Throwable t) {
		this.showProgressText(ResourceStrings.connectionLost, 0);
		if (t != null) {
			this.retryConnect(t);
		} else {
			this.shutdown();
		}
		repaintScreen();
	}

	private void retryConnect(final Throwable exception) {
		this.shutdown();
		if (exception instanceof SecurityException) {
			showAlert(ResourceStrings.networkForbidden);
			return;
		}
		if (this.reconnectAttempts >= 20) {
			showAlert(ResourceStrings.noConnectionRetry);
			return;
		}
		++this.reconnectAttempts;
		int delaySeconds = 10;
		if (this.reconnectAttempts < 5) {
			this.showProgressText(ResourceStrings.reconnecting, 0);
		} else {
			this.showProgressText(ResourceStrings.reconnectingAgain, 0);
			delaySeconds = 60;
		}
		new ReconnectTimer(delaySeconds);
	}

	public final void login(final int status) {
		this.setStatus(status);
		this.reconnect();
	}

	public final void selectItem() {
		super.selectItem();
		this.clearSearch();
		if (tabFor(this.getCurrentItem()) == null) {
			this.pruneSelectedGroup();
			this.scheduleRefresh();
		}
	}

	private static ChatScreen tabFor(final Object o) {
		if (o instanceof BaseEntry) {
			final PaneContainer screen;
			if ((screen = ScreenRing.getInstance().showScreen(o)) != null) {
				return (ChatScreen) screen;
			}
			return new ChatScreen((BaseEntry) o);
		} else {
			return null;
		}
	}

	public final void isPendingChatOpen() {
		if (!this.isConnected()) {
			return;
		}
		final ChatScreen chat;
		if ((chat = tabFor(this.getCurrentItem())) != null) {
			final Object selected = this.getCurrentItem();
		}
	}

	private boolean hasContact(final String prefix) {
		for (int n = 0; n < this.contacts.size(); ++n) {
			if (((BaseEntry) this.contacts.elementAt(n)).matches(prefix)) {
				return true;
			}
		}
		return false;
	}

	protected final String getHint() {
		if (this.emptyRoster) {
			return ResourceStrings.noContacts;
		}
		if (this.presence != 5) {
			return ResourceStrings.allContactsDisabled;
		}
		return ResourceStrings.notConnected;
	}

	public final void keyTyped(final int keyCode) {
		this.lastKeyTime = System.currentTimeMillis();
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			synchronized (this.contacts) {
				final String search = new StringBuffer()
						.append(this.searchText == null ? "" : this.searchText).append((char) keyCode)
						.toString();
				if (this.hasContact(search)) {
					this.searchText = search;
				}
			}
			this.lastSelected = null;
			this.scheduleRefresh();
			return;
		}
		if (this.searchText != null && keyCode == ItemListScreen.backKeyCode) {
			synchronized (this.contacts) {
				final int length = this.searchText.length();
				this.searchText = ((length - 1 == 0) ? null
						: this.searchText.substring(0, length - 1));
			}
			this.lastSelected = null;
			this.scheduleRefresh();
			return;
		}
		super.onKeyPressed(keyCode);
	}

	public final void onKeyPressed(final int keyCode) {
		this.keyTyped(keyCode);
		if (ItemListScreen.lastKeyCode == keyCode) {
			return;
		}
		ItemListScreen.lastKeyCode = keyCode;
		if (keyCode == this.settings.offlinesKey) {
			this.settings.showOffline = !this.settings.showOffline;
			this.scheduleRefresh();
		}
		if (keyCode == this.settings.hideKey && this.settings.legacyDevice) {
			YaOnline.instance.setSuspended(true);
		}
	}

	public final void onUnhandledKey(final int keyCode) {
		if (keyCode == Canvas.KEY_NUM0 || keyCode == ItemListScreen.fireKeyCode) {
			if (this.unreadCount == 0) {
				return;
			}
			final Object selected = this.getCurrentItem();
			BaseEntry current = null;
			if (selected instanceof BaseEntry) {
				current = (BaseEntry) selected;
			} else {
				current = (BaseEntry) this.contacts.firstElement();
			}
			// Walk the contacts cyclically, starting after the current one, to the next unread contact
			Enumeration elements = this.contacts.elements();
			int passes = 0;
			while (passes < 2) {
				if (!elements.hasMoreElements()) {
					elements = this.contacts.elements();
				}
				final BaseEntry contact = (BaseEntry) elements.nextElement();
				if (passes == 1 && contact.getUnreadCount() > 0) {
					this.revealContact(contact, true);
					repaintScreen();
					break;
				}
				if (contact == current) {
					++passes;
				}
			}
		}
		if (keyCode == Canvas.KEY_NUM3) {
			this.moveSelection(-1);
			repaintScreen();
		}
		if (keyCode == Canvas.KEY_NUM9) {
			this.moveSelection(1);
			repaintScreen();
		}
		if (keyCode == ItemListScreen.backKeyCode) {
			try {
				new ContactMenu(this, this.getCurrentItem(), 5);
			} catch (Exception ex) {
			}
		}
	}

	public final void shutdown() {
		this.groups.saveStates();
		if (this.isConnected()) {
			try {
				this.setStatus(5);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
		this.connection = null;
		System.gc();
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		CommandRouter.getInstance().commandAction(command, displayable);
		if (command == this.openCommand) {
			this.keyTyped(ItemListScreen.backKeyCode);
			return;
		}
		if (!this.isConnected()) {
			return;
		}
		if (command == this.replyCommand) {
			try {
				new ContactMenu(this, this.getCurrentItem(), 5);
			} catch (Exception ex) {
			}
		}
		if (command == this.closeCommand) {
			try {
				new ContactMenu(this, this.getCurrentItem(), 4);
			} catch (Exception ex2) {
			}
		}
	}

	public final void openContactInfo() {
		final Object selected = this.getCurrentItem();
		BaseEntry message = null;
		if (selected instanceof BaseEntry) {
			message = (BaseEntry) selected;
			if (message.getType() != 5 && message.getType() != 8) {
				message = null;
			}
		}
		new VCardForm(message);
	}

	public final void onFocus() {
		this.recountUnread();
	}

	public final void onBlur() {
	}

	private void moveSelection(final int step) {
		synchronized (this.visibleContacts) {
			final int size = this.visibleContacts.size();
			int selectedIndex = this.cursor;
			int i = size;
			try {
				while (i > 0) {
					if ((selectedIndex += step) < 0) {
						selectedIndex = size - 1;
					} else if (selectedIndex >= size) {
						selectedIndex = 0;
					}
					if (this.visibleContacts.elementAt(selectedIndex) instanceof GroupItem) {
						break;
					}
					--i;
				}
				this.setCursor(selectedIndex);
			} catch (Exception ex) {
			}
		}
	}

	public final void removeContact(final BaseEntry contact) {
		final Enumeration elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final BaseEntry entry;
			if (!contact.address.matches((entry = (BaseEntry) elements.nextElement()).address,
					false)) {
				continue;
			}
			entry.setAvailability(18);
			entry.state = 4;
		}
		if (contact.getType() == 5) {
			this.contacts.removeElement(contact);
			this.recountUnread();
			this.scheduleRefresh();
			return;
		}
		this.connection.send(new RosterIq(contact.jid, null, null, "remove"));
	}

	private void refreshStatus(final boolean b) {
		this.refreshView();
	}

	public final void subscribe(final String jid, final String name, final String group,
			final boolean requestAuth) {
		this.connection.send(new RosterIq(jid, name, group, null));
		if (requestAuth) {
			this.connection.send(new PresenceStanza(jid, "subscribe"));
		}
	}

	public final void openChatById(final String text) {
		this.showProgressText(text, 42);
	}

	public final void refresh() {
		GameCanvas.getInstance().setScreen(this);
		this.onFocus();
	}

	public final void pageUp() {
		ScreenRing.getInstance().previous();
		this.clearSearch();
	}

	public final void pageDown() {
		ScreenRing.getInstance().next();
		this.clearSearch();
	}

	public final Pane getFirstChild() {
		if (hasUnreadChats()) {
			if (ItemListScreen.blinkFrame == 0) {
				this.getHeaderItem().setElementAt(new Integer(32), 0);
			} else {
				this.getHeaderItem().setElementAt(new Integer(33), 0);
			}
		} else {
			this.getHeaderItem().setElementAt(new Integer(2), 0);
		}
		return headerItem;
	}

	public final Pane getSecondChild() {
		final ListRow tabsModel;
		(tabsModel = new ListRow(TabIconSheet.getInstance())).addTag(2);
		tabsModel.addElement(new StringBuffer().append(" ").append(ResourceStrings.contacts)
				.toString());
		return tabsModel;
	}

	private static void updateSharedContact(final BaseEntry contact) {
		final Vector screens = ScreenRing.getInstance().screens;
		for (int i = 2; i < screens.size(); ++i) {
			final ChatScreen screen;
			final BaseEntry shown = (screen = (ChatScreen) screens.elementAt(i)).chat;
			if (contact.address.matches(screen.chat.address, false)) {
				screen.setChat(contact);
				contact.messages = shown.messages;
				contact.firstUnread = shown.firstUnread;
				contact.resource = shown.resource;
				break;
			}
		}
	}

	public final void reconnect() {
		this.connecting = false;
		if (this.connection != null) {
			return;
		}
		repaintScreen();
		this.connection = AppState.account.createConnection();
		new Thread(this).start();
	}

	private void clearSearch() {
		if (this.searchText == null) {
			return;
		}
		this.searchText = null;
		this.scheduleRefresh();
	}

	private static void addUnreadChat(final String jid) {
		hasUnread = true;
		MainForm.unreadChats.put(jid, jid);
	}

	public static void removeUnreadChat(final String jid) {
		unreadChats.remove(jid);
		hasUnreadChats();
	}

	private static boolean hasUnreadChats() {
		return !unreadChats.isEmpty();
	}

	public static boolean isUnreadChat(final String jid) {
		return unreadChats.get(jid) != null;
	}

	public static Enumeration getUnreadChats() {
		return unreadChats.elements();
	}

	/** Keeps the groups' collapsed states for the next run. */
	public final void flush() {
		this.groups.saveStates();
	}

	public final void persist() {
		this.onPause();
	}

	/** The account was loaded or entered: read its cached roster (before any login uses it). */
	public final void applyAccount() {
		new RosterPersister(this).run();
	}

	public final Vector getContacts() {
		return this.contacts;
	}

	public final void onRosterLoaded() {
		repaintScreen();
		this.scheduleRefresh();
	}

	public final void refreshViews() {
		this.scheduleRefresh();
	}

	public final void reload() {
		this.scheduleRefresh();
	}

	public final void notifyActivity() {
		this.lastActivityTime = TimeUtil.currentTime();
	}

	public final boolean isOnline() {
		return this.isConnected();
	}

	public final boolean canChangeMood() {
		return this.isConnected();
	}

	/** Shows the item again; for the own entry the changed mood is also sent with the status. */
	public final void refreshItem(final Object item) {
		if (item == this.moodItem && this.isConnected()) {
			this.setStatus(this.presence);
		}
		repaintScreen();
	}

	public final void updateUnreadCount() {
		this.recountUnread();
	}

	public final void authorize(final BaseEntry entry) {
		entry.pending = false;
		this.sendSubscriptionReply(entry);
	}

	public final void sendSubscription(final String jid, final String type) {
		this.sendPacket(jid, type, null);
	}

	/** New contact form. */
	public final void addContact() {
		new SendMailForm(null, 0);
	}

	public final void openChat() {
		tabFor(this.getCurrentItem());
	}

	public final void cleanup() {
		this.removeDisabled();
	}

	public final void setContact(final BaseEntry entry) {
		final int index = this.visibleContacts.indexOf(entry);
		if (index >= 0) {
			this.setCursor(index);
		}
	}

	public static void setActiveChat(final String jid) {
		activeChat = jid;
		removeUnreadChat(jid);
	}

	private static PaneContainer findChat(final Object entry) {
		final Vector screens = ScreenRing.getInstance().screens;
		for (int i = 2; i < screens.size(); ++i) {
			if (screens.elementAt(i).equals(entry)) {
				return (PaneContainer) screens.elementAt(i);
			}
		}
		return null;
	}

	// Access for UpdateWorker, which rebuilds the visible list on its own thread.
	static int getGeneration(final MainForm owner) {
		return owner.generation;
	}

	static Vector getItems(final MainForm owner) {
		return owner.visibleContacts;
	}

	static Vector getContactItems(final MainForm owner) {
		return owner.contacts;
	}

	static AppSettings getSettings(final MainForm owner) {
		return owner.settings;
	}

	static String getSortKey(final MainForm owner) {
		return owner.searchText;
	}

	static void setItems(final MainForm owner, final Vector items) {
		owner.activeList = (owner.visibleContacts = items);
		owner.layoutItems();
		owner.lastSelected = null;
		owner.updateMenu();
	}

	static int getSelectionIndex(final MainForm owner) {
		return owner.cursor;
	}

	static void resetSelection(final MainForm owner) {
		owner.cursor = 0;
	}

	static String getStatusLine(final MainForm owner) {
		return owner.statusLine;
	}

	static {
		MainForm.unreadChats = new Hashtable();
	}
}
