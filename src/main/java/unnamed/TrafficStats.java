/*
 * Counts bytes sent and received for the current session and in total. The totals are seeded from
 * AppSettings and written back to it. This class never updates the other public counters.
 */
package unnamed;

public final class TrafficStats {
    private static TrafficStats instance;

    public int sentSession;
    public int receivedSession;

    public int sentTotal;
    public int receivedTotal;

    public int sentPackets;
    
    public int receivedPackets;

    public int deflaterOut;
    
    public int compressedSent;
    
    public int deflaterIn;
    
    public int retryCount;

    private int saveCounter = 0;

    public static synchronized TrafficStats getInstance() {
        if(instance == null)
            instance = new TrafficStats();

        return instance;
    }

    private TrafficStats() {
        sentTotal = AppSettings.getInstance().trafficSent;
        receivedTotal = AppSettings.getInstance().trafficReceived;
    }

    public void addSent(int bytes) {
        sentSession += bytes;
        sentTotal += bytes;
    }

    public void addReceived(int bytes) {
        receivedSession += bytes;
        receivedTotal += bytes;
    }

    public void save() {
        saveCounter++;
        AppSettings.getInstance().trafficReceived = receivedTotal;
        AppSettings.getInstance().trafficSent = sentTotal;
        // Totals are copied into the settings on every call, but the settings are saved only on
        // every 16th call.
        if(saveCounter > 15) {
            AppSettings.getInstance().save();
            saveCounter = 0;
        }
    }
}
