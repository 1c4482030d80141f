/*
 * Holds one mail folder's id, name, type, counters and star flag, and turns them to and from a
 * byte array with DataOutputStream and DataInputStream. Identity rests on the id alone: compare,
 * equals and hashCode all go through it, so two nodes with the same id but different counts are
 * equal.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class FolderNode implements ObjectComparator {

	public String id;
	public String name;

	public String type;

	public int totalCount;
	public int unreadCount;

	public long sizeBytes;

	public boolean starred;

	public FolderNode() {
	}

	public FolderNode(String name, String id, String type, int totalCount,
			int unreadCount, long sizeBytes) {
		super();
		this.name = name;
		this.id = id;
		// Uses setType rather than a plain assignment, and runs after name is set, so a "spam"
		// type replaces the given name with the resource string instead of being overwritten by
		// it.
		setType(type);
		this.totalCount = totalCount;
		this.unreadCount = unreadCount;
		this.sizeBytes = sizeBytes;
		this.starred = false;
	}

	/**
	 * Reads fields in exactly the order toBytes writes them; a truncated or malformed array stops
	 * reading silently, leaving the remaining fields at their defaults (null, 0 or false).
	 */
	public FolderNode(byte[] arr) {

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(arr);
			DataInputStream dis = new DataInputStream(bais);
			name = dis.readUTF();

			id = dis.readUTF();
			type = dis.readUTF();
			totalCount = dis.readInt();
			unreadCount = dis.readInt();
			sizeBytes = dis.readLong();
			starred = dis.readBoolean();
			dis.close();
			bais.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null if writing fails; writeUTF throws on a null name, id or type, so all three must
	 * be set.
	 */
	public final byte[] toBytes() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(name);

			dos.writeUTF(id);
			dos.writeUTF(type);
			dos.writeInt(totalCount);
			dos.writeInt(unreadCount);
			dos.writeLong(sizeBytes);

			dos.writeBoolean(starred);
			dos.close();
			baos.close();
			return baos.toByteArray();
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * A non-FolderNode argument throws ClassCastException, and equals passes that on rather than
	 * returning false.
	 */
	public final int compare(Object o1) {
		FolderNode node = (FolderNode) o1;
		return id.compareTo(node.id);
	}

	public final boolean equals(Object o1) {
		if (compare(o1) == 0) {
			return true;
		}

		return false;
	}

	public final int hashCode() {
		return id.hashCode();
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[node:").append(id).append("]");
		sb.append("[name:").append(name).append("]");
		sb.append("[type:").append(type).append("]");
		sb.append("[totalN:").append(totalCount).append("]");
		sb.append("[unreadN:").append(unreadCount).append("]");
		sb.append("[size:").append(sizeBytes).append("]");
		sb.append("[asterisk:").append(starred).append("]");

		return sb.toString();
	}

	public final void setType(String type) {
		this.type = type;

		if ("spam".equals(type)) {
			name = ResourceStrings.spam;
		}
	}
}
