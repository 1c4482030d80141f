/*
 * Builds and handles the context menu for a roster entry or a group. The three-argument
 * constructor collects commands that fit the entry's subscription, pending flag, type and state,
 * and shows them as a popup with this object as the handler. onCommand then dispatches the chosen
 * command to the main form, to a new form, or to a presence or subscription send. Most branches
 * record a usage event first. Deleting goes through confirmDelete, which opens a confirmation
 * form; onConfirmed performs the removal.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ContactMenu implements CommandHandler, Updatable {
    private Command chatCommand = new Command(ResourceStrings.startChat, Command.SCREEN, 103);
    private Command sendCommand = new Command(ResourceStrings.connect, Command.SCREEN, 104);
    private Command requestCommand = new Command(ResourceStrings.disconnect, Command.SCREEN, 105);
    private Command mailCommand = new Command(ResourceStrings.sendMail, Command.SCREEN, 106);
    private Command vcardCommand = new Command(ResourceStrings.info, Command.SCREEN, 107);
    private Command renameCommand = new Command(ResourceStrings.rename, Command.SCREEN, 108);
    private Command groupCommand = new Command(ResourceStrings.moveToGroup, Command.SCREEN, 109);
    private Command deleteCommand = new Command(ResourceStrings.delete, Command.SCREEN, 111);
    private Command cleanupCommand = new Command(ResourceStrings.resetResults, Command.SCREEN, 112);
    private Command subscribeCommand = new Command(ResourceStrings.requestAuth, Command.SCREEN, 101);
    private Command subscribedCommand = new Command(ResourceStrings.authorizeCommand, Command.SCREEN, 102);
    private Command unsubscribeCommand = new Command(ResourceStrings.cancelAuth, Command.SCREEN, 110);
    private Object contact;
    private MainForm mainForm = MainForm.getInstance();

    /**
     * When the main form is not connected this returns before storing contact, leaving the field
     * null; the menu-building constructor still works from its parameter.
     */
    public ContactMenu(Object contact) {
        if (!mainForm.isConnected()) {
            return;
        }
        this.contact = contact;
        if (contact == null) {
            return;
        }
    }

    /**
     * contact must be a BaseEntry or a GroupItem, because anything else is cast to GroupItem.
     */
    public ContactMenu(ItemListScreen screen, Object contact, int position) {
        this(contact);
        boolean isContact = contact instanceof BaseEntry;
        Vector menuItems = new Vector();

        if (isContact) {
            BaseEntry entry;
            // "from" offers both requesting and cancelling authorization; "none" offers requesting
            // only when no request is pending.
            if ((entry = (BaseEntry) contact).subscription.equals("from")) {
                menuItems.addElement(subscribeCommand);
                menuItems.addElement(unsubscribeCommand);
            }

            if (entry.subscription.equals("none") && !entry.pending) {
                menuItems.addElement(subscribeCommand);
            }
            // Starting a chat is offered only when the menu opens from the main form.
            if (screen instanceof MainForm) {
                menuItems.addElement(chatCommand);
            }
            if (entry.getType() == 6) {
                menuItems.addElement(sendCommand);
                menuItems.addElement(requestCommand);
            }

            menuItems.addElement(mailCommand);
            menuItems.addElement(vcardCommand);
            // Types 1 and 8, and entries whose state is 4 or more, get no editing, authorization
            // or delete commands; type 6 also skips rename and group moves.
            if (entry.getType() != 1 && entry.getType() != 8 && entry.state < 4) {
                if (entry.getType() != 6) {
                    menuItems.addElement(renameCommand);
                    menuItems.addElement(groupCommand);
                }
                if (entry.subscription.equals("to")) {
                    menuItems.addElement(subscribedCommand);
                }

                if (entry.pending) {
                    menuItems.addElement(subscribedCommand);
                }

                if (entry.subscription.equals("both")) {
                    menuItems.addElement(unsubscribeCommand);
                }

                menuItems.addElement(deleteCommand);
            }

            // An entry in state 4 shows no popup even though mail and info were collected.
            if (entry.state == 4) {
                return;
            }
        } else if (((GroupItem) contact).type == 8) {
            menuItems.addElement(cleanupCommand);
        }
        // An empty list shows nothing; this is the case for any group whose type is not 8.
        if (menuItems.size() > 0) {
            screen.showPopup(menuItems, 0, -1, -1, this, position, 32);
        }
    }

    /**
     * The local contact shadows the field and stays null for groups, so every branch except
     * cleanup assumes an entry.
     */
    public final void onCommand(Command cmd) {
        boolean isEntry = contact instanceof BaseEntry;
        BaseEntry contact = null;
        if (isEntry) {
            contact = (BaseEntry) this.contact;
        }

        if (cmd == vcardCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_VCARD");
            new VCardForm(contact);
        } else if (cmd == chatCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_OPEN_CHAT");
            mainForm.openChat();
        } else if (cmd == renameCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_CONTACT_RENAME");
            // Rename and group move open the same form class, with mode 1 and mode 2.
            new SendMailForm(contact, 1);
        } else if (cmd == groupCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_CONTACT_GROUP");
            new SendMailForm(contact, 2);
        } else if (cmd == deleteCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_CONTACT_DELETE");
            confirmDelete();
        } else if (cmd == mailCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_CONTACT_SEND_MAIL");
            MessageView.composeTo(contact.jid);
        } else if (cmd == sendCommand || cmd == requestCommand) {
            // Both presence commands address the entry's jid: requestCommand sends a stanza built
            // from 5 and -1, sendCommand one carrying the main form's current presence.
            PresenceStanza presence;
            if (cmd == requestCommand) {
                presence = new PresenceStanza(5, -1, "", null);
            } else {
                presence = new PresenceStanza(mainForm.presence, 0, "", null);
            }
            presence.setAttribute("to", contact.jid);
            mainForm.connection.send(presence);
        } else if (cmd == cleanupCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_CLEANUP");
            mainForm.cleanup();
        } else if (cmd == subscribeCommand || cmd == subscribedCommand || cmd == unsubscribeCommand) {
            String subType = null;
            if (cmd == subscribeCommand) {
                AppUsageStats.getInstance().recordEvent(4, "SUB_SUBSCR_0");
                subType = "subscribe";
            } else if (cmd == subscribedCommand) {
                AppUsageStats.getInstance().recordEvent(4, "SUB_SUBSCR_1");
                subType = "subscribed";
            } else if (cmd == unsubscribeCommand) {
                AppUsageStats.getInstance().recordEvent(4, "SUB_SUBSCR_2");
                subType = "unsubscribed";
            }
            if (subType != null) {
                mainForm.sendSubscription(contact.jid, subType);
            }
        }
    }

    /**
     * Assumes the contact is a BaseEntry. It removes the confirmed entry from the roster, selects
     * it in the main form and then shows that form.
     */
    public final void onConfirmed() {
        mainForm.removeContact((BaseEntry) contact);
        mainForm.setContact((BaseEntry) contact);
        GameCanvas.getInstance().setScreen(mainForm);
    }

    /**
     * The prompt names the entry as "N <J>" for name N and jid J, or as just J when there is no
     * name; the CommandForm receives this object as its handler.
     */
    public final void confirmDelete() {
        BaseEntry contact;
        String name = (contact = (BaseEntry) this.contact).name;
        if (name == null) {
            name = contact.jid;
        } else {
            name = new StringBuffer().append(name).append(" <").append(contact.jid).append(">").toString();
        }

        new CommandForm(null, new StringBuffer().append(ResourceStrings.deleteContact).append(" ").append(name).append("?").toString(), null, this);
    }
}
