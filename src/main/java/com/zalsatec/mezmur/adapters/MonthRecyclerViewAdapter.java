/*
 * Lays out one card per Ethiopian month, showing a seven-by-six grid of day cells, the Gregorian
 * month range and that month's holiday list. setYear builds the 13 EthiopianMonth objects that
 * getItemCount and onBindViewHolder read. Each bind walks the month's days and writes them into
 * the holder's flat list of 42 cells, starting at the column of the first day's weekday. Holiday
 * lines are gathered into a static string during the bind, shown, and then reset.
 */
package com.zalsatec.mezmur.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsatec.mezmur.AppController;
import com.zalsatec.mezmur.R;
import com.zalsatec.mezmur.calender.CalendarUtils;
import com.zalsatec.mezmur.calender.EthiopianDate;
import com.zalsatec.mezmur.calender.EthiopianMonth;
import com.zalsatec.mezmur.calender.Holiday;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter} that displays the months of an Ethiopian year.
 */
public class MonthRecyclerViewAdapter extends RecyclerView.Adapter<MonthRecyclerViewAdapter.ViewHolder> {

    /**
     * Written into the trailing cells so that reused holders keep no text from a longer month.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Row width of the grid: a flat cell index i sits in week i / 7 and column i % 7.
     */
    public static final int DAYS_IN_WEEK = 7;
    private Context mContext;
    /**
     * Replaced as a whole by setYear, which runs in the constructor, so it is set before
     * getItemCount is ever called.
     */
    private List<EthiopianMonth> mEthiopianMonths;
    private int mYear;

    public MonthRecyclerViewAdapter(Context context, int year) {
        mContext = context;
        setYear(year);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View monthView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_month, parent, false);
        return new ViewHolder(monthView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The comparison date that the "today" checks below test each cell against.
        EthiopianDate ethiopianDate = new EthiopianDate();
        EthiopianMonth currentMonth = mEthiopianMonths.get(position);
        // The first day fixes both the year shown in the title and the starting column of the
        // grid.
        EthiopianDate currentDate = currentMonth.getDays().get(0);
        holder.mEthiopianMonthTextView.setText(currentMonth.getEthiopianMonthName()+" "+currentDate.getEthiopianLocalDate().getYear());
        holder.mEthiopianMonthTextView.setTypeface(Typeface.createFromAsset(AppController.getContext().getAssets(), "fonts/abyssinica_silr.ttf"));
        holder.mGregorianMonthTextView.setText(currentMonth.getGregorianMonthRange());

        // Show days of the current month
        int dayOfWeekIndex = currentDate.getEthiopianLocalDate().getDayOfWeek() - 1;

        // Make sure it starts from its correct day of week
        int currentIndex = 0;
        // Leading cells before the first weekday are INVISIBLE rather than GONE, so they keep
        // their width and the first row stays aligned to the weekday columns.
        for (; currentIndex < dayOfWeekIndex; currentIndex++)
            holder.mDateTextViews.get(currentIndex).setVisibility(View.INVISIBLE);

        boolean hasHoliday = false;
        // Loop through each date of the month and add them to call the day cell
        int dayOfWeekIndexCounter;
        // currentIndex goes back to 0 to index the month's days, while dayOfWeekIndexCounter
        // carries on as the cell index. For example, a 30-day month starting in column 2 fills
        // cells 2 to 31 and leaves the counter at 32.
        for (dayOfWeekIndexCounter = dayOfWeekIndex, currentIndex = 0; currentIndex < currentMonth.getDays().size(); currentIndex++, dayOfWeekIndexCounter++) {
            currentDate = currentMonth.getDays().get(currentIndex);
            TextView dayView = holder.mDateTextViews.get(dayOfWeekIndexCounter);
            dayView.setVisibility(View.VISIBLE);
            // Colour and background are reset on every cell because holders are reused and may
            // still carry the today or holiday styling from another month.
            dayView.setTextColor(Color.BLACK);
            dayView.setBackgroundResource(R.drawable.bg_calendar_day_cell);
            // Text is the Ethiopian day number over an upper-cased Gregorian "MMM dd" label,
            // separated by a newline.
            String gregorianDayOfMonth = currentDate.getGregorianLocalDate().toString("MMM dd", Locale.US).toUpperCase(Locale.US);
            String ethiopianDayOfMonth = String.valueOf(currentDate.getEthiopianLocalDate().getDayOfMonth());
            String dayOfMonth = ethiopianDayOfMonth + "\n" + gregorianDayOfMonth;

            // Check if it's today
            int start = 0;
            if (ethiopianDate.getEthiopianLocalDate().isEqual(currentDate.getEthiopianLocalDate())) {
                dayView.setBackgroundResource(R.drawable.bg_today);
                dayView.setTextColor(Color.WHITE);
                dayOfMonth = holder.mView.getResources().getString(R.string.today_label) + "\n" + dayOfMonth;
                // With the today label in front, start skips past its newline, so the size span
                // below still covers only the Ethiopian number.
                start = dayOfMonth.indexOf("\n") + 1;
            }

            SpannableString spannableString;
            for (Holiday holiday : currentMonth.getHolidays()) {
                if (holiday.getEthiopianDate().getEthiopianLocalDate().isEqual(currentDate.getEthiopianLocalDate())) {
                    // Each matching holiday appends a "month day - title" line to the shared
                    // static text that is shown in the card's holiday view.
                    mHolidaysTitle = mHolidaysTitle + CalendarUtils.getEthiopianMonthName(holiday.getEthiopianDate().getEthiopianLocalDate().getMonthOfYear()) + " " + holiday.getEthiopianDate().getEthiopianLocalDate().getDayOfMonth() + " - " + holiday.getTitle() + "\n";
                    // A holiday falling on today swaps bg_today for the accent colour with white
                    // text. Any other holiday day keeps the plain cell and gets accent-coloured
                    // text.
                    if (ethiopianDate.getEthiopianLocalDate().isEqual(currentDate.getEthiopianLocalDate())) {
                        dayView.setTextColor(Color.WHITE);
                        dayView.setBackgroundResource(R.color.colorAccent);
                    } else
                        dayView.setTextColor(holder.mView.getContext().getResources().getColor(R.color.colorAccent));
                    hasHoliday = true;
                }
            }
            spannableString = new SpannableString(dayOfMonth);
            // The Ethiopian number is drawn at 1.8 times the size. For example, with "7" and no
            // today label it covers [0,1), and the Gregorian span then starts at 2, after the
            // newline.
            spannableString.setSpan(new RelativeSizeSpan(1.8f), start, start + ethiopianDayOfMonth.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int gregorianStart = start + ethiopianDayOfMonth.length() + 1;
            spannableString.setSpan(new TypefaceSpan("sans-serif-condensed"), gregorianStart, gregorianStart + gregorianDayOfMonth.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            dayView.setText(spannableString);
        }

        // Hide or collapse the rest of the days in the calendar
        int lastWeekIndex = (dayOfWeekIndexCounter - 1) / DAYS_IN_WEEK;
        for (currentIndex = dayOfWeekIndexCounter; currentIndex < holder.mDateTextViews.size(); currentIndex++) {
            TextView dayView = holder.mDateTextViews.get(currentIndex);
            dayView.setText(EMPTY_STRING);

            // Unused cells in the last used row stay INVISIBLE to keep the row's column widths.
            // Whole unused rows are GONE, so the card collapses. In the example, cells 32 to 34
            // are INVISIBLE and 35 to 41 are GONE.
            if ((currentIndex / DAYS_IN_WEEK) == lastWeekIndex)
                dayView.setVisibility(View.INVISIBLE);
            else
                dayView.setVisibility(View.GONE);
        }

        holder.mHolidaysTextView.setText(mHolidaysTitle);
        // Cleared after each bind so the next card starts its holiday text from empty.
        mHolidaysTitle = "";
    }

    @Override
    public int getItemCount() {
        return mEthiopianMonths.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mEthiopianMonthTextView;
        public final TextView mGregorianMonthTextView;
        public final TextView mHolidaysTextView;
        /**
         * Filled week by week, seven cells per week in Monday-to-Sunday order, giving 42 entries.
         * A day-of-week value of 1 therefore maps to the tv_monday column of the row.
         */
        public final List<TextView> mDateTextViews = new ArrayList<>();

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mEthiopianMonthTextView = itemView.findViewById(R.id.tv_ethiopian_month);
            mGregorianMonthTextView = itemView.findViewById(R.id.tv_gregorian_month);
            mHolidaysTextView = itemView.findViewById(R.id.tv_holidays);

            int[] dateTextViewIds = {
                    R.id.tv_monday,
                    R.id.tv_tuesday,
                    R.id.tv_wednesday,
                    R.id.tv_thursday,
                    R.id.tv_friday,
                    R.id.tv_saturday,
                    R.id.tv_sunday
            };
            int[] dateWeekViewIds = {
                    R.id.week1,
                    R.id.week2,
                    R.id.week3,
                    R.id.week4,
                    R.id.week5,
                    R.id.week6
            };

            for (int weekViewId : dateWeekViewIds) {
                // Each week container is searched on its own, because all six rows reuse the same
                // seven day ids.
                View weekView = itemView.findViewById(weekViewId);
                for (int dateViewId : dateTextViewIds)
                    mDateTextViews.add(weekView.findViewById(dateViewId));
            }
        }
    }

    /**
     * Static, so it is shared by every instance of this adapter. onBindViewHolder fills it and
     * clears it within a single call.
     */
    private static String mHolidaysTitle = EMPTY_STRING;

    public void setYear(int year) {
        mYear = year;
        List<EthiopianMonth> ethiopianMonths = new ArrayList<>();

        // Months are numbered 1 to 13, and all 13 are built for the given year.
        for (int i = 1; i <= 13; i++)
            ethiopianMonths.add(new EthiopianMonth(year, i));

        mEthiopianMonths = ethiopianMonths;
        notifyDataSetChanged();
    }
}
