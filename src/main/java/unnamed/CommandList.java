package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// =======================================================================
/** A menu of commands. */
public final class CommandList {

	private final MenuCanvas owner;

	public Vector commands;

	/** Index of the currently selected command */
	public int selected;

	/** Left X coordinate */
	public int left;
	/** Top Y coordinate */
	public int top;

	private int flags;

	private int scrollY = 0;

	// location of the selected entry, set while painting
	int selectionX;
	int selectionY;

	// -------------------------------------------------------------------------

	/** Creates an empty menu */
	public CommandList(MenuCanvas owner, int flags) {
		this.owner = owner;

		// Starts with room for a single command.
		commands = new Vector(1);
		this.flags = flags;
	}

	/** Adds a command in priority order */
	public final void addCommand(Command command) {
		int count = commands.size();
		// The list is kept sorted by ascending priority.
		int priority = command.getPriority();
		Command cmd;

		int i = 0;
		while (i < count) {
			cmd = (Command) commands.elementAt(i);
			if (cmd == command) return;

			// A new command goes before the first one of equal or higher priority. Adding priority
			// 10 to 1, 10, 100 puts it before the existing 10.
			if (cmd.getPriority() >= priority) break;
			i++;
		}

		commands.insertElementAt(command, i);
	}

	/** Deletes a command */
	public final void removeCommand(Command c) {
		commands.removeElement(c);
	}

	/** Gets the command at index {@code i} */
	final Command getCommand(int i) {
		return (Command) commands.elementAt(i);
	}

	// -------------------------------------------------------------------

	/** Paints the menu */
	public final void paint(Graphics g) {
		Font font = FontCache.getTinyFont();
		int lh = font.getHeight();
		Command command;
		/* ===== adjust window position ===== */

		/* ----- get desired dimensions for window size ----- */
		int totalCharWidth = 0;
		boolean allowIconSpacing = false;

		for (int i = 0; i < commands.size(); i++) {
			command = this.getCommand(i);
			// The window is as wide as the widest label.
			int width = MenuCanvas.labelWidth(command);

			if (command.getCommandType() == Command.HELP) {
				allowIconSpacing = true;
			}
			if (width > totalCharWidth) totalCharWidth = width;
		}

		// A column for the icon is reserved only if some command is of type HELP.
		int iconSpace = allowIconSpacing ? Icons.getInstance().tileWidth : 0;
		// 16 pixels of padding; labels are drawn at x = 8.
		int dialogWidth = totalCharWidth + 16 + iconSpace;

		/* ----- adjust X location ----- */
		int dialogX = this.left;
		// Graphics.RIGHT makes the left coordinate the window's right edge.
		if ((flags & Graphics.RIGHT) != 0) {
			dialogX -= dialogWidth;
		}

		/* clip to screen coords */
		int maxX = g.getClipWidth();
		if ((dialogX + dialogWidth) > maxX) dialogX = maxX - dialogWidth;
		if (dialogX < 0) dialogX = 0;

		/* ----- adjust Y location  ----- */
		int maxHeight = g.getClipHeight();
		int dialogHeight = lh * commands.size();
		int maxRealHeight = dialogHeight;

		// Leaves two line gaps plus 32 pixels. For a clip height of 320 and a line gap of 4, this
		// gives 280.
		int maxContentHeight = maxHeight - (owner.cornerSize << 1) - 32;

		if (dialogHeight > maxContentHeight) {
			dialogHeight = maxContentHeight;
		}

		int dialogY = this.top;

		// Graphics.BOTTOM opens the menu upward, with its bottom edge above top.
		if ((flags & Graphics.BOTTOM) != 0) {
			dialogY -= dialogHeight + (owner.cornerSize << 1);
		}

		if (dialogY < 0) dialogY = 0;

		// Scrolls so the selected row is visible. With lh 12, selected 5 and height 48, the row
		// spans 60 to 72, so scrollY becomes 24.
		if ((lh * selected) < scrollY) {
			scrollY = lh * selected;
		}
		if ((lh * selected) + lh > (scrollY + dialogHeight)) {
			scrollY = (lh * selected) + lh - dialogHeight;
		}

		ItemListScreen.translateTo(g, dialogX, dialogY);

		BubbleRenderer.drawBubbleFrame(g, dialogHeight, dialogWidth, 0);

		/* ----- allow for menu scrolling ----- */
		Icon icons = Icons.getInstance();
		final int iconWidth = icons.tileWidth;
		final int iconHeight = icons.tileHeight;
		final int iconHalfHeight = iconHeight / 2;

		// More rows lie below the window, so a down marker is drawn and the list area shrinks by
		// half an icon height.
		if (scrollY + dialogHeight < maxRealHeight) {
			icons.drawFrame(g, 87,
				(dialogWidth - iconWidth) / 2, dialogHeight - iconHeight
			);

			dialogHeight -= iconHalfHeight;
		}

		// Visibility is checked again because the list area just got smaller.
		if ((lh * selected) + lh > scrollY + dialogHeight) {
			scrollY = (lh * selected) + lh - dialogHeight;
		}

		if (scrollY > 0) {
			icons.drawFrame(g, 86,
				(dialogWidth - iconWidth) / 2, 0
			);

			// The list starts below the up marker.
			g.translate(0, iconHalfHeight);
			dialogHeight -= iconHalfHeight;

			if ((lh * selected) + lh > scrollY + dialogHeight) {
				scrollY = (lh * selected) + lh - dialogHeight;
			}
		}

		// Clips to the visible list area; the rows are then shifted by the scroll offset.
		g.setClip(0, 0, dialogWidth, dialogHeight);
		g.translate(0, -scrollY);

		/* ===== draw each menu item ===== */
		for (int i = 0; i < commands.size(); i++) {
			command = this.getCommand(i);

			/* ----- mark active item ----- */
			if (i == selected) {
				Gradients.drawGradient(g, 6, 2, 0,
					dialogWidth - 5, lh);

				g.setColor(0x00FFFFFF);
				// Records the bottom-right corner of the selected row in the translated
				// coordinates.
				selectionY = g.getTranslateY() + lh;
				selectionX = g.getTranslateX() + dialogWidth - 5;
			}
			else g.setColor(0x00000000);

			/* ----- paint menu text label ----- */
			g.setFont(font);
			g.drawString(command.getLabel(), 8, 0, Graphics.TOP | Graphics.LEFT);

			/* ----- paint icon for HELP-type commands ----- */
			if (command.getCommandType() == Command.HELP) {
				icons = Icons.getInstance();

				int iconX = dialogWidth - icons.tileWidth;
				int iconY = (lh - icons.tileHeight) / 2;

				if (i == selected) {
					icons.drawFrame(g, 97, iconX, iconY);
				}
				else {
					icons.drawFrame(g, 38, iconX, iconY);
				}
			}

			// Each row is drawn at y = 0 after shifting the origin down one line.
			g.translate(0, lh);
		}
	} // method paint

} // CommandList
