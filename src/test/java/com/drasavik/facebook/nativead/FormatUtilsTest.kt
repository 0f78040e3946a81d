/*
 * 1023 is the last count shown in bytes. 3725 seconds includes an hour and so shows three fields,
 * while 125 seconds shows two.
 */
package com.drasavik.facebook.nativead

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatUtilsTest {
    @Test
    fun fileSizeUsesThePowerOf1024AndDurationShowsHoursOnlyWhenThereAreAny() {
        assertEquals("1023 B", formatFileSize(1023))
        assertEquals("1.5 KB", formatFileSize(1536))
        assertEquals("01:02:05", formatDuration(3725))
        assertEquals("02:05", formatDuration(125))
    }
}
