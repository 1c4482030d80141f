/*
 * Provides a scrollable list that keys and a pointer can drive, painting a header, a column of
 * items of varying height, a scroll bar, hints, a toast and a soft-key menu bar underneath.
 * Subclasses supply items through getItemCount and getItem, and layoutItems turns their heights
 * into the cumulative itemOffsets table. Every scroll, paging, hit-test and visibility calculation
 * reads that table together with scrollY and viewportHeight. Key presses go to dispatchKey, which
 * lets the menu canvas consume them first and otherwise maps them to cursor moves, paging,
 * selection or going back. viewportHeight is only set while painting, so scroll arithmetic before
 * the first paint works with 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Base of list screens: owns scroll state, item offsets, key mapping and the draw flow.
public abstract class ItemListScreen extends InputListener {
    /**
     * Overlap kept when a tall item is scrolled by roughly a page: each such step moves
     * viewportHeight - scrollStep pixels.
     */
    public int scrollStep = 15;
    public static int backKeyCode = -8;
    private static int endKeyCode = 4096;
    private static int returnKeyCode = 4096;
    public static int fireKeyCode = -11;
    public static boolean showMemory = false;
    private int screenW;
    private int screenH;
    public int cursor;
    /**
     * When true, the next paintItems call re-aligns scrollY to the cursor through fitCursorByTop;
     * pointer scrolling clears it so a manual scroll is not undone.
     */
    private boolean needsFit = true;
    /**
     * itemOffsets[i] is the top of item i in content coordinates and itemOffsets[count] is the
     * total height, so item i spans itemOffsets[i]..itemOffsets[i+1]. It holds a single entry
     * until layoutItems first runs on a non-empty list.
     */
    public int[] itemOffsets = new int[1];
    private int totalHeight;
    private static String toastText;
    private static long toastUntil;
    public int scrollY;
    public int viewportHeight;
    protected int selectedOffset;
    protected boolean showHint;
    public static boolean blinking = false;
    public static int blinkFrame = 0;
    public Pane headerItem;
    private boolean wrapAround = true;
    /**
     * Screen y of the row boundaries drawn in the last paint: rowEnds[0] is the list top and
     * rowEnds[k] the bottom of the k-th drawn row. onPointerPressed uses it to map a tap to an
     * item, and its 32 slots bound how many rows are tracked.
     */
    private int[] rowEnds;
    private int lastTouchY;
    private int lastTouchItem;
    private long lastTouchTime;
    public InputListener previousScreen;
    private ScrollBar scrollBar;
    public MenuCanvas commands;
    public static int keyHold = 0;
    public int lastKey;
    public static long lastKeyTime = 0L;
    public static int lastKeyCode = 0;
    private static boolean digitKeyReleased = false;

    protected abstract int getItemCount();

    protected abstract Pane getItem(int i);

    public void selectItem() {
        try {
            Pane item;
            // getCurrentItem returns null for an invalid cursor, so activation is simply skipped
            // then.
            if ((item = (Pane) getCurrentItem()) != null) {
                item.activate();
                // Activating the item may change its height, so offsets are rebuilt before refitting
                // the cursor.
                layoutItems();
                fitCursorByTop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Hook for subclasses, called from updateCursor each time the cursor settles on an index.
     */
    public void onCursorChanged(int index) {
    }

    public void onUnhandledKey(int keyCode) {
    }

    protected String getHint() {
        return null;
    }

    /**
     * Any exception from getItem, such as an index outside the list, is turned into a null result,
     * which the callers check for.
     */
    public final Object getCurrentItem() {
        try {
            return getItem(cursor);
        } catch (Exception ex) {
            return null;
        }
    }

    public final TextFlow getHeaderItem() {
        return (TextFlow) headerItem;
    }

    public final void setWrapAround(boolean flag) {
        wrapAround = flag;
    }

    public final void setHeaderItem(TextFlow textFlow) {
        headerItem = textFlow;
    }

    public final void setFooterText(String text) {
        commands.setMenuLabel(text);
    }

    public final void addMenuCommand(Command cmd) {
        commands.addCommand(cmd);
    }

    public final void removeMenuCommand(Command command) {
        commands.removeCommand(command);
    }

    public final void setMenuListener(CommandListener listener) {
        commands.setCommandListener(listener);
    }

    public final void setMenuCallback(FocusListener listener) {
        commands.setFocusListener(listener);
    }

    public ItemListScreen() {
        screenW = DeviceUtil.getScreenWidth();
        screenH = DeviceUtil.getScreenHeight();
        // Platform code 13 gets a fixed window title.
        if (DeviceUtil.getPlatform()
                == 13) {
            GameCanvas.getInstance().setTitle("Ya.Online");
        }

        // Fixed capacity for the row boundaries of one painted frame.
        rowEnds = new int[32];
        scrollBar = new ScrollBar();
        scrollBar.barWidth = 4;
        commands = new MenuCanvas();
    }

    /**
     * The current screen is read before this one is installed, so goBack can return to it.
     */
    public void open() {
        previousScreen = GameCanvas.getInstance()
                .getScreen();
        GameCanvas.getInstance().setScreen(this);
        GameCanvas.getInstance().repaint();
    }

    public static void repaintScreen() {
        GameCanvas.getInstance().repaint();
    }

    public void onShow() {
        updateCursor();
    }

    protected final void onSizeChanged(int w, int h) {
        screenW = w;
        screenH = h;
    }

    protected void onBeforePaint() {
    }

    /**
     * The size is re-read and the layout rebuilt on every frame, so items that change height since
     * the last paint are placed correctly.
     */
    public void paintContent(Graphics g) {
        screenW = GameCanvas.getInstance().getWidth();
        screenH = GameCanvas.getInstance().getHeight();
        onBeforePaint();
        layoutItems();
        int t = paintHeader(g);
        translateTo(g, 0, 0);
        g.setClip(0, 0, screenW, screenH);
        if (showMemory) {
            // Free memory as a share of total memory scaled to 0..32 pixels; for example 50 free
            // of 100 total gives (50<<5)/100 = 16.
            int memWidth = (int) ((Runtime.getRuntime().freeMemory() << 5) / Runtime.getRuntime().totalMemory());
            g.setColor(0xFFFFFF);
            g.fillRect(screenW - 34, 0, 34, 3);
            g.setColor(0x00007F);
            g.fillRect(screenW - 33, 1, memWidth, 2);
        }

        // Reserves one menu-font line at the bottom for the menu bar; the reduced screenH stays in
        // the field until the next paint re-reads the size.
        screenH = screenH - MenuCanvas.getFontHeight();
        paintItems(g, t, screenH - t);
        translateTo(g, 0, 0);
        g.setClip(0, 0, GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());
        // The menu bar gets the current item as its model only when it is a MultiTapInputField,
        // otherwise null.
        commands.setMenuModel(getCurrentItem() instanceof MultiTapInputField ? (MultiTapInputField) getCurrentItem() : null);
        commands.paint(g);
    }

    /**
     * Returns the header height, which paintContent uses as the top of the list area; 0 when there
     * is no header.
     */
    protected int paintHeader(Graphics g) {
        if (headerItem == null) {
            return 0;
        } else {
            int h = headerItem.getHeight();
            Gradients.drawGradient(g, 1, 0, 0, screenW, h);
            g.setColor(0xFFFFFF);
            headerItem.paint(g, 0, false);
            return h;
        }
    }

    /**
     * Paints only the items that intersect the window starting at scrollY, recording row
     * boundaries in rowEnds and the selected item's screen y for the hint bubble.
     */
    public void paintItems(Graphics g, int startY, int availableH) {
        viewportHeight = availableH;
        rowEnds[0] = startY;
        int itemCount = getItemCount();
        int needsScrollbar = totalHeight > availableH ? 1 : 0;
        // An empty list resets cursor and scroll; a cursor past the end is clamped to the last
        // item and marked for re-fitting.
        if (itemCount == 0) {
            cursor = 0;
            scrollY = 0;
        } else if (cursor >= itemCount) {
            cursor = itemCount - 1;
            needsFit = true;
        }

        if (itemCount > 0 && needsFit) {
            fitCursorByTop();
        }

        int drawW;
        if (needsScrollbar != 0) {
            drawW = screenW - scrollBar.barWidth;
        } else {
            drawW = screenW;
        }

        int clipW = drawW;
        // When the list is empty this is -1, so reading itemOffsets[-1] in the loop throws and the
        // catch leaves i at -1, which the hint check below relies on.
        int i = findItemAt(scrollY);
        int j = 0;
        int screenYEnd = startY;
        int selectedAbsY = -1;

        try {
            int itemY;
            // The loop ends when the next item's top reaches availableH, or when an index past the
            // last item throws and the catch ends the drawing.
            while ((itemY = itemOffsets[i] - scrollY) < availableH) {
                Pane item = getItem(i);
                boolean isSelected = i == cursor;
                int itemH = itemOffsets[i + 1] - itemOffsets[i];
                translateTo(g, 0, startY);
                g.setClip(0, 0, clipW, availableH);
                g.translate(0, itemY);
                g.setColor(item.getBackgroundColor());
                if (isSelected) {
                    // The selected row gets the gradient background; its absolute translate y is
                    // kept for the hint bubble.
                    paintBackground(g, clipW, itemH);
                    selectedAbsY = g.getTranslateY();
                } else {
                    g.fillRect(0, 0, clipW, itemH);
                }

                g.setColor(item.getTextColor());
                // Two pixels of padding on each side of the item content, matching
                // getContentWidth.
                g.translate(2, 0);
                g.clipRect(0, 0, clipW - 2 - 2, itemH);
                item.paint(g, isSelected ? selectedOffset : 0, isSelected);
                ++i;
                // Records the bottom of this drawn row so a tap can be mapped back to it.
                rowEnds[++j] = screenYEnd = startY + itemY + itemH;
            }
        } catch (Exception ex) {
        }
        int emptyH;
        // Fills the area under the last drawn item with white down to the bottom of the list area.
        if ((emptyH = startY + availableH - screenYEnd) > 0) {
            translateTo(g, 0, screenYEnd);
            g.setClip(0, 0, clipW, emptyH);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, clipW, emptyH);
        }

        String hint;
        // The hint text is shown only for an empty list, where i stayed -1.
        if (i < 0 && (hint = getHint()) != null) {
            Font hintFont = FontCache.getSmallPlainFont();
            g.setColor(0);
            g.setFont(hintFont);
            translateTo(g, 0, startY);
            Vector lines = new Vector(2);
            StringUtils.wrapText(hint, hintFont, lines, screenW);
            int lineCount = lines.size();

            for (int li = 0; li < lineCount; ++li) {
                String line = (String) lines.elementAt(li);
                // Centers the block of lines vertically; for example, with 2 lines, font height 10
                // and availableH 100, the lines sit at y 40 and 50.
                g.drawString(line, (screenW - hintFont.stringWidth(line)) / 2, (availableH + hintFont.getHeight() * ((li << 1) - lineCount)) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (needsScrollbar != 0) {
            translateTo(g, 0, startY);
            g.setClip(0, 0, screenW, availableH);
            ScrollBar bar = scrollBar;
            bar.position = scrollY;
            bar.total = totalHeight;
            bar.visibleSize = availableH;
            // The bar's screen y and x are stored so pointer events can be tested against the bar
            // later.
            bar.savedY = g.getTranslateY();
            bar.height = g.getClipHeight();
            bar.x = g.getClipWidth() - bar.barWidth;
            g.translate(bar.x, 0);
            g.setColor(0xDFDFDF);
            g.fillRect(1, 1, bar.barWidth - 2, bar.height - 2);
            g.setColor(0xFFFFFF);
            g.drawRect(0, 0, bar.barWidth - 1, bar.height - 1);
            bar.height -= bar.inset;
            // The thumb is proportional to the visible share plus the inset; thumbTop scales the
            // scroll position the same way, for example height 100, position 50 and total 200 give
            // thumbTop 25.
            bar.thumbLength = bar.height * bar.visibleSize / bar.total + bar.inset;
            bar.thumbTop = bar.height * bar.position / bar.total;
            // Keeps the thumb from running past the bottom of the track.
            if (bar.thumbLength + bar.thumbTop > bar.height) {
                bar.thumbLength = bar.height - bar.thumbTop;
            }

            g.setColor(0x82A5E0);
            g.fillRect(1, bar.thumbTop, bar.barWidth - 2, bar.thumbLength);
            g.setColor(0x325A9A);
            g.drawRect(0, bar.thumbTop, bar.barWidth - 1, bar.thumbLength);
        } else {
            // total 0 marks that no bar was drawn, so onPointerPressed does not treat taps as bar
            // hits.
            scrollBar.total = 0;
        }

        translateTo(g, 0, 0);
        g.setClip(0, 0, screenW, screenH);
        // The bubble is anchored at the selected row's y; if no selected row was drawn,
        // selectedAbsY is still -1.
        if (showHint) {
            String realHint = null;
            Object currentObj;
            if ((currentObj = getCurrentItem()) instanceof HintProvider) {
                realHint = ((HintProvider) currentObj).getHintText();
            }

            if (realHint != null) {
                translateTo(g, 0, selectedAbsY);
                paintMessage(g, realHint);
            }
        }

        // The toast is drawn at the bottom-right of the list area until its deadline passes.
        if (System.currentTimeMillis() <= toastUntil && toastText != null) {
            translateTo(g, 0, startY);
            g.setClip(0, 0, drawW, availableH);
            g.translate(drawW, availableH);
            BubbleRenderer.drawLabel(g, toastText, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    /**
     * Three bands are drawn: gradient 13 over the top Gradients.gradientHeight pixels, gradient 14
     * over the bottom 10 pixels, and the first color of gradient 14 filling between. For height 40
     * and gradientHeight 15: top band 0..15, fill 15..30, bottom gradient 30..40.
     */
    public void paintBackground(Graphics g, int width, int height) {
        g.setColor(0xC8D7E6);
        g.fillRect(1, 1, width - 1, height - 1);
        g.setColor(0x000066);
        g.drawRect(0, 0, width - 1, height - 1);
        int part2Height = Gradients.gradientHeight;
        if (height < part2Height) {
            part2Height = height;
        }

        int part3Height = height - part2Height;
        Gradients.drawGradient(g, 13, 0, 0, width, part2Height);
        if (part3Height == 0) {
            return;
        }
        // part3Height is >= 1
        int part4Height = 10;
        if (part3Height < 10) {
            part4Height = part3Height;
        }

        int part5Height = part3Height - part4Height;
        Gradients.drawGradient(g, 14, 0, part2Height + part5Height, width, part4Height);
        if (part5Height == 0) {
            return;
        }
        // part4Height is >= 1

        g.setColor(Gradients.getRow(14)[0]);
        g.fillRect(0, part2Height, width, part5Height);
    }

    protected void paintMessage(Graphics g, String text) {
        BubbleRenderer.drawLabel(g, text, Graphics.BOTTOM);
    }

    /**
     * Sets an absolute translation by moving relative to the current one, since Graphics only
     * offers relative translate.
     */
    public static void translateTo(Graphics g, int nextX, int nextY) {
        g.translate(nextX - g.getTranslateX(), nextY - g.getTranslateY());
    }

    /**
     * Goes to the first item, then moveCursorBy(1) steps past leading items that ask to be
     * skipped.
     */
    public void reset() {
        needsFit = true;
        scrollY = 0;
        cursor = 0;
        moveCursorBy(1);
        updateCursor();
    }

    public void goToEnd() {
        needsFit = true;
        int itemCount = getItemCount();
        // A negative cursor comes from setCursor on an empty list and is left alone here.
        if (cursor >= 0) {
            cursor = itemCount == 0 ? 0 : itemCount - 1;
            // Steps backward past trailing items that ask to be skipped.
            moveCursorBy(-1);
        }

        updateCursor();
    }

    /**
     * Clamps the index to the list; on an empty list 0 is clamped to -1, which the fit methods
     * treat as no cursor.
     */
    public final void setCursor(int index) {
        int itemCount = getItemCount();
        index = index < 0 ? 0 : index;
        if (index >= itemCount) {
            index = itemCount - 1;
        }

        cursor = index;
        moveCursorBy(1);
        needsFit = true;
        GameCanvas.getInstance().repaint();
    }

    /**
     * The new table is filled completely before replacing itemOffsets, so readers never see a
     * half-built one. On an empty list only totalHeight is reset and the old table stays.
     */
    public final synchronized void layoutItems() {
        int itemCount;
        if ((itemCount = getItemCount()) == 0) {
            totalHeight = 0;
        } else {
            int[] offsets = new int[itemCount + 1];
            int y = 0;

            for (int i = 0; i < itemCount; ++i) {
                Pane item = getItem(i);
                // the selected entry takes one more text line when it has one to show
                if (i == cursor && item instanceof BaseEntry) {
                    BaseEntry entry = (BaseEntry) item;
                    y += entry.getExtraLine() == null ? entry.rowHeight : entry.rowHeight + FontCache.getLargePlainFont().getHeight();
                } else {
                    y += item.getHeight();
                }

                offsets[i + 1] = y;
            }

            totalHeight = y;
            itemOffsets = offsets;
        }
    }

    /**
     * Binary search returning the item whose span contains y; y below 0 gives 0 and y past the
     * last top gives the last index. With offsets [0,20,50,80] and y 30: idx 2, lo 0, mid 1 moves
     * lo to 1, then 30 < 50 returns 1. Returns -1 for an empty list.
     */
    private int findItemAt(int y) {
        int idx;
        if ((idx = getItemCount() - 1) < 0) {
            return -1;
        } else {
            int lo = 0;

            while (idx - lo > 1) {
                int mid = (idx + lo) / 2;
                if (y < itemOffsets[mid]) {
                    idx = mid;
                } else {
                    lo = mid;
                }
            }

            return y < itemOffsets[idx] ? lo : idx;
        }
    }

    /**
     * Scrolls so the cursor item is in view, preferring its top. For an item at 120..150 with
     * viewport 100 and scrollY 0, the bottom rule sets scrollY to 50. The final step keeps the
     * window inside the content or at 0 when everything fits.
     */
    public final void fitCursorByTop() {
        if (cursor < 0) {
            return;
        }
        try {
            int cursorY;
            if ((cursorY = itemOffsets[cursor]) < scrollY) {
                scrollY = cursorY;
            }
            Pane pane;
            int bottomY;
            // The bottom is only aligned when the whole item fits in the viewport; a taller item
            // keeps its top in view.
            if ((pane = (Pane) getCurrentItem()) != null && pane.getHeight() <= viewportHeight && cursor + 1 < itemOffsets.length && (bottomY = itemOffsets[cursor + 1] - viewportHeight) > scrollY) {
                scrollY = bottomY;
            }

            // An item still entirely below the window is brought to the top.
            if (cursorY >= scrollY + viewportHeight) {
                scrollY = cursorY;
            }

            if (scrollY + viewportHeight > totalHeight) {
                if (viewportHeight < totalHeight) {
                    scrollY = totalHeight - viewportHeight;
                } else {
                    scrollY = 0;
                }

            }
        } catch (Exception ex) {
            new StringBuffer()
                    .append("fitCursorByTop cursor=")
                    .append(cursor)
                    .append(" itemLayoutY.length() = ")
                    .append(itemOffsets.length);
        }
    }

    /**
     * Mirror of fitCursorByTop that prefers the item's bottom: the bottom is aligned first, then
     * the top if the item fits, and an item still wholly above the window is scrolled to show its
     * bottom.
     */
    public final void fitCursorByBottom() {
        if (cursor < 0) {
            return;
        }
        try {
            int bottomY;
            if ((bottomY = itemOffsets[cursor + 1] - viewportHeight) > scrollY) {
                scrollY = bottomY;
            }
            int topY;
            if (((Pane) getCurrentItem()).getHeight() <= viewportHeight && (topY = itemOffsets[cursor]) < scrollY) {
                scrollY = topY;
            }

            if (itemOffsets[cursor + 1] <= scrollY) {
                scrollY = bottomY;
            }
        } catch (Exception ex) {
        }
    }

    public final int getLastKey() {
        return lastKey;
    }

    public static int getDigitKeyCode() {
        // Nonzero only after a digit key has been released.
        return digitKeyReleased ? lastKeyCode : 0;
    }

    /**
     * False until a key has been recorded; lastKeyTime is only set while a MultiTapInputField has
     * focus, and it counts as idle after more than one second.
     */
    public static boolean isKeyIdle() {
        if (lastKeyTime == 0L) {
            return false;
        } else {
            return System.currentTimeMillis() - lastKeyTime > 1000L;
        }
    }

    public static void resetKeyState() {
        lastKeyCode = 0;
        lastKeyTime = 0L;
    }

    public final void clearLastKey() {
        lastKey = 0;
    }

    /**
     * With a text field focused and the menu closed, repeats of keys other than the soft keys,
     * clear, and UP/DOWN navigation are dropped; everything else goes through dispatchKey.
     */
    public void onKeyRepeated(int keyCode) {
        Object obj;
        int action;
        if ((obj = getCurrentItem()) != null && obj instanceof MultiTapInputField && !commands.isActive()) {
            action = GameCanvas.getInstance().getGameAction(keyCode);
            boolean isLetterKey = MultiTapInputField.isLetterKey(keyCode);
            if (keyCode != MenuCanvas.KEY_SOFT_LEFT && keyCode != MenuCanvas.KEY_SOFT_RIGHT && keyCode != MenuCanvas.KEY_CLEAR && (action != Canvas.UP || keyCode == Canvas.KEY_NUM2 || isLetterKey) && (action != Canvas.DOWN || keyCode == Canvas.KEY_NUM8 || isLetterKey)) {
                return;
            }

            dispatchKey(keyCode);
        } else {
            dispatchKey(keyCode);
        }
    }

    /**
     * Any release ends the hold and clears the timing state read by isKeyIdle.
     */
    protected final void onKeyReleased(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            digitKeyReleased = true;
        }
        keyHold = 0;
        lastKeyTime = 0L;
        lastKeyCode = 0;

    }

    /**
     * With a text field focused and the menu closed, the key and its time are recorded for the
     * field; only soft keys, clear and navigation or fire keys that are not also letters are
     * dispatched as list commands.
     */
    public void onKeyPressed(int keyCode) {
        Object obj;
        int gameAction;
        if ((obj = getCurrentItem()) != null && obj instanceof MultiTapInputField && !commands.isActive()) {
            lastKey = keyCode;
            lastKeyTime = System.currentTimeMillis();
            lastKeyCode = keyCode;
            gameAction = GameCanvas.getInstance().getGameAction(keyCode);
            boolean isLetterKey = MultiTapInputField.isLetterKey(keyCode);
            // The 2 and 8 keys, which map to UP and DOWN on many keypads, are kept for typing.
            if (keyCode == MenuCanvas.KEY_SOFT_LEFT || keyCode == MenuCanvas.KEY_SOFT_RIGHT || keyCode == MenuCanvas.KEY_CLEAR || (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2 && !isLetterKey) || (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 && !isLetterKey) || (gameAction == Canvas.FIRE && !isLetterKey)) {
                keyHold = 0;
                dispatchKey(keyCode);
            } else {
                // The field takes the key from lastKey when it is painted.
                repaintScreen();
            }

        } else {
            keyHold = 0;
            dispatchKey(keyCode);
        }
    }

    /**
     * On the scroll bar a tap above the thumb pages up, below it pages down, and on it starts a
     * drag; anywhere else the tap selects the row under it.
     */
    public void onPointerPressed(int x, int y) {
        ScrollBar bar = scrollBar;
        boolean handled;
        if (bar.total == 0) {
            handled = false;
        } else if (x < bar.x) {
            handled = false;
        } else {
            int relativeY;
            if ((relativeY = y - bar.savedY) < bar.thumbTop) {
                int newScroll;
                // Clamped so paging up never scrolls above the start.
                if ((newScroll = bar.position - bar.visibleSize) < 0) {
                    newScroll = 0;
                }

                scrollY = newScroll;
                GameCanvas.getInstance().repaint();
                handled = true;
            } else if (relativeY > bar.thumbTop + bar.thumbLength) {
                int newScroll = bar.position + bar.visibleSize;
                int maxScroll = bar.total - bar.visibleSize;
                scrollY = newScroll < maxScroll ? newScroll : maxScroll;
                GameCanvas.getInstance().repaint();
                handled = true;
            } else {
                bar.dragOffset = relativeY - bar.thumbTop;
                handled = true;
            }
        }

        if (handled) {
            needsFit = false;
        } else {
            int row;
            // Finds the first recorded boundary below y; row 0 means above the list and 32 means
            // past the table, and both are ignored.
            for (row = 0; row < 32 && y >= rowEnds[row]; ++row) {
            }

            if (row != 0 && row != 32) {
                if (cursor >= 0) {
                    // Drawn row k (1-based) is the item k-1 places after the first visible item.
                    setCursor(findItemAt(scrollY) + row - 1);
                    updateCursor();
                }

                long time = System.currentTimeMillis();
                // second quick tap on the same item selects it
                if (cursor == lastTouchItem && lastTouchY - y < 5 && y - lastTouchY < 5 && time - lastTouchTime < 500L) {
                    // Zeroing y before it is stored in lastTouchY stops a third tap from counting
                    // as another double tap unless it lands within 5 pixels of the top.
                    y = 0;
                    selectItem();
                }

                lastTouchTime = time;
                lastTouchY = y;
                lastTouchItem = cursor;
                int offset;
                // Scrolls the tapped item into view, bottom first and then top, so an item taller
                // than the viewport shows its top.
                if ((offset = itemOffsets[cursor + 1] - viewportHeight) > scrollY) {
                    scrollY = offset;
                }

                if ((offset = itemOffsets[cursor]) < scrollY) {
                    scrollY = offset;
                }

                GameCanvas.getInstance().repaint();
            }
        }
    }

    protected final void onPointerDragged(int x, int y) {
        ScrollBar bar = scrollBar;
        int relativeY = y - bar.savedY;
        boolean handled;
        // A negative dragOffset means no drag is in progress; onPointerReleased sets it to -1.
        if (bar.dragOffset < 0) {
            handled = false;
        } else {
            // Maps the thumb position back to a content offset; for example relativeY 60,
            // dragOffset 10, total 400 and track height 100 give 200.
            int newScroll = (relativeY - bar.dragOffset) * bar.total / bar.height;
            if (bar.position - newScroll == 0) {
                handled = true;
            } else {
                newScroll = newScroll < 0 ? 0 : newScroll;
                // Keeps the window inside the content.
                if (newScroll + bar.visibleSize > bar.total) {
                    newScroll = bar.total - bar.visibleSize;
                }

                scrollY = newScroll;
                GameCanvas.getInstance().repaint();
                handled = true;
            }
        }

        if (handled) {
            needsFit = false;
        }
    }

    /**
     * Ends any thumb drag, so onPointerDragged ignores movement until the thumb is grabbed again.
     */
    protected final void onPointerReleased() {
        scrollBar.dragOffset = -1;
    }

    public void onFireKey() {
        selectItem();
    }

    /**
     * A tall current item is scrolled first; only when nothing is left above does the cursor move.
     * When moveCursorBy reports it did not stop at an end, the new item's bottom is aligned.
     */
    public void moveUp() {
        if (cursor == 0) {
            if (wrapAround) {
                goToEnd();
            } else {
                scrollUpWithinItem();
            }
            updateCursor();

        } else {
            if (scrollUpWithinItem()) {
                return;
            }

            --cursor;
            if (moveCursorBy(-1)) {
                fitCursorByBottom();
            }
            updateCursor();
        }
    }

    /**
     * Mirror of moveUp: a tall item scrolls before the cursor moves, and at the last item the list
     * wraps to the top or stops there.
     */
    public void moveDown() {
        if (cursor == getItemCount() - 1) {
            if (wrapAround) {
                reset();
            } else {
                scrollDownWithinItem();
            }
            updateCursor();
        } else {
            if (scrollDownWithinItem()) {
                return;
            }

            needsFit = true;
            ++cursor;
            moveCursorBy(1);
            updateCursor();
        }
    }

    /**
     * Returns true when it scrolled inside an item taller than the viewport instead of letting the
     * cursor move. remaining is the distance from the window top to the item's bottom; with
     * viewport 100 and scrollStep 15, remaining 150 adds 58 so the bottom shows with 8 pixels to
     * spare, while remaining 300 adds 85.
     */
    public boolean scrollDownWithinItem() {
        try {
            needsFit = false;
            if (((Pane) getCurrentItem()).getHeight() <= viewportHeight) {
                needsFit = true;
                return false;
            } else if (!isCursorVisible()) {
                return false;
            } else {
                int remaining;
                if ((remaining = itemOffsets[cursor + 1] - scrollY) <= viewportHeight) {
                    return false;
                } else if (remaining <= viewportHeight * 2) {
                    scrollY = remaining - viewportHeight + scrollY + 8;
                    return true;
                } else {
                    scrollY += viewportHeight - scrollStep;
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Mirror of scrollDownWithinItem; remaining is how far the item's top lies above the window,
     * and the last step lands exactly on that top.
     */
    public boolean scrollUpWithinItem() {
        try {
            needsFit = false;
            if (((Pane) getCurrentItem()).getHeight() <= viewportHeight) {
                return false;
            } else if (!isCursorVisible()) {
                return false;
            } else {
                int remaining;
                if ((remaining = scrollY - itemOffsets[cursor]) <= 0) {
                    return false;
                } else if (remaining <= viewportHeight) {
                    scrollY = itemOffsets[cursor];
                    return true;
                } else {
                    scrollY -= viewportHeight - scrollStep;
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Scrolls up a viewport; reaching the start also puts the cursor on the first item. A cursor
     * left off-screen moves to the item one viewport above its top. Exceptions leave whatever was
     * already changed.
     */
    public void pageUp() {
        try {
            needsFit = false;
            scrollY -= viewportHeight;
            if (scrollY < 0) {
                scrollY = 0;
                cursor = 0;
            }

            if (!isCursorVisible()) {
                cursor = findItemAt(itemOffsets[cursor] - viewportHeight);
                if (((Pane) getCurrentItem()).getHeight() <= viewportHeight) {
                    fitCursorByTop();
                }
            }

            updateCursor();
        } catch (Exception ex) {
        }
    }

    /**
     * Scrolls down a viewport; running past the end clamps the scroll and moves the cursor to the
     * last item. Otherwise a cursor left off-screen moves to the item one viewport below its top.
     */
    public void pageDown() {
        try {
            needsFit = false;
            scrollY += viewportHeight;
            int maxScroll;
            if ((maxScroll = totalHeight - viewportHeight) < scrollY) {
                if (totalHeight < viewportHeight) {
                    scrollY = 0;
                } else {
                    scrollY = maxScroll;
                }

                cursor = getItemCount() - 1;
            } else if (!isCursorVisible()) {
                cursor = findItemAt(itemOffsets[cursor] + viewportHeight);
                if (((Pane) getCurrentItem()).getHeight() <= viewportHeight) {
                    fitCursorByTop();
                }
            }

            updateCursor();
        } catch (Exception ex) {
        }
    }

    // true when the cursor item is at least partly inside the viewport
    private boolean isCursorVisible() {
        int bottomY;
        try {
            int topY = itemOffsets[cursor] - scrollY;
            bottomY = itemOffsets[cursor + 1] - scrollY;
            if (topY >= viewportHeight) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        if (bottomY >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * After notifying the subclass, passes RepeatTimer how many pixels the cursor item is wider
     * than the area beside the scroll bar, or -1 when it fits.
     */
    public final void updateCursor() {
        try {
            if (getItemCount() < 1) {
                return;
            }
            onCursorChanged(cursor);
        } catch (Exception ex) {
            return;
        }

        if (cursor >= 0) {
            int cursorWidth = getItem(cursor).getWidth();
            int overflow;
            if ((overflow = cursorWidth - (screenW - scrollBar.barWidth)) < 0) {
                overflow = -1;
            }
            RepeatTimer.trigger(overflow, this);
        }
    }



    /**
     * Does nothing when the screen was never opened through open().
     */
    public void goBack() {
        if (previousScreen != null) {
            GameCanvas.getInstance().setScreen(previousScreen);
        }

    }

    /**
     * Width left for item content after the scroll bar and two pixels of padding on each side, as
     * used in paintItems.
     */
    public final int getContentWidth() {
        return screenW - scrollBar.barWidth - 4;
    }

    /**
     * The toast stays for 120000 ms, that is two minutes, unless replaced.
     */
    public static void showToast(String message) {
        toastText = message;
        toastUntil = System.currentTimeMillis() + 120000L;
        GameCanvas.getInstance().repaint();
    }

    /**
     * Opens a pop-up menu of commands with the given one selected; menuState is the MenuCanvas
     * state (3, 4 or 5) and flags the CommandList anchor (Graphics.RIGHT right-aligned, Graphics.BOTTOM
     * upward).
     */
    public final void showPopup(Vector items, int selected, int left, int top, CommandHandler handler, int menuState, int flags) {
        commands.openMenu(items, selected, left, top, handler, menuState, flags);
        GameCanvas.getInstance().repaint();
    }

    public final void setLastKey(int keyCode) {
        lastKey = keyCode;
    }

    // Steps the cursor over items that ask to be skipped; returns false when it stopped at an end without wrapping.
    private boolean moveCursorBy(int offset) {
        int steps = 0;
        int itemCount = getItemCount();
        // itemCount is counted down as a bound, so the loop runs at most once per item even if
        // every item is skippable and the cursor keeps wrapping.
        while (getCurrentItem() instanceof Skippable && itemCount > 0) {
            --itemCount;
            if (!((Skippable) getCurrentItem()).isSkippable()) {
                break;
            }
            cursor += offset;
            // Without wrapping, the cursor stops at the first item and the direction flips to
            // forward, so the search continues to the first item that is not skippable.
            if (cursor < 0) {
                if (wrapAround) {
                    cursor = getItemCount() - 1;
                } else {
                    needsFit = true;
                    scrollY = 0;
                    cursor = 0;
                    offset = 1;
                    steps = -1;
                    updateCursor();
                    fitCursorByTop();
                }
            }
            // Without wrapping, the cursor stops at the last item and the direction flips to
            // backward; the -1 in steps makes the method return false.
            if (cursor >= getItemCount()) {
                if (wrapAround) {
                    cursor = 0;
                    scrollY = 0;
                } else {
                    needsFit = true;
                    int endIndex = getItemCount();
                    cursor = endIndex == 0 ? 0 : endIndex - 1;
                    offset = -1;
                    steps = -1;
                    updateCursor();
                    fitCursorByBottom();
                }
            }
        }
        return steps == 0;
    }

    public final void dispatchKey(int keyCode) {
        // The menu canvas sees each key first and swallows the ones it uses.
        if (commands.handleKey(keyCode)) {
            return;
        }
        switch (keyCode) {
            case 0:
                break;
            case -200:
                onUnhandledKey(keyCode);
                break;
            case -9:
            case Canvas.KEY_NUM1:
                reset();
                break;
            // On platform 5 this key goes back; on others it falls through to the default
            // handling.
            case -4:
                if (DeviceUtil.getPlatform() == 5) {
                    goBack();
                    break;
                }
            default:
                // Digit keys that reach here are ignored; only 1 and 7 have their own cases above.
                if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
                    int gameAction = 0;
                    try {
                        gameAction = GameCanvas.getInstance().getGameAction(keyCode);
                    } catch (Exception ex) {
                    }
                    switch (gameAction) {
                        case Canvas.UP:
                            moveUp();
                            break;
                        case Canvas.LEFT:
                            pageUp();
                            break;
                        // These actions, like any other, go by the raw key code against the fire,
                        // end and return codes.
                        case 3:
                        case 4:
                        case 7:
                        default:
                            if (keyCode == fireKeyCode) {
                                onFireKey();
                            } else if (keyCode == endKeyCode) {
                                goToEnd();
                            } else if (keyCode == returnKeyCode) {
                                goBack();
                                // Returns without the repaint below.
                                return;
                            } else {
                                onUnhandledKey(keyCode);
                                break;
                            }
                            break;
                        case Canvas.RIGHT:
                            pageDown();
                            break;
                        case Canvas.DOWN:
                            moveDown();
                            break;
                        case Canvas.FIRE:
                            selectItem();
                    }
                }
                break;
            case Canvas.KEY_NUM7:
                goToEnd();
        }

        GameCanvas.getInstance().repaint();
    }
}
