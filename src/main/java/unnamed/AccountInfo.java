package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AccountInfo
{
	private static AccountInfo instance;
	public Vector folders;
	private String currentFolderId;
	private FolderNode selectedFolder;
	String inboxId;
	public int unreadState = 0;
	boolean keepState;

	public static synchronized AccountInfo getInstance()
	{
		if (instance == null)
		{
			instance = new AccountInfo();
		}
		return instance;
	}

	private AccountInfo()
	{
		reset();
		loadFolders();
	}
	
	public final synchronized void reset()
	{
		this.folders = new Vector();
		this.selectedFolder = new FolderNode ("", "", "", 0, 0, 0L);
		this.currentFolderId = "";
		this.unreadState = 0;
		this.keepState = false;
		this.inboxId = "";
	}

	private void loadFolders()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore ("mailmanager", true);
			if (store.getNumRecords() != 0)
			{
				byte[] buf;
				// all folders are stored in record 1
				buf = store.getRecord (1);
				DataInputStream dataInputStream = new DataInputStream (new ByteArrayInputStream(buf));
				try
				{
					int len;
					// read length-prefixed folders until the data runs out
					while (true)
					{
						len = dataInputStream.readInt();
						buf = new byte [len];
						dataInputStream.read (buf);
						FolderNode node = new FolderNode (buf);
						this.folders.addElement (node);
					}
				}
				catch (Throwable e)
				{
					dataInputStream.close();
				}
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (RecordStoreException e)
			{
			}
		}
	}

	public synchronized FolderNode findFolder (String id)
	{
		for (int i = 0; i < this.folders.size(); i++)
		{
			FolderNode node = (FolderNode) this.folders.elementAt (i);
			if (node.id.equals (id))
			{
				return node;
			}
		}
		return null;
	}

	public synchronized void updateFolder (FolderNode folder)
	{
		try
		{
			FolderNode oldFolder = findFolder (folder.id);
			if (oldFolder != null)
			{
				if (folder.unreadCount > oldFolder.unreadCount)
				{
					if (isMailListShown())
					{
						if (!this.currentFolderId.equals (folder.id))
						{
							folder.starred = true;
						}
					}
					else if (this.currentFolderId.equals (folder.id))
					{
						this.keepState = true;
					}
					else
					{
						folder.starred = true;
					}
				}
				int index = -1;
				for (int i = 0; i < this.folders.size(); i++)
				{
					if (((FolderNode) this.folders.elementAt (i)).id.equals (folder.id))
					{
						index = i;
						break;
					}
				}
				this.folders.setElementAt (folder, index);
			}
			else
			{
				this.folders.addElement (folder);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			recalcUnreadState();
		}
	}


		

	public final synchronized void parseFolder (XmlElement folderElement, boolean messageEvent)
	{
		try
		{
			String id = folderElement.getAttribute ("node");
			XmlElement x = folderElement.findChild ("x", "yandex:mail:folder");
			String name = x.getChildText ("name");
			String type = x.getChildText ("type");
			int unreadCount = 0;
			try
			{
				String strUnread = x.getChildText ("unread");
				unreadCount = Integer.parseInt (strUnread, 10);
			}
			catch (Exception e)
			{
			}

			int totalCount = 0;
			try
			{
				totalCount = Integer.parseInt (x.getChildText ("messages"), 10);
			}
			catch (Exception e)
			{
			}

			long size = 0L;
			try
			{
				size = Long.parseLong (x.getChildText ("bytes"), 10);
			}
			catch (Exception e)
			{
			}

			FolderNode folder = findFolder (id);
			if (folder == null)
			{
				this.folders.addElement (new FolderNode (name, id, type,
					totalCount, unreadCount, size));
				return;
			}
			if (unreadCount > folder.unreadCount)
			{
				if (AccountInfo.isMailListShown())
				{
					if (!this.currentFolderId.equals (id))
					{
						folder.starred = true;
					}
				}
				else if (this.currentFolderId.equals (id))
				{
					this.keepState = true;
				}
				else
				{
					folder.starred = true;
				}
			}
			if ((name != null) && (!messageEvent))
			{
				folder.name = name;
			}
			if (type != null)
			{
				folder.setType (type);
			}
			folder.unreadCount = unreadCount;
			folder.totalCount = totalCount;
			folder.sizeBytes = size;
		}
		catch (Exception e)
		{
		}
		finally
		{
			recalcUnreadState();
		}
	}

	public final synchronized void setCurrentFolder (String currentFolderId)
	{
		if (currentFolderId == null)
		{
			currentFolderId = "";
		}
		this.currentFolderId = currentFolderId;
		this.selectedFolder = findFolder (this.currentFolderId);
	}

	public final synchronized void setSelectedFolder (FolderNode folderNode)
	{
		this.selectedFolder = folderNode;
		this.currentFolderId = "";
	}

	public final synchronized FolderNode getSelectedFolder()
	{
		if ((this.selectedFolder == null) && (this.folders.size() > 0))
		{
			for (int i = 0; i < this.folders.size(); i++)
			{
				FolderNode folderNode = (FolderNode) this.folders.elementAt (i);
				if (folderNode.type.equals ("inbox"))
				{
					this.selectedFolder = folderNode;
					break;
				}
			}
		}
		return this.selectedFolder;
	}


	final void recalcUnreadState()
	{
		// do we have starred folders?

		boolean hasStarredFolders = false;
		for (Enumeration starredFoldersEnum = this.folders.elements(); starredFoldersEnum.hasMoreElements();)
		{
			FolderNode folder = (FolderNode) starredFoldersEnum.nextElement();
			if (folder.starred && !folder.type.equals ("spam"))
			{
				hasStarredFolders = true;
				break;
			}
		}

		if (!hasStarredFolders && !this.keepState)
		{
			// no starred folders, let's scan unread folders

			boolean hasUnreadFolders = false;
			for (Enumeration unreadFoldersEnum = this.folders.elements(); unreadFoldersEnum.hasMoreElements();)
			{
				FolderNode folder = (FolderNode) unreadFoldersEnum.nextElement();

				if (folder.unreadCount > 0 && !folder.type.equals ("spam"))
				{
					hasUnreadFolders = true;
					break;
				}
			}
			if (hasUnreadFolders)
			{
				this.unreadState = 1; // new mail
			}
			else
			{
				this.unreadState = 0; // no mail
			}
		}
		else
		{
			this.unreadState = 2;
		}
	}

	private static boolean isMailListShown()
	{
		if (ScreenRing.getInstance().current == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Decrements the message count of the given folder, if it is positive.
	 */
	public final synchronized void decrementTotal (String folderId)
	{
		FolderNode folder = findFolder (folderId);
		if (folder != null && folder.totalCount > 0)
		{
			folder.totalCount--;
			updateFolder (folder);
		}
	}

	/**
	 * Adds the given count to the unread counter of the given folder.
	 */
	public final synchronized void addUnread (String folderId, int count)
	{
		FolderNode folderNode = findFolder (folderId);
		if (folderNode != null)
		{
			folderNode.unreadCount += count;
			updateFolder (folderNode);
		}
	}

	/** Clears the new-mail mark of the given folder. */
	public final synchronized void markRead (String folderId)
	{
		FolderNode folderNode = findFolder (folderId);
		folderNode.starred = false;
		updateFolder (folderNode);
	}

	/**
	 * Get current (selected) folder type.
	 *
	 * @return 0 for sent and trash folders, 2 for spam, 1 for all others
	 */
	public final int getFolderKind()
	{
		FolderNode node = getSelectedFolder();
		String type = node.type;
		if (type.equals ("sent") || type.equals ("trash"))
		{
			return 0;
		}
		else if (type.equals ("spam"))
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}
}
