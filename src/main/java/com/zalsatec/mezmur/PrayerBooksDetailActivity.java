/*
 * Shows a prayer book as swipeable pages, one tab per page, with each page holding a title and
 * HTML content in a custom font. onCreate copies the launching Intent's extras into static fields,
 * and both the pager adapter and the static page fragment read them by page index. Font size comes
 * from the FONT_SIZE preference and is applied when a page's view is built and again on every
 * resume. A settings menu item forwards the same extras to SettingsActivity. A banner ad is shown
 * under the same connectivity and preference rules as the about screen, with the pager's bottom
 * margin raised to make room.
 */
package com.zalsatec.mezmur;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalsatec.mezmur.enums.ScreenSize;
import com.zalsatec.mezmur.utils.ConnectivityUtil;
import com.zalsatec.mezmur.utils.DeviceDensityUtils;
import com.zalsatec.mezmur.utils.DeviceScreenUtil;
import com.zalsatec.mezmur.utils.SharedPreferencesUtil;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class PrayerBooksDetailActivity extends AppCompatActivity {
    /**
     * These static fields are shared with PlaceholderFragment. The title arrays are indexed by
     * page position, so each needs at least mNumberOfPages entries, or a page or tab lookup throws
     * an index error.
     */
    static String[] mPrayerBooksTitle;
    static String[] mPagesTitle;
    static int[] mPrayerBooksContent;
    static int mNumberOfPages;
    static String mBarTitle;
    /**
     * The custom font used for the book titles and content.
     */
    static Typeface mTypeface;
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the pages.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private AdView mAdView;
    private int mBottomMargin = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prayer_books_detail);

        //Set actionbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Defaults to a single page when the extra is absent.
        mNumberOfPages = getIntent().getIntExtra("EXTRA_NUMBER_OF_PAGES", 1);
        mBarTitle = getIntent().getStringExtra("EXTRA_ACTION_BAR_TITLE");
        mPagesTitle = getIntent().getStringArrayExtra("EXTRA_PAGES_TITLE");
        mPrayerBooksTitle = getIntent().getStringArrayExtra("EXTRA_PRAYER_BOOKS_TITLE");
        // Each entry is handed to HtmlTextView.setHtml as the content of the page at the same
        // index.
        mPrayerBooksContent = getIntent().getIntArrayExtra("EXTRA_PRAYER_BOOKS_CONTENT");
        setupActionBar(mBarTitle);

        // Create the adapter that will return a fragment for each page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.viewPager);
        // The adapter's count is mNumberOfPages, which is why that extra is read before this call.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        //Set the integer limit of offscreen pages to the number of pages;
        mViewPager.setOffscreenPageLimit(mViewPager.getAdapter().getCount());

        //Set the Tabs to the View Pager
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // A single tab uses fixed mode, while two or more tabs scroll so that long title lists
        // still fit.
        if (mNumberOfPages == 1) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        //Create the custom font for the book content
        mTypeface = Typeface.createFromAsset(getAssets(), "fonts/abyssinica_silr.ttf");

        ScreenSize deviceScreen = DeviceScreenUtil.getScreenSize(this);
        // Same margin table as the about screen: small or normal screens get 52 dp in portrait and
        // 34 in landscape, large screens get 92 or 34, and any other size gets 92.
        if (deviceScreen == ScreenSize.SMALL || deviceScreen == ScreenSize.NORMAL) {
            int screenOrientation = DeviceScreenUtil.getScreenOrientation(this);
            mBottomMargin = (screenOrientation == Configuration.ORIENTATION_PORTRAIT) ? 52 : 34;
        } else if (deviceScreen == ScreenSize.LARGE) {
            int screenOrientation = DeviceScreenUtil.getScreenOrientation(this);
            mBottomMargin = (screenOrientation == Configuration.ORIENTATION_PORTRAIT) ? 92 : 34;
        } else {
            mBottomMargin = 92;
        }

        mAdView = findViewById(R.id.adView);

        ConnectivityUtil connectivityUtil=new ConnectivityUtil(this);
        if(connectivityUtil.isConnected()) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // This is the same preference key the about screen reads, and it also defaults to true
            // when unset.
            if (sharedPref.getBoolean("ADS_ON_PRAYER_BOOKS", true)) {
                mAdView.setVisibility(View.VISIBLE);

                //Set the margin of the Banner Ad Dynamically
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mViewPager.getLayoutParams();
                // The dp amount is converted by DeviceDensityUtils and truncated to an int before
                // being added to the XML margin.
                int bottomMargin = (int) DeviceDensityUtils.convertDpToPixel(mBottomMargin, this);
                marginLayoutParams.bottomMargin += bottomMargin;

                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .build();
                mAdView.loadAd(adRequest);
            } else {
                mAdView.setVisibility(View.GONE);
            }
        }else{
            mAdView.setVisibility(View.GONE);
        }

    }

    /**
     * The title comes from the Intent and may be null if the extra was not supplied.
     */
    private void setupActionBar(String pageTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(pageTitle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_prayer_books_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The bundle holds the caller's class name plus every extra under the same keys
            // onCreate reads, so the book's full page data travels with the request.
            Intent settingsActivityIntent = new Intent(PrayerBooksDetailActivity.this, SettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("CALLER", PrayerBooksDetailActivity.class.getName());
            bundle.putString("EXTRA_ACTION_BAR_TITLE", mBarTitle);
            bundle.putInt("EXTRA_NUMBER_OF_PAGES", mNumberOfPages);
            bundle.putStringArray("EXTRA_PAGES_TITLE", mPagesTitle);
            bundle.putStringArray("EXTRA_PRAYER_BOOKS_TITLE", mPrayerBooksTitle);
            bundle.putIntArray("EXTRA_PRAYER_BOOKS_CONTENT", mPrayerBooksContent);
            settingsActivityIntent.putExtras(bundle);
            startActivity(settingsActivityIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Page count and tab titles come straight from the activity's static fields, so both reflect
     * the last onCreate.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return mNumberOfPages;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With three pages, positions 0 to 2 return mPagesTitle[0] to mPagesTitle[2] as the
            // tab labels.
            return mPagesTitle[position];
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the page number for a
         * fragment.
         */
        private static final String EXTRAS_PAGE = "PAGE";
        /**
         * Assigned in onCreateView and read again in onResume to reapply the font size.
         */
        private HtmlTextView mBookContent;

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given page
         * number.
         */
        public static PlaceholderFragment newInstance(int page) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(EXTRAS_PAGE, page);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_prayer_books_detail, container, false);
            TextView bookTitle = rootView.findViewById(R.id.book_title);
            // The page index comes from the arguments bundle, so a recreated fragment still shows
            // its own page.
            bookTitle.setText(mPrayerBooksTitle[getArguments().getInt(EXTRAS_PAGE)]);
            bookTitle.setTypeface(mTypeface);

            mBookContent = rootView.findViewById(R.id.book_content);
            mBookContent.setHtml(mPrayerBooksContent[getArguments().getInt(EXTRAS_PAGE)]);
            mBookContent.setTypeface(mTypeface);

            //Adjust the font size
            String fontSize = SharedPreferencesUtil.getFontSize(AppController.getContext(), "FONT_SIZE", "2");

            // Maps "1" to 18sp, "2" to 22sp, "3" to 26sp and "4" to 30sp. Any other value matches
            // no case and leaves the size from the layout XML; for example, "3" yields 26sp.
            switch (fontSize) {
                case "1":
                    //Small
                    mBookContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    break;
                case "2":
                    //Medium
                    mBookContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    break;
                case "3":
                    //Large
                    mBookContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    break;
                case "4":
                    //Largest
                    mBookContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    break;
            }
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rereading here lets a size changed in settings take effect when the user returns,
            // without rebuilding the page view; the mapping is identical to the one in
            // onCreateView.
            String fontSize = SharedPreferencesUtil.getFontSize(AppController.getContext(), "FONT_SIZE", "2");

            switch (fontSize) {
                case "1":
                    //Small
                    mBookContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    break;
                case "2":
                    //Medium
                    mBookContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    break;
                case "3":
                    //Large
                    mBookContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    break;
                case "4":
                    //Largest
                    mBookContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    break;
            }
        }
    }
}
