/*
 * Shows smileys as a grid in which each list row is one row of tiles cut from a shared sprite, and
 * column tracks the selected tile within the cursor row. getItem stores rowIndex and returns this
 * screen as the Pane, so paint draws the row most recently requested. Activating inserts the code
 * at cursor*columns+column into the composer's text box at insertionPos, then shows that text box.
 * pageUp and pageDown step the column, crossing into the neighboring row at the edges, and column
 * is clamped to the last row, which may be shorter.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SmilePicker extends ItemListScreen
        implements CommandListener, MenuItem, HintProvider {

    public SmilePicker(BugReportForm composer, int insertionPos) {
        super.setHeaderItem(
                new ListRow(2, ResourceStrings.smileys, null));

        open();

        this.composer = composer;
        this.insertionPos = insertionPos;

        smileImage =
                SmilesImage.getInstance();

        smileCodes = SmileParser.getInstance().smiles;
        itemCount = smileCodes.size();

        // Each cell adds 4 pixels to the tile size, and tiles are drawn 2 pixels in, which centers
        // them.
        cellWidth = smileImage.tileWidth + 4;
        cellHeight = smileImage.tileHeight + 4;

        // Example: 32 smileys, a 100-pixel screen and 16-pixel tiles give 20-pixel cells, 5
        // columns, 6 full rows and a remainder of 2, so 7 rows with 2 in the last. With 30 smileys
        // the remainder is 0, so lastRowCount becomes 5.
        columns = GameCanvas.getInstance().getWidth() / cellWidth;
        rows = itemCount / columns;

        lastRowCount = itemCount - (rows * columns);

        if (lastRowCount > 0) {
            rows++;
        } else {
            lastRowCount = columns;
        }

        addMenuCommand(insertCommand);
        addMenuCommand(backCommand);
        setMenuListener(this);
    }

    public final int getItemCount() {
        return rows;
    }

    public final Pane getItem(int index) {
        // paint relies on this side effect, so it must follow getItem for the same row.
        this.rowIndex = index;
        return this;
    }

    public final int getWidth() {
        return 0;
    }

    public final int getHeight() {
        return cellHeight;
    }

    public final int getTextColor() {
        return 0;
    }

    public final int getBackgroundColor() {
        return 0xFFFFFF;
    }

    public final void activate() {
        try {
            // Any failure of insert, such as exceeding the text box capacity, is ignored, and the
            // text box is shown either way.
            composer.textBox.insert(getHintText(), insertionPos);
        } catch (Exception e) {
        }
        GameCanvas.showDisplayable(composer.textBox);
    }

    public final void paint(Graphics g, int color, boolean pointerMode) {
        // The last row draws lastRowCount tiles and the others draw a full row; sprite frame
        // indices continue across rows.
        int elementCount = (rowIndex == rows - 1 ? lastRowCount : columns);
        for (int i = 0; i < elementCount; i++) {
            smileImage.drawFrame(g,
                    (rowIndex * columns + i), i * cellWidth + 2, 2);
        }
    }

    public final void paintBackground(Graphics g, int width, int height) {
        // Fills the row white, then draws the inherited highlight only over the selected cell by
        // shifting to its column.
        int translate = column * cellWidth;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.translate(translate, 0);
        super.paintBackground(g, cellWidth, cellHeight);
        g.translate(-translate, 0);
    }

    /**
     * Does nothing at column 0 of the first row; otherwise it moves to the last column of the
     * previous row.
     */
    public final void pageUp() {
        if (column > 0) {
            column--;
        } else if (cursor == 0) {
            return;
        } else {
            column = columns - 1;
            moveUp();
            updateCursor();
        }
    }

    public final void pageDown() {
        // The rightmost reachable column is columns-1, or lastRowCount-1 on the last row.
        if (column < (cursor < rows - 1 ? columns - 1 : lastRowCount - 1)) {
            column++;
            updateCursor();
        } else if (cursor == rows - 1) {
            return;
        } else {
            column = 0;
            moveDown();
        }
    }

    public final void moveDown() {
        super.moveDown();

        if (cursor != rows - 1) {
            return;
        }
        // Moving into a shorter last row pulls the column back, e.g. from column 4 to column 1
        // when lastRowCount is 2.
        if (column >= lastRowCount) {
            column = lastRowCount - 1;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            GameCanvas.showDisplayable(composer.textBox);
        } else if (c == insertCommand) {
            selectItem();
        }
    }

    public final void goToEnd() {
        super.goToEnd();
        // Together with super.goToEnd, this selects the final smiley.
        column = lastRowCount - 1;
    }

    public final void reset() {
        super.reset();
        column = 0;
    }

    public final String getHintText() {
        // Example: cursor 2, 5 columns and column 3 give index 13.
        return (String) smileCodes.elementAt(cursor * columns + column);
    }

    protected final void paintMessage(Graphics g, String code) {
        // On the first row the code bubble sits below the cell anchored at TOP; otherwise it sits
        // above it anchored at BOTTOM, so it stays out of the header.
        g.translate(column * cellWidth, cursor == 0 ? cellHeight : 0);
        BubbleRenderer.drawLabel(g, code, cursor == 0
                ? Graphics.TOP
                : Graphics.BOTTOM);
    }

    public final void onPointerPressed(int x, int y) {
        super.onPointerPressed(x, y);

        // Taps right of the last full column are ignored; otherwise x / cellWidth picks the
        // column, e.g. x 47 with 20-pixel cells gives column 2.
        if (x >= columns * cellWidth) {
            return;
        }

        column = x / cellWidth;
        updateCursor();

        if (cursor != rows - 1) {
            return;
        }
        if (column >= lastRowCount) {
            column = lastRowCount - 1;
        }
    }
    private BugReportForm composer;
    private int insertionPos, rows, itemCount, cellWidth, cellHeight,
            columns, column, lastRowCount;
    private Icon smileImage;
    private Vector smileCodes;
    public Command backCommand = new Command(ResourceStrings.cancel, Command.BACK, 100);
    public Command insertCommand = new Command(ResourceStrings.choose, Command.OK, 1);
    public int rowIndex;
}
