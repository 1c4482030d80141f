/*
 * Keeps the contact groups, each tagged with a numeric type, in a vector that VectorSorter
 * re-sorts after every add. A pass starts with reset, which zeroes each group's counters and
 * empties its results; collectGroup is then called per group index to build the display list and
 * sum the totals. Each group's compact flag is saved to and restored from the "groupstates" record
 * as title and flag pairs, matched back by title.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class GroupList {
	private java.util.Vector /* of group */ groups = new java.util.Vector();

	public final static String defaultGroup = ResourceStrings.mainGroup;
	private int totalCount;
	private int totalOnline;

	public GroupList() {
		addGroup(ResourceStrings.services, 6);
		addGroup(ResourceStrings.ownContacts, 1);
		addGroup(ResourceStrings.searchResults, 8);
		addGroup(ResourceStrings.notInList, 5);
		addGroup(defaultGroup, 2);
		// The last two groups share type 3 and start compact, so collectGroup shows only their
		// header unless a filter is given.
		addGroup(ResourceStrings.contactsFromMail, 3).compact = true;
		addGroup(ResourceStrings.friendsFromYaru, 3).compact = true;
	}

	// Resets the membership counts and results of all groups.
	public final void reset() {
		GroupItem node;

		Enumeration enum_var = groups.elements();

		while (enum_var.hasMoreElements()) {
			node = (GroupItem)enum_var.nextElement();

			node.totalSize = 0;
			node.addCount = 0;
			node.onlineCount = 0;
			node.results = new java.util.Vector();
		}

		totalOnline = 0;
		totalCount = 0;
	}

	// Appends the selected group and, unless it is compact and no filter is
	// given, its results to the list, and updates the totals.
	public final void collectGroup(java.util.Vector list, int selGroup,
			String filter) {
		GroupItem node;

		// selGroup indexes the sorted vector, not insertion order; an out-of-range index throws.
		if (!(node = (GroupItem)groups.elementAt(selGroup)).enabled) {
			return;
		}

		// Add the group title only if there are results inside the group.
		if (node.results.size() > 0) {
			list.addElement(node);
			if (!node.compact || filter != null) {
				Enumeration _enum = node.results.elements();
				while (_enum.hasMoreElements()) {
					list.addElement(_enum.nextElement());
				}
			}
		}

		// This pass's counts are copied to online and total even when the group adds nothing to
		// the list.
		node.online = node.onlineCount;
		node.total = node.addCount;

		// Search results and contacts not in the list are not counted in the totals.
		if (node.type == 8) {
			return;
		}

		if (node.type == 5){
			return;
		}

		totalCount += node.total;
		totalOnline += node.online;
	}

	public final GroupItem findByType(int groupType) {
		Enumeration _enum = groups.elements();

		GroupItem node;
		while (_enum.hasMoreElements()) {
			node = (GroupItem)_enum.nextElement();

			if (node.type == (groupType)) {
				return node;
			}
		}
		return null;
	}

	public final GroupItem findByName(String title) {
		GroupItem _group;
		Enumeration _enum = groups.elements();

		while (_enum.hasMoreElements()) {
			_group = (GroupItem)_enum.nextElement();
			if (title.equals(_group.title)) {
				return _group;
			}
		}
		return null;
	}

	public final GroupItem addGroup(String title, int type) {
		GroupItem _group;

		_group = new GroupItem(title);
		_group.type = type;

		groups.addElement(_group);
		// Sorting after each add can shift the index of groups already held.
		VectorSorter.sortVector(groups);
		return _group;
	}

	public final Vector getGroupNames() {
		java.util.Vector names = new java.util.Vector();
		GroupItem _group;

		for (int i = 0; i < groups.size(); i++) {
			_group = (GroupItem)groups.elementAt(i);

			// Only types 2 to 4 are offered; type 2 titles go to the front, so the default group's
			// name comes first and the two type-3 groups follow.
			if (_group.type >= 2 && _group.type <= 4) {
				if (_group.type == 2) {
					names.insertElementAt(_group.title, 0);
				} else {
					names.addElement(_group.title);
				}
			}
		}

		return names;
	}

	public final int getGroupCount() {
		return groups.size();
	}

	public final int getTotalCount() {
		return totalCount;
	}

	public final int getTotalOnline() {
		return totalOnline;
	}

	final void removeGroup(GroupItem node) {
		groups.removeElement(node);
	}

	public final void loadStates() {
		String groupName;
		boolean selected;
		GroupItem node;
		DataInputStream s = null;

		try {

			s = RecordStoreUtil.readRecord("groupstates", 0);

			// The loop ends only when a read throws, normally at the end of the data; the view
			// refresh in finally runs whenever the record was opened.
			while (s != null) {
				groupName = s.readUTF();
				selected = s.readBoolean();

				if ((node = findByName(groupName)) != null) {
					node.compact = selected;
				}
			}
		} catch (Exception e) {
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (Exception e) {
				}
				MainForm.getInstance().refreshViews();
			}
		}
	}

	public final void saveStates() {
		// With no counted contacts nothing is written, so the stored states survive an empty or
		// not-yet-collected list.
		if (totalCount == 0) {
			return;
		}

		DataOutputStream s = RecordStoreUtil.startWriting();

		try {
			Enumeration enum_var = groups.elements();
			GroupItem node;

			while (enum_var.hasMoreElements()) {
				node = (GroupItem)enum_var.nextElement();
				s.writeUTF(node.title);
				s.writeBoolean(node.compact);
			}

		} catch (Exception ioe) {
		}

		RecordStoreUtil.saveRecord(s, "groupstates", 0, true);
	}
}
