package com.zalsatec.mezmur.calender;

/**
 * A feast day, with the name shown under the month.
 */
public class Holiday {

    private EthiopianDate mEthiopianDate;
    private String mTitle;

    public Holiday(EthiopianDate ethiopianDate, String title) {
        mEthiopianDate = ethiopianDate;
        mTitle = title;
    }

    public EthiopianDate getEthiopianDate() {
        return mEthiopianDate;
    }

    public String getTitle() {
        return mTitle;
    }
}
