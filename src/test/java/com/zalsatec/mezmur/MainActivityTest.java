/*
 * Checks MainActivity's four tabs, its menu, how the tab is restored on resume, and how
 * connectivity broadcasts are passed on to the fragments. Unlike the other tests, these do not
 * wait for the lists to load; each test builds its own controller into a field, and tearDown
 * closes it. The class still extends ScreensTestBase, so the stub server runs for each test.
 */
package com.zalsatec.mezmur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.zalsatec.mezmur.fragments.CategoryFragment;
import com.zalsatec.mezmur.fragments.NewMezmurFragment;
import com.zalsatec.mezmur.fragments.PrayerBooksCollectionFragment;
import com.zalsatec.mezmur.fragments.PrayerBooksDailyFragment;
import com.zalsatec.mezmur.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreensTestBase {
    /**
     * JUnit makes a new instance for each test, so every test must assign this field before
     * tearDown closes it.
     */
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        mController.close();
    }

    @Test
    public void showsFourTabsInOrderAndTheMenuOpensItsScreens() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mController.get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The adapter's fragment classes are compared by position, alongside the tab titles.
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();
        String[] titles = {"New mezmurs", "Categories", "Daily prayers", "Prayer books"};
        Class<?>[] fragments = {NewMezmurFragment.class, CategoryFragment.class, PrayerBooksDailyFragment.class, PrayerBooksCollectionFragment.class};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertEquals(fragments[i], adapter.getItem(i).getClass());
        }

        int[] items = {R.id.action_calendar, R.id.action_settings, R.id.action_about};
        Class<?>[] screens = {CalendarActivity.class, SettingsActivity.class, AboutUsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns true only when the activity handled the item.
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            // getNextStartedActivity takes the intent off the queue, so each loop pass sees only
            // the screen its own item started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void resumeSelectsTheStoredTab() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = mController.get().findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());

        // What SubCategoryActivity stores on back.
        SharedPreferencesUtil.saveSharedSetting(mController.get(), "TAB_SELECTED", 1);
        // Pausing and resuming runs onResume again, which picks up the stored tab index.
        mController.pause().resume();
        assertEquals(1, pager.getCurrentItem());

        // A tab the user picks is stored in turn.
        pager.setCurrentItem(3);
        // The tab set by hand is stored on pause and selected again on resume.
        mController.pause().resume();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void connectivityChangesReachTheFragmentsAsNetworkAvailable() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        Context context = RuntimeEnvironment.getApplication();
        final List<Boolean> received = new ArrayList<>();
        // The receiver listens on the local broadcast manager for the app's own action and records
        // the extra, which reads false if it is missing.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getBooleanExtra("isNetworkAvailable", false));
            }
        }, new IntentFilter("com.zalsatec.mezmur.NetworkAvailable"));

        // Robolectric starts with a connected network, so this first broadcast should be passed on
        // as true.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the system broadcast and the local broadcast it leads to
        // before the network is changed.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one message per broadcast, in order: connected, then not.
        assertEquals(2, received.size());
        assertTrue(received.get(0));
        assertFalse(received.get(1));
    }
}
