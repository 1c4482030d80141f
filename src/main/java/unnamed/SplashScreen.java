/*
 * Paints a splash of four images on a white rounded panel over a blue background, then hands over
 * to the next screen. setNextScreen stores that screen and starts a timer that asks for a repaint
 * every 500 ms from 3 s on. The switch itself happens in paintContent, in the first paint that
 * comes more than 3 s after the first paint ever. The timer cancels itself once nextScreen is
 * cleared or the canvas shows another screen.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.YaOnline;

/**
 * Этот сплэш показыватся первый.
 */
public final class SplashScreen extends InputListener {
    private Image cornerImage = null;
    private Image yaImage = null;
    private Image onlineImage = null;
    private Image loadingImage = null;
    private Image logoImage = null;

    /**
     * Static, so the 3 s count starts at the first paint of any splash instance and is never
     * reset.
     */
    private static long startTime = -1;

    public SplashScreen() {
        try {
            cornerImage = Image.createImage("/sp_corners.png");
            loadingImage = Image.createImage("/sp_loading.png");
            onlineImage = Image.createImage("/sp_online.png");
            yaImage = Image.createImage("/sp_ya.png");
            logoImage = Image.createImage("/yalogo.png");
        } catch (Exception e) {}
    }

    public final void paintContent(Graphics g) {
        if (startTime == -1) startTime = System.currentTimeMillis();
        // After 3000 ms the next screen is shown once. Nulling it stops a repeat handover, and the
        // images are dropped so they can be collected.
        if (System.currentTimeMillis() - 3000 > startTime) {
            if (nextScreen != null) {
                GameCanvas.getInstance().setScreen(nextScreen);
                nextScreen = null;
                //Первая отрисовка.
                GameCanvas.getInstance().repaint();

                cornerImage = null;
                yaImage = null;
                onlineImage = null;
                loadingImage = null;
                logoImage = null;

                YaOnline.instance.splash = null;
            }
        }

        int w = DeviceUtil.getScreenWidth();
        int h = DeviceUtil.getScreenHeight();
        g.setColor(0x5385C1);
        g.fillRect(0, 0, w, h);

        if (cornerImage == null || yaImage == null || onlineImage == null || loadingImage == null || logoImage == null) {
            return;
        }

        // The corner image holds the four corners in a 2x2 grid, so each corner is a square half
        // the image width across.
        int cornerSize = cornerImage.getWidth() / 2;
        /////////////////////////////////////////////////////////////////////
        /// Позиция по вертикали
        /////////////////////////////////////////////////////////////////////
        int space = (h - yaImage.getHeight() - onlineImage.getHeight() - loadingImage.getHeight() - logoImage.getHeight()) / 7;
        // One gap is the margin above and below the panel, and inside the panel one gap comes
        // before each of the four images.
        int vMargin = space;

        int transform = 0;
        int contentHeight = h - vMargin*2;
        int mw = Math.max(yaImage.getWidth(), onlineImage.getWidth());
        mw = Math.max(loadingImage.getWidth(), mw);
        // The panel is as wide as the widest of three images but at least three quarters of its
        // height, so a contentHeight of 272 gives at least 204.
        mw = Math.max(contentHeight*3/4, mw);

        // Centres the panel; a panel wider than the screen gives a negative margin.
        int hMargin = (w - mw)/2;


        //Отрисовка уголков
        //Левый верхний
        g.drawRegion(cornerImage, 0, 0, cornerSize, cornerSize, transform, hMargin, vMargin, Graphics.LEFT | Graphics.TOP);
        //Правый верхний
        g.drawRegion(cornerImage, cornerSize, 0, cornerSize, cornerSize, transform, w - hMargin - cornerSize, vMargin, Graphics.LEFT | Graphics.TOP);
        //Левый нижний
        g.drawRegion(cornerImage, 0, cornerSize, cornerSize, cornerSize, transform, hMargin, h - vMargin - cornerSize, Graphics.LEFT | Graphics.TOP);
        //Правый нижний
        g.drawRegion(cornerImage, cornerSize, cornerSize, cornerSize, cornerSize, transform, w - hMargin - cornerSize, h - vMargin - cornerSize, Graphics.LEFT | Graphics.TOP);


        // The white fill is a centre rectangle plus two side strips, which leaves the corners to
        // the corner images.
        g.setColor(0xFFFFFF);
        //основной прямоугольник по середине
        g.fillRect(hMargin + cornerSize, vMargin, w - 2*hMargin - 2*cornerSize, h - 2*vMargin); //центр
        //боковины
        g.fillRect(hMargin, vMargin + cornerSize, cornerSize, h - 2*vMargin - 2*cornerSize); //левая
        g.fillRect(w - hMargin - cornerSize, vMargin + cornerSize, cornerSize, h - 2*vMargin - 2*cornerSize); //правая


        // The images stack downward, each starting one gap below the bottom of the one before.
        g.drawImage(logoImage, w/2, vMargin + space, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(yaImage, w/2, vMargin + space + logoImage.getHeight() + space, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(onlineImage, w/2, vMargin + space + logoImage.getHeight() + space+ yaImage.getHeight() + space, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(loadingImage, w/2, vMargin + space + logoImage.getHeight() + space+ yaImage.getHeight() + space+  onlineImage.getHeight() + space, Graphics.TOP | Graphics.HCENTER);
        loadingImage.getHeight();

    }

    /**
     * Устанавливает экран, который показываем следом за сплэшем.
     */
    public final void setNextScreen(InputListener nextScreen) {
        this.nextScreen = nextScreen;
        // Asks for the paints that hand over to the next screen once the 3 seconds are up; stops
        // when the handover is done or another screen replaced the splash.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                if (SplashScreen.this.nextScreen == null || GameCanvas.getScreen() != SplashScreen.this) {
                    timer.cancel();
                } else {
                    GameCanvas.getInstance().repaint();
                }
            }
        }, 3000L, 500L);
    }

    private InputListener nextScreen;
}
