package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import midlet.YaOnline;

public final class Refresher extends BaseScreen implements CommandListener, Runnable, Page {
	private EmailAddress myJid;
	public ConnectionInfo connection;
	public int unreadCount;
	public boolean connecting;
	public int presence;
	public Vector contacts;
	private Vector visibleContacts;
	private String searchText;
	private Vector activeList;
	public GroupList notifications;
	private Command replyCommand;
	private Command closeCommand;
	private Command openCommand;
	private Settings settings;
	private AppState services;
	public long lastPresenceTime;
	private int reconnectAttempts;
	private boolean emptyRoster;
	private static Hashtable busyIds;
	private Object lastSelected;
	public RefreshTask refreshTask;
	public int savedPresence;
	private long lastKeyTime;

	public Refresher() {
		this.connecting = false;
		this.presence = 5;
		this.replyCommand = new Command(UiStrings.contactWord, 1, 101);
		this.closeCommand = new Command(UiStrings.contactWord, 5, 0);
		this.openCommand = new Command(UiStrings.clear, 1, 101);
		this.services = AppState.getInstance();
		this.lastPresenceTime = TimeOffsets.currentTime();
		this.emptyRoster = true;
		this.refreshTask = null;
		this.savedPresence = 0;
		this.lastKeyTime = 0L;
		showProgress(24);
		this.settings = Settings.getInstance();
		super.tabs = new MenuModel(TabIcons.getInstance());
		this.contacts = new Vector();
		this.notifications = new GroupList();
		this.activeList = (this.visibleContacts = new Vector());
		addCommand(this.replyCommand);
		this.services.display.setListener(this);
		setCommandListener(this);
		refreshView();
		// Roster cache: start() loads it on a background thread, save() stores it
		new Runnable() {
			private final Refresher owner;

			{
				this.owner = Refresher.this;
			}

			public final void start() {
				new Thread(this).start();
			}

			public final void run() {
				try {
					this.owner.resetRoster();
					DataInputStream stream;
					int readInt = ((stream = RecordStore.openRead("roster", 0)).readInt());
					for (int index = 0; index < readInt; ++index) {
						String jid = stream.readUTF();
						String name = stream.readUTF();
						String group = stream.readUTF();
						String subscription = stream.readUTF();
						boolean ask = stream.readBoolean();
						if (name.length() == 0) {
							name = null;
						}
						if (group.length() == 0) {
							group = GroupList.defaultGroup;
						}
						this.owner.addContact(name, jid, group, subscription, ask);
					}
					stream.close();
				} catch (Exception ex) {
				}
				BaseScreen.setItems(this.owner.contacts);
				this.owner.scheduleRefresh();
			}

			public final void save() {
				final DataOutputStream dataOutputStream = RecordStore.openWrite();
				try {
					final int size = this.owner.contacts.size();
					dataOutputStream.writeInt(size);
					for (int i = 0; i < size; ++i) {
						final Message message = (Message) this.owner.contacts.elementAt(i);
						dataOutputStream.writeUTF(message.jid);
						dataOutputStream.writeUTF((message.name == null) ? "" : message.name);
						dataOutputStream.writeUTF(message.group.name);
						dataOutputStream.writeUTF(message.resource);
						dataOutputStream.writeBoolean(message.visible);
					}
					RecordStore.write(dataOutputStream, "roster", 0, true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	public final void onPause() {
		synchronized (this.contacts) {
			new Runnable() {
				private final Refresher owner;

				{
					this.owner = Refresher.this;
				}

				public final void start() {
					new Thread(this).start();
				}

				public final void run() {
					try {
						this.owner.resetRoster();
						DataInputStream stream;
						int readInt = ((stream = RecordStore.openRead("roster", 0)).readInt());
						for (int index = 0; index < readInt; ++index) {
							String jid = stream.readUTF();
							String name = stream.readUTF();
							String group = stream.readUTF();
							String subscription = stream.readUTF();
							boolean ask = stream.readBoolean();
							if (name.length() == 0) {
								name = null;
							}
							if (group.length() == 0) {
								group = GroupList.defaultGroup;
							}
							this.owner.addContact(name, jid, group, subscription, ask);
						}
						stream.close();
					} catch (Exception ex) {
					}
					BaseScreen.setItems(this.owner.contacts);
					this.owner.scheduleRefresh();
				}

				public final void save() {
					final DataOutputStream dataOutputStream = RecordStore.openWrite();
					try {
						final int size = this.owner.contacts.size();
						dataOutputStream.writeInt(size);
						for (int i = 0; i < size; ++i) {
							final Message message = (Message) this.owner.contacts.elementAt(i);
							dataOutputStream.writeUTF(message.jid);
							dataOutputStream.writeUTF((message.name == null) ? "" : message.name);
							dataOutputStream.writeUTF(message.group.name);
							dataOutputStream.writeUTF(message.resource);
							dataOutputStream.writeBoolean(message.visible);
						}
						RecordStore.write(dataOutputStream, "roster", 0, true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}.save();
		}
		super.onPause();
	}

	private void showProgressText(final String text, final int notification) {
		SplashScreen.getInstance().notifyStage(notification);
		setStatusText(text);
	}

	private static void showProgress(final int notification) {
		SplashScreen.getInstance().setStage(notification);
	}

	public final void run() {
		refreshStatus(true);
		showProgress(25);
		try {
			this.showProgressText(new StringBuffer().append(UiStrings.connectingTo)
					.append(this.services.account.user).toString(), 30);
			this.connection.open();
			this.showProgressText(UiStrings.connecting, 40);
			BlockDispatcher.getInstance().connect(this.connection);
			BlockDispatcher.getInstance().fallbackHandler = this;
			this.connection.start();
		} catch (Exception ex) {
			this.showProgressText(UiStrings.noConnection, 0);
			this.connecting = false;
			this.presence = 5;
			ex.printStackTrace();
			this.refreshStatus(false);
			clearProgress();
			this.retryConnect(ex);
		}
	}

	public final void resetRoster() {
		synchronized (this.contacts) {
			this.contacts = new Vector();
			this.notifications = new GroupList();
			this.visibleContacts = new Vector();
		}
		this.myJid = new EmailAddress(this.services.account.getJid());
		this.addContact(this.services.account.getResource(), this.myJid.address,
				UiStrings.ownContacts, "self", false);
		System.gc();
	}

	private static void showAlert(final String s) {
		if (s == null) {
			return;
		}
		if (s.length() == 0) {
			return;
		}
		new TimedAlert(UiStrings.errorPrefix, s, null, null);
	}

	public final void updateCommands() {
		this.activeList = this.visibleContacts;
		final Object selected = this.isConnected() ? this.getSelected() : null;
		if (selected == this.lastSelected) {
			return;
		}
		Command command = this.replyCommand;
		if (this.searchText != null) {
			removeCommand(command);
			addCommand(this.openCommand);
			command = this.closeCommand;
		} else {
			removeCommand(this.openCommand);
		}
		removeCommand(this.closeCommand);
		if (selected != null) {
			final Object lastSelected = this.lastSelected;
			if (lastSelected == null || lastSelected.getClass() != selected.getClass()) {
				if (selected instanceof Message) {
					addCommand(command);
				} else {
					removeCommand(command);
				}
			}
		} else {
			removeCommand(command);
		}
		this.lastSelected = selected;
	}

	public final ListItem getItem(final int n) {
		return (ListItem) this.activeList.elementAt(n);
	}

	public final int getItemCount() {
		return this.activeList.size();
	}

	private void refreshView() {
		final MenuModel menuModel;
		(menuModel = (MenuModel) this.getTabs()).setElementAt(new Integer(2), 2);
		TabBar.getInstance().selectedIndex = (this.isConnected() ? this.presence : 5);
		TabBar.getInstance();
	}

	public final int paintContents(final Graphics graphics) {
		TabBar.getInstance().paint(graphics);
		return TabBar.getInstance().getHeight2();
	}

	public final boolean recountUnread() {
		int unreadCount = 0;
		synchronized (this.contacts) {
			final Enumeration elements = this.contacts.elements();
			while (elements.hasMoreElements()) {
				unreadCount += ((Message) elements.nextElement()).getUnreadCount();
			}
		}
		this.unreadCount = unreadCount;
		this.hasUnread = (this.unreadCount > 0);
		this.refreshView();
		BaseScreen.setItems(this.contacts);
		if (unreadCount > 0) {
			return true;
		}
		return false;
	}

	public final void removeDisabled() {
		int n = 0;
		synchronized (this.contacts) {
			while (n < this.contacts.size()) {
				if (((Message) this.contacts.elementAt(n)).getGroupRank() == 8) {
					this.contacts.removeElementAt(n);
				} else {
					++n;
				}
			}
		}
		this.scheduleRefresh();
	}

	private void notifyIfIdle() {
		final DeliveryHandler deliveryHandler;
		if ((deliveryHandler = (DeliveryHandler) this.getSelected()) == null) {
			return;
		}
		if (!deliveryHandler.collapsible) {
			return;
		}
		int index = 0;
		int intValue = 0;
		synchronized (this.contacts) {
			while (index < this.contacts.size()) {
				final Message message;
				if (!(message = (Message) this.contacts.elementAt(index)).isInGroup(deliveryHandler)) {
					++index;
				} else {
					if (message.kind > 1 && message.availability >= 5
							&& message.getUnreadCount() == 0) {
						this.contacts.removeElementAt(index);
					} else {
						++index;
						++intValue;
					}
				}
			}
			if (intValue == 0 && deliveryHandler.code == 7) {
				this.notifications.removeGroup(deliveryHandler);
			}
		}
	}

	public final void scheduleRefresh() {
		if (this.refreshTask == null) {
			this.refreshTask = new RefreshTask(this, null);
		}
		this.refreshTask.schedule();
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
		Message contact;
		if ((contact = this.findContact(emailAddress, false)) == null) {
			this.insertContact(new Message(s, address, 5, null));
		}
		final Enumeration elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final Message message;
			if (!(message = (Message) elements.nextElement()).address
					.matches(emailAddress, false)) {
				continue;
			}
			DeliveryHandler deliveryHandler = null;
			if (!message.address.isValid()) {
				deliveryHandler = this.notifications.findGroup(s2);
			} else {
				deliveryHandler = this.notifications.getGroup(6);
			}
			if (deliveryHandler == null) {
				deliveryHandler = this.notifications.createGroup(s2, 3);
			}
			message.name = s;
			message.group = deliveryHandler;
			message.resource = s3;
			message.offlineAvailability = n;
			message.visible = b;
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
				if (((Message) this.contacts.elementAt(i)).offlineAvailability < 0) {
					this.contacts.removeElementAt(i);
				} else {
					++i;
				}
			}
			this.recountUnread();
		}
	}

	public final Message findOrCreateContact(final String s, final boolean setItems) {
		if (s.equals("mail.ya.ru")) {
			return null;
		}
		final EmailAddress emailAddress = new EmailAddress(s);
		Message message;
		if ((message = this.findContact(emailAddress, false)) == null) {
			if (!setItems) {
				return null;
			}
			message = new Message(null, s, 5, "none");
			message.jid = emailAddress.address;
			message.kind = 3;
			message.group = this.notifications.getGroup(5);
			this.insertContact(message);
			BaseScreen.setItems(this.contacts);
		}
		return message;
	}

	private void insertContact(final Message message) {
		synchronized (this.contacts) {
			this.contacts.addElement(message);
			updateSharedContact(message);
		}
	}

	private Message findContact(final EmailAddress emailAddress, final boolean b) {
		synchronized (this.contacts) {
			final Enumeration elements = this.contacts.elements();
			Message message;
			do {
				if (!elements.hasMoreElements()) {
					return null;
				}
			} while (!(message = (Message) elements.nextElement()).address.matches(emailAddress, b));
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
					final Message message;
					(message = (Message) elements.nextElement()).setAvailability(5);
					message.clearPendingStates();
				}
			}
		}
		final XmlResponse xmlResponse = new XmlResponse(this.presence,
				this.services.account.server, this.services.account.password,
				this.services.account.getResource());
		final Message selfContact;
		(selfContact = this.getSelfContact()).setAvailability(this.presence);
		BaseScreen.setItems(this.contacts);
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
		final XmlResponse xmlResponse;
		(xmlResponse = new XmlResponse(n, this.services.account.server,
				this.services.account.password, this.services.account.getResource()))
						.setTo(s);
		if (xmlElement != null) {
			xmlResponse.addChild(xmlElement);
		}
		if (this.isConnected()) {
			this.connection.send(xmlResponse);
		}
	}

	public final void sendPresenceTo(final int n, final Message message,
			final XmlElement xmlElement) {
		this.sendPresence(n, (message == null) ? null : message.getJid(), xmlElement);
	}

	public final boolean isConnected() {
		if (this.connection == null) {
			return false;
		}
		return this.connection.connected;
	}

	private Message getSelfContact() {
		return this.findContact(this.myJid.getFullAddress(), false);
	}

	public final void sendPacket(final String s, final String s2, final XmlElement xmlElement) {
		final XmlElement send = new XmlResponse(s, s2);
		if (xmlElement != null) {
			send.addChild(xmlElement);
		}
		this.connection.send(send);
	}

	public final void sendSubscriptionReply(final Message message) {
		if (message.resource == null) {
			return;
		}
		int n = 0;
		if (message.resource.startsWith("none") || message.resource.startsWith("from")) {
			n = 1;
		}
		if (message.visible) {
			n = 0;
		}
		int n2 = 0;
		if (message.resource.startsWith("none") || message.resource.startsWith("to")) {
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

	public final void sendMessage(final Message message, final String s, final String s2,
			final String s3, final String s4) {
		final boolean b = message.kind == 4;
		final StringBuffer sb = new StringBuffer(message.jid);
		final MailRequest mailRequest = new MailRequest(sb.toString(), s2, s3, b);
		mailRequest.setAttribute("id", s);
		if (b && s2 == null && s3 == null) {
			return;
		}
		if (s4 != null) {
			mailRequest.addChild(s4, "http://jabber.org/protocol/chatstates");
		}
		if (!b && s2 != null && this.settings.useCompression) {
			mailRequest.addChild("request", "urn:xmpp:receipts");
		}
		BlockDispatcher.getInstance().sendBlock(mailRequest, true);
		this.lastPresenceTime = TimeOffsets.currentTime();
	}

	private void sendReceipt(final Message message, final String s) {
		if (!this.settings.useCompression) {
			return;
		}
		if (this.presence == 16) {
			return;
		}
		final MailRequest mailRequest = new MailRequest(message.address.getFullAddress());
		mailRequest.setAttribute("id", s);
		mailRequest.addChild("received", "urn:xmpp:receipts");
		this.connection.send(mailRequest);
	}

	public final void disconnect(final String s) {
		this.presence = 5;
		new TimedAlert(UiStrings.errorPrefix, s, new AlertAction(), null);
		try {
			this.connection.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.connection = null;
		System.gc();
		this.refreshStatus(false);
		clearProgress();
	}

	public final void connect() {
		final BlockDispatcher instance;
		(instance = BlockDispatcher.getInstance()).registerListener(new IqHandler());
		instance.registerListener(new StanzaHandler());
		instance.registerListener(new TimeIqHandler());
		instance.registerListener(new PacketHandler());
		instance.registerListener(new PingHandler());
		instance.registerListener(new QueryHandler());
		instance.markReady();
		this.connection.bind();
		this.connection.connected = true;
		this.reconnectAttempts = 0;
		final RosterIq rosterIq = new RosterIq();
		this.showProgressText(UiStrings.loadingContacts, 60);
		this.connection.send(rosterIq);
	}

	public final void changeMyJid(final String s) {
		final Message selfContact;
		(selfContact = this.getSelfContact()).address = (this.myJid = new EmailAddress(s));
	}

	public final int handleStanza(final XmlElement element) {
		try {
			if (element instanceof IqRequest) {
				final String attribute = element.getAttribute("from");
				final String type = element.getType();
				final String attribute2;
				if ((attribute2 = element.getAttribute("id")) != null) {
					if (attribute2.startsWith("ping")) {
						this.connection.pingPending = false;
					}
					if (attribute2.equals("getros") && type.equals("result")) {
						this.resetRoster();
						this.handleRoster(element);
						this.notifications.reset();
						this.showProgressText(UiStrings.connectionEstablished, 100);
						this.scheduleRefresh();
						this.setStatusText(null);
						this.setStatus(this.presence);
						SplashScreen.getInstance().close();
						this.services.settings.reset();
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
				this.connection.send(new IqRequest(attribute, 2, attribute2));
				this.scheduleRefresh();
				return 1;
			} else {
				if (element instanceof MailRequest) {
					final MailRequest request;
					String from = (request = (MailRequest) element).getFrom();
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
							s = new StringBuffer().append(UiStrings.errorPrefix)
									.append(ErrorInfo.describe(request).toString()).toString();
						}
						if (type2.equals("headline")) {
							i = 11;
						}
					} catch (Exception ex) {
						type2 = "chat";
					}
					final Message orCreateContact;
					if ((orCreateContact = this.findOrCreateContact(from,
							this.settings.refreshInterval != '\0')) == null) {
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
							orCreateContact.markItemRead(element.getAttribute("id"));
						}
						if (request.findChild("active",
								"http://jabber.org/protocol/chatstates") != null) {
							orCreateContact.flagged = true;
							orCreateContact.setIconFlag(false);
						}
						if (request.findChild("paused",
								"http://jabber.org/protocol/chatstates") != null) {
							orCreateContact.flagged = true;
							orCreateContact.setIconFlag(false);
						}
						if (request.findChild("composing",
								"http://jabber.org/protocol/chatstates") != null) {
							orCreateContact.flagged = true;
							orCreateContact.setIconFlag(true);
						}
					}
					clearProgress();
					if (s == null) {
						return 0;
					}
					final Settings2 note = new Settings2(i, from, trim, s);
					if (stampMillis != 0L) {
						note.timestamp = stampMillis;
					}
					note.important = false;
					this.notifyMessage(orCreateContact, note);
					return 1;
				} else if (!(element instanceof XmlResponse)) {
					return 0;
				} else {
					if (this.presence == 5) {
						return 0;
					}
					final XmlResponse response;
					final String from3 = (response = (XmlResponse) element).getFrom();
					response.normalize();
					final int errorCode = response.errorCode;
					final Settings2 note2 = new Settings2(
							(errorCode != -1 && errorCode != -2) ? 2 : 15, from3, null,
							response.getBody());
					Message orCreateContact2;
					if (errorCode == -2) {
						if (this.settings.downloadLimit == 2) {
							return 0;
						}
						if (this.settings.downloadLimit == 3) {
							this.sendPacket(from3, "unsubscribed", null);
							return 1;
						}
						orCreateContact2 = this.findOrCreateContact(from3, true);
						this.notifyMessage(orCreateContact2, note2);
						if (this.settings.downloadLimit == 0) {
							this.sendSubscriptionReply(orCreateContact2);
							this.notifyMessage(orCreateContact2,
									new Settings2(15, from3, null, UiStrings.autoAuthorized));
						}
					} else if ((orCreateContact2 = this.findOrCreateContact(from3,
							this.settings.refreshInterval > 1)) == null) {
						return 0;
					}
					orCreateContact2.pushState(new EmailAddress(from3).path, response.getShow(),
							errorCode, response.getStatus());
					if (orCreateContact2.name == null
							&& orCreateContact2.availability <= 4) {
						final XmlElement child;
						if ((child = response.findChild("nick",
								"http://jabber.org/protocol/nick")) != null) {
							orCreateContact2.name = child.getText();
						}
					}
					BaseScreen.setItems(this.contacts);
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
			if ((emailAddress = new EmailAddress(attribute)).hasPath()
					&& !this.myJid.matches(emailAddress, true)) {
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
		final Vector contacts = this.contacts;
		final boolean emptyRoster = this.contacts.size() < 2;
		this.emptyRoster = emptyRoster;
		BaseScreen.setItems(contacts);
		synchronized (this.contacts) {
			new Runnable() {
				private final Refresher owner;

				{
					this.owner = Refresher.this;
				}

				public final void start() {
					new Thread(this).start();
				}

				public final void run() {
					try {
						this.owner.resetRoster();
						DataInputStream stream;
						int readInt = ((stream = RecordStore.openRead("roster", 0)).readInt());
						for (int index = 0; index < readInt; ++index) {
							String jid = stream.readUTF();
							String name = stream.readUTF();
							String group = stream.readUTF();
							String subscription = stream.readUTF();
							boolean ask = stream.readBoolean();
							if (name.length() == 0) {
								name = null;
							}
							if (group.length() == 0) {
								group = GroupList.defaultGroup;
							}
							this.owner.addContact(name, jid, group, subscription, ask);
						}
						stream.close();
					} catch (Exception ex) {
					}
					BaseScreen.setItems(this.owner.contacts);
					this.owner.scheduleRefresh();
				}

				public final void save() {
					final DataOutputStream dataOutputStream = RecordStore.openWrite();
					try {
						final int size = this.owner.contacts.size();
						dataOutputStream.writeInt(size);
						for (int i = 0; i < size; ++i) {
							final Message message = (Message) this.owner.contacts.elementAt(i);
							dataOutputStream.writeUTF(message.jid);
							dataOutputStream.writeUTF((message.name == null) ? "" : message.name);
							dataOutputStream.writeUTF(message.group.name);
							dataOutputStream.writeUTF(message.resource);
							dataOutputStream.writeBoolean(message.visible);
						}
						RecordStore.write(dataOutputStream, "roster", 0, true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}.save();
		}
	}

	public final void notifyMessage(final Message message, final Settings2 settings2) {
		if (message == null) {
			return;
		}
		message.addItem(settings2);
		if (!settings2.notify) {
			return;
		}
		if (this.recountUnread()) {
			this.scheduleRefresh();
		}
		if (this.settings.autoReconnect) {
			YaOnline.getInstance().hideApp(false);
		}
		if (this.settings.vibrateEnabled
				&& this.lastKeyTime + 3000L < System.currentTimeMillis()) {
			this.dropContact(message, false);
		}
		if (settings2.type != 3) {
			final Page current;
			if ((current = ScreenStack.getInstance().current()) instanceof LocationListener) {
				final LocationListener locationListener;
				if (!(locationListener = (LocationListener) current).message.jid
						.equals(message.jid)) {
					Notifier.getInstance().request(this.settings.retryDelay);
					addBusy(message.jid);
				}
			} else {
				Notifier.getInstance().request(this.settings.retryDelay);
				addBusy(message.jid);
			}
		}
		try {
			final Page find;
			if ((find = ScreenStack.getInstance().find(message)) != null) {
				((LocationListener) find).display();
			}
		} catch (Exception ex) {
		}
	}

	private void dropContact(final Message message, final boolean b) {
		final DeliveryHandler group = message.group;
		if (group.collapsible) {
			group.collapsible = false;
			this.refreshTask.request(message, b);
			return;
		}
		final int indexOf;
		if ((indexOf = this.visibleContacts.indexOf(message)) >= 0) {
			this.scrollTo(indexOf);
		}
	}

	public final void openDialog(final String s) {
		new AccountDialog(this.services.account, s, this, this.connection);
	}

	public final void onError(final Throwable t) {
		this.showProgressText(UiStrings.connectionLost, 0);
		if (t != null) {
			this.retryConnect(t);
		} else {
			this.shutdown();
		}
		clearProgress();
	}

	private void retryConnect(final Throwable exception) {
		this.shutdown();
		if (exception instanceof SecurityException) {
			showAlert(UiStrings.networkBlocked);
			return;
		}
		if (this.reconnectAttempts >= 20) {
			showAlert(UiStrings.noConnectionRetry);
			return;
		}
		++this.reconnectAttempts;
		int n = 10;
		if (this.reconnectAttempts < 5) {
			this.showProgressText(UiStrings.reconnecting, 0);
		} else {
			this.showProgressText(UiStrings.reconnectingAgain, 0);
			n = 60;
		}
		new ReconnectTimer(n);
	}

	public final void setStatusAndHide(final int status) {
		this.setStatus(status);
		this.reconnect();
	}

	public final void onResume() {
		super.onResume();
		this.clearSearch();
		if (tabFor(this.getSelected()) == null) {
			this.notifyIfIdle();
			this.scheduleRefresh();
		}
	}

	private static LocationListener tabFor(final Object o) {
		if (o instanceof Message) {
			final Page switchTo;
			if ((switchTo = ScreenStack.getInstance().switchTo(o)) != null) {
				return (LocationListener) switchTo;
			}
			return new LocationListener((Message) o);
		} else {
			return null;
		}
	}

	public final void isPendingChatOpen() {
		if (!this.isConnected()) {
			return;
		}
		final LocationListener locationListener;
		if ((locationListener = tabFor(this.getSelected())) != null) {
			final Object selected = this.getSelected();
		}
	}

	private boolean hasContact(final String s) {
		for (int n = 0; n < this.contacts.size(); ++n) {
			if (((Message) this.contacts.elementAt(n)).matches(s)) {
				return true;
			}
		}
		return false;
	}

	public final String getTitleText() {
		if (this.emptyRoster) {
			return UiStrings.noContacts;
		}
		if (this.presence != 5) {
			return UiStrings.allContactsDisabled;
		}
		return UiStrings.notConnected;
	}

	public final void keyTyped(final int n) {
		this.lastKeyTime = System.currentTimeMillis();
		if (n >= 48 && n <= 57) {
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
		if (this.searchText != null && n == super.keyBack) {
			synchronized (this.contacts) {
				final int length = this.searchText.length();
				this.searchText = ((length - 1 == 0) ? null
						: this.searchText.substring(0, length - 1));
			}
			this.lastSelected = null;
			this.scheduleRefresh();
			return;
		}
		super.keyTyped(n);
	}

	public final void keyPressed(final int lastKeyCode) {
		super.keyPressed(lastKeyCode);
		if (super.lastKeyCode == lastKeyCode) {
			return;
		}
		super.lastKeyCode = lastKeyCode;
		if (lastKeyCode == this.settings.offlinesKey) {
			this.settings.notifyEnabled = !this.settings.notifyEnabled;
			this.scheduleRefresh();
		}
		if (lastKeyCode == 51) {
			new DebugScreen();
		}
		if (lastKeyCode == this.settings.hideKey && this.settings.legacyDevice) {
			YaOnline.getInstance().hideApp(true);
		}
	}

	public final void handleKey(final int n) {
		if (n == 48 || n == super.keyAction) {
			if (this.unreadCount == 0) {
				return;
			}
			final Object selected = this.getSelected();
			Message message = null;
			if (selected instanceof Message) {
				message = (Message) selected;
			} else {
				message = (Message) this.contacts.firstElement();
			}
			// Walk the contacts cyclically, starting after the current one, to the next unread contact
			Enumeration elements = this.contacts.elements();
			int i = 0;
			while (i < 2) {
				if (!elements.hasMoreElements()) {
					elements = this.contacts.elements();
				}
				final Message message2 = (Message) elements.nextElement();
				if (i == 1 && message2.getUnreadCount() > 0) {
					this.dropContact(message2, true);
					this.repaintList();
					break;
				}
				if (message2 == message) {
					++i;
				}
			}
		}
		if (n == 51) {
			this.moveSelection(-1);
			this.repaintList();
		}
		if (n == 57) {
			this.moveSelection(1);
			this.repaintList();
		}
		if (n == super.keyBack) {
			try {
				new ContactMenu(this.getSelected()).open();
			} catch (Exception ex) {
			}
		}
	}

	public final void shutdown() {
		this.notifications.clear();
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
		this.services.display.commandAction(command, displayable);
		if (command == this.openCommand) {
			this.keyTyped(super.keyBack);
			return;
		}
		if (!this.isConnected()) {
			return;
		}
		if (command == this.replyCommand) {
			try {
				new ContactMenu(this, this.getSelected(), 5);
			} catch (Exception ex) {
			}
		}
		if (command == this.closeCommand) {
			try {
				new ContactMenu(this, this.getSelected(), 4);
			} catch (Exception ex2) {
			}
		}
	}

	public final void openContactInfo() {
		final Object selected = this.getSelected();
		Message message = null;
		if (selected instanceof Message) {
			message = (Message) selected;
			if (message.getGroupRank() != 5 && message.getGroupRank() != 8) {
				message = null;
			}
		}
		new ContactInfoScreen(message, 0);
	}

	public final void onFocus() {
		super.onFocus();
		this.recountUnread();
	}

	public final void onBlur() {
		super.onBlur();
	}

	private void moveSelection(final int n) {
		synchronized (this.visibleContacts) {
			final int size = this.visibleContacts.size();
			int selectedIndex = super.selectedIndex;
			int i = size;
			try {
				while (i > 0) {
					if ((selectedIndex += n) < 0) {
						selectedIndex = size - 1;
					} else if (selectedIndex >= size) {
						selectedIndex = 0;
					}
					if (this.visibleContacts.elementAt(selectedIndex) instanceof DeliveryHandler) {
						break;
					}
					--i;
				}
				this.scrollTo(selectedIndex);
			} catch (Exception ex) {
			}
		}
	}

	public final void removeContact(final Message message) {
		final Enumeration elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final Message message2;
			if (!message.address.matches((message2 = (Message) elements.nextElement()).address,
					false)) {
				continue;
			}
			message2.setAvailability(18);
			message2.offlineAvailability = 18;
		}
		if (message.getGroupRank() == 5) {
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
			this.connection.send(new XmlResponse(s, "subscribe"));
		}
	}

	public final void openChatById(final String s) {
		this.showProgressText(s, 42);
	}

	public final void update() {
		Navigator.getInstance().setScreen(this);
	}

	public final void onHide() {
		ScreenStack.getInstance().previous();
		this.clearSearch();
	}

	public final void onShowAgain() {
		ScreenStack.getInstance().next();
		this.clearSearch();
	}

	public final ListItem getPrimary() {
		if (hasBusy()) {
			if (super.mode == 0) {
				this.getTabs().setElementAt(new Integer(32), 0);
			} else {
				this.getTabs().setElementAt(new Integer(33), 0);
			}
		} else {
			this.getTabs().setElementAt(new Integer(2), 0);
		}
		return super.tabs;
	}

	public final ListItem getSecondary() {
		final MenuModel tabsModel;
		(tabsModel = new MenuModel(TabIcons.getInstance())).setMode(2);
		tabsModel.addElement(new StringBuffer().append(" ").append(UiStrings.contacts)
				.toString());
		return tabsModel;
	}

	private static void updateSharedContact(final Message message) {
		final Vector screens = ScreenStack.getInstance().screens;
		for (int i = 2; i < screens.size(); ++i) {
			final LocationListener locationListener;
			final Message message2 = (locationListener = (LocationListener) screens.elementAt(i)).message;
			if (message.address.matches(locationListener.message.address, false)) {
				locationListener.attach(message);
				message.items = message2.items;
				message.lastIndex = message2.lastIndex;
				message.maxPriority = message2.maxPriority;
				break;
			}
		}
	}

	public final void reconnect() {
		this.connecting = false;
		if (this.connection != null) {
			return;
		}
		clearProgress();
		this.connection = this.services.account.openConnection();
		new Thread(this).start();
	}

	private void clearSearch() {
		if (this.searchText == null) {
			return;
		}
		this.searchText = null;
		this.scheduleRefresh();
	}

	private static void addBusy(final String s) {
		hasUnread = true;
		Refresher.busyIds.put(s, s);
	}

	public static void removeBusy(final String s) {
		busyIds.remove(s);
		hasBusy();
	}

	private static boolean hasBusy() {
		return !busyIds.isEmpty();
	}

	public static boolean isBusy(final String s) {
		return busyIds.get(s) != null;
	}

	public static Enumeration getBusyEnumeration() {
		return busyIds.elements();
	}

	static {
		Refresher.busyIds = new Hashtable();
	}
}
