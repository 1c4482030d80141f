package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The strip of window tabs above the mail list and the chats: one tab per screen of the
 * ScreenRing, the first child of each screen; the current screen shows its second child (icon and
 * title) on the selection gradient.
 */
public final class TabBar {
    private static TabBar instance;

    public static synchronized TabBar getInstance() {
        if (instance == null) {
            instance = new TabBar();
        }
        return instance;
    }

    private TabBar() {
    }

    private static Pane getTab(int index) {
        ScreenRing ring = ScreenRing.getInstance();
        PaneContainer screen = (PaneContainer) ring.screens.elementAt(index);
        return index == ring.current ? screen.getSecondChild() : screen.getFirstChild();
    }

    public int getPanelHeight() {
        int h = 0;
        for (int i = 0; i < ScreenRing.getInstance().screens.size(); i++) {
            Pane tab = getTab(i);
            if (tab != null && tab.getHeight() > h) {
                h = tab.getHeight();
            }
        }
        return h;
    }

    public void draw(Graphics g) {
        int h = getPanelHeight();
        int w = DeviceUtil.getScreenWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        Gradients.drawGradient(g, 1, 0, 0, w, h);
        int x = 0;
        for (int i = 0; i < ScreenRing.getInstance().screens.size() && x < w; i++) {
            Pane tab = getTab(i);
            if (tab == null) {
                continue;
            }
            boolean current = i == ScreenRing.getInstance().current;
            int tw = tab.getWidth() + 4;
            if (current) {
                Gradients.drawGradient(g, 13, x, 0, tw, h);
            }
            g.setClip(x, 0, tw, h);
            g.translate(x + 2, 0);
            g.setColor(0xffffff);
            tab.paint(g, 0, current);
            g.translate(-x - 2, 0);
            g.setClip(clipX, clipY, clipW, clipH);
            x += tw;
        }
    }
}
