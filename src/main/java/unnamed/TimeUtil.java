package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Clock and time formats. Times are kept as UTC milliseconds; what the user sees is shifted by the
 * time zone offset plus the user's own hour correction (both in hours, from AppSettings).
 */
public final class TimeUtil {
    private static int gmtOffset;
    private static int locOffset;
    private static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    public static void setTimeZone(int gmtHours, int locHours) {
        gmtOffset = gmtHours;
        locOffset = locHours;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    private static int offsetHours() {
        return gmtOffset + locOffset;
    }

    /** Fields of the given UTC time: year, month (1-12), day, hour, minute, second. */
    private static synchronized int[] fields(long utcMillis) {
        calendar.setTime(new Date(utcMillis));
        return new int[] {calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)};
    }

    private static int[] localFields(long utcMillis) {
        return fields(utcMillis + offsetHours() * 3600000L);
    }

    public static int currentHour() {
        return localFields(currentTime())[3];
    }

    public static int currentMinute() {
        return localFields(currentTime())[4];
    }

    /** "HH:MM" of the given time. */
    public static String formatHourMinute(long time) {
        int[] f = localFields(time);
        return new StringBuffer().append(StringUtils.padTwoDigits(f[3])).append(':')
                .append(StringUtils.padTwoDigits(f[4])).toString();
    }

    public static String formatNowHourMinute() {
        return formatHourMinute(currentTime());
    }

    /** "DD.MM.YYYY HH:MM" of the given time. */
    public static String formatDateAndTime(long time) {
        int[] f = localFields(time);
        return new StringBuffer().append(StringUtils.padTwoDigits(f[2])).append('.')
                .append(StringUtils.padTwoDigits(f[1])).append('.').append(f[0]).append(' ')
                .append(formatHourMinute(time)).toString();
    }

    /** "HH:MM" for a time of today, "DD.MM" for another day of this year, else "DD.MM.YYYY". */
    public static String formatSmartDate(long time) {
        int[] f = localFields(time);
        int[] now = localFields(currentTime());
        if (f[0] == now[0] && f[1] == now[1] && f[2] == now[2]) {
            return formatHourMinute(time);
        }
        StringBuffer sb = new StringBuffer().append(StringUtils.padTwoDigits(f[2])).append('.')
                .append(StringUtils.padTwoDigits(f[1]));
        if (f[0] != now[0]) sb.append('.').append(f[0]);
        return sb.toString();
    }

    /** Local time now as "YYYYMMDDHHMMSS". */
    public static String formatCompactStamp() {
        int[] f = localFields(currentTime());
        StringBuffer sb = new StringBuffer().append(f[0]);
        for (int i = 1; i < 6; i++) sb.append(StringUtils.padTwoDigits(f[i]));
        return sb.toString();
    }

    /**
     * Parses an XMPP time stamp, "YYYY-MM-DDThh:mm:ss[.fff](Z|+hh:mm|-hh:mm)" or the legacy
     * "YYYYMMDDThh:mm:ss" (UTC), into UTC milliseconds. Throws on a malformed stamp.
     */
    public static long parseTimestamp(String stamp) {
        int t = stamp.indexOf('T');
        StringBuffer date = new StringBuffer();
        for (int i = 0; i < t; i++) {
            if (stamp.charAt(i) != '-') date.append(stamp.charAt(i));
        }
        String d = date.toString();
        long millis;
        synchronized (TimeUtil.class) {
            calendar.setTime(new Date(0));
            calendar.set(Calendar.YEAR, Integer.parseInt(d.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.parseInt(d.substring(4, 6)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d.substring(6, 8)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stamp.substring(t + 1, t + 3)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(stamp.substring(t + 4, t + 6)));
            calendar.set(Calendar.SECOND, Integer.parseInt(stamp.substring(t + 7, t + 9)));
            calendar.set(Calendar.MILLISECOND, 0);
            millis = calendar.getTime().getTime();
        }
        int zone = t + 9;
        if (zone < stamp.length() && stamp.charAt(zone) == '.') {
            zone++;
            while (zone < stamp.length() && Character.isDigit(stamp.charAt(zone))) zone++;
        }
        if (zone < stamp.length() && stamp.charAt(zone) != 'Z') {
            int minutes = Integer.parseInt(stamp.substring(zone + 1, zone + 3)) * 60
                    + Integer.parseInt(stamp.substring(zone + 4, zone + 6));
            millis -= (stamp.charAt(zone) == '-' ? -minutes : minutes) * 60000L;
        }
        return millis;
    }

    /** UTC now as "YYYYMMDDThh:mm:ss" (jabber:iq:time). */
    public static String getUtcTime() {
        int[] f = fields(currentTime());
        return new StringBuffer().append(f[0]).append(StringUtils.padTwoDigits(f[1]))
                .append(StringUtils.padTwoDigits(f[2])).append('T').append(StringUtils.padTwoDigits(f[3]))
                .append(':').append(StringUtils.padTwoDigits(f[4])).append(':')
                .append(StringUtils.padTwoDigits(f[5])).toString();
    }

    /** Local time now as the user sees it (jabber:iq:time display). */
    public static String getDisplayTime() {
        return formatDateAndTime(currentTime());
    }

    /** UTC now as "YYYY-MM-DDThh:mm:ssZ" (urn:xmpp:time). */
    public static String getUtcStamp() {
        int[] f = fields(currentTime());
        return new StringBuffer().append(f[0]).append('-').append(StringUtils.padTwoDigits(f[1]))
                .append('-').append(StringUtils.padTwoDigits(f[2])).append('T')
                .append(StringUtils.padTwoDigits(f[3])).append(':').append(StringUtils.padTwoDigits(f[4]))
                .append(':').append(StringUtils.padTwoDigits(f[5])).append('Z').toString();
    }

    /** The offset from UTC as "+hh:mm" or "-hh:mm" (urn:xmpp:time tzo). */
    public static String getTimezoneOffset() {
        int hours = offsetHours();
        return new StringBuffer().append(hours < 0 ? '-' : '+')
                .append(StringUtils.padTwoDigits(hours < 0 ? -hours : hours)).append(":00").toString();
    }
}
