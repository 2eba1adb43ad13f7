/*
 * Formats and parses dates with either the date-time pattern or a date-only pattern, and turns a
 * year-month period into its first and last instant.
 */
package kd.imsc.dmw.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * Date formatting and period bounds.
 */
public class DateUtils {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    public static String format(Date date, String pattern) {
        // A new formatter is created for each call, because SimpleDateFormat keeps mutable state
        // and must not be shared between threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String getCurrTimeFormat(String pattern) {
        return format(new Date(), pattern);
    }

    public static String getDateString(Date date) {
        return format(date, DATE_TIME_PATTERN);
    }

    public static Date parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // The text's length picks the pattern: a 10-character yyyy-MM-dd text parses as a date at
        // midnight, and anything longer needs the full date and time.
        String pattern = text.length() > 10 ? DATE_TIME_PATTERN : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new DmwBizException(e.getMessage(), e);
        }
    }

    /**
     * The first and the last moment of a period given as year and month ("2024-03" or "202403"),
     * under the keys startTime and endTime.
     */
    public static Map<String, Object> getDateByPeriod(String period) {
        String digits = period.replaceAll("\\D", "");
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Calendar months start at 0, hence the minus one; clear() zeroed the time fields
        // beforehand, so the start is midnight of the first day.
        calendar.set(Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4)) - 1, 1);
        Map<String, Object> result = new HashMap<>(2);
        result.put("startTime", calendar.getTime());
        // The end is one month on, less one millisecond: for a month of 31 days that is the 31st
        // at 23:59:59.999.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        result.put("endTime", calendar.getTime());
        return result;
    }
}
