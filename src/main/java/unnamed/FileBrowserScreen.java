/*
 * Lets the user walk the phone file system and pick a folder or file path, which is handed to a
 * text-change listener. Menu and item events are not handled in place: commandAction and
 * selectItem push this screen onto the shared callback queue. invoke then runs on the queue's
 * thread and tells a command (non-null argument) from a list pick (null). changeDirectory resolves
 * an absolute, relative or "../" name against currentPath, loadDirectory lists it into entries,
 * and the list is sorted before the cursor is placed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class FileBrowserScreen extends ItemListScreen implements Callback, CommandListener {
  private Vector entries;
  private Command selectCommand;
  private Command backCommand;
  private String currentPath;
  private TextChangeListener callback;
  private boolean foldersOnly;
  private int mode;

  public FileBrowserScreen(String path, TextChangeListener callback) {
    super();
    this.selectCommand = new Command(ResourceStrings.saveAction, Command.SCREEN, 1);
    this.backCommand = new Command(ResourceStrings.back, Command.BACK, 100);
    this.callback = callback;
    this.currentPath = "";
    this.foldersOnly = true;
    this.setHeaderItem(new ListRow(3, null, null));
    this.addMenuCommand(this.selectCommand);
    this.addMenuCommand(this.backCommand);
    this.setMenuListener(this);
    // Browsing starts in the folder part of the path including its slash, so
    // "/a/b/c.txt" gives "/a/b/".
    int slash = path.lastIndexOf('/');
    String directory = slash < 0 ? "" : path.substring(0, slash + 1);
    // If the starting folder cannot be listed, an error form is shown that returns to the previous
    // screen, and this screen is never opened.
    if(!this.changeDirectory(directory)) {
      new CommandForm(ResourceStrings.errorPrefix, ResourceStrings.phoneFsDenied, this.previousScreen, null);
      return;
    }

    this.open();
  }

  protected final int getItemCount() {
    return this.entries.size();
  }

  protected final Pane getItem(int index) {
    return (Pane)this.entries.elementAt(index);
  }

  /**
   * Mode 0 means a command (queued with the command) and mode 1 an item pick (queued with null).
   */
  public final void commandAction(Command command, Displayable displayable) {
    this.mode = 0;
    CallbackQueue.getInstance().enqueue(this, command);
  }

  public final void invoke(Object argument) {
    this.mode = argument != null ? 0 : 1;
    if (this.mode == 0) {
      Command command = (Command)argument;
      try {
        if (command == this.selectCommand) {
          // Select leaves the screen and hands back the folder currently shown, for example
          // "/a/b/".
          this.goBack();
          this.callback.onTextChanged(this.currentPath);
          return;
        }

        if (command == this.backCommand) {
          this.goBack();
          return;
        }
      }
      catch(Exception e) {
        return;
      }

    }
    else if (this.mode == 1) {
      FileEntry entry = (FileEntry)this.getCurrentItem();
      String name = entry.name;
      // A trailing slash marks a folder; changeDirectory enters it relative to currentPath, or
      // steps up when the name begins with "../".
      if (name.endsWith("/")) {
        if (!this.changeDirectory(name)) {
          new CommandForm(ResourceStrings.errorPrefix, ResourceStrings.folderForbidden, this, null);
        }
        else {
          ItemListScreen.repaintScreen();
        }

        return;
      }

      // A file is passed on only when foldersOnly is false and a callback exists.
      if(!this.foldersOnly) {
        if (this.callback == null) {
          return;
        }
      }
      else {
        return;
      }

      this.goBack();
      // The full path of the picked file, currentPath followed by its name, is delivered.
      this.callback.onTextChanged(this.currentPath + name);
    }
  }

  private boolean changeDirectory(String path) {
    String previousName = "";
    String target = null;
    if (path.startsWith("/")) {
      target = path;
    }
    else if (path.startsWith("../")) {
      // Going up from the empty top-level listing is refused.
      if (this.currentPath.length() == 0) {
        return false;
      }

      // Going up from "/" leads to the empty path, the top-level listing.
      if (this.currentPath.length() == 1) {
        target = "";
      }
      else {
        // Trace for "/a/b/": the search starts before the trailing slash and finds index 2, so
        // previousName is "b/" and the target is "/a/".
        int nameStart = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2) + 1;
        previousName = this.currentPath.substring(nameStart);
        int parentEnd = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2);
        target = this.currentPath.substring(0, parentEnd + 1);
      }
    }
    else {
      target = this.currentPath + path;
    }

    if(!this.loadDirectory(target)) {
      return false;
    }

    // currentPath changes only after the target was listed successfully.
    this.currentPath = target;
    VectorSorter.sortVector(this.entries);
    // put the cursor back on the folder we came up from
    int index;
    for(index = 0; index < this.entries.size(); ++index) {
      if(!((FileEntry)this.entries.elementAt(index)).name.equals(previousName)) {
        continue;
      }

      this.setCursor(index);
      return true;
    }

    // When no entry matches previousName, the cursor is reset instead.
    this.reset();
    return true;
  }

  private boolean loadDirectory(String path) {
    // The header row shows the requested path before listing is tried.
    this.getHeaderItem().setElementAt(path, 0);
    try {
      Enumeration names = FileSystem.open(path).listWithParent(false).elements();
      // A fresh vector is built only after the listing call returns, so a failure in open or
      // listWithParent leaves the old entries in place.
      this.entries = new Vector();
      while(names.hasMoreElements()) {
        this.entries.addElement(new FileEntry((String)names.nextElement()));
      }
    }
    catch(Exception e) {
      return false;
    }

    return true;
  }

  public final void selectItem() {
    this.mode = 1;
    // Null tells invoke that this is an item pick rather than a command.
    CallbackQueue.getInstance().enqueue(this, null);
  }

  public final void paintContent(Graphics graphics) {
    super.paintContent(graphics);
  }
}
