package com.zalsatec.mezmur.calender;

import org.joda.time.DateTimeConstants;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Checks the calendar rules: month layout, the movable feasts and the fixed ones.
 */
public class EthiopianCalendarTest {

    /**
     * Meskerem 1, 2019 is Friday 11 September 2026. Pagume has 6 days in a leap year (2015) and
     * 5 otherwise (2016).
     */
    @Test
    public void monthStartsOnItsWeekdayAndHasItsLength() {
        EthiopianMonth meskerem = new EthiopianMonth(2019, 1);
        EthiopianDate first = meskerem.getDays().get(0);
        assertEquals(DateTimeConstants.FRIDAY, first.getEthiopianLocalDate().getDayOfWeek());
        assertEquals("2026-09-11", first.getGregorianLocalDate().toString());
        assertEquals(30, meskerem.getDays().size());

        assertEquals(6, new EthiopianMonth(2015, 13).getDays().size());
        assertEquals(5, new EthiopianMonth(2016, 13).getDays().size());
        assertEquals("Dec 2026 - Jan 2027", new EthiopianMonth(2019, 4).getGregorianMonthRange());
    }

    /**
     * Orthodox Easter was on 20 April 2025 (Miyazia 12, 2017) and on 12 April 2026 (Miyazia 4,
     * 2018), with Good Friday two days before.
     */
    @Test
    public void easterAndGoodFridayFollowTheJulianComputus() {
        assertEquals(Arrays.asList("10 2025-04-18 Good Friday", "12 2025-04-20 Easter"),
                describe(new EthiopianMonth(2017, 8)));
        assertEquals(Arrays.asList("2 2026-04-10 Good Friday", "4 2026-04-12 Easter"),
                describe(new EthiopianMonth(2018, 8)));
    }

    @Test
    public void meskeremListsNewYearAndMeskel() {
        assertEquals(Arrays.asList("1 2026-09-11 New Year", "17 2026-09-27 Meskel"),
                describe(new EthiopianMonth(2019, 1)));
    }

    /**
     * Each holiday of the month as "ethiopian-day gregorian-date title".
     */
    private static List<String> describe(EthiopianMonth month) {
        List<String> lines = new ArrayList<>();
        for (Holiday holiday : month.getHolidays()) {
            EthiopianDate date = holiday.getEthiopianDate();
            lines.add(date.getEthiopianLocalDate().getDayOfMonth() + " "
                    + date.getGregorianLocalDate() + " " + holiday.getTitle());
        }
        return lines;
    }
}
