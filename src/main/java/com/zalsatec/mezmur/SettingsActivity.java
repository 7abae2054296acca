/*
 * Hosts the settings screen. onCreate reads the launching intent's CALLER extra. When the caller
 * is PrayerBooksDetailActivity, it copies that screen's page count, titles and content ids into
 * static fields. It then shows SettingsFragment and, when the device is connected and the
 * ADS_ON_PRAYER_BOOKS preference is on, a banner ad whose margin depends on screen size. Up
 * navigation goes through getParentActivityIntentImpl, which rebuilds an intent to that caller
 * from the saved fields or falls back to MainActivity. SettingsFragment keeps the FONT_SIZE
 * summary matched to the stored value, writes changes back through SharedPreferencesUtil, and
 * reads resources through the static mContext set in onCreate.
 */
package com.zalsatec.mezmur;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalsatec.mezmur.enums.ScreenSize;
import com.zalsatec.mezmur.utils.ConnectivityUtil;
import com.zalsatec.mezmur.utils.DeviceDensityUtils;
import com.zalsatec.mezmur.utils.DeviceScreenUtil;
import com.zalsatec.mezmur.utils.SharedPreferencesUtil;

/**
 * This Activity shows all user settings.
 * Up navigation returns to PrayerBooksDetailActivity when it was the caller,
 * otherwise to MainActivity.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Tag for the log line that records the caller's class name.
     */
    private static final String TAG = SettingsActivity.class.getSimpleName();

    // Caller and Prayer Books arguments, passed back on up navigation
    private String mCaller;
    /**
     * These are static, so they are shared by every instance and outlive this one; onCreate only
     * writes them when the caller is PrayerBooksDetailActivity, and getParentActivityIntentImpl
     * only reads them in that same case.
     */
    static String mBarTitle;
    /**
     * Falls back to 1 when the caller sent no page count.
     */
    static int mNumberOfPages;
    static String[] mPagesTitle;
    static String[] mPrayerBooksTitle;
    /**
     * Passed back unchanged under EXTRA_PRAYER_BOOKS_CONTENT on Up navigation.
     */
    static int[] mPrayerBooksContent;

    /**
     * Resolved by reflection from the caller's class name; stays null if no class by that name is
     * found.
     */
    Class mFromClass;
    /**
     * Static so the nested static SettingsFragment can reach resources; it is assigned in onCreate
     * before the fragment transaction is committed.
     */
    private static Context mContext;

    // Banner ad => To Show Banner Ad
    private AdView mAdView;
    /**
     * Container that SettingsFragment replaces; its bottom margin is enlarged when the ad is
     * shown.
     */
    FrameLayout mFrameLayoutSetting;

    /**
     * Extra bottom room for the ad, in dp; onCreate overwrites it by screen size before it is
     * converted to pixels.
     */
    private int mBottomMargin = 52;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The toolbar must be installed as the support action bar first, or setupActionBar finds
        // no action bar to enable Up on.
        Toolbar toolbar = findViewById(R.id.toolbar_setting);
        setSupportActionBar(toolbar);
        setupActionBar();

        // Assigned before the fragment is added, so SettingsFragment's callbacks find it set.
        mContext = this;

        // Retrieve Caller from extras
        if (getIntent().hasExtra("CALLER")) {
            // Expected to be a fully qualified class name, the form compared with
            // PrayerBooksDetailActivity.class.getName() below.
            mCaller = getIntent().getStringExtra("CALLER");
            try {
                mFromClass = Class.forName(mCaller);
            } catch (ClassNotFoundException e) {
                // A failed lookup only prints the trace; mCaller is still used to choose the Up
                // target.
                e.printStackTrace();
            }

            Log.e(TAG, mCaller);

            // Case-insensitive match on the full class name; only this caller's extras are kept,
            // because only it is rebuilt on the way back.
            if (mCaller.equalsIgnoreCase(PrayerBooksDetailActivity.class.getName())) {
                mNumberOfPages = getIntent().getIntExtra("EXTRA_NUMBER_OF_PAGES", 1);
                mBarTitle = getIntent().getStringExtra("EXTRA_ACTION_BAR_TITLE");
                mPagesTitle = getIntent().getStringArrayExtra("EXTRA_PAGES_TITLE");
                mPrayerBooksTitle = getIntent().getStringArrayExtra("EXTRA_PRAYER_BOOKS_TITLE");
                mPrayerBooksContent = getIntent().getIntArrayExtra("EXTRA_PRAYER_BOOKS_CONTENT");
            }
        }

        // Check Screen Size
        ScreenSize deviceScreen = DeviceScreenUtil.getScreenSize(this);

        // Pick the ad bottom margin from screen size and orientation
        if (deviceScreen == ScreenSize.SMALL || deviceScreen == ScreenSize.NORMAL) {
            // Small and normal screens: 52 dp in portrait, 34 dp in landscape.
            if (DeviceScreenUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
                mBottomMargin = 52;
            } else {
                mBottomMargin = 34;
            }
        } else if (deviceScreen == ScreenSize.LARGE) {
            // Large screens: 92 dp in portrait, 34 dp in landscape.
            if (DeviceScreenUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
                mBottomMargin = 92;
            } else {
                mBottomMargin = 34;
            }
        } else {
            // Every other screen size gets 92 dp whatever the orientation.
            mBottomMargin = 92;
        }

        // Get main frame layout container
        mFrameLayoutSetting = findViewById(R.id.frameLayoutSetting);

        // Display the fragment as the main content
        getFragmentManager().beginTransaction().replace(R.id.frameLayoutSetting,
                new SettingsFragment()).commit();

        // Create an ad.
        mAdView = findViewById(R.id.adView);
        // With no connection the ad view is hidden and the container margin stays as laid out.
        ConnectivityUtil conn = new ConnectivityUtil(this);

        if (conn.isConnected()) {

            // Check if ads on prayer books are allowed
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ADS_ON_PRAYER_BOOKS", true)) {
                // The preference is read with a default of true, so ads show until the user turns
                // them off.
                mAdView.setVisibility(View.VISIBLE);

                // Make room for the ad below the settings container
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mFrameLayoutSetting.getLayoutParams();
                // The dp value is converted to pixels and added to the margin already set in the
                // layout, rather than replacing it.
                marginParams.bottomMargin = (int) (marginParams.bottomMargin +
                        DeviceDensityUtils.convertDpToPixel(mBottomMargin, this));

                // Start loading the ad in the background.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .build();
                // Loading is asynchronous; the request marks the emulator as a test device.
                mAdView.loadAd(adRequest);

            } else {
                // Hidden when the user has turned ads off.
                mAdView.setVisibility(View.GONE);
            }
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Create the action bar
     */
    private void setupActionBar() {
        // The null check covers a theme or layout that supplies no action bar; in that case no Up
        // arrow is shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns the parent Activity intent according to the caller
     *
     * @return for correct up navigation
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        // Both the support and the framework lookups delegate to one helper, so Up leads to the
        // same screen on either path.
        return getParentActivityIntentImpl();
    }

    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    private Intent getParentActivityIntentImpl() {
        Intent i = null;

        // Return the appropriate activity according to it Caller Activity
        if (mCaller != null && !mCaller.isEmpty()
                && mCaller.equalsIgnoreCase(PrayerBooksDetailActivity.class.getName())) {
            // Rebuilds the detail screen's extras under the same keys it was launched with, so it
            // opens on the same book.
            i = new Intent(this, PrayerBooksDetailActivity.class);
            Bundle prayerBooksContent = new Bundle();
            prayerBooksContent.putString("EXTRA_ACTION_BAR_TITLE", mBarTitle);
            prayerBooksContent.putInt("EXTRA_NUMBER_OF_PAGES", mNumberOfPages);
            prayerBooksContent.putStringArray("EXTRA_PAGES_TITLE", mPagesTitle);
            prayerBooksContent.putStringArray("EXTRA_PRAYER_BOOKS_TITLE", mPrayerBooksTitle);
            prayerBooksContent.putIntArray("EXTRA_PRAYER_BOOKS_CONTENT", mPrayerBooksContent);
            i.putExtras(prayerBooksContent);
        } else {
            // A missing, empty or different caller leads to MainActivity.
            i = new Intent(this, MainActivity.class);
        }
        return i;
    }


    /**
     * A {@link PreferenceFragment} that shows the user Options
     */
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * The framework recreates fragments through a public no-argument constructor, so this one
         * must stay.
         */
        public SettingsFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.pref_settings);
        }

        @Override
        public void onResume() {
            // Listening starts here and stops in onPause, so summary updates only run while the
            // screen is visible.
            super.onResume();

            // set summary value
            String fontSize = SharedPreferencesUtil.getFontSize(AppController.getContext(), "FONT_SIZE", "2");
            Preference prefFontSize = findPreference("FONT_SIZE");
            // Stored values "1" to "4" map to the small, medium, large and extra-large summaries;
            // the default "2" gives medium, and any other value leaves the summary as it was.
            switch (fontSize) {
                case "1":
                    prefFontSize.setDefaultValue("1");
                    prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_small));
                    break;
                case "2":
                    prefFontSize.setDefaultValue("2");
                    prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_medium));
                    break;
                case "3":
                    prefFontSize.setDefaultValue("3");
                    prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_large));
                    break;
                case "4":
                    prefFontSize.setDefaultValue("4");
                    prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_extra_large));
                default:
                    break;
            }

            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // Refreshes the summary with the same mapping as onResume before the listener is
            // removed.
            super.onPause();

            // set summary value
            String fontSize = SharedPreferencesUtil.getFontSize(AppController.getContext(), "FONT_SIZE", "2");
            Preference prefFontSize = findPreference("FONT_SIZE");
            switch (fontSize) {
                case "1":
                    prefFontSize.setDefaultValue("1");
                    prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_small));
                    break;
                case "2":
                    prefFontSize.setDefaultValue("2");
                    prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_medium));
                    break;
                case "3":
                    prefFontSize.setDefaultValue("3");
                    prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_large));
                    break;
                case "4":
                    prefFontSize.setDefaultValue("4");
                    prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_extra_large));
                default:
                    break;
            }

            // Unregister the listener whenever the activity is no longer visible
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // Only FONT_SIZE is handled; changes to other keys are ignored.
            if (key.equals("FONT_SIZE")) {
                Preference prefFontSize = findPreference(key);
                // Reads the new value from the preferences that fired the change, with "2" as the
                // fallback.
                String fontSize = sharedPreferences.getString(key, "2");
                switch (fontSize) {
                    case "1":
                        // The summary changes at once, so the new size shows without leaving the
                        // screen; the value is then mirrored through storeFontSize, which onResume
                        // and onPause read back with getFontSize.
                        prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_small));
                        prefFontSize.setDefaultValue("1");
                        // Store user selected value into Shared Preference
                        SharedPreferencesUtil.storeFontSize(mContext, "FONT_SIZE", "1");
                        break;
                    case "2":
                        prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_medium));
                        prefFontSize.setDefaultValue("2");
                        // Store user selected value into Shared Preference
                        SharedPreferencesUtil.storeFontSize(mContext, "FONT_SIZE", "2");
                        break;
                    case "3":
                        prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_large));
                        prefFontSize.setDefaultValue("3");
                        // Store user selected value into Shared Preference
                        SharedPreferencesUtil.storeFontSize(mContext, "FONT_SIZE", "3");
                        break;
                    case "4":
                        prefFontSize.setSummary(mContext.getResources().getString(R.string.pref_font_size_extra_large));
                        prefFontSize.setDefaultValue("4");
                        // Store user selected value into Shared Preference
                        SharedPreferencesUtil.storeFontSize(mContext, "FONT_SIZE", "4");
                        break;
                    // An unrecognised value updates neither the summary nor the stored size.
                    default:
                        break;
                }
            }
        }
    }
}
