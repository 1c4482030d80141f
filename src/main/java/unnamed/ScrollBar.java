package unnamed;

/**
 * State of a list's scroll bar: the values of the last paint, which pointer handling reads back.
 */
final class ScrollBar {
    int barWidth;
    /** Scroll position, total content height and visible height of the last paint. */
    int position;
    int total;
    int visibleSize;
    /** Screen Y of the track top, track height and track X. */
    int savedY;
    int height;
    int x;
    /** Minimum thumb length. */
    int inset = 4;
    int thumbLength;
    int thumbTop;
    /** Grip offset inside the thumb while dragging; negative when no drag is in progress. */
    int dragOffset = -1;
}
