/*
 * Static device helper. It identifies the handset family from system properties and optional
 * classes, sets key codes and multi-tap tables for a layout, keeps the screen size, and derives an
 * image cache limit from a heap probe. openUrl either builds a static map image request for map
 * links and hands it to ImageFormLoader through CallbackQueue, or opens http, https and tel links
 * through UrlOpener. Results live in static fields, so setScreenSize and updateCacheLimit must run
 * before openUrl sizes a map, which YaOnline does at startup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import midlet.YaOnline;

public final class DeviceUtil {
    /**
     * -1 means not yet detected; getPlatform fills it once.
     */
    private static int platform = -1;
    /**
     * Empty until getPlatformInfo builds it.
     */
    private static String platformName = "";
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Bytes the image cache may use; never below 30720 once updateCacheLimit has run.
     */
    public static int cacheLimit;
    /**
     * Holds the probe allocations only while computeMemoryBudget runs, then is cleared so they can
     * be collected.
     */
    private static Vector memoryBallast;
    /**
     * Time of the last openUrl call, used to ignore calls less than a second apart.
     */
    private static long lastUrlOpenTime = 0;
    /**
     * Only links with one of these prefixes are passed to UrlOpener.
     */
    private static String[] allowedSchemes;

    static {
        allowedSchemes = new String[] {"http://", "https://", "tel:"};
    }

    public static int getPlatform() {
        // Detection and its usage event happen once. The event carries platformName as it stands
        // at that moment, which is empty unless getPlatformInfo has already run.
        if (platform == -1) {
            platform = detectPlatform();
            AppUsageStats.getInstance().recordEvent(9, 
                new StringBuffer().append("PLATFORM=").append(platform).append(";PLATF_NAME=").append(platformName).toString()
            );
        }
        return platform;
    }

    public static String getPlatformInfo() {
        StringBuffer buf = new StringBuffer().append("MIDP2 Platform=");
        // The name is cached, but when every property is missing it stays empty and is rebuilt on
        // each call.
        if (platformName.equals("")) {
            String mp = System.getProperty("microedition.platform");
            String sonyPlatform = System.getProperty("com.sonyericsson.java.platform");
            String model = System.getProperty("device.model");
            String version = System.getProperty("device.software.version");
            if (mp == null) mp = "";
            // Present parts are joined with '/', so platform "X" and model "Y" give "MIDP2
            // Platform=X/Y".
            if (sonyPlatform != null) mp = mp + "/" + sonyPlatform;
            if (model != null) mp = mp + "/" + model;
            if (version != null) mp = mp + "/" + version;
            platformName = mp;
        }
        return buf.append(platformName).toString();
    }

    private static int detectPlatform() {
        String mp = System.getProperty("microedition.platform");
        String model = System.getProperty("device.model");
        if (mp == null) mp = "";
        if (model == null) model = "";
        // Checks run in this order and the first match wins, so a string that matches several
        // tests gets the earliest code; the digit test excludes strings containing "K75".
        if (mp.indexOf("Nokia") != -1 || mp.indexOf("NOKIA") != -1) return 1;
        if (mp.indexOf("Sony") != -1 || mp.indexOf("SONY") != -1) return 2;
        if (mp.startsWith("MOTOROLA") || mp.startsWith("Motorola") || model.startsWith("RAZR")) return 3;
        if (mp.startsWith("BENQ") || mp.startsWith("Benq")) return 4;
        if (mp.indexOf("65") != -1 || mp.indexOf("55") != -1 || (mp.indexOf("75") != -1 && mp.indexOf("K75") == -1)) return 5;
        if (mp.indexOf("SAGEM") != -1 || mp.indexOf("sagem") != -1) return 8;
        if (mp.indexOf("intent JTE") != -1) return 9;
        if (mp.indexOf("Jbed-FastDAC") != -1) return 10;
        // With no property match, vendor-specific classes are probed. A missing class throws, the
        // next probe runs, and 0 is returned when none is found.
        try { Class.forName("com.nokia.mid.ui.DirectUtils"); return 1; } catch (Throwable t) {}
        try { Class.forName("com.motorola.multimedia.Vibrator"); return 3; } catch (Throwable t) {}
        try { Class.forName("com.motorola.phonebook.PhoneBookRecord"); return 3; } catch (Throwable t) {}
        try { Class.forName("com.motorola.graphics.j3d.Effect3D"); return 3; } catch (Throwable t) {}
        try { Class.forName("com.motorola.multimedia.Lighting"); return 3; } catch (Throwable t) {}
        try { Class.forName("com.motorola.multimedia.FunLight"); return 3; } catch (Throwable t) {}
        try { Class.forName("com.siemens.mp.game.Light"); return 5; } catch (Throwable t) {}
        try { Class.forName("com.siemens.mp.io.File"); return 5; } catch (Throwable t) {}
        try { Class.forName("com.samsung.util.AudioClip"); return 6; } catch (Throwable t) {}
        try { Class.forName("com.samsung.util.Vibration"); return 6; } catch (Throwable t) {}
        try { Class.forName("mmpp.media.MediaPlayer"); return 7; } catch (Throwable t) {}
        try { Class.forName("mmpp.phone.Phone"); return 7; } catch (Throwable t) {}
        try { Class.forName("mmpp.lang.MathFP"); return 7; } catch (Throwable t) {}
        try { Class.forName("mmpp.media.BackLight"); return 7; } catch (Throwable t) {}
        return 0;
    }

    public static void applyKeyLayout(int layout) {
        // Sets the soft-key and clear key codes, the multi-tap clear and back keys, the tap delay
        // and the key table for one layout. Some layouts share a branch, and a value with no case
        // leaves the previous settings in place.
        switch (layout) {
            case 0:
                MenuCanvas.KEY_SOFT_LEFT = -6;
                MenuCanvas.KEY_SOFT_RIGHT = -7;
                MenuCanvas.KEY_CLEAR = 0;
                MultiTapInputField.clearKey = -8;
                MultiTapInputField.backKey = 8;
                MultiTapInputField.tapDelay = 8;
                MultiTapInputField.multiTapTable = loadKeyTable(1);
                break;
            case 1:
                MenuCanvas.KEY_SOFT_LEFT = -6;
                MenuCanvas.KEY_SOFT_RIGHT = -7;
                MenuCanvas.KEY_CLEAR = 0;
                MultiTapInputField.clearKey = -8;
                MultiTapInputField.backKey = 8;
                MultiTapInputField.tapDelay = 10;
                MultiTapInputField.multiTapTable = loadKeyTable(1);
                break;
            case 2:
            case 11:
                MenuCanvas.KEY_SOFT_LEFT = -6;
                MenuCanvas.KEY_SOFT_RIGHT = -7;
                MenuCanvas.KEY_CLEAR = -11;
                MultiTapInputField.clearKey = -8;
                MultiTapInputField.backKey = 8;
                MultiTapInputField.tapDelay = 8;
                MultiTapInputField.multiTapTable = loadKeyTable(0);
                break;
            case 3:
            case 12:
                MenuCanvas.KEY_SOFT_LEFT = -21;
                MenuCanvas.KEY_SOFT_RIGHT = -22;
                MenuCanvas.KEY_CLEAR = 0;
                MultiTapInputField.clearKey = 1234567;
                MultiTapInputField.backKey = 1234567;
                MultiTapInputField.tapDelay = 8;
                MultiTapInputField.multiTapTable = loadKeyTable(2);
                break;
            case 4:
                MenuCanvas.KEY_SOFT_LEFT = -6;
                MenuCanvas.KEY_SOFT_RIGHT = -7;
                MenuCanvas.KEY_CLEAR = 0;
                MultiTapInputField.clearKey = 1234567;
                MultiTapInputField.backKey = 1234567;
                MultiTapInputField.tapDelay = 8;
                MultiTapInputField.multiTapTable = loadKeyTable(3);
                break;
            case 5:
                MenuCanvas.KEY_SOFT_LEFT = -1;
                MenuCanvas.KEY_SOFT_RIGHT = -4;
                MenuCanvas.KEY_CLEAR = 0;
                MultiTapInputField.clearKey = 1234567;
                MultiTapInputField.backKey = 1234567;
                MultiTapInputField.tapDelay = 8;
                MultiTapInputField.multiTapTable = loadKeyTable(4);
                break;
            case 6:
                MenuCanvas.KEY_SOFT_LEFT = -6;
                MenuCanvas.KEY_SOFT_RIGHT = -7;
                MenuCanvas.KEY_CLEAR = 0;
                MultiTapInputField.clearKey = -8;
                MultiTapInputField.backKey = 8;
                MultiTapInputField.tapDelay = 8;
                MultiTapInputField.multiTapTable = loadKeyTable(1);
                break;
            case 7:
                MenuCanvas.KEY_SOFT_LEFT = -6;
                MenuCanvas.KEY_SOFT_RIGHT = -7;
                MenuCanvas.KEY_CLEAR = 0;
                MultiTapInputField.clearKey = -8;
                MultiTapInputField.backKey = -8;
                MultiTapInputField.tapDelay = 8;
                MultiTapInputField.multiTapTable = loadKeyTable(0);
                break;
            case 8:
                MenuCanvas.KEY_SOFT_LEFT = -7;
                MenuCanvas.KEY_SOFT_RIGHT = -6;
                MenuCanvas.KEY_CLEAR = 0;
                MultiTapInputField.clearKey = -8;
                MultiTapInputField.backKey = 8;
                MultiTapInputField.tapDelay = 8;
                MultiTapInputField.multiTapTable = loadKeyTable(4);
                break;
            case 9:
            case 13:
                MenuCanvas.KEY_SOFT_LEFT = 57345;
                MenuCanvas.KEY_SOFT_RIGHT = 57346;
                MenuCanvas.KEY_CLEAR = 0;
                MultiTapInputField.clearKey = 8;
                MultiTapInputField.backKey = 8;
                MultiTapInputField.tapDelay = 8;
                MultiTapInputField.multiTapTable = loadKeyTable(0);
                break;
            case 10:
                MenuCanvas.KEY_SOFT_LEFT = -6;
                MenuCanvas.KEY_SOFT_RIGHT = -7;
                MenuCanvas.KEY_CLEAR = 0;
                MultiTapInputField.clearKey = -8;
                MultiTapInputField.backKey = 8;
                MultiTapInputField.tapDelay = 8;
                MultiTapInputField.multiTapTable = loadKeyTable(0);
        }
        // Runs for every layout, including ones with no case, so the list screen's back key always
        // equals the multi-tap clear key.
        ItemListScreen.backKeyCode = MultiTapInputField.clearKey;
    }

    private static String[][] loadKeyTable(int layout) {
        String[][] result = new String[5][10];
        // Layout n uses rows n*5 to n*5+4 of every column, so table 2 reads rows 10 to 14; the
        // file must have that many rows or elementAt throws.
        int start = layout * 5;
        // Each of the 10 columns comes back as a Vector of cell strings, one per row.
        Vector[] cols = (new TableReader()).loadTable("/keys.txt", 10);
        for (int row = start; row < start + 5; row++) {
            for (int col = 0; col < 10; col++) {
                result[row - start][col] = (String) cols[col].elementAt(row);
            }
        }
        return result;
    }

    public static void setScreenSize(Displayable d) {
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static void updateCacheLimit() {
        // Keeps 655360 bytes of the budget out of the cache, with a floor of 30720. A 2097152
        // budget gives 1441792, a 1048576 budget gives 393216, and any budget under 686080 gives
        // 30720.
        cacheLimit = Math.max(30720, computeMemoryBudget() - 655360);
    }

    private static int computeMemoryBudget() {
        int budget = 0;
        String prop = null;
        try {
            prop = System.getProperty("com.sonyericsson.java.platform");
            // The budget is set together with each property read; if the property turns out null
            // or empty, a later step replaces it.
            budget = 1048576 * 2;
        } catch (Exception e) {}
        if (prop == null || prop.equals("")) {
            try {
                prop = System.getProperty("com.sonyericsson.imei");
                budget = 1048576;
            } catch (Exception e) {}
        }
        if (prop == null || prop.equals("")) {
            // Without either property the budget comes from the heap: 2 MB when the heap already
            // reports that much, otherwise from the probe below.
            int initialTotal = (int) Runtime.getRuntime().totalMemory();
            if (initialTotal < 1048576 * 2) {
                int peak = 0;
                // grow the heap with ballast until it reports 2 MB or allocation fails
                try {
                    memoryBallast = new Vector();
                    while (true) {
                        try {
                            // Only Exception is caught here, so an OutOfMemoryError leaves the
                            // loop and is caught by the outer Throwable handler.
                            memoryBallast.addElement(new Integer[128]);
                            peak = Math.max(peak, (int) Runtime.getRuntime().totalMemory());
                            if (peak >= 1048576 * 2) break;
                        } catch (Exception e) {}
                    }
                } catch (Throwable t) {}
                // The budget is the largest heap size seen, capped at 2 MB; an initial 800000 and
                // a peak of 1500000 give 1500000.
                budget = Math.min(1048576 * 2, Math.max(initialTotal, Math.max(peak, (int) Runtime.getRuntime().totalMemory())));
                memoryBallast = null;
                // After the ballast is dropped, two gc calls and a 300 ms pause give the heap time
                // to shrink before startup continues.
                System.gc();
                System.gc();
                try { Thread.sleep(300); } catch (Exception e) {}
            } else {
                budget = 1048576 * 2;
            }
        }
        return budget;
    }

    public static void openUrl(String url, boolean exitAfter) {
        // A call within a second of the previous one only sends keyReleased(0) and restarts the
        // one-second window, so quick repeats keep being ignored.
        if (System.currentTimeMillis() - lastUrlOpenTime < 1000L) {
            GameCanvas.getInstance().keyReleased(0);
            lastUrlOpenTime = System.currentTimeMillis();
        } else {
            lastUrlOpenTime = System.currentTimeMillis();
            // Links under this map host are shown inside the app as a static image instead of
            // being opened; the link is expected to carry lat= and lon= parameters.
            if (url.startsWith("http://mobile.maps.yandex.net")) {
                int i = url.indexOf("lat=");
                // The lat and lon values each run up to the next '&' or the end of the url.
                int j = url.indexOf("&", i);
                if (j < 0) j = url.length();
                String lat = url.substring(i + "lat=".length(), j);
                i = url.indexOf("lon=");
                j = url.indexOf("&", i);
                if (j < 0) j = url.length();
                String lon = url.substring(i + "lon=".length(), j);
                String caption = SmileParser.extractDesc(url);

                MapScreen mapScreen = MapScreen.getInstance();

                GameCanvas.getInstance().setOverlay(mapScreen);
                ItemListScreen.showToast(ResourceStrings.loadingMap);

                // The image area is the screen height minus three tiny-font lines.
                int w = screenWidth;
                int h = screenHeight - 3 * FontCache.getTinyFont().getHeight();
                // largest side whose square fits into half of the cache limit
                int remaining = cacheLimit / 2;
                int fill = 1;
                int maxSize = 0;
                // Subtracting successive odd numbers counts k while k*k stays within the budget,
                // since 1+3+...+(2k-1) = k*k. A cacheLimit of 1441792 halves to 720896 and gives
                // maxSize 849; 30720 gives 123; a zero half skips the loop and leaves 0.
                while (remaining > 0) {
                    remaining -= fill;
                    fill += 2;
                    maxSize += remaining >= 0 ? 1 : 0;
                }
                // Each side is capped at maxSize but never goes below 64 px, even when maxSize is
                // smaller.
                w = Math.max(Math.min(w, maxSize), 64);
                h = Math.max(Math.min(h, maxSize), 64);
                String widthStr = Integer.toString(w);
                String heightStr = Integer.toString(h);

                ImageFormLoader loader = ImageFormLoader.getInstance();
                String type = "map";
                String zoom = "15";
                // Caption and target are set on the shared loader before it is queued at the end
                // of this branch.
                loader.caption = caption;
                loader.target = mapScreen;

                AppUsageStats.getInstance().recordEvent(8, "SHOW_MAP");

                String apiKey = "YOUR_MAPS_API_KEY";
                StringBuffer sb = new StringBuffer("http://print.maps.yandex.net/1.x/?");
                // Both ll and pt are written longitude first, then latitude.
                sb.append("ll=").append(lon).append(",").append(lat);
                sb.append("&");
                sb.append("size=").append(widthStr).append(",").append(heightStr);
                sb.append("&");
                sb.append("z=").append(zoom);
                sb.append("&");
                sb.append("l=").append(type);
                sb.append("&");
                sb.append("pt=").append(lon).append(",").append(lat);
                sb.append("&");
                sb.append("key=").append(apiKey);
                sb.append("&lg=0");
                loader.imageUrl = sb.toString();

                CallbackQueue.getInstance().enqueue(ImageFormLoader.instance, null);
            } else {
                // Links with any other prefix are dropped without a message.
                if (startsWithAny(url, allowedSchemes)) {
                    try {
                        UrlOpener opener = new UrlOpener(url);
                        opener.start();
                        // join waits for the opener thread, so the exit check below runs only
                        // after it has finished.
                        opener.join();
                        // The MIDlet ends when the caller asked for it or when getPlatform reports
                        // 1.
                        if (exitAfter || getPlatform() == 1) {
                            YaOnline.instance.notifyDestroyed();
                        }
                    } catch (Exception e) {
                        new StringBuffer().append("Exception during goToURL ").append(url);
                    }
                }
            }
        }
    }

    private static boolean startsWithAny(String url, String[] prefixes) {
        boolean found = false;
        for (int i = 0; i < prefixes.length; i++) {
            if (url.startsWith(prefixes[i])) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean isPlatformSupported() {
        // Only detection result 7 counts as unsupported; detection runs on the first call if
        // needed.
        return getPlatform() != 7;
    }
}
