package com.zalsatec.mezmur.calender;

import org.joda.time.LocalDate;
import org.joda.time.chrono.EthiopicChronology;
import org.joda.time.chrono.ISOChronology;

/**
 * One day, kept in the Ethiopic calendar and also readable as a Gregorian date.
 */
public class EthiopianDate {

    /**
     * First day of the first year shown by the calendar pager. The pager has 1000 pages, one per
     * year from this one, so 1519 puts the current years (around 2019) near the middle.
     */
    public static final LocalDate REF_ETHIOPIAN_DATE = new LocalDate(1519, 1, 1, EthiopicChronology.getInstanceUTC());

    private LocalDate mEthiopianLocalDate;

    /**
     * Today, in the device's time zone.
     */
    public EthiopianDate() {
        this(LocalDate.now(EthiopicChronology.getInstance()));
    }

    /**
     * The given day, which must be a date in the Ethiopic chronology.
     */
    public EthiopianDate(LocalDate ethiopianLocalDate) {
        mEthiopianLocalDate = ethiopianLocalDate;
    }

    public LocalDate getEthiopianLocalDate() {
        return mEthiopianLocalDate;
    }

    /**
     * The same day in the Gregorian (ISO) calendar.
     */
    public LocalDate getGregorianLocalDate() {
        return CalendarUtils.convert(mEthiopianLocalDate, ISOChronology.getInstanceUTC());
    }
}
