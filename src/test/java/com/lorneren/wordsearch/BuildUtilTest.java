/*
 * Tests BuildUtil's daily reward check, which reads stored yyyy-MM-dd dates, and its time helpers,
 * which give 0 for text they cannot parse.
 */
package com.lorneren.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.ads.core.AppTestCase;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BuildUtilTest extends AppTestCase {
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * Yesterday is taken as exactly 86 400 000 ms, one day, before now.
     */
    private final String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));

    @Test
    public void dailyRewardCountsInstallDayAndTodaysClaimOnly() {
        // With no install or reward date stored, the check is false.
        assertFalse(BuildUtil.isDailyRewared());

        // An install dated today counts as rewarded on its own.
        BuildUtil.setInstallTime(today);
        assertTrue(BuildUtil.isDailyRewared());

        BuildUtil.setInstallTime(yesterday);
        // A reward date of today is not enough until the claimed flag is set; with the flag set, a
        // reward date of yesterday makes it false again.
        BuildUtil.setDailyRewardTime(today);
        assertFalse(BuildUtil.isDailyRewared());
        BuildUtil.setDailyRewardEd(true);
        assertTrue(BuildUtil.isDailyRewared());

        BuildUtil.setDailyRewardTime(yesterday);
        assertFalse(BuildUtil.isDailyRewared());
    }

    @Test
    public void timeHelpersParseTodaysTimeAndGiveZeroForBadText() {
        // The expected value is today's date at 08:30:00.000 local time, so the HH:mm text is
        // placed on the current day.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 8);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), BuildUtil.getLongTimeFromHHmm("08:30"));
        // "2024-03-05" is parsed with one pattern and formatted with another, giving 20240305.
        assertEquals("20240305", BuildUtil.getTimeString(BuildUtil.stringTimeToLong("2024-03-05", "yyyy-MM-dd"), "yyyyMMdd"));

        assertEquals(0, BuildUtil.getLongTimeFromHHmm("8h30"));
        assertEquals(0, BuildUtil.stringTimeToLong("", "yyyyMMdd"));
    }
}
