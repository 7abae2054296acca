package com.zalsatec.mezmur.calender;

import org.joda.time.LocalDate;
import org.joda.time.chrono.EthiopicChronology;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One month of an Ethiopian year, with its days and the holidays that fall in it.
 */
public class EthiopianMonth {

    private int mMonth;
    private List<EthiopianDate> mDays = new ArrayList<>();
    private List<Holiday> mHolidays = new ArrayList<>();

    /**
     * Month is 1 to 13. The first twelve months have 30 days. The thirteenth, Pagume, has 5 days,
     * or 6 in a leap year.
     */
    public EthiopianMonth(int year, int month) {
        mMonth = month;

        LocalDate firstDay = new LocalDate(year, month, 1, EthiopicChronology.getInstanceUTC());
        int length = firstDay.dayOfMonth().getMaximumValue();
        for (int i = 0; i < length; i++)
            mDays.add(new EthiopianDate(firstDay.plusDays(i)));

        for (Holiday holiday : CalendarUtils.getHolidays(year)) {
            if (holiday.getEthiopianDate().getEthiopianLocalDate().getMonthOfYear() == month)
                mHolidays.add(holiday);
        }
    }

    public List<EthiopianDate> getDays() {
        return mDays;
    }

    public List<Holiday> getHolidays() {
        return mHolidays;
    }

    public String getEthiopianMonthName() {
        return CalendarUtils.getEthiopianMonthName(mMonth);
    }

    /**
     * The Gregorian months the month covers, such as "Sep - Oct 2026", or "Dec 2026 - Jan 2027"
     * when it crosses into a new year. A month that stays inside one Gregorian month, as Pagume
     * does, gives just "Sep 2026".
     */
    public String getGregorianMonthRange() {
        LocalDate first = mDays.get(0).getGregorianLocalDate();
        LocalDate last = mDays.get(mDays.size() - 1).getGregorianLocalDate();

        if (first.getYear() != last.getYear())
            return first.toString("MMM yyyy", Locale.US) + " - " + last.toString("MMM yyyy", Locale.US);
        if (first.getMonthOfYear() != last.getMonthOfYear())
            return first.toString("MMM", Locale.US) + " - " + last.toString("MMM yyyy", Locale.US);
        return last.toString("MMM yyyy", Locale.US);
    }
}
