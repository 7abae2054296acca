package com.zalsatec.mezmur;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalsatec.mezmur.enums.ScreenSize;
import com.zalsatec.mezmur.utils.ConnectivityUtil;
import com.zalsatec.mezmur.utils.DeviceDensityUtils;
import com.zalsatec.mezmur.utils.DeviceScreenUtil;

public class AboutUsActivity extends AppCompatActivity {
    /**
     * Shared with the static AboutUsFragment and getApplicationVersionName, and holds whichever
     * AboutUsActivity instance ran onCreate last.
     */
    private static Context mContext;
    FrameLayout mFrameLayoutAboutUs;
    /**
     * Margin in dp reserved for the banner; every branch in onCreate overwrites it before it is
     * read.
     */
    private int mBottomMargin = 52;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getApplicationVersionName and AboutUsFragment read this static field, so it has to be
        // assigned before super.onCreate, which recreates a restored fragment, and before the
        // fragment is added below.
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        //Set actionbar
        Toolbar toolbar = findViewById(R.id.toolbar_about_us);
        setSupportActionBar(toolbar);
        setupActionBar();

        mFrameLayoutAboutUs = findViewById(R.id.frameLayoutAboutUs);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutAboutUs, new AboutUsFragment())
                .commit();

        //Add Ads
        ScreenSize deviceScreen = DeviceScreenUtil.getScreenSize(this);
        // Small or normal screens get 52 dp in portrait and 34 in landscape, and large screens get
        // 92 or 34. Every other size gets 92 regardless of orientation; for example, a large
        // screen in landscape yields 34.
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
            // A missing key defaults to true, so ads appear unless the setting has been stored as
            // false.
            if (sharedPref.getBoolean("ADS_ON_PRAYER_BOOKS", true)) {
                mAdView.setVisibility(View.VISIBLE);

                //Set the margin of the Banner Ad Dynamically
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mFrameLayoutAboutUs.getLayoutParams();
                // The dp value goes through DeviceDensityUtils.convertDpToPixel, and the float
                // result is truncated to an int.
                int bottomMargin = (int) DeviceDensityUtils.convertDpToPixel(mBottomMargin, this);
                // Added to the margin from the layout XML rather than replacing it.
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

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
        }
    }

    /**
     * Looks up this package's own PackageInfo and returns its versionName. Any exception yields an
     * empty string instead, and mContext must already be set.
     */
    public static String getApplicationVersionName() {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(mContext.getPackageName(), 0);

            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }

        return "";
    }

    public static class AboutUsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about_us);

            Preference prefAppVersion = findPreference("APPLICATION_VERSION");
            // With a version name of "1.4", the title reads "<app_title> v1.4". If the lookup
            // fails, the title ends in a bare " v".
            prefAppVersion.setTitle(getString(R.string.app_title) + " v" + getApplicationVersionName());

            Preference prefAppDeveloper = findPreference("APPLICATION_DEVELOPER");
            prefAppDeveloper.setSummary(mContext.getString(R.string.copy_right));

        }
    }

}
