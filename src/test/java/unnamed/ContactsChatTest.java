/*
 * Drives the MIDlet through its own screens against a local XMPP server, with XmppPeer as the
 * other side. logIn starts the server, registers four fresh users, writes two rosters straight to
 * the server's files, brings the other party online, boots the MIDlet and logs in through
 * WelcomeForm and LoginForm. All tests share that one session, the static list screen and the
 * peer. Helpers find roster entries among the list's items, fire commands by reflection on
 * MenuCanvas fields and Displayable methods, and move the cursor with key presses. Checks poll
 * through MidletRunner.waitFor because the program reacts on its own threads.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Contact list, chat, status, managing contacts and contact info through the MIDlet's own screens
 * against prosody (stubs/prosody/start.sh), the other party being XmppPeer: the program logs in as
 * t1me..., beside t1you... (online), t1off... (offline) and t1new... (added and deleted).
 */
public class ContactsChatTest {
    // fresh users each run: prosody keeps rosters it has read, and other tests' users stay apart
    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36);
    /**
     * RUN is the clock in milliseconds modulo 100000000, written in base 36, so it has at most six
     * characters (36^6 is above 100000000), which keeps each user name short.
     */
    private static final String ME = "t1me" + RUN, YOU = "t1you" + RUN, OFF = "t1off" + RUN, NEW = "t1new" + RUN;
    /**
     * The server's per-user roster files live here, one "<user>.dat" each; roster() writes them
     * before anyone logs in so the server reads them on first use.
     */
    private static final String ROSTERS = "/tmp/prosody-test/data/ya%2eru/roster/";
    private static MainForm list;
    /**
     * mail stays null when the component cannot connect, which logOut allows for.
     */
    private static XmppPeer you, mail;

    @BeforeClass
    public static void logIn() throws Exception {
        // The start script must exit with 0 or every test fails at once.
        assertEquals(0, new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start().waitFor());
        for (String u : new String[] {ME, YOU, OFF, NEW}) {
            // Each user gets the password "secret", which the login below types in.
            assertEquals(0, new ProcessBuilder("prosodyctl", "--config", "/tmp/prosody-test/prosody.cfg.lua",
                    "register", u, "ya.ru", "secret").start().waitFor());
        }
        // ME sees YOU and OFF, YOU sees ME, all with mutual subscription in group Friends; OFF
        // never connects, so it stays offline, and NEW is in no roster until addAndDeleteContact
        // adds it.
        roster(ME, YOU, OFF);
        roster(YOU, ME);
        try {
            // The XmppPeer helper signals a failed component connection with an AssertionError, so
            // it is caught here and the tests go on without the mail service.
            mail = XmppPeer.component("mail.ya.ru"); // a silent mail service: the mail list shows no error
        } catch (AssertionError e) {
            // another client holds the component's place (tests run side by side)
        }
        you = new XmppPeer(YOU);
        // Initial presence makes YOU show as online to ME once ME logs in.
        you.send("<presence/>");

        MidletRunner.boot("midlet.YaOnline");
        MidletRunner.waitForScreen(WelcomeForm.class);
        WelcomeForm welcome = (WelcomeForm) GameCanvas.getScreen();
        // OK on the welcome screen opens the login form, as WelcomeForm.commandAction does for its
        // ok command.
        welcome.commandAction(welcome.okCommand, null);
        MidletRunner.waitForScreen(LoginForm.class);
        LoginForm login = (LoginForm) GameCanvas.getScreen();
        ((LabeledTextField) login.items.elementAt(0)).setText(ME);
        ((LabeledTextField) login.items.elementAt(1)).setText("secret");
        // The first two login items are the login and password fields, filled just before OK
        // submits them.
        login.commandAction(login.okCommand, null);
        list = MainForm.getInstance();
        // The list is shown explicitly so key presses and choose() act on it.
        ScreenRing.getInstance().showScreen(list);
        waitFor("the other party online in the list", new MidletRunner.Condition() {
            public boolean holds() {
                BaseEntry e = entry(jid(YOU));
                // A current item is also required, since select() moves a cursor that must already
                // exist; status below 5 is what these tests take as online.
                return e != null && e.status < 5 && list.getCurrentItem() != null;
            }
        });
    }

    @AfterClass
    public static void logOut() throws Exception {
        // Peers close before the list shuts the program down.
        you.close();
        if (mail != null) mail.close();
        list.shutdown();
    }

    private static String jid(String user) {
        return user + "@ya.ru";
    }

    private static void roster(String user, String... contacts) throws Exception {
        // Writes a Lua table: the [false] key holds the roster version, then one entry per contact
        // with subscription "both" in group Friends; roster(YOU, ME) gives the version line and
        // one entry for ME.
        StringBuilder s = new StringBuilder("return {\n[false] = { [\"version\"] = 1; };\n");
        for (String c : contacts) {
            s.append("[\"").append(jid(c)).append("\"] = { [\"subscription\"] = \"both\"; [\"groups\"] = { [\"Friends\"] = true; }; };\n");
        }
        // FileWriter replaces any earlier file for this user.
        FileWriter w = new FileWriter(ROSTERS + user + ".dat");
        w.write(s.append("};\n").toString());
        w.close();
    }

    private static void waitFor(String what, MidletRunner.Condition c) {
        MidletRunner.waitFor(what, c);
    }

    /** The roster entry shown in the contact list, or null. */
    static BaseEntry entry(String jid) {
        // Before groups exist the list has no entries, so the search yields null.
        Vector v = list.groups == null ? null : MainForm.getItems(list);
        for (int i = 0; v != null && i < v.size(); i++) {
            if (v.elementAt(i) instanceof BaseEntry && jid.equals(((BaseEntry) v.elementAt(i)).jid)) {
                return (BaseEntry) v.elementAt(i);
            }
        }
        return null;
    }

    /**
     * The field is looked up on the given class, so private fields MenuCanvas declares can be read
     * from an instance of any of its subclasses.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // Unlike field(), this looks the name up on the object's own runtime class only.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Chooses the command with this label from the screen's open pop-up or its soft-key menus. */
    static void choose(MenuCanvas menu, String label) throws Exception {
        // An open pop-up is searched first, so its commands win over same-named soft-key commands.
        CommandList sub = (CommandList) field(menu, MenuCanvas.class, "subMenu");
        if (sub != null) {
            for (int i = 0; i < sub.commands.size(); i++) {
                Command c = (Command) sub.commands.elementAt(i);
                if (c.getLabel().equals(label)) {
                    // as the menu does on FIRE: it closes, then reports the choice
                    CommandHandler handler = (CommandHandler) field(menu, MenuCanvas.class, "menuHandler");
                    set(menu, "state", 0);
                    set(menu, "subMenu", null);
                    // The menu is closed before the handler runs, so a handler that opens another
                    // menu is not undone afterwards.
                    handler.onCommand(c);
                    return;
                }
            }
        }
        // With no pop-up match, the left then the right soft-key menu is searched and the command
        // goes to the screen's listener with no Displayable.
        for (String side : new String[] {"leftMenu", "rightMenu"}) {
            Vector v = ((CommandList) field(menu, MenuCanvas.class, side)).commands;
            for (int i = 0; i < v.size(); i++) {
                Command c = (Command) v.elementAt(i);
                if (c.getLabel().equals(label)) {
                    set(menu, "state", 0);
                    ((CommandListener) field(menu, MenuCanvas.class, "listener")).commandAction(c, null);
                    return;
                }
            }
        }
        // Reached only when no menu holds the label.
        fail("no command " + label);
    }

    static TextBox textBox() {
        waitFor("text box", new MidletRunner.Condition() {
            public boolean holds() {
                // Compose and mood boxes are native TextBoxes, shown apart from the canvas
                // screens.
                return GameCanvas.getDisplay().getCurrent() instanceof TextBox;
            }
        });
        return (TextBox) GameCanvas.getDisplay().getCurrent();
    }

    /** Chooses the command of the current native screen (a TextBox) with this label. */
    static void chooseNative(String label) throws Exception {
        Displayable d = GameCanvas.getDisplay().getCurrent();
        // getCommands and getCommandListener are taken from Displayable with setAccessible, so
        // they work whatever their visibility.
        Vector v = (Vector) invoke(d, "getCommands");
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) invoke(d, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        fail("no command " + label);
    }

    private static Object invoke(Object o, String method) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** Moves the list's cursor to the entry with the down key. */
    private static BaseEntry select(String jid) {
        BaseEntry e = entry(jid);
        // At most 20 presses of -2, the down key; assertSame then fails if the entry was never
        // reached or is null.
        for (int i = 0; i < 20 && list.getCurrentItem() != e; i++) {
            MidletRunner.press(-2);
        }
        assertSame(e, list.getCurrentItem());
        return e;
    }

    @Test
    public void chatEachWayWithReceiptsAndTyping() throws Exception {
        // the other side writes (it knows chat states): the list marks the contact unread
        final BaseEntry peer = select(jid(YOU));
        // The message has id m2, a chat-state element and a receipt request, so it exercises
        // unread marking, chat states and receipts at once.
        you.send("<message to='" + jid(ME) + "' id='m2' type='chat'><body>hi me</body><active xmlns='http://jabber.org/protocol/chatstates'/><request xmlns='urn:xmpp:receipts'/></message>");
        waitFor("unread marker", new MidletRunner.Condition() {
            public boolean holds() {
                // Both the entry's count and the list's total must reach 1.
                return peer.getUnreadCount() == 1 && list.unreadCount == 1;
            }
        });
        // the chat opens with the message, which is then read
        MidletRunner.press(ItemListScreen.fireKeyCode);
        MidletRunner.waitForScreen(ChatScreen.class);
        final ChatScreen chat = (ChatScreen) GameCanvas.getScreen();
        assertSame(peer, chat.chat);
        waitFor("message shown and read", new MidletRunner.Condition() {
            public boolean holds() {
                // Opening the chat shows the message as its first line and clears the entry's
                // unread count.
                return chat.getMessage(0).getPlainText().indexOf("hi me") >= 0 && peer.getUnreadCount() == 0;
            }
        });
        // the title strip (white) shows the contact's name
        waitFor("name in the title strip", new MidletRunner.Condition() {
            public boolean holds() {
                // Reads a strip of the frame starting 3 pixels below the tab bar, as tall as the
                // chat entry; any pixel not pure white means the name was drawn.
                int w = MidletRunner.frame.getWidth(), h = chat.chat.getHeight();
                int[] strip = new int[w * h];
                MidletRunner.frame.getRGB(strip, 0, w, 0, TabBar.getInstance().getPanelHeight() + 3, w, h);
                for (int i = 0; i < strip.length; i++) {
                    if ((strip[i] & 0xffffff) != 0xffffff) return true;
                }
                return false;
            }
        });
        // receipts as XEP-0184 1.0 has them: the receipt carries the message's id
        you.await("<message[^>]* id=.m2.[^>]*><received xmlns=.urn:xmpp:receipts.");
        // reply, from the menu: the compose box starts with the sender; closed unsent
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT);
        choose(chat.commands, ResourceStrings.reply);
        assertTrue(textBox().getString(), textBox().getString().startsWith(jid(YOU)));
        chooseNative(ResourceStrings.cancel);
        waitFor("compose box closed", new MidletRunner.Condition() {
            public boolean holds() {
                return !(GameCanvas.getDisplay().getCurrent() instanceof TextBox);
            }
        });
        // a digit opens the compose box: the other side sees the typing notice; the reply gets a receipt
        MidletRunner.press(Canvas.KEY_NUM2);
        TextBox box = textBox();
        you.await("<composing xmlns=.http://jabber.org/protocol/chatstates.");
        box.setString("hello you");
        // a smiley from the picker goes in after the text
        chooseNative(ResourceStrings.smileys);
        MidletRunner.waitForScreen(IconGrid.class);
        MidletRunner.press(ItemListScreen.fireKeyCode);
        String text = textBox().getString();
        // "hello you" is 9 characters; with the space 10, so a trimmed length above 10 proves at
        // least one smiley character was appended.
        assertTrue(text, text.startsWith("hello you ") && text.trim().length() > 10);
        chooseNative(ResourceStrings.send);
        // The tempered dots keep the match inside one message stanza, so the body and the receipt
        // request found belong to the same message.
        String sent = you.await("<message[^>]*>((?!</message>).)*<body>" + Pattern.quote(text) + "</body>((?!</message>).)*</message>");
        assertTrue(sent, sent.contains("urn:xmpp:receipts"));
        // Pulls the id attribute out of the sent stanza; (?s) lets the trailing .* cross line
        // breaks.
        String id = sent.replaceAll("(?s)^<message[^>]* id=.([^'\"]*).*$", "$1");
        you.send("<message to='" + jid(ME) + "' id='" + id + "' type='chat'><received xmlns='urn:xmpp:receipts'/></message>");
        // The message just sent is the entry's last one.
        final Message mine = (Message) peer.messages.lastElement();
        waitFor("delivery receipt", new MidletRunner.Condition() {
            public boolean holds() {
                // hasAttachment going true is what the test takes as the receipt being applied to
                // the message.
                return mine.hasAttachment;
            }
        });

        // clear history, confirmed
        choose(chat.commands, ResourceStrings.clearHistory);
        // Clearing history opens a confirmation dialog; Yes on its button bar empties the chat at
        // once.
        choose(((DialogScreen) GameCanvas.getScreen()).buttonBar, ResourceStrings.yes);
        assertEquals(0, chat.getMessageCount());
        // The Contacts command leaves the chat but keeps it in the screen ring.
        choose(chat.commands, ResourceStrings.contactsTitle);
        MidletRunner.waitForScreen(MainForm.class);

        // a message while the chat is open in the ring but not on screen stays unread until it is shown
        you.send("<message to='" + jid(ME) + "' type='chat'><body>still there?</body></message>");
        waitFor("unread while the chat is not shown", new MidletRunner.Condition() {
            public boolean holds() {
                // The incoming message lands in the hidden chat but counts as unread on the entry
                // and the list.
                return chat.getMessageCount() == 1 && peer.getUnreadCount() == 1 && list.unreadCount == 1;
            }
        });
        // Showing the chat marks it read.
        ScreenRing.getInstance().showScreen(chat);
        waitFor("read once shown", new MidletRunner.Condition() {
            public boolean holds() {
                return peer.getUnreadCount() == 0;
            }
        });
        // Returns to the list so later tests act on it.
        ScreenRing.getInstance().showScreen(list);
    }

    @Test
    public void statusAndMoodSeenAndContactInfoShown() throws Exception {
        // YOU stores its own vCard, which ME fetches later for the info screen; the reply with id
        // v1 confirms it was stored.
        you.send("<iq type='set' id='v1'><vCard xmlns='vcard-temp'><FN>You Person</FN>"
                + "<EMAIL><USERID>you@example.org</USERID></EMAIL></vCard></iq>");
        you.await("id=.v1.");
        // Status opens a submenu from which the away item is chosen; the presence ME sends to YOU
        // must then carry show=away.
        choose(list.commands, ResourceStrings.status);
        choose(list.commands, ResourceStrings.getStatusText("away"));
        you.await("<presence[^>]*from=." + jid(ME) + "[^>]*>((?!</presence>).)*<show>away</show>");

        choose(list.commands, ResourceStrings.additional);
        // The mood goes out as the presence status text.
        choose(list.commands, ResourceStrings.changeMood);
        textBox().setString("sunny");
        chooseNative(ResourceStrings.ok);
        you.await("<presence[^>]*from=." + jid(ME) + "[^>]*>((?!</presence>).)*<status>sunny</status>");

        select(jid(YOU));
        // The contact submenu holds Info, which opens VCardForm and requests YOU's vCard.
        choose(list.commands, ResourceStrings.contactLabel);
        choose(list.commands, ResourceStrings.info);
        MidletRunner.waitForScreen(VCardForm.class);
        final VCardForm card = (VCardForm) GameCanvas.getScreen();
        waitFor("vCard shown", new MidletRunner.Condition() {
            public boolean holds() {
                String shown = "";
                // Joins the bodies of the text items in order, so the check demands exactly the
                // full name then the e-mail and nothing else.
                for (int i = 0; i < card.items.size(); i++) {
                    if (card.items.elementAt(i) instanceof TextItem) {
                        shown += ((TextItem) card.items.elementAt(i)).body + ";";
                    }
                }
                return shown.equals("You Person;you@example.org;");
            }
        });
        // Back returns to the list.
        card.commandAction(card.backCommand, null);
        MidletRunner.waitForScreen(MainForm.class);
    }

    @Test
    public void addAndDeleteContact() throws Exception {
        // a roster push from another party's address (a service, no resource) changes nothing
        XmppPeer other = XmppPeer.component("lastmail.ya.ru");
        // The push comes from a service address with no resource and is addressed to ME's full
        // JID; the program must ignore it.
        other.send("<iq type='set' id='f1' from='news@lastmail.ya.ru' to='" + AppState.account.getFullJid() + "'>"
                + "<query xmlns='jabber:iq:roster'><item jid='" + jid(YOU) + "' name='Other name' subscription='both'/></query></iq>");
        // Awaiting the reply to f1 ensures the push was handled before the name is checked.
        other.await("id=.f1.");
        other.close();
        assertFalse("Other name".equals(entry(jid(YOU)).name));

        choose(list.commands, ResourceStrings.additional);
        choose(list.commands, ResourceStrings.newContact);
        MidletRunner.waitForScreen(SendMailForm.class);
        SendMailForm form = (SendMailForm) GameCanvas.getScreen();
        // an empty address is refused
        form.commandAction(form.okCommand, null);
        choose(((DialogScreen) GameCanvas.getScreen()).buttonBar, ResourceStrings.close);
        assertSame(form, GameCanvas.getScreen());
        ((LabeledTextField) form.items.elementAt(0)).onTextChanged(jid(NEW));
        ((LabeledTextField) form.items.elementAt(1)).onTextChanged("Newbie");
        // The first field is the address and the second the name.
        choose(form.commands, ResourceStrings.ok);
        MidletRunner.waitForScreen(MainForm.class);
        waitFor("roster push adds the contact", new MidletRunner.Condition() {
            public boolean holds() {
                BaseEntry e = entry(jid(NEW));
                // The server's roster push adds NEW with the chosen name and a pending
                // subscription request.
                return e != null && "Newbie".equals(e.name) && e.askPending;
            }
        });

        // the other side gets the request and grants it
        XmppPeer added = new XmppPeer(NEW);
        added.send("<presence/>");
        // NEW receives the subscribe request only once online.
        added.await("<presence[^>]*type=['\"]subscribe['\"]");
        added.send("<presence to='" + jid(ME) + "' type='subscribed'/>");
        waitFor("subscription granted", new MidletRunner.Condition() {
            public boolean holds() {
                BaseEntry e = entry(jid(NEW));
                // After subscribed, ME's subscription to NEW is "to" and NEW shows as online.
                return e != null && "to".equals(e.subscription) && e.status < 5;
            }
        });
        // and asks in turn: the request waits for the user (policy "ask"), who authorizes it
        added.send("<presence to='" + jid(ME) + "' type='subscribe'/>");
        waitFor("request shown with its notice", new MidletRunner.Condition() {
            public boolean holds() {
                BaseEntry e = entry(jid(NEW));
                // The request waits as pending with the request notice as the entry's last
                // message.
                return e.pending && ((Message) e.messages.lastElement()).body.equals(ResourceStrings.contactRequestedAuth);
            }
        });
        select(jid(NEW));
        choose(list.commands, ResourceStrings.contactLabel);
        // Authorize answers with a subscribed presence to NEW.
        choose(list.commands, ResourceStrings.authorizeCommand);
        added.await("<presence[^>]*type=['\"]subscribed['\"]");
        added.close();

        // rename: the roster push brings the new name
        select(jid(NEW));
        choose(list.commands, ResourceStrings.contactLabel);
        choose(list.commands, ResourceStrings.rename);
        MidletRunner.waitForScreen(SendMailForm.class);
        form = (SendMailForm) GameCanvas.getScreen();
        ((LabeledTextField) form.items.elementAt(0)).onTextChanged("Renamed");
        choose(form.commands, ResourceStrings.refresh);
        waitFor("roster push renames the contact", new MidletRunner.Condition() {
            public boolean holds() {
                return "Renamed".equals(entry(jid(NEW)).name);
            }
        });

        // delete, confirmed: the roster push removes it
        select(jid(NEW));
        choose(list.commands, ResourceStrings.contactLabel);
        // Delete asks for confirmation; after Yes the server's push removes the entry.
        choose(list.commands, ResourceStrings.delete);
        choose(((DialogScreen) GameCanvas.getScreen()).buttonBar, ResourceStrings.yes);
        waitFor("roster push removes the contact", new MidletRunner.Condition() {
            public boolean holds() {
                return entry(jid(NEW)) == null;
            }
        });
    }

    @Test
    public void offlineContactsHiddenAndShown() throws Exception {
        // Friends holds YOU and OFF from the roster file, one of them online, so the group label
        // reads (1/2).
        final GroupItem friends = entry(jid(OFF)).group;
        assertTrue(friends.toString(), friends.toString().indexOf("(1/2)") > 0);
        // The offline key toggles hiding offline contacts; the second press restores them.
        MidletRunner.press(AppSettings.getInstance().offlinesKey);
        waitFor("offline contact hidden", new MidletRunner.Condition() {
            public boolean holds() {
                return entry(jid(OFF)) == null && entry(jid(YOU)) != null;
            }
        });
        MidletRunner.press(AppSettings.getInstance().offlinesKey);
        waitFor("offline contact shown", new MidletRunner.Condition() {
            public boolean holds() {
                return entry(jid(OFF)) != null;
            }
        });
    }
}
