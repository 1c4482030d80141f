/*
 * Reads the current cell tower identity from device system properties and turns it into
 * coordinates by querying a cell-id location service. getCellInfo chooses property names by
 * DeviceUtil platform code and returns null on any gap or error. invoke builds the request URL
 * from that result and parses the reply into latitude and longitude. It then either asks the
 * listener's user to confirm sharing or reports failure through reportFailure.
 */
package unnamed;

public final class CellLocator implements Callback {

    private HttpClient http = new HttpClient();
    public String latitude;
    public String longitude;
    public ChatScreen listener;
    public static CellLocator instance;
    /**
     * Set true by the first successful getCellInfo and never reset here.
     */
    public static boolean locationKnown = false;

    private CellLocator() {
    }

    public static synchronized CellLocator getInstance() {
        if (instance == null) {
            instance = new CellLocator();
        }
        return instance;
    }

    /**
     * Reads the current cell info from platform-specific system properties.
     *
     * @return LbsInfo, or null if not available
     */
    public static LbsInfo getCellInfo() {
        try {
            LbsInfo ci = null;
            switch (DeviceUtil.getPlatform()) {
                case 1:
                    ci = new LbsInfo();
                    ci.countyCode = System.getProperty("MCC");
                    ci.lac = System.getProperty("LAC");
                    ci.carrier = System.getProperty("MNC");
                    ci.cellId = System.getProperty("CELLID");
                    break;
                case 2:
                case 11:
                    ci = new LbsInfo();
                    ci.countyCode = System.getProperty("com.sonyericsson.net.cmcc");
                    // These properties are hexadecimal and are converted to decimal text, e.g.
                    // "1A2B" becomes "6699"; a missing or malformed value throws, and the method
                    // returns null.
                    ci.lac = Integer.toString(Integer.parseInt(System.getProperty("com.sonyericsson.net.lac"), 16));
                    ci.carrier = System.getProperty("com.sonyericsson.net.cmnc");
                    ci.cellId = Integer.toString(Integer.parseInt(System.getProperty("com.sonyericsson.net.cellid"), 16));
                    break;
                case 3:
                case 12:
                    ci = new LbsInfo();
                    final String imsi = System.getProperty("IMSI");
                    // The IMSI's first three digits are taken as the country code and the next
                    // three as the carrier; a short or missing IMSI throws, giving null.
                    ci.countyCode = imsi.substring(0, 3);
                    ci.lac = System.getProperty("LocAreaCode");
                    ci.carrier = imsi.substring(3, 6);

                    // phone.cid is preferred, with CellID as the fallback.
                    if ((ci.cellId = System.getProperty("phone.cid")) == null) {
                        ci.cellId = System.getProperty("CellID");

                    }
                    break;
                default:
                    return null;
            }
            // All four fields are required; a single missing property yields null rather than a
            // partial result.
            if (ci == null || ci.countyCode == null || ci.carrier == null || ci.cellId == null || ci.lac == null) {
                return null;
            }
            locationKnown = true;
            return ci;
        } catch (Exception e) {
            return null;
        }
    }

    public void invoke(Object obj) {
        final LbsInfo ci;
        if ((ci = getCellInfo()) != null) {
            try {
                final StringBuffer url = new StringBuffer("http://maps.example/cellid_location/?");
                url.append("cellid=").append(ci.cellId);
                url.append("&operatorid=").append(ci.carrier);
                url.append("&countrycode=").append(ci.countyCode);
                url.append("&lac=").append(ci.lac).append("&uuid=");
                AppSettings.getInstance();
                url.append(AppSettings.getInstance().uuid);

                final byte[] response = http.request(url.toString(), null, 0);
                final String responseStr = new String(response);

                // The parser's array is read as latitude at index 0 and longitude at index 1; a
                // missing index throws and leads to reportFailure.
                final String[] result = new LocationParser().parseLocation(responseStr);
                latitude = result[0].trim();
                longitude = result[1].trim();

                // Success needs both values non-empty, and the method then returns without
                // reportFailure even when no listener is set.
                if (latitude.length() > 0 && longitude.length() > 0) {
                    if (listener != null) {
                        ItemListScreen.showToast(null);

                        // pendingAction is set to 2 before the confirmation form is built, and the
                        // form gets the listener as its fourth argument.
                        listener.pendingAction = 2;
                        final String jid = listener.chat.jid;
                        new CommandForm(ResourceStrings.sendMyLocation, new StringBuffer().append(ResourceStrings.locationShareWarning).append(jid).append("?").toString(), null, listener);
                    }
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        reportFailure();
    }

    /**
     * Does nothing without a listener; otherwise it resets pendingAction to 0 and shows the
     * locationUnknown message.
     */
    private void reportFailure() {
        if (listener != null) {
            ItemListScreen.showToast(null);
            listener.pendingAction = 0;
            new CommandForm(ResourceStrings.sendMyLocation, ResourceStrings.locationUnknown, null, null);
        }
    }
}
