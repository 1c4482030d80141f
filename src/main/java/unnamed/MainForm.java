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
	private AppState services;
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
		this.services = AppState.getInstance();
		this.services.controller = this;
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

	private static void showAlert(final String s) {
		if (s == null) {
			return;
		}
		if (s.length() == 0) {
			return;
		}
		new CommandForm(ResourceStrings.errorPrefix, s, null, null);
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

	private void notifyIfIdle() {
		final GroupItem deliveryHandler;
		if (!(this.getCurrentItem() instanceof GroupItem)) {
			return;
		}
		if ((deliveryHandler = (GroupItem) this.getCurrentItem()) == null) {
			return;
		}
		if (!deliveryHandler.compact) {
			return;
		}
		int index = 0;
		int intValue = 0;
		synchronized (this.contacts) {
			while (index < this.contacts.size()) {
				final BaseEntry message;
				if (!(message = (BaseEntry) this.contacts.elementAt(index)).isInGroup(deliveryHandler)) {
					++index;
				} else {
					if (message.type > 1 && message.status >= 5
							&& message.getUnreadCount() == 0) {
						this.contacts.removeElementAt(index);
					} else {
						++index;
						++intValue;
					}
				}
			}
			if (intValue == 0 && deliveryHandler.type == 7) {
				this.groups.removeGroup(deliveryHandler);
			}
		}
	}

	public final void scheduleRefresh() {
		if (this.refreshTask == null) {
			this.refreshTask = new UpdateWorker(this);
		}
		this.refreshTask.requestRun();
	}

	public final void addContact(final String s, final String address, final String s2,
			final String s3, final boolean b) {
		int n;
		if (s3.equals("none")) {
			n = 7;
		} else {
			n = 5;
		}
		if (b) {
			n = 6;
		}
		if (s3.equals("remove")) {
			n = -1;
		}
		final EmailAddress emailAddress = new EmailAddress(address);
		BaseEntry contact;
		if ((contact = this.findContact(emailAddress, false)) == null) {
			this.insertContact(new BaseEntry(s, address, 5, null));
		}
		final Enumeration elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final BaseEntry message;
			if (!(message = (BaseEntry) elements.nextElement()).address
					.matches(emailAddress, false)) {
				continue;
			}
			GroupItem deliveryHandler = null;
			if (!message.address.isValid()) {
				deliveryHandler = this.groups.findByName(s2);
			} else {
				deliveryHandler = this.groups.findByType(6);
			}
			if (deliveryHandler == null) {
				deliveryHandler = this.groups.addGroup(s2, 3);
			}
			message.name = s;
			message.group = deliveryHandler;
			message.subscription = s3;
			message.rosterStatus = n;
			message.askPending = b;
			message.updateSearchKey((s == null) ? address : s);
		}
		if (n < 0) {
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

	public final BaseEntry findOrCreateContact(final String s, final boolean setItems) {
		if (s.equals("mail.ya.ru")) {
			return null;
		}
		final EmailAddress emailAddress = new EmailAddress(s);
		BaseEntry message;
		if ((message = this.findContact(emailAddress, false)) == null) {
			if (!setItems) {
				return null;
			}
			message = new BaseEntry(null, s, 5, "none");
			message.jid = emailAddress.address;
			message.type = 3;
			message.group = this.groups.findByType(5);
			this.insertContact(message);
			repaintScreen();
		}
		return message;
	}

	private void insertContact(final BaseEntry message) {
		synchronized (this.contacts) {
			this.contacts.addElement(message);
			updateSharedContact(message);
		}
	}

	private BaseEntry findContact(final EmailAddress emailAddress, final boolean b) {
		synchronized (this.contacts) {
			final Enumeration elements = this.contacts.elements();
			BaseEntry message;
			do {
				if (!elements.hasMoreElements()) {
					return null;
				}
			} while (!(message = (BaseEntry) elements.nextElement()).address.matches(emailAddress, b));
			return message;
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
					final BaseEntry message;
					(message = (BaseEntry) elements.nextElement()).setAvailability(5);
					message.clearPendingStates();
				}
			}
		}
		final PresenceStanza xmlResponse = new PresenceStanza(this.presence,
				0, AppState.getInstance().mood,
				AppState.account.getNickname());
		final BaseEntry selfContact;
		(selfContact = this.getSelfContact()).setAvailability(this.presence);
		selfContact.statusText = AppState.getInstance().mood;
		repaintScreen();
		this.scheduleRefresh();
		if (this.isConnected()) {
			this.connection.send(xmlResponse);
			this.sendPresence('\0', "lastmail.ya.ru", null);
		}
	}

	private void sendPresence(final int n, final String s, final XmlElement xmlElement) {
		if (s == null) {
			this.setStatus(n);
			this.reconnect();
			return;
		}
		final PresenceStanza xmlResponse;
		(xmlResponse = new PresenceStanza(n, 0,
				AppState.getInstance().mood, AppState.account.getNickname()))
						.setTo(s);
		if (xmlElement != null) {
			xmlResponse.addContent(xmlElement);
		}
		if (this.isConnected()) {
			this.connection.send(xmlResponse);
		}
	}

	public final void sendPresenceTo(final int n, final BaseEntry message,
			final XmlElement xmlElement) {
		this.sendPresence(n, (message == null) ? null : message.jid, xmlElement);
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

	public final void sendPacket(final String s, final String s2, final XmlElement xmlElement) {
		final XmlElement send = new PresenceStanza(s, s2);
		if (xmlElement != null) {
			send.addContent(xmlElement);
		}
		this.connection.send(send);
	}

	public final void sendSubscriptionReply(final BaseEntry message) {
		if (message.subscription == null) {
			return;
		}
		int n = 0;
		if (message.subscription.startsWith("none") || message.subscription.startsWith("from")) {
			n = 1;
		}
		if (message.askPending) {
			n = 0;
		}
		int n2 = 0;
		if (message.subscription.startsWith("none") || message.subscription.startsWith("to")) {
			n2 = 1;
		}
		final String jid = message.jid;
		if (n2 != 0) {
			this.sendPacket(jid, "subscribed", null);
		}
		if (n != 0) {
			this.sendPacket(jid, "subscribe", null);
		}
	}

	public final void sendMessage(final BaseEntry message, final String s, final String s2,
			final String s3, final String s4) {
		final boolean b = message.type == 4;
		final StringBuffer sb = new StringBuffer(message.jid);
		final SendRequest mailRequest = new SendRequest(sb.toString(), s2, s3, b);
		mailRequest.setAttribute("id", s);
		if (b && s2 == null && s3 == null) {
			return;
		}
		if (s4 != null) {
			mailRequest.addChildNs(s4, "http://jabber.org/protocol/chatstates");
		}
		if (!b && s2 != null && this.settings.messageEvents) {
			mailRequest.addChildNs("request", "urn:xmpp:receipts");
		}
		StanzaDispatcher.getInstance().enqueue(mailRequest, true);
		this.lastActivityTime = TimeUtil.currentTime();
	}

	private void sendReceipt(final BaseEntry message, final String s) {
		if (!this.settings.messageEvents) {
			return;
		}
		if (this.presence == 16) {
			return;
		}
		final SendRequest mailRequest = new SendRequest(message.address.getFullAddress());
		mailRequest.setAttribute("id", s);
		mailRequest.addChildNs("received", "urn:xmpp:receipts");
		this.connection.send(mailRequest);
	}

	public final void disconnect(final String s) {
		this.presence = 5;
		new CommandForm(ResourceStrings.errorPrefix, s, this, null);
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
		final StanzaDispatcher instance;
		(instance = StanzaDispatcher.getInstance()).replaceHandler(new LastActivityResponder());
		// StanzaDispatcher answers any other get or set with an error.
		instance.replaceHandler(new TimeIqHandler());
		instance.replaceHandler(new PingIqHandler());
		// The outbox may flush only after the bind request went out.
		this.connection.bind();
		instance.markReady();
		this.connection.connected = true;
		this.reconnectAttempts = 0;
		final RosterIq rosterIq = new RosterIq();
		this.showProgressText(ResourceStrings.loadingContacts, 60);
		this.connection.send(rosterIq);
	}

	public final void changeMyJid(final String s) {
		this.getSelfContact().address = (this.myJid = new EmailAddress(s));
	}

	public final int handleStanza(final XmlElement element) {
		try {
			if (element instanceof IqStanza) {
				final String attribute = element.getAttribute("from");
				final String type = element.getAttribute("type");
				final String attribute2;
				if ((attribute2 = element.getAttribute("id")) != null) {
					if (attribute2.startsWith("ping")) {
						this.connection.pingOutstanding = false;
					}
					if (attribute2.equals("getros") && type.equals("result")) {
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
				this.connection.send(new IqStanza(attribute, 2, attribute2));
				this.scheduleRefresh();
				return 1;
			} else {
				if (element instanceof SendRequest) {
					final SendRequest request;
					String from = (request = (SendRequest) element).getFrom();
					final EmailAddress from2 = new EmailAddress(from);
					if (this.myJid.matches(from2, false)) {
						from = request.getTo();
					}
					String s = request.getBody().trim();
					final String thread = request.getThread();
					String type2 = request.getType();
					if (thread != null) {
						s = new StringBuffer().append(s).append(thread).toString();
					}
					if (s.length() == 0) {
						s = null;
					}
					String trim;
					if ((trim = request.getSubject().trim()).length() == 0) {
						trim = null;
					}
					final long stampMillis = request.getStampMillis();
					int n = -1;
					int i = 10;
					try {
						if (type2.equals("error")) {
							s = new StringBuffer().append(ResourceStrings.errorPrefix)
									.append(ErrorInfo.parse(request).toString()).toString();
						}
						if (type2.equals("headline")) {
							i = 11;
						}
					} catch (Exception ex) {
						type2 = "chat";
					}
					final BaseEntry orCreateContact;
					if ((orCreateContact = this.findOrCreateContact(from,
							this.settings.acceptStrangers != '\0')) == null) {
						return 0;
					}
					from2.path.length();
					final String displayName = orCreateContact.getDisplayName();
					if (s != null) {
						if (s.startsWith("/me ")) {
							n = 3;
						}
						if (n >= 0) {
							// Prefix the text with the sender name enclosed in control characters
							final StringBuffer sb;
							(sb = new StringBuffer("\u0001")).append(displayName);
							sb.append("\u0002");
							if (n == 0) {
								sb.append("> ");
							} else {
								sb.insert(0, '*');
							}
							sb.append(s.substring(n));
							s = sb.toString();
						}
					}
					if (type2.equals("chat")) {
						if (request.findChild("request", "urn:xmpp:receipts") != null) {
							this.sendReceipt(orCreateContact, element.getAttribute("id"));
						}
						if (request.findChild("received", "urn:xmpp:receipts") != null) {
							orCreateContact.markDelivered(element.getAttribute("id"));
						}
						if (request.findChild("active",
								"http://jabber.org/protocol/chatstates") != null) {
							orCreateContact.supportsChatStates = true;
							orCreateContact.composing = false;
						}
						if (request.findChild("paused",
								"http://jabber.org/protocol/chatstates") != null) {
							orCreateContact.supportsChatStates = true;
							orCreateContact.composing = false;
						}
						if (request.findChild("composing",
								"http://jabber.org/protocol/chatstates") != null) {
							orCreateContact.supportsChatStates = true;
							orCreateContact.composing = true;
						}
					}
					repaintScreen();
					if (s == null) {
						return 0;
					}
					final Message note = new Message(i, from, trim, s);
					if (stampMillis != 0L) {
						note.timestamp = stampMillis;
					}
					note.expanded = false;
					this.notifyMessage(orCreateContact, note);
					return 1;
				} else if (!(element instanceof PresenceStanza)) {
					return 0;
				} else {
					if (this.presence == 5) {
						return 0;
					}
					final PresenceStanza response;
					final String from3 = (response = (PresenceStanza) element).getFrom();
					response.normalize();
					final int statusCode = response.statusCode;
					final Message note2 = new Message(
							(statusCode != -1 && statusCode != -2) ? 2 : 15, from3, null,
							response.getBody());
					BaseEntry orCreateContact2;
					if (statusCode == -2) {
						if (this.settings.subscriptionMode == 2) {
							return 0;
						}
						if (this.settings.subscriptionMode == 3) {
							this.sendPacket(from3, "unsubscribed", null);
							return 1;
						}
						orCreateContact2 = this.findOrCreateContact(from3, true);
						this.notifyMessage(orCreateContact2, note2);
						if (this.settings.subscriptionMode == 0) {
							this.sendSubscriptionReply(orCreateContact2);
							this.notifyMessage(orCreateContact2,
									new Message(15, from3, null, ResourceStrings.autoAuthorized));
						}
					} else if ((orCreateContact2 = this.findOrCreateContact(from3,
							this.settings.acceptStrangers > 1)) == null) {
						return 0;
					}
					orCreateContact2.pushState(new EmailAddress(from3).path, response.getShow(),
							statusCode, response.getStatus());
					if (orCreateContact2.name == null
							&& orCreateContact2.status <= 4) {
						final XmlElement child;
						if ((child = response.findChild("nick",
								"http://jabber.org/protocol/nick")) != null) {
							orCreateContact2.name = child.getText();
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
		final XmlElement child;
		if ((child = element.findChild("query", "jabber:iq:roster")) == null) {
			return;
		}
		final String attribute;
		if ((attribute = element.getAttribute("from")) != null) {
			final EmailAddress emailAddress;
			if (!this.myJid.matches(emailAddress = new EmailAddress(attribute), emailAddress.hasPath())) {
				return;
			}
		}
		final Vector children;
		if ((children = child.children) != null) {
			for (final Enumeration elements = children.elements(); elements
					.hasMoreElements();) {
				final XmlElement xmlElement;
				if ((xmlElement = (XmlElement) elements.nextElement()).getName().equals("item")) {
					final String attribute2 = xmlElement.getAttribute("name");
					final String attribute3 = xmlElement.getAttribute("jid");
					final String attribute4 = xmlElement.getAttribute("subscription");
					final boolean b = xmlElement.getAttribute("ask") != null;
					String childText;
					if ((childText = xmlElement.getChildText("group")).length() == 0) {
						childText = GroupList.defaultGroup;
					}
					this.addContact(attribute2, attribute3, childText, attribute4, b);
				}
			}
		}
		this.emptyRoster = this.contacts.size() < 2;
		repaintScreen();
		synchronized (this.contacts) {
			new RosterPersister(this).save();
		}
	}

	public final void notifyMessage(final BaseEntry message, final Message settings2) {
		if (message == null) {
			return;
		}
		message.addMessage(settings2);
		if (!settings2.highlighted) {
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
			this.dropContact(message, false);
		}
		if (settings2.type != 3) {
			final PaneContainer current;
			if ((current = ScreenRing.getInstance().getCurrent()) instanceof ChatScreen) {
				if (!((ChatScreen) current).chat.jid
						.equals(message.jid)) {
					SoundPlayer.getInstance().signal(this.settings.chatNotification);
					addUnreadChat(message.jid);
				}
			} else {
				SoundPlayer.getInstance().signal(this.settings.chatNotification);
				addUnreadChat(message.jid);
			}
		}
		try {
			final PaneContainer find;
			if ((find = findChat(message)) != null) {
				((ChatScreen) find).show();
			}
		} catch (Exception ex) {
		}
	}

	private void dropContact(final BaseEntry message, final boolean b) {
		final GroupItem group = message.group;
		if (group.compact) {
			group.compact = false;
			this.refreshTask.pendingItem = message;
			this.refreshTask.requestRun();
			return;
		}
		final int indexOf;
		if ((indexOf = this.visibleContacts.indexOf(message)) >= 0) {
			this.setCursor(indexOf);
		}
	}

	public final void openDialog(final String s) {
		new CommandForm(ResourceStrings.errorPrefix, s, new LoginForm(true), null);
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
		int n = 10;
		if (this.reconnectAttempts < 5) {
			this.showProgressText(ResourceStrings.reconnecting, 0);
		} else {
			this.showProgressText(ResourceStrings.reconnectingAgain, 0);
			n = 60;
		}
		new ReconnectTimer(n);
	}

	public final void login(final int status) {
		this.setStatus(status);
		this.reconnect();
	}

	public final void selectItem() {
		super.selectItem();
		this.clearSearch();
		if (tabFor(this.getCurrentItem()) == null) {
			this.notifyIfIdle();
			this.scheduleRefresh();
		}
	}

	private static ChatScreen tabFor(final Object o) {
		if (o instanceof BaseEntry) {
			final PaneContainer switchTo;
			if ((switchTo = ScreenRing.getInstance().showScreen(o)) != null) {
				return (ChatScreen) switchTo;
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
		final ChatScreen locationListener;
		if ((locationListener = tabFor(this.getCurrentItem())) != null) {
			final Object selected = this.getCurrentItem();
		}
	}

	private boolean hasContact(final String s) {
		for (int n = 0; n < this.contacts.size(); ++n) {
			if (((BaseEntry) this.contacts.elementAt(n)).matches(s)) {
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

	public final void keyTyped(final int n) {
		this.lastKeyTime = System.currentTimeMillis();
		if (n >= Canvas.KEY_NUM0 && n <= Canvas.KEY_NUM9) {
			synchronized (this.contacts) {
				final String concat = new StringBuffer()
						.append(this.searchText == null ? "" : this.searchText).append((char) n)
						.toString();
				if (this.hasContact(concat)) {
					this.searchText = concat;
				}
			}
			this.lastSelected = null;
			this.scheduleRefresh();
			return;
		}
		if (this.searchText != null && n == ItemListScreen.backKeyCode) {
			synchronized (this.contacts) {
				final int length = this.searchText.length();
				this.searchText = ((length - 1 == 0) ? null
						: this.searchText.substring(0, length - 1));
			}
			this.lastSelected = null;
			this.scheduleRefresh();
			return;
		}
		super.onKeyPressed(n);
	}

	public final void onKeyPressed(final int lastKeyCode) {
		this.keyTyped(lastKeyCode);
		if (ItemListScreen.lastKeyCode == lastKeyCode) {
			return;
		}
		ItemListScreen.lastKeyCode = lastKeyCode;
		if (lastKeyCode == this.settings.offlinesKey) {
			this.settings.showOffline = !this.settings.showOffline;
			this.scheduleRefresh();
		}
		if (lastKeyCode == this.settings.hideKey && this.settings.legacyDevice) {
			YaOnline.instance.setSuspended(true);
		}
	}

	public final void onUnhandledKey(final int n) {
		if (n == Canvas.KEY_NUM0 || n == ItemListScreen.fireKeyCode) {
			if (this.unreadCount == 0) {
				return;
			}
			final Object selected = this.getCurrentItem();
			BaseEntry message = null;
			if (selected instanceof BaseEntry) {
				message = (BaseEntry) selected;
			} else {
				message = (BaseEntry) this.contacts.firstElement();
			}
			// Walk the contacts cyclically, starting after the current one, to the next unread contact
			Enumeration elements = this.contacts.elements();
			int i = 0;
			while (i < 2) {
				if (!elements.hasMoreElements()) {
					elements = this.contacts.elements();
				}
				final BaseEntry message2 = (BaseEntry) elements.nextElement();
				if (i == 1 && message2.getUnreadCount() > 0) {
					this.dropContact(message2, true);
					repaintScreen();
					break;
				}
				if (message2 == message) {
					++i;
				}
			}
		}
		if (n == Canvas.KEY_NUM3) {
			this.moveSelection(-1);
			repaintScreen();
		}
		if (n == Canvas.KEY_NUM9) {
			this.moveSelection(1);
			repaintScreen();
		}
		if (n == ItemListScreen.backKeyCode) {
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

	private void moveSelection(final int n) {
		synchronized (this.visibleContacts) {
			final int size = this.visibleContacts.size();
			int selectedIndex = this.cursor;
			int i = size;
			try {
				while (i > 0) {
					if ((selectedIndex += n) < 0) {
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

	public final void removeContact(final BaseEntry message) {
		final Enumeration elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final BaseEntry message2;
			if (!message.address.matches((message2 = (BaseEntry) elements.nextElement()).address,
					false)) {
				continue;
			}
			message2.setAvailability(18);
			message2.state = 4;
		}
		if (message.getType() == 5) {
			this.contacts.removeElement(message);
			this.recountUnread();
			this.scheduleRefresh();
			return;
		}
		this.connection.send(new RosterIq(message.jid, null, null, "remove"));
	}

	private void refreshStatus(final boolean b) {
		this.refreshView();
	}

	public final void subscribe(final String s, final String s2, final String s3,
			final boolean b) {
		this.connection.send(new RosterIq(s, s2, s3, null));
		if (b) {
			this.connection.send(new PresenceStanza(s, "subscribe"));
		}
	}

	public final void openChatById(final String s) {
		this.showProgressText(s, 42);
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

	private static void updateSharedContact(final BaseEntry message) {
		final Vector screens = ScreenRing.getInstance().screens;
		for (int i = 2; i < screens.size(); ++i) {
			final ChatScreen locationListener;
			final BaseEntry message2 = (locationListener = (ChatScreen) screens.elementAt(i)).chat;
			if (message.address.matches(locationListener.chat.address, false)) {
				locationListener.setChat(message);
				message.messages = message2.messages;
				message.firstUnread = message2.firstUnread;
				message.resource = message2.resource;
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

	private static void addUnreadChat(final String s) {
		hasUnread = true;
		MainForm.unreadChats.put(s, s);
	}

	public static void removeUnreadChat(final String s) {
		unreadChats.remove(s);
		hasUnreadChats();
	}

	private static boolean hasUnreadChats() {
		return !unreadChats.isEmpty();
	}

	public static boolean isUnreadChat(final String s) {
		return unreadChats.get(s) != null;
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
