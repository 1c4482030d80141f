package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SmilePicker extends BaseScreen
        implements CommandListener, ListItem, SelectionHandler {

    public SmilePicker(MessageComposer composer, int insertionPos) {
        super.tabBar =
                new TabBar(2, UiStrings.smileys, null);

        initLayout();

        this.composer = composer;
        this.insertionPos = insertionPos;

        smileImage =
                SmilesImage.getInstance();

        TextParser mediaHelper = TextParser.getInstance();

        smileCodes = mediaHelper.codes;
        itemCount = smileCodes.size();

        cellWidth = smileImage.tileWidth + 4;
        cellHeight = smileImage.tileHeight + 4;

        columns = Navigator.getInstance().getWidth() / cellWidth;
        rows = itemCount / columns;

        lastRowCount = itemCount - (rows * columns);

        if (lastRowCount > 0) {
            rows++;
        } else {
            lastRowCount = columns;
        }

        addCommand(insertCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final int getItemCount() {
        return rows;
    }

    public final ListItem getItem(int index) {
        this.rowIndex = index;
        return this;
    }

    public final int getContentWidth() {
        return 0;
    }

    public final int getItemHeight() {
        return cellHeight;
    }

    public final int getPaddingLeft() {
        return 0;
    }

    public final int getBackgroundColor() {
        return 0xFFFFFF;
    }

    public final void insertSelected() {
        try {
            composer.insertSmile(getSelectedSmile(), insertionPos);
        } catch (Exception e) {
        }
        composer.refresh();
    }

    public final void paint(Graphics g, int color, boolean pointerMode) {
        int elementCount = (rowIndex == rows - 1 ? lastRowCount : columns);
        for (int i = 0; i < elementCount; i++) {
            smileImage.drawTile(g,
                    (rowIndex * columns + i), i * cellWidth + 2, 2);
        }
    }

    public final void paintBackground(Graphics g, int width, int height) {
        int translate = column * cellWidth;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.translate(translate, 0);
        super.paintBackground(g, cellWidth, cellHeight);
        g.translate(-translate, 0);
    }

    public final void moveLeft() {
        if (column > 0) {
            column--;
        } else if (currentRow == 0) {
            return;
        } else {
            column = columns - 1;
            moveUp();
            updateSelection();
        }
    }

    public final void moveRight() {
        if (column < (currentRow < rows - 1 ? columns - 1 : lastRowCount - 1)) {
            column++;
            updateSelection();
        } else if (currentRow == rows - 1) {
            return;
        } else {
            column = 0;
            moveDown();
        }
    }

    public final void moveDown() {
        super.moveDown();

        if (currentRow != rows - 1) {
            return;
        }
        if (column >= lastRowCount) {
            column = lastRowCount - 1;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            goBack();
        } else if (c == insertCommand) {
            confirmSelection();
        }
    }

    public final void focusLastColumn() {
        super.focusLastColumn();
        column = lastRowCount - 1;
    }

    public final void focusFirstColumn() {
        super.focusFirstColumn();
        column = 0;
    }

    public final String getSelectedSmile() {
        return (String) smileCodes.elementAt(currentRow * columns + column);
    }

    public final void paintSmile(Graphics g, String code) {
        g.translate(column * cellWidth, currentRow == 0 ? cellHeight : 0);
        Tooltip.drawSmile(g, code, currentRow == 0
                ? Graphics.TOP
                : Graphics.BOTTOM);
    }

    public final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);

        if (x >= columns * cellWidth) {
            return;
        }

        column = x / cellWidth;
        updateSelection();

        if (currentRow != rows - 1) {
            return;
        }
        if (column >= lastRowCount) {
            column = lastRowCount - 1;
        }
    }
    private MessageComposer composer;
    private int insertionPos, rows, itemCount, cellWidth, cellHeight,
            columns, column, lastRowCount;
    private TiledImage smileImage;
    private Vector smileCodes;
    public Command backCommand = new Command(UiStrings.cancel, Command.BACK, 100);
    public Command insertCommand = new Command(UiStrings.select, Command.OK, 1);
    public int rowIndex;
}
