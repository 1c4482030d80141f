/*
 * Shows the smiley set as a grid and inserts the chosen smiley's text into the text box of a
 * BugReportForm. Each grid row is one list item: the inherited cursor selects the row, and
 * cursorColumn tracks the column within it. The navigation, pointer and reset overrides keep
 * cursorColumn inside the shorter last row. activate inserts the smiley at the saved position with
 * spaces around it, then shows the text box again; the back command returns to the text box
 * without inserting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * One row of smileys per list item. This object is every row item: getItem records the row in
 * rowIndex and returns itself, so paint draws the last requested row.
 */
public final class IconGrid extends ItemListScreen
    implements HintProvider, MenuItem, CommandListener
{

    public final int getItemCount()
    {
        return rowCount;
    }

    public final MenuItem getItem(int idx)
    {
        rowIndex = idx;
        return this;
    }

    public final int getWidth()
    {
        return 0;
    }

    public final int getHeight()
    {
        return cellHeight;
    }

    public final int getTextColor()
    {
        return 0;
    }

    public final int getBackgroundColor()
    {
        return 0xffffff;
    }

    public IconGrid(BugReportForm box, int position)
    {
        backCommand = new Command(ResourceStrings.cancel, Command.BACK, 100);
        selectCommand = new Command(ResourceStrings.choose, Command.OK, 1);
        setHeaderItem(new ListRow(2, ResourceStrings.smileys, null));
        super.open();
        inputBox = box;
        insertPos = position;
        cellRenderer = SmilesImage.getInstance();
        items = SmileParser.getInstance().smiles;
        totalItems = items.size();
        cellWidth = cellRenderer.tileWidth + 4;
        cellHeight = cellRenderer.tileHeight + 4;
        // Columns are however many cells fit the screen width: 240 pixels with 16-pixel tiles
        // gives cellWidth 20 and 12 columns.
        columns = DeviceUtil.getScreenWidth()  / cellWidth;
        // 50 smileys in 12 columns gives rowCount 4 and lastRowCount 2, so rowCount becomes 5.
        // With 48 smileys the remainder is 0, so lastRowCount is set to 12 and the last row is
        // full.
        rowCount = totalItems / columns;
        lastRowCount = totalItems - rowCount * columns;
        if(lastRowCount > 0)
        {
            rowCount++;
        } else
        {
            lastRowCount = columns;
        }
        super.addMenuCommand(selectCommand);
        super.addMenuCommand(backCommand);
        super.setMenuListener(this);
    }

    public final void activate()
    {
        String oldText;
        StringBuffer result;
        int maxLen;
        int pos;
        try
        {
            String newText = getHintText();
            pos = insertPos;
            oldText = inputBox.textBox.getString();
            result = new StringBuffer(newText);
            // Spaces keep the smiley apart from its neighbours: a space goes before it unless the
            // previous char is a space, and after it unless the next char is a space. At the end
            // of the text a trailing space is always added, so inserting S at position 3 of "abc"
            // gives "abc S ".
            if(pos > 0 && oldText.charAt(pos - 1) != ' ')
                result.insert(0, ' ');
            if(pos < oldText.length() && oldText.charAt(pos) != ' ')
                result.append(' ');
            if(pos == oldText.length())
                result.append(' ');
            try
            {
                // The insert is cut to the room left in the text box. If reading the sizes throws,
                // the full text is inserted anyway; if anything else fails, nothing is inserted
                // but the text box is still shown.
                maxLen = inputBox.textBox.getMaxSize();
                int available = maxLen - inputBox.textBox.size();
                if(available < result.length())
                    result.delete(available, result.length());
            }
            catch(Exception e) { }
            inputBox.textBox.insert(result.toString(), pos);
        }
        catch(Exception e) { }
        GameCanvas.getInstance();
        GameCanvas.showDisplayable(inputBox.textBox);
    }

    public final void paint(Graphics g, int lx, boolean lineSel)
    {
        int startX = 2;
        int numCols;
        // Only the last row draws lastRowCount cells; every other row draws all the columns.
        if(rowIndex == rowCount - 1)
            numCols = lastRowCount;
        else
            numCols = columns;
        for(int col = 0; col < numCols; col++)
        {
            // Cell col of row rowIndex is smiley rowIndex * columns + col, and that index is used
            // directly as the frame number.
            int itemIdx = rowIndex * columns + col;
            cellRenderer.drawFrame(g, itemIdx, startX, 2);
            startX += cellWidth;
        }

    }

    public final void paintBackground(Graphics g, int w, int h)
    {
        // The row is cleared to white, and the inherited highlight is drawn only over the cursor's
        // cell by shifting it cursorColumn * cellWidth to the right.
        int x = cursorColumn * cellWidth;
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.translate(x, 0);
        super.paintBackground(g, cellWidth, cellHeight);
        g.translate(-x, 0);
    }

    public final void pageUp()
    {
        // Moves one cell left, wrapping to the last column of the previous row. Row 0, column 0
        // does nothing.
        if(cursorColumn > 0)
        {
            cursorColumn--;
            return;
        }
        if(super.cursor == 0)
        {
            return;
        } else
        {
            cursorColumn = columns - 1;
            super.moveUp();
            super.updateCursor();
            return;
        }
    }

    public final void pageDown()
    {
        int maxCx;
        // The rightmost valid column is lastRowCount - 1 on the last row and columns - 1 on every
        // other row. At that limit the cursor wraps to column 0 of the next row, except on the
        // last row.
        if(super.cursor < rowCount - 1)
            maxCx = columns - 1;
        else
            maxCx = lastRowCount - 1;
        if(cursorColumn < maxCx)
        {
            cursorColumn++;
            super.updateCursor();
            return;
        }
        if(super.cursor == rowCount - 1)
        {
            return;
        } else
        {
            cursorColumn = 0;
            moveDown();
            return;
        }
    }

    public final void moveDown()
    {
        super.moveDown();
        if(super.cursor != rowCount - 1)
            return;
        // A column past the end of the shorter last row is clamped: column 7 with lastRowCount 2
        // becomes column 1.
        if(cursorColumn >= lastRowCount)
            cursorColumn = lastRowCount - 1;
    }

    public final void commandAction(Command cmd, Displayable d)
    {
        if(cmd == backCommand)
            GameCanvas.showDisplayable(inputBox.textBox);
        else
        if(cmd == selectCommand)
            super.selectItem();
    }

    public final void goToEnd()
    {
        super.goToEnd();
        // The cursor lands on the very last smiley.
        cursorColumn = lastRowCount - 1;
    }

    public final void reset()
    {
        super.reset();
        cursorColumn = 0;
    }

    public final String getHintText()
    {
        // With 12 columns, row 2 and column 3 give element 27 of the smiley list.
        int index = super.cursor * columns + cursorColumn;
        return (String)items.elementAt(index);
    }

    protected final void paintMessage(Graphics g, String msg)
    {
        // Shifts the label horizontally to sit over the cursor's cell.
        int offX = cursorColumn * cellWidth;
        // On the first row the label is shifted one cell down and anchored at Graphics.TOP.
        // Otherwise it is anchored at Graphics.BOTTOM.
        int offY = super.cursor != 0 ? 0 : cellHeight;
        g.translate(offX, offY);
        BubbleRenderer.drawLabel(g, msg, super.cursor != 0 ? Graphics.BOTTOM : Graphics.TOP);
    }

    public final void onPointerPressed(int x, int y)
    {
        super.onPointerPressed(x, y);
        // Taps to the right of the last full column leave the column unchanged. Otherwise x = 65
        // with 20-pixel cells gives column 3, which is then clamped if the row is the shorter last
        // row.
        if(x >= columns * cellWidth)
            return;
        cursorColumn = x / cellWidth;
        super.updateCursor();
        if(super.cursor != rowCount - 1)
            return;
        if(cursorColumn >= lastRowCount)
            cursorColumn = lastRowCount - 1;
    }

    private int totalItems;
    private int columns;
    private int lastRowCount;
    private int cursorColumn;
    private int rowCount;
    private int cellHeight;
    private int cellWidth;
    private Icon cellRenderer;
    private BugReportForm inputBox;
    private int insertPos;
    private Command backCommand;
    private Command selectCommand;
    private Vector items;
    /**
     * Set by getItem and read by paint, so paint draws the row that was requested last.
     */
    private int rowIndex;
}
