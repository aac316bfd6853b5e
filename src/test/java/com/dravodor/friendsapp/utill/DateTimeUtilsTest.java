/*
 * Checks that DateTimeUtils.getFormattedDate rewrites a date string from one named format into
 * another. It covers two real conversions, then an empty input and an unparseable input.
 */
package com.dravodor.friendsapp.utill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    @Test
    public void convertsBetweenTheServersFormatsAndKeepsWhatItCannotParse() {
        // the trip sheet's start time becomes RouteActivity's search date
        assertEquals("2026-12-18", DateTimeUtils.getFormattedDate("Dec 18, 2026 09:30 AM",
                DateTimeUtils.DATE_TIME_FORMAT_4, DateTimeUtils.DATE_FORMAT_2));
        assertEquals("09:30 AM", DateTimeUtils.getFormattedDate("2026-12-18T09:30:00",
                DateTimeUtils.DATE_TIME_FORMAT_3, DateTimeUtils.TIME_FORMAT_1));
        assertEquals("", DateTimeUtils.getFormattedDate("", DateTimeUtils.DATE_FORMAT_2, DateTimeUtils.DATE_FORMAT_5));
        // A string that the input format cannot read comes back as given, not as null or an
        // exception.
        assertEquals("not a date", DateTimeUtils.getFormattedDate("not a date", DateTimeUtils.DATE_FORMAT_2, DateTimeUtils.DATE_FORMAT_5));
    }
}
