package com.zalsatec.mezmur.calender;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.chrono.EthiopicChronology;
import org.joda.time.chrono.JulianChronology;

import java.util.ArrayList;
import java.util.List;

/**
 * Month names and holidays of the Ethiopian calendar.
 */
public class CalendarUtils {

    private static final String[] ETHIOPIAN_MONTH_NAMES = {
            "Meskerem", "Tikimt", "Hidar", "Tahsas", "Tir", "Yekatit", "Megabit",
            "Miyazia", "Ginbot", "Sene", "Hamle", "Nehase", "Pagume"
    };

    /**
     * Name of the month, 1 to 13.
     */
    public static String getEthiopianMonthName(int month) {
        return ETHIOPIAN_MONTH_NAMES[month - 1];
    }

    /**
     * The holidays of an Ethiopian year, in date order. Four feasts have a fixed Ethiopian date.
     * Good Friday and Easter move, and follow the Orthodox Easter of the Gregorian year that
     * begins during this Ethiopian year, which is the year plus 8.
     */
    static List<Holiday> getHolidays(int year) {
        List<Holiday> holidays = new ArrayList<>();
        holidays.add(fixedHoliday(year, 1, 1, "New Year"));
        holidays.add(fixedHoliday(year, 1, 17, "Meskel"));
        holidays.add(fixedHoliday(year, 4, 29, "Genna"));
        holidays.add(fixedHoliday(year, 5, 11, "Timket"));

        LocalDate easter = convert(getOrthodoxEaster(year + 8), EthiopicChronology.getInstanceUTC());
        holidays.add(new Holiday(new EthiopianDate(easter.minusDays(2)), "Good Friday"));
        holidays.add(new Holiday(new EthiopianDate(easter), "Easter"));
        return holidays;
    }

    /**
     * The same day in another chronology. Both dates are read at midnight UTC so the day
     * cannot shift with the device's time zone.
     */
    static LocalDate convert(LocalDate date, Chronology chronology) {
        return new LocalDate(date.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis(), chronology.withUTC());
    }

    private static Holiday fixedHoliday(int year, int month, int day, String title) {
        return new Holiday(new EthiopianDate(new LocalDate(year, month, day, EthiopicChronology.getInstanceUTC())), title);
    }

    /**
     * Easter Sunday of the Orthodox church for a Gregorian year, found with the Julian computus
     * (Meeus's method). The result is a date in the Julian calendar.
     */
    private static LocalDate getOrthodoxEaster(int gregorianYear) {
        int a = gregorianYear % 4;
        int b = gregorianYear % 7;
        int c = gregorianYear % 19;
        int d = (19 * c + 15) % 30;
        int e = (2 * a + 4 * b - d + 34) % 7;
        int month = (d + e + 114) / 31;
        int day = (d + e + 114) % 31 + 1;
        return new LocalDate(gregorianYear, month, day, JulianChronology.getInstanceUTC());
    }
}
