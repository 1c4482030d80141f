/*
 * Draws a soft-key bar and the pop-up menus attached to it, and turns key presses into command
 * events. Commands go into a left or right list by comparing their priority with
 * priorityThreshold. updateLabels then picks what each soft key shows: either a single command or
 * a "functions" entry that opens the whole list. state chooses what is open: 0 nothing, 1 the left
 * list, 2 the right list, and 3 to 5 a sub-menu given by openMenu, whose choice goes to its own
 * handler. paint sets activeMenu for the open state, and keyPressed acts on whatever menu the last
 * active paint chose.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas {
  public static int KEY_SOFT_LEFT;
  public static int KEY_SOFT_RIGHT;
  public static int KEY_CLEAR;
  /**
   * Widest soft-key label in pixels, half the screen width less 8: a 132-pixel screen gives 58.
   */
  private int labelLimit;
  private CommandList leftMenu;
  private CommandList rightMenu;
  private CommandList subMenu;
  private CommandList activeMenu;
  private Command leftCommand;
  private Command rightCommand;
  private Command leftMenuCommand;
  private Command rightMenuCommand;
  private Command backCommand;
  private String leftLabel;
  private String rightLabel;
  /**
   * Input field whose commands setMenuModel merges into the lists; it also sees each fired command
   * before the listener does.
   */
  private MultiTapInputField menuModel;
  /**
   * Receives the choice made in a sub-menu opened by openMenu; it is cleared once that choice
   * fires.
   */
  private CommandHandler menuHandler;
  private CommandListener listener;
  private FocusListener focusListener;
  private int state;
  int cornerSize;
  /**
   * Priorities below this go to the left list. setMenuModel raises it to 200 only while it re-adds
   * the existing commands.
   */
  private int priorityThreshold = 100;

  public MenuCanvas() {
    this.cornerSize = BubbleRenderer.getCornerSize();
    this.state = 0;
    this.leftMenuCommand = new Command(ResourceStrings.functions, Command.SCREEN, 1);
    this.rightMenuCommand = new Command(ResourceStrings.functions, Command.SCREEN, 1);
    this.labelLimit = DeviceUtil.getScreenWidth() / 2 - 8;
    this.rightMenu = new CommandList(this, Graphics.BOTTOM | Graphics.RIGHT);
    this.leftMenu = new CommandList(this, Graphics.BOTTOM);
  }

  public final boolean isActive() {
    return this.state != 0;
  }

  public final void addCommand(Command command) {
    // With the usual threshold of 100, priority 1 lands in the left list and priority 100 in the
    // right one.
    if (command.getPriority() < this.priorityThreshold) {
      this.leftMenu.addCommand(command);
    }
    else {
      this.rightMenu.addCommand(command);
    }

    // The back command is kept so that the clear key can fire it while no menu is open.
    if (command.getCommandType() == Command.BACK) {
      this.backCommand = command;
    }

    this.updateLabels();
    MenuCanvas.repaintScreen();
  }

  public final void removeCommand(Command command) {
    // setMenuModel re-adds priorities below 200 to the left list, so a command found there is
    // removed from it.
    if (command.getPriority() < this.priorityThreshold || this.leftMenu.commands.contains(command)) {
      this.leftMenu.removeCommand(command);
    }
    else {
      this.rightMenu.removeCommand(command);
    }

    if (command == this.backCommand) {
      this.backCommand = null;
    }

    this.updateLabels();
    MenuCanvas.repaintScreen();
  }

  private void addCommands(Vector commands) {
    int index;
    for(index = 0; index < commands.size(); ++index) {
      Command command = (Command)commands.elementAt(index);
      if (command.getPriority() < this.priorityThreshold) {
        this.leftMenu.addCommand(command);
      }
      else {
        this.rightMenu.addCommand(command);
      }
    }

  }

  /**
   * Only records the sub-menu, its position and its handler, so it appears on the next paint.
   */
  public final void openMenu(Vector commands, int selected, int left, int top, CommandHandler handler, int menuState, int flags) {
    this.subMenu = new CommandList(this, flags);
    this.subMenu.commands = commands;
    this.state = menuState;
    this.subMenu.left = left;
    this.subMenu.top = top;
    this.menuHandler = handler;
    this.subMenu.selected = selected;
  }

  public final void setCommandListener(CommandListener listener) {
    this.listener = listener;
  }

  public final void setFocusListener(FocusListener focusListener) {
    this.focusListener = focusListener;
  }

  private static int drawSoftKeys(Graphics graphics, String leftText, String rightText, String centerText) {
    Font font = FontCache.getTinyFont();
    int height = font.getHeight();
    int width = graphics.getClipWidth();
    // The bar sits at the bottom of the clip and is one tiny-font line high.
    ItemListScreen.translateTo(graphics, 0, graphics.getClipHeight() - height);
    Gradients.drawGradient(graphics, 6, 0, 0, width, height);
    graphics.setColor(0xFFFFFF);
    graphics.setFont(font);
    int rightWidth = 0;
    int leftWidth = 0;
    if (leftText != null) {
      leftWidth = font.stringWidth(leftText);
      graphics.drawString(leftText, 5, 0, Graphics.TOP | Graphics.LEFT);
    }

    if (rightText != null) {
      rightWidth = font.stringWidth(rightText);
      graphics.drawString(rightText, width - 5, 0, Graphics.TOP | Graphics.RIGHT);
    }

    // The centre text is drawn only if it fits between both labels with 5-pixel gaps. On a
    // 132-pixel bar with 30-pixel side labels, a 25-pixel centre text needs 105, which is less
    // than 132, so it is drawn.
    if (centerText != null && leftWidth + 5 + 5 + font.stringWidth(centerText) + 5 + rightWidth + 5 < width) {
      graphics.drawString(centerText, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    return height;
  }

  public final void paint(Graphics graphics) {
    if (!this.isActive()) {
      MenuCanvas.drawSoftKeys(graphics, this.leftLabel, this.rightLabel, TimeUtil.formatNowHourMinute());
    }
    else {
      this.activeMenu = null;
      // While a menu is open the keys read choose and back, and every menu is placed to end just
      // above the bar.
      int menuBottom = graphics.getClipHeight() - MenuCanvas.drawSoftKeys(graphics, ResourceStrings.choose, ResourceStrings.back, TimeUtil.formatNowHourMinute());
      ItemListScreen.translateTo(graphics, 0, 0);
      switch(this.state) {
        case 1: {
          this.activeMenu = this.leftMenu;
          this.activeMenu.top = menuBottom;
          break;
        }
        case 2: {
          this.activeMenu = this.rightMenu;
          this.activeMenu.left = graphics.getClipWidth();
          this.activeMenu.top = menuBottom;
          break;
        }
        case 4: {
          // State 4 first draws the left list, then falls through to state 3. The sub-menu is
          // placed at the left list's selected row, cornerSize lower.
          int clipWidth = graphics.getClipWidth();
          int clipHeight = graphics.getClipHeight();
          this.leftMenu.top = menuBottom;
          this.leftMenu.paint(graphics);
          ItemListScreen.translateTo(graphics, 0, 0);
          graphics.setClip(0, 0, clipWidth, clipHeight);
          this.subMenu.left = this.leftMenu.selectionX;
          this.subMenu.top = this.leftMenu.selectionY + this.cornerSize;
        }
        case 3: {
          this.activeMenu = this.subMenu;
          break;
        }
        case 5: {
          this.activeMenu = this.subMenu;
          this.activeMenu.left = graphics.getClipWidth();
          this.activeMenu.top = menuBottom;
          break;
        }
      }

      this.activeMenu.paint(graphics);
    }
  }

  /**
   * UP and DOWN wrap around the ends of the list.
   */
  protected final void keyPressed(int keyCode) {
    if (this.activeMenu == null) {
      return;
    }

    int selected = this.activeMenu.selected;
    int count = this.activeMenu.commands.size();
    // Soft keys and the clear key skip game-action mapping and are handled after the switch.
    if (keyCode != MenuCanvas.KEY_SOFT_LEFT && keyCode != MenuCanvas.KEY_SOFT_RIGHT && keyCode != MenuCanvas.KEY_CLEAR) {
      int gameAction;
      try {
        gameAction = this.getGameAction(keyCode);
      }
      catch(Exception e) {
        // A key with no game action leaves the selection unchanged.
        gameAction = 0;
      }

      switch(gameAction) {
        case Canvas.LEFT: {
          if (this.state == 4) {
            // LEFT in a sub-menu of the left list steps back to that list.
            this.state = 1;
          }
          break;
        }
        case Canvas.RIGHT: {
          Command command = this.activeMenu.getCommand(selected);
          // RIGHT selects only when the highlighted command is of type HELP, a sub-menu entry.
          if (command.getCommandType() == Command.HELP) {
            keyCode = MenuCanvas.KEY_SOFT_LEFT;
          }
          break;
        }
        case Canvas.FIRE: {
          keyCode = MenuCanvas.KEY_SOFT_LEFT;
          break;
        }
        case Canvas.UP: {
          --selected;
          if (selected < 0) {
            selected = count - 1;
          }

          MenuCanvas.repaintScreen();
          break;
        }
        case Canvas.DOWN: {
          ++selected;
          if (selected >= count) {
            selected = 0;
          }

          MenuCanvas.repaintScreen();
          break;
        }
      }

      // Written back for every key, though only UP and DOWN change the value.
      this.activeMenu.selected = selected;
    }

    // FIRE, and RIGHT on a HELP entry, arrive here as the left soft key.
    if (keyCode == MenuCanvas.KEY_SOFT_LEFT) {
      // Sub-menus (states 3 to 5) send the choice to their handler and then drop both. The
      // soft-key lists fire the choice as an ordinary command.
      if (this.state >= 3) {
        this.state = 0;
        this.menuHandler.onCommand(this.activeMenu.getCommand(this.activeMenu.selected));
        this.subMenu = null;
        this.menuHandler = null;
        MenuCanvas.repaintScreen();
      }
      else {
        this.state = 0;
        this.fireCommand(this.activeMenu.getCommand(this.activeMenu.selected));
        MenuCanvas.repaintScreen();
      }
    }
    else if (keyCode == MenuCanvas.KEY_SOFT_RIGHT || keyCode == MenuCanvas.KEY_CLEAR) {
      // Back or clear returns from a state-4 sub-menu to the left list, and closes anything else.
      this.state = (this.state == 4 ? 1 : 0);
    }

    MenuCanvas.repaintScreen();
  }

  /**
   * Returns true when the key was used by an open menu or a soft key. Clear still returns false
   * even when it fires the back command, as do all other keys while no menu is open.
   */
  public final boolean handleKey(int keyCode) {
    if (this.state != 0) {
      this.keyPressed(keyCode);
      return true;
    }

    if (keyCode == MenuCanvas.KEY_SOFT_LEFT) {
      // leftMenuCommand on the left key means the left list holds more than one command, so the
      // menu opens instead of firing.
      if (this.leftCommand == this.leftMenuCommand) {
        this.state = 1;
        if (this.focusListener != null) {
          this.focusListener.onFocusChange();
        }

        MenuCanvas.repaintScreen();
      }
      else {
        this.fireCommand(this.leftCommand);
      }

      return true;
    }

    if (keyCode == MenuCanvas.KEY_SOFT_RIGHT) {
      if (this.rightCommand == this.rightMenuCommand) {
        this.state = 2;
        if (this.focusListener != null) {
          this.focusListener.onFocusChange();
        }

        MenuCanvas.repaintScreen();
      }
      else {
        this.fireCommand(this.rightCommand);
      }

      return true;
    }

    if (keyCode == MenuCanvas.KEY_CLEAR && this.backCommand != null) {
      this.fireCommand(this.backCommand);
    }

    return false;
  }

  /**
   * A listener must be set before any command fires. When a menuModel is present, it sees the
   * command first.
   */
  private void fireCommand(Command command) {
    if (this.menuModel != null) {
      this.menuModel.commandAction(command);
    }

    this.listener.commandAction(command, null);
  }

  /**
   * Right key: 0 commands gives no label, 1 gives that command, and more gives the functions
   * entry. The left key also falls back to the functions entry when its only command's label is
   * not narrower than labelLimit.
   */
  private void updateLabels() {
    switch(this.rightMenu.commands.size()) {
      case 0: {
        this.rightCommand = null;
        break;
      }
      case 1: {
        this.rightCommand = this.rightMenu.getCommand(0);
        break;
      }
      default: {
        this.rightCommand = this.rightMenuCommand;
        break;
      }
    }

    switch(this.leftMenu.commands.size()) {
      case 0: {
        this.leftCommand = null;
        break;
      }
      case 1: {
        Command command = this.leftMenu.getCommand(0);
        if (MenuCanvas.labelWidth(command) < this.labelLimit) {
          this.leftCommand = command;
          break;
        }
        // label too wide for the soft key: fall back to the menu entry
      }
      default: {
        this.leftCommand = this.leftMenuCommand;
        break;
      }
    }

    // Labels are cut to labelLimit pixels in the tiny font.
    this.rightLabel = (this.rightCommand == null ? null : StringUtils.truncate(this.rightCommand.getLabel(), this.labelLimit, FontCache.getTinyFont()));
    this.leftLabel = (this.leftCommand == null ? null : StringUtils.truncate(this.leftCommand.getLabel(), this.labelLimit, FontCache.getTinyFont()));
  }

  static int labelWidth(Command command) {
    return FontCache.getTinyFont().stringWidth(command.getLabel());
  }

  private static void repaintScreen() {
    GameCanvas.getInstance();
    // A repaint is requested only while the current screen is an InputListener.
    if (GameCanvas.getScreen() instanceof InputListener) {
      GameCanvas.getInstance().repaint();
    }
  }

  public static int getFontHeight() {
    return FontCache.getTinyFont().getHeight();
  }

  static {
    MenuCanvas.KEY_SOFT_LEFT = -6;
    MenuCanvas.KEY_SOFT_RIGHT = -7;
    MenuCanvas.KEY_CLEAR = -11;
  }

  public final void setMenuLabel(String label) {
    this.rightMenuCommand = new Command(label, Command.SCREEN, 1);
  }

  public final void setMenuModel(MultiTapInputField model) {
    if (this.menuModel == model) {
      return;
    }

    // The previous model's commands are taken out using the same priority split they were added
    // with.
    if (this.menuModel != null) {
      Vector oldCommands = this.menuModel.getCommands();
      int index;
      for(index = 0; index < oldCommands.size(); ++index) {
        Command command = (Command)oldCommands.elementAt(index);
        if (command.getPriority() < this.priorityThreshold) {
          this.leftMenu.removeCommand(command);
        }
        else {
          this.rightMenu.removeCommand(command);
        }
      }
    }

    this.menuModel = model;
    // Both lists are emptied and rebuilt. Model commands go in first with a threshold of 100, then
    // the old commands with 200, so an existing command of priority 150 moves from the right list
    // to the left one.
    Vector leftCommands = this.leftMenu.commands;
    this.leftMenu.commands = new Vector();
    Vector rightCommands = this.rightMenu.commands;
    this.rightMenu.commands = new Vector();
    if (model != null) {
      this.addCommands(model.getCommands());
      this.priorityThreshold = 200;
    }

    this.addCommands(leftCommands);
    this.addCommands(rightCommands);
    this.priorityThreshold = 100;
    this.updateLabels();
  }

}
