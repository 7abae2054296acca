/*
 * Runs the start screen: a four-page pager with tabs, an options menu that opens the calendar,
 * settings and about screens, and the track click that opens the player. Each page change is saved
 * to the app's settings, and onResume reads it back, so the last tab viewed comes back. A
 * connectivity receiver is registered in onCreate and unregistered in onDestroy. While it is
 * registered, it turns system network changes into an app-local broadcast that the tab fragments
 * can listen for.
 */
package com.zalsatec.mezmur;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsatec.mezmur.fragments.CategoryFragment;
import com.zalsatec.mezmur.fragments.NewMezmurFragment;
import com.zalsatec.mezmur.fragments.PrayerBooksCollectionFragment;
import com.zalsatec.mezmur.fragments.PrayerBooksDailyFragment;
import com.zalsatec.mezmur.listeners.AudioItemClickListener;
import com.zalsatec.mezmur.models.Track;
import com.zalsatec.mezmur.utils.ConnectivityUtil;
import com.zalsatec.mezmur.utils.SharedPreferencesUtil;
import com.zalsatec.mezmur.utils.StorageUtil;

import java.util.ArrayList;

/**
 * The start screen: tabs of new mezmurs, categories, daily prayers and prayer books. The tab in
 * view is stored under TAB_SELECTED and selected again on resume.
 */
public class MainActivity extends AppCompatActivity implements AudioItemClickListener {
    /**
     * Set in onCreate and read again in onResume, which always runs after it, to restore the tab.
     */
    private ViewPager mViewPager;

    /**
     * Hands the system's connectivity changes on to the fragments as the local NetworkAvailable
     * broadcast. The sticky broadcast delivered on registering is not a change and is skipped.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInitialStickyBroadcast()) {
                return;
            }
            Intent networkIntent = new Intent("com.zalsatec.mezmur.NetworkAvailable");
            // The extra is worked out again when each change arrives, and is true only when there
            // is an active network that is connected.
            networkIntent.putExtra("isNetworkAvailable", new ConnectivityUtil(context).isConnected());
            // A local broadcast stays inside the app's process, so only receivers registered with
            // LocalBroadcastManager for this action get it.
            LocalBroadcastManager.getInstance(context).sendBroadcast(networkIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // With four pages, a limit of 3 keeps every page's fragment alive from any position, so
        // switching tabs does not rebuild a list.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // This also runs for the page set in onResume. The write is applied in memory at
                // once and saved to disk later.
                SharedPreferencesUtil.saveSharedSetting(MainActivity.this, "TAB_SELECTED", position);
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        // This call must stay paired with the unregister in onDestroy: unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch nothing is stored, so the default 0 shows the new mezmurs tab.
        mViewPager.setCurrentItem(SharedPreferencesUtil.readSharedSetting(this, "TAB_SELECTED", 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the broadcasts that began in onCreate.
        unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true is what makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_calendar) {
            startActivity(new Intent(this, CalendarActivity.class));
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutUsActivity.class));
            return true;
        }
        // Items not handled above, such as the home button, fall back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same as a category's list: the list and position are stored for the player and the service,
     * then the player screen opens with the track.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onAudioItemClick(int pos, Track track, ArrayList<Track> tracks, Pair... sharedViews) {
        // The list and position are stored before the player starts so the service can read them
        // from StorageUtil. Both instances use the same preferences file.
        new StorageUtil(getApplicationContext()).storeAudioTracks(tracks);
        new StorageUtil(getApplicationContext()).setSelectedTrackPosition(pos);

        Intent intent = new Intent(this, MediaPlayerActivity.class);
        Bundle bundle = new Bundle();
        // The player screen also gets the position, track and list as extras under these keys.
        bundle.putInt("POSITION", pos);
        bundle.putParcelable("MEZMUR", track);
        bundle.putParcelableArrayList("MEZMURS", tracks);
        intent.putExtras(bundle);
        // Each pair links a view in the list to a view on the player screen, so the views animate
        // across the screen change.
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews).toBundle();
        startActivityForResult(intent, 1, options);
    }

    /**
     * The four tabs, in order: new mezmurs, categories, daily prayers, prayer books.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only 0 to 2 are named; default covers page 3, the last of getCount's four.
            switch (position) {
                case 0:
                    return NewMezmurFragment.newInstance();
                case 1:
                    return CategoryFragment.newInstance();
                case 2:
                    return PrayerBooksDailyFragment.newInstance();
                default:
                    return PrayerBooksCollectionFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Must match the length of the titles array and the cases in getItem.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int[] titles = {R.string.tab_new_mezmurs, R.string.tab_categories, R.string.tab_daily_prayers, R.string.tab_prayer_books};
            // A position outside 0 to 3 would throw ArrayIndexOutOfBoundsException, but the pager
            // asks only for positions below getCount.
            return getString(titles[position]);
        }
    }
}
