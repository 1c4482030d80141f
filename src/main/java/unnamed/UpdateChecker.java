/*
 * Asks a startup service whether a newer build exists and applies the settings it returns. The
 * constructor builds the query URL once from the dot-less version, the platform tag and any stored
 * device id. invoke, run as a callback, fetches and parses the key-value reply, switches usage
 * logging, stores a new device id, and shows an update screen when the running version is below
 * the minimum or the current one. Any failure ends the check silently.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Component checking for application updates.
 *
 */
public final class UpdateChecker implements Callback {
    /** Current component instance. */
    public static UpdateChecker instance;

    private String url;

    private HttpClient http;

    /**
     * Obtains current component instance.
     * @return component instance
     */
    public static synchronized UpdateChecker getInstance() {
        if(instance == null)
            instance = new UpdateChecker();

        return instance;
    }

    /** Creates component instance. */
    private UpdateChecker() {
        String deviceId = AppSettings.getInstance().uuid;

        StringBuffer sb = new StringBuffer("http://mobile.online.yandex.net/yaonline/startup/?");
        sb.append("app_version=").append(stripVersionDots("1.10"));
        sb.append("&").append("app_platform=").append("midp2ss");

        // The uuid parameter is left out when the stored id is null or empty.
        if(deviceId != null && deviceId.length() != 0) {
            sb.append("&").append("uuid=").append(deviceId);
        }

        this.url = sb.toString();
        http = new HttpClient();
    }

    /** Checks for bundle update */
    public void invoke(Object param) {
        try {
            byte[] body = http.request(this.url, null, 0);
            if(body != null) {
                String s = new String(body);

                ConfigParser cp = new ConfigParser();
                Hashtable updateOptions = cp.parseConfig(s);

                String minVersion = (String)updateOptions.get("min_app_version");
                String curVersion = (String)updateOptions.get("cur_app_version");

                String newDeviceId = (String)updateOptions.get("uuid");
                String updateURL = (String)updateOptions.get("update_url");
                String changeLog = (String)updateOptions.get("changelog");

                String actLog = ((String)updateOptions.get("ui_act_log_switch")).trim();
                String modes = (String)updateOptions.get("ui_act_log_modes");

                // Logging is enabled only when the trimmed switch value is exactly "1". Any other
                // value disables it.
                if(actLog.length() == 1 && actLog.equals("1")) {
                    AppUsageStats.getInstance().setEnabled(true);
                    applyUiActModes(modes);
                } else {
                    AppUsageStats.getInstance().setEnabled(false);
                }

                if(newDeviceId != null) {
                    AppSettings.getInstance().uuid = newDeviceId;
                    AppSettings.getInstance().save();
                }

                if(updateURL != null)
                    updateURL = buildIconUrl(updateURL);

                // Without an update URL, or when buildIconUrl returns null, no version comparison
                // is made.
                if(updateURL == null)
                    return;

                String cleanVersion = stripVersionDots("1.10");

                // Versions are dot-less digit strings ("110" is 1.10), so they compare as numbers.
                if(Integer.parseInt(cleanVersion) < Integer.parseInt(minVersion)) {
                    // Below the minimum version the screen gets true; below only the current
                    // version it gets false. For example, 110 against a minimum of 120 takes this
                    // branch and shows "1.20".
                    minVersion = formatVersion(minVersion);
                    new UpdateScreen("1.10", minVersion, changeLog, updateURL, true);
                } else if(Integer.parseInt(cleanVersion) < Integer.parseInt(curVersion)) {
                    curVersion = formatVersion(curVersion);
                    new UpdateScreen("1.10", curVersion, changeLog, updateURL, false);
                }
            }

        } catch(Exception ignored) {
        }
    }

    private static void applyUiActModes(String modes) {
        String s = modes;
        // The trailing comma ends the last entry, so "3,5" is read as "3,5,": types 3 and 5 are
        // enabled, then the empty remainder stops the loop. A non-numeric or empty entry stops
        // processing, and types before it stay enabled.
        s += ",";

        while(s.length() > 0) {
            int pos = s.indexOf(",");
            if(pos == -1)
                return;

            String type = s.substring(0, pos);
            try {
                int t = Integer.parseInt(type);

                AppUsageStats.getInstance().enableType(t);
            } catch(Exception e) {
                return;
            }

            s = s.substring(pos + 1);
        }
    }

    private static String stripVersionDots(String s) {
        // Removes every dot and then any leading zeros, so "1.10" becomes "110" and "0.95" becomes
        // "95".
        for(int index; (index = s.indexOf('.')) != -1; ) {
            StringBuffer sb = new StringBuffer(s);
            sb.deleteCharAt(index);
            s = sb.toString();
        }

        while(s.charAt(0) == '0')
            s = s.substring(1);

        return s;
    }

    private static String formatVersion(String s) {
        // Puts the dot back for two- and three-digit strings: "95" becomes "0.95" and "120"
        // becomes "1.20". Other lengths are returned unchanged.
        if(s.length() == 2) {
            s = "0." + s;
        } else if(s.length() == 3) {
            StringBuffer sb = new StringBuffer(s);
            sb.insert(1, '.');
            s = sb.toString();
        }

        return s;
    }

    private static String buildIconUrl(String updateURL) {
        try {
            StringBuffer sb = new StringBuffer(updateURL);
            // Drops the last four characters before adding a platform-specific suffix, so
            // "app.jad" becomes "app-18x18.jad". A URL shorter than four characters throws, and
            // the method returns null.
            sb.delete(sb.length() - 4, sb.length());

            int platformId = DeviceUtil.getPlatform();

            int screenWidth = DeviceUtil.getScreenWidth();
            int screenHeight = DeviceUtil.getScreenHeight();

            if(platformId == 5) {
                sb.append("-24x24.jad");
            } else if(platformId == 4) {
                sb.append("-32x32.jad");
            } else if(platformId == 6) {
                sb.append("-32x32.jad");
            } else if(platformId == 3) {
                // For platform 3, only widths of 240 or more get the larger suffix. For platform
                // 1, widths from 176 to 239 choose by height: 220 gives -18x18, any other height
                // gives -32x32.
                if(screenWidth < 176) {
                    sb.append("-15x15.jad");
                } else if(screenWidth >= 240) {
                    sb.append("-32x32.jad");
                } else {
                    sb.append("-15x15.jad");
                }
            } else if(platformId == 1) {
                if(screenWidth < 176) {
                    sb.append("-18x18.jad");
                } else if(screenWidth >= 240) {
                    sb.append("-64x64.jad");
                } else if(screenHeight == 220) {
                    sb.append("-18x18.jad");
                } else {
                    sb.append("-32x32.jad");
                }
            } else {
                sb.append("-18x18.jad");
            }

            return sb.toString();
        } catch(Exception e) {
            return null;
        }
    }
}
