/*
 * Checks TimeFormatter's millisecond text: negatives become 0:00, shorter times m:ss and an hour
 * or more h:mm:ss.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndHoursAndNoNegativeTime() {
        assertEquals("0:00", TimeFormatter.format(-1));
        // 65999 ms is 65.999 s, which is truncated rather than rounded, so it shows as 1:05.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
