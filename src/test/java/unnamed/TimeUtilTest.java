/*
 * Checks TimeUtil's timestamp parsing and its clock formatting under two time zones. One instant
 * is parsed from three spellings, then shown in a zone whose offset reads +04:00 and in one at
 * -05:00.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeUtilTest {
    @Test
    public void formatsAndOffsets() {
        long stamp = TimeUtil.parseTimestamp("2025-03-09T21:05:07Z");
        assertEquals(1741554307000L, stamp);
        // 00:35:07.250 at +03:30 is 21:05:07.250 UTC on the previous day. It still equals a stamp
        // ending in 000, so the milliseconds are dropped.
        assertEquals(stamp, TimeUtil.parseTimestamp("2025-03-10T00:35:07.250+03:30"));
        // The compact spelling, with no dashes and no zone, reads as UTC.
        assertEquals(stamp, TimeUtil.parseTimestamp("20250309T21:05:07"));

        TimeUtil.setTimeZone(3, 1);
        // At +04:00, 21:05 UTC becomes 01:05 on the next day, 10 March.
        assertEquals("01:05", TimeUtil.formatHourMinute(stamp));
        assertEquals("10.03.2025 01:05", TimeUtil.formatDateAndTime(stamp));
        assertEquals("10.03.2025", TimeUtil.formatSmartDate(stamp));
        assertEquals("+04:00", TimeUtil.getTimezoneOffset());
        long now = TimeUtil.currentTime();
        String clock = TimeUtil.formatNowHourMinute();
        // The clock is read after now, so it may already show the next minute.
        assertTrue(clock.equals(TimeUtil.formatSmartDate(now)) || clock.equals(TimeUtil.formatHourMinute(now + 60000)));
        assertEquals(now / 1000, TimeUtil.parseTimestamp(TimeUtil.getUtcStamp()) / 1000, 2);

        TimeUtil.setTimeZone(-5, 0);
        assertEquals("-05:00", TimeUtil.getTimezoneOffset());
        // At -05:00 the same instant is 16:05 on 9 March.
        assertEquals("16:05", TimeUtil.formatHourMinute(stamp));
        assertTrue(TimeUtil.getUtcTime().matches("\\d{8}T\\d\\d:\\d\\d:\\d\\d"));
    }
}
