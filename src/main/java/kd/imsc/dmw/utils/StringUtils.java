/*
 * Holds null-tolerant string tests and two cut-and-splice helpers. isEmpty counts only null and ""
 * as empty, while isBlank also counts whitespace, so " " is blank but not empty.
 */
package kd.imsc.dmw.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain string checks (no trimming in isEmpty, unlike StringUtil).
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        // Two nulls are equal; a null and a string are not.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The text before the first separator, or the whole text when there is none.
     */
    public static String getFirstSplitPart(String s, String separator) {
        if (s == null) {
            return null;
        }
        // The separator is plain text, not a regex: ("a.b.c", ".") gives "a". An empty separator
        // is found at 0 and gives "".
        int index = s.indexOf(separator);
        return index < 0 ? s : s.substring(0, index);
    }

    /**
     * Replaces the text between the end of the first match of start and the start of the first
     * match of end after it; the text is kept as it is when either is missing.
     */
    public static String replaceBetween(String s, Pattern start, Pattern end, String replacement) {
        Matcher startMatcher = start.matcher(s);
        if (!startMatcher.find()) {
            return s;
        }
        Matcher endMatcher = end.matcher(s);
        // The end is searched only from where the start match ended, so an end marker before the
        // start is ignored. For start "<a>", end "</a>", "x<a>old</a>y" and "new", the result is
        // "x<a>new</a>y", with both markers kept.
        if (!endMatcher.find(startMatcher.end())) {
            return s;
        }
        return s.substring(0, startMatcher.end()) + replacement + s.substring(endMatcher.start());
    }
}
