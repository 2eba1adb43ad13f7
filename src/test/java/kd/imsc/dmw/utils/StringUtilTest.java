/*
 * Checks two message helpers: subDataDeal cuts text that is longer than a limit, and
 * addPeriodIfMissing normalises how a message ends.
 */
package kd.imsc.dmw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void subDataDealCutsLongTextToTheLengthWithAnEllipsis() {
        String message = "x".repeat(300);
        String cut = StringUtil.subDataDeal(message, 255);
        assertEquals(255, cut.length());
        // 300 characters cut to 255 keep 252 of them plus three dots, so the result is exactly the
        // limit.
        assertEquals("x".repeat(252) + "...", cut);
        String shortMessage = "pushed";
        // Text within the limit comes back as the same object.
        assertSame(shortMessage, StringUtil.subDataDeal(shortMessage, 255));
        assertNull(StringUtil.subDataDeal(null, 255));
    }

    @Test
    void addPeriodIfMissingEndsEveryMessageWithOneFullStop() {
        assertEquals("连接失败。", StringUtil.addPeriodIfMissing("连接失败"));
        // An ending '.' or '！' becomes '。', a '?' is kept, and null gives an empty string.
        assertEquals("done。", StringUtil.addPeriodIfMissing("done."));
        assertEquals("done。", StringUtil.addPeriodIfMissing("done！"));
        assertEquals("done?", StringUtil.addPeriodIfMissing("done?"));
        assertEquals("完成。", StringUtil.addPeriodIfMissing("完成。"));
        assertEquals("", StringUtil.addPeriodIfMissing(null));
    }
}
