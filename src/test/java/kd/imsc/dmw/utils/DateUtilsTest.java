/*
 * Checks that getDateByPeriod turns a month period, written either "yyyy-MM" or "yyyyMM", into
 * startTime and endTime dates that cover the whole month to the millisecond.
 */
package kd.imsc.dmw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

    @Test
    void periodBoundsAreTheFirstAndLastMomentOfTheMonth() {
        // February 2024 is a leap month, so the end time has to fall on the 29th.
        Map<String, Object> leap = DateUtils.getDateByPeriod("2024-02");
        assertEquals("2024-02-01 00:00:00.000", DateUtils.format((Date) leap.get("startTime"), "yyyy-MM-dd HH:mm:ss.SSS"));
        assertEquals("2024-02-29 23:59:59.999", DateUtils.format((Date) leap.get("endTime"), "yyyy-MM-dd HH:mm:ss.SSS"));
        Map<String, Object> december = DateUtils.getDateByPeriod("202312");
        assertEquals("2023-12-01 00:00:00.000", DateUtils.format((Date) december.get("startTime"), "yyyy-MM-dd HH:mm:ss.SSS"));
        assertEquals("2023-12-31 23:59:59.999", DateUtils.format((Date) december.get("endTime"), "yyyy-MM-dd HH:mm:ss.SSS"));
    }
}
