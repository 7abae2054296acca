package com.zalsatec.mezmur;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalsatec.mezmur.adapters.MonthRecyclerViewAdapter;
import com.zalsatec.mezmur.calender.EthiopianDate;
import com.zalsatec.mezmur.enums.ScreenSize;
import com.zalsatec.mezmur.utils.ConnectivityUtil;
import com.zalsatec.mezmur.utils.DeviceDensityUtils;
import com.zalsatec.mezmur.utils.DeviceScreenUtil;

import org.joda.time.LocalDate;
import org.joda.time.chrono.EthiopicChronology;

public class CalendarActivity extends AppCompatActivity {

    int mYear;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private AdView mAdView;
    private int mBottomMargin = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        //Set actionbar
        Toolbar toolbar = findViewById(R.id.toolbar_calendar);
        setSupportActionBar(toolbar);
        setupActionBar();

        // This is the year in the Ethiopic calendar, which differs from the Gregorian year the
        // system reports.
        mYear = LocalDate.now(EthiopicChronology.getInstance()).getYear();

        // Create the adapter that will return a fragment for each calendar year.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), mYear);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        //Move the current item to the current year when the activity started
        mViewPager.setCurrentItem((LocalDate.now(EthiopicChronology.getInstance()).getYear() - EthiopianDate.REF_ETHIOPIAN_DATE.getYear()), true);


        // Same dp table as the other screens: 52 or 34 on small and normal screens, 92 or 34 on
        // large ones depending on orientation, and 92 otherwise.
        ScreenSize deviceScreen = DeviceScreenUtil.getScreenSize(this);
        if (deviceScreen == ScreenSize.SMALL || deviceScreen == ScreenSize.NORMAL) {
            int screenOrientation = DeviceScreenUtil.getScreenOrientation(this);
            mBottomMargin = (screenOrientation == Configuration.ORIENTATION_PORTRAIT) ? 52 : 34;
        } else if (deviceScreen == ScreenSize.LARGE) {
            int screenOrientation = DeviceScreenUtil.getScreenOrientation(this);
            mBottomMargin = (screenOrientation == Configuration.ORIENTATION_PORTRAIT) ? 92 : 34;
        } else {
            mBottomMargin = 92;
        }

        //Add Ads
        mAdView = findViewById(R.id.adView);

        //Set ads view visibility depending on internet access
        ConnectivityUtil connectivityUtil = new ConnectivityUtil(this);
        // Unlike the prayer book screens, ads here depend only on connectivity, and no preference
        // is checked.
        if (connectivityUtil.isConnected()) {
            mAdView.setVisibility(View.VISIBLE);

            //Set the margin of the Banner Ad Dynamically
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mViewPager.getLayoutParams();
            int bottomMargin = (int) DeviceDensityUtils.convertDpToPixel(mBottomMargin, this);
            // Added to the pager's existing bottom margin so the pager ends above the banner.
            marginLayoutParams.bottomMargin += bottomMargin;

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calendar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_previous_calendar_year) {
            // Position 0 is the first page, so going back stops there.
            if (mViewPager.getCurrentItem() > 0) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            }
            return true;
        } else if (id == R.id.action_current_calendar_year) {
            // Same offset as in onCreate: current Ethiopian year minus the reference year.
            mViewPager.setCurrentItem((LocalDate.now(EthiopicChronology.getInstance()).getYear() - EthiopianDate.REF_ETHIOPIAN_DATE.getYear()), true);
            return true;
        } else if (id == R.id.action_next_calendar_year) {
            if (mViewPager.getCurrentItem() <= mViewPager.getAdapter().getCount()) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * A placeholder fragment showing the months of one calendar year.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the calendar year shown by
         * this fragment.
         */
        private static final String EXTRAS_CALENDAR_YEAR = "CALENDAR_YEAR";
        private int mYear;
        private MonthRecyclerViewAdapter mMonthRecyclerViewAdapter;
        private RecyclerView mRecyclerView;

        /**
         * Returns a new instance of this fragment for the given calendar
         * year.
         */
        public static PlaceholderFragment newInstance(int calendarYear) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(EXTRAS_CALENDAR_YEAR, calendarYear);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework needs this empty public constructor to recreate the fragment.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_calander, container, false);

            //create the recycler viewer
            mRecyclerView = rootView.findViewById(R.id.recycler_view_months);

            // use a linear layout manager
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(layoutManager);

            // The year is read from the arguments rather than passed in, so it survives when the
            // framework recreates the fragment through the empty constructor.
            mYear = getArguments().getInt(EXTRAS_CALENDAR_YEAR);

            mMonthRecyclerViewAdapter = new MonthRecyclerViewAdapter(getContext(), mYear);
            mRecyclerView.setAdapter(mMonthRecyclerViewAdapter);
            //if year of calendar year is currently displaying then
            //scroll to current month
            if (mYear == LocalDate.now(EthiopicChronology.getInstance()).getYear()) {
                // Month of year is 1-based, from 1 to 13 in the Ethiopic chronology, while adapter
                // positions start at 0, so month 13 is position 12.
                mRecyclerView.getLayoutManager().scrollToPosition(LocalDate.now(EthiopicChronology.getInstance()).getMonthOfYear() - 1);
            }

            return rootView;
        }

    }

    /**
     * Serves a fixed 1000 pages, one per Ethiopian year starting at the reference year, so
     * position 0 is the reference year itself.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private int mYear;

        private int NUM_ITEMS = 1000;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public SectionsPagerAdapter(FragmentManager fm, int year) {
            super(fm);
            mYear = year;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Each position is a year counted from the reference Ethiopian date.
            return PlaceholderFragment.newInstance(EthiopianDate.REF_ETHIOPIAN_DATE.getYear() + position);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

    }
}
