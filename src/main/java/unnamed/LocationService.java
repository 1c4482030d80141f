/*
 * Looks up the device position from its mobile cell. detectCellInfo reads cell identifiers from
 * system properties, and run sends them to a cell-location web service on a background thread,
 * stores the parsed latitude and longitude, and reports the outcome to a listener. The coordinates
 * live in one shared instance, so requestLocation must run and succeed before buildMapUrl can
 * return a link. isAvailable only probes whether detection works.
 */
package unnamed;

/**
 * Querying location service (LBS)
 */
public final class LocationService extends BaseTask implements Runnable {
    /**
     * Created lazily by the synchronized getInstance. The private constructor makes it the only
     * instance, and requestLocation hands it to its thread.
     */
    private static LocationService instance;
    /**
     * Latitude and longitude are null from each requestLocation until run parses a response, and
     * buildMapUrl checks both.
     */
    private String latitude;
    private String longitude;
    private LocationListener listener;
    
    /**
     * Set when cell detection succeeds.
     */
    private static boolean available;
    
    private static boolean fetched; 
    
    public synchronized static LocationService getInstance() {
        if (instance == null) {
            instance = new LocationService();
        }
    
        return instance;
    }
    
    /**
     * Calls a cell-ID detection.
     * @return Mobile cellular configuration
     */
    private LbsInfo detectCellInfo() {
        LbsInfo cell;
        
        try {
            // The value from NetworkType.detect picks which set of properties to read. Any value
            // not listed gives no cell, so the method returns null.
            switch (NetworkType.detect()) {
            case 1:
                cell = readStandardCell();
                break;
                
            case 2:
            case 11:
                cell = readSonyEricssonCell();
                break;
                
            case 3:
            case 12:
                cell = readImsiCell();
                break;
                
            default:
                cell = null;
            }
            
            // An incomplete cell is discarded. available is set true only here, and nothing shown
            // sets it back to false.
            if (cell == null || !cell.isComplete()) {
                return null;
            } else {
                available = true;
            }
            
        } catch (Exception e) {
            // Missing or non-hex properties make the readers throw, and the throw ends here as a
            // null result.
            cell = null;
        }
        
        return cell;
    }
    
    private static LbsInfo readSonyEricssonCell() {
        LbsInfo cell;
        cell = new LbsInfo();
        
        cell.countyCode = System.getProperty("com.sonyericsson.net.cmcc");
        // The lac and cellid properties are read as hexadecimal and stored as decimal text, so
        // "1A" becomes "26".
        cell.lac = Integer.toString(Integer.parseInt(System
                .getProperty("com.sonyericsson.net.lac"), 16));
        cell.carrier = System.getProperty("com.sonyericsson.net.cmnc");
        cell.cellId = Integer.toString(Integer.parseInt(System
                .getProperty("com.sonyericsson.net.cellid"), 16));
        
        return cell;
    }
    
    private static LbsInfo readStandardCell() {
        LbsInfo cell;
        cell = new LbsInfo();
        
        cell.countyCode = System.getProperty("MCC");
        cell.lac = System.getProperty("LAC");
        cell.carrier = System.getProperty("MNC");
        cell.cellId = System.getProperty("CELLID");
        
        return cell;
    }
    
    private static LbsInfo readImsiCell() {
        LbsInfo cell;
        cell = new LbsInfo();
        
        String imsi = System.getProperty("IMSI");
        // The first three IMSI digits give the country code and the next three the carrier: with
        // IMSI "250011234567890" they are "250" and "011". A missing IMSI throws, which
        // detectCellInfo turns into null.
        cell.countyCode = imsi.substring(0, 3);
        cell.lac = System.getProperty("LocAreaCode");
        cell.carrier = imsi.substring(3, 6);
        cell.cellId = System.getProperty("phone.cid");
        
        if (cell.cellId == null) {
            cell.cellId = System.getProperty("CellID");
        }
        
        return cell;
    }
    
    /**
     * Builds the cell-ID location request URL.
     *
     * @param cell
     * @return
     */
    private static String buildCellUrl(LbsInfo cell) {
        StringBuffer uri = new StringBuffer(
            "http://mobile.maps.yandex.net/cellid_location/?");
        
        uri.append("cellid=");
        uri.append(cell.cellId);
        uri.append("&operatorid=");
        uri.append(cell.carrier);
        uri.append("&countrycode=");
        uri.append(cell.countyCode);
        uri.append("&lac=");
        uri.append(cell.lac);
        
        uri.append("&uuid=");
        
        DeviceInfo.refresh();
        uri.append(DeviceInfo.getUuid());
        
        return uri.toString();
    }
    
    /**
     * Starts a location lookup in the background.
     *
     * @param listener Dispatching results
     */
    public final void requestLocation(LocationListener listener) {
        this.listener = listener;
        
        // Clearing the old coordinates first means buildMapUrl returns null until this lookup
        // succeeds.
        latitude = null;
        longitude = null;
        
        // getInstance is the only way to obtain an object, so instance is the object this was
        // called on, and run works on these same fields.
        new Thread(instance).start();
    }
    
    public final void run() {
        LbsInfo cell;
        
        if ((cell = detectCellInfo()) != null) {
            
            try {
                String cellUrl = buildCellUrl(cell);
                // Any network, parsing or indexing failure in this block is caught below and
                // reported as a failure.
                byte[] response = fetch(cellUrl);
                String cellResult = new String(response);
                
                String[] location = new LocationParser()
                .parseCoordinates(cellResult);
                latitude = location[0].trim();
                longitude = location[1].trim();
                
                // Both trimmed coordinates must be non-empty for success. Otherwise the listener
                // gets onLocationFailed.
                if (latitude.length() > 0 && longitude.length() > 0) {
                    notifySuccess();
                    return;
                } else {
                    notifyFailure();
                    return;
                }
            } catch (Exception e) {
                // Falls through to failure.
            }
        }

        // Reached when no cell was detected or the lookup threw.
        notifyFailure();
    }
    
    /**
     * Dispatches positive results
     */
    private void notifySuccess() {
        if (listener != null) {
            listener.onLocationFound();
        }
    }
    
    /**
     * Dispatches negative results
     */
    private void notifyFailure() {
        if (listener != null) {
            listener.onLocationFailed();
        }
    }
    
    /**
     * Returns whether cell information is available, detecting it if needed.
     *
     * @return
     */
    public final boolean isAvailable() {
        // This probes the cell properties without contacting the service or storing coordinates.
        if (!fetched) {
            detectCellInfo();
        }
        
        return available;
    }
    
    /**
     * Composes geo-location link
     * @param msg Forward to the body
     * @return URI or null if not available
     */
    public final String buildMapUrl(String msg) {
        // The message is encoded before it goes into the desc parameter, even when no coordinates
        // exist and null is returned.
        byte[] raw = TextCodec.encode(msg.getBytes());
        msg = new String(raw);
        
        String uri = null;
        
        if (latitude != null && longitude != null) {
            StringBuffer buf = new StringBuffer();
            
            buf.append("http://mobile.maps.yandex.net/ylocation/?");
            buf.append("lat=").append(latitude);
            buf.append("&lon=").append(longitude);
            buf.append("&desc").append('=').append(msg);
            uri = buf.toString();
        }
        
        return uri;
    }
    
    private LocationService() {
    }
}
