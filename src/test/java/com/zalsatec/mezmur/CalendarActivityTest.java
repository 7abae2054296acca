/*
 * Checks the calendar screen opened from the main menu against the host clock, which is read in
 * both the Ethiopic and the ISO chronology with Joda-Time. The pager's index is the Ethiopian year
 * minus the year of EthiopianDate.REF_ETHIOPIAN_DATE. The test finds the single cell labelled
 * Today and climbs to its month card to check its position, its scroll and its headings. It then
 * uses the year menu items to move the pager.
 */
package com.zalsatec.mezmur;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalsatec.mezmur.calender.CalendarUtils;
import com.zalsatec.mezmur.calender.EthiopianDate;

import org.joda.time.LocalDate;
import org.joda.time.chrono.EthiopicChronology;
import org.joda.time.chrono.ISOChronology;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar screen opens on this Ethiopian year at this month, with today marked.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest extends ScreensTestBase {

    @Test
    public void opensOnTodayAndMovesByYear() throws Exception {
        // The Ethiopian and Gregorian dates are read separately from the same clock; the cell text
        // below needs both.
        LocalDate today = LocalDate.now(EthiopicChronology.getInstance());
        LocalDate gregorian = LocalDate.now(ISOChronology.getInstance());
        // A year three after the reference year gives page 3.
        int position = today.getYear() - EthiopianDate.REF_ETHIOPIAN_DATE.getYear();

        try (ActivityController<MainActivity> main = startMain();
             ActivityController<CalendarActivity> calendar = openFromMenu(main.get(), R.id.action_calendar, CalendarActivity.class)) {
            ViewPager pager = calendar.get().findViewById(R.id.viewPager);
            assertEquals(position, pager.getCurrentItem());

            // Of the pages made (this year and its neighbours) one cell shows today, on the card
            // of this month, which the list is scrolled to.
            ArrayList<View> cells = new ArrayList<>();
            // The search covers every page the pager has made so far, so exactly one match shows
            // that only this year's page marks today.
            pager.findViewsWithText(cells, "Today", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, cells.size());
            // The cell text has three lines: "Today", the Ethiopian day number, and the Gregorian
            // month abbreviation and day, upper-cased in the US locale.
            assertEquals("Today\n" + today.getDayOfMonth() + "\n" + gregorian.toString("MMM dd", Locale.US).toUpperCase(Locale.US),
                    ((TextView) cells.get(0)).getText().toString());
            View card = cells.get(0);
            // Climbs from the cell to the RecyclerView's direct child, which is the month card.
            while (!(card.getParent() instanceof RecyclerView)) {
                card = (View) card.getParent();
            }
            // Months count from 1 and adapter positions from 0, so month 1 is at position 0.
            assertEquals(today.getMonthOfYear() - 1, ((RecyclerView) card.getParent()).getChildAdapterPosition(card));
            // A top of 0 means the list is scrolled so that this card is the first one shown.
            assertEquals(0, card.getTop());
            assertEquals(CalendarUtils.getEthiopianMonthName(today.getMonthOfYear()) + " " + today.getYear(),
                    ((TextView) card.findViewById(R.id.tv_ethiopian_month)).getText().toString());
            String range = ((TextView) card.findViewById(R.id.tv_gregorian_month)).getText().toString();
            // The range is passed as the failure message, so a mismatch prints what the card
            // showed.
            assertTrue(range, range.contains(gregorian.toString("MMM", Locale.US)) && range.contains(gregorian.toString("yyyy")));

            shadowOf(calendar.get()).clickMenuItem(R.id.action_next_calendar_year);
            assertEquals(position + 1, pager.getCurrentItem());
            shadowOf(calendar.get()).clickMenuItem(R.id.action_previous_calendar_year);
            // One step forward and then two back is a net of one year back.
            shadowOf(calendar.get()).clickMenuItem(R.id.action_previous_calendar_year);
            assertEquals(position - 1, pager.getCurrentItem());
            shadowOf(calendar.get()).clickMenuItem(R.id.action_current_calendar_year);
            assertEquals(position, pager.getCurrentItem());
        }
    }
}
