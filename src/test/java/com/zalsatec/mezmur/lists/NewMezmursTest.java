/*
 * Tests the first tab of MainActivity, the newest tracks across categories, under Robolectric. It
 * covers the first page, refresh with a newer track, paging, retry after a failed load, an error
 * answer, paging after recreation, and the network-available local broadcast. Each test opens the
 * screen with start(), which builds MainActivity and returns the tab's list, and tearDown closes
 * the latest controller. Added tracks get the NEWER timestamp so that they sort before every data
 * track.
 */
package com.zalsatec.mezmur.lists;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalsatec.mezmur.MainActivity;
import com.zalsatec.mezmur.R;
import com.zalsatec.mezmur.ScreensTestBase;
import com.zalsatec.mezmur.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.support.v4.widget.SwipeRefreshTestSupport.pull;
import static com.zalsatec.mezmur.lists.ListTestSupport.answerEveryCallWithAnError;
import static com.zalsatec.mezmur.lists.ListTestSupport.count;
import static com.zalsatec.mezmur.lists.ListTestSupport.rotateAndScrollToTheEnd;
import static com.zalsatec.mezmur.lists.ListTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new mezmurs tab (first tab of MainActivity) against the stub API server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMezmursTest extends ScreensTestBase {
    /** Newer than every track of the data file. */
    private static final long NEWER = 1796999387L + 3600;

    /**
     * Replaced by each start(). The paging test closes one screen and opens another into this
     * field.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.close();
        }
    }

    private RecyclerView start() {
        // setup() completes create, start and resume, so loading has begun when the list is
        // returned.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get().findViewById(R.id.recycler_view_new);
    }

    /** The title of the row shown at the top. */
    private static String topTitle(RecyclerView list) {
        // Reads the first attached child rather than adapter position 0, so it reports what sits
        // at the top of the screen without scrolling the list.
        return ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void firstPageRefreshPutsNewerInFrontAndScrollingAppendsOlder() throws Exception {
        RecyclerView list = start();
        TestSupport.waitFor(() -> count(list) == 10);
        assertEquals("Praise hymn 1", title(list, 0));

        // Timestamped in seconds after every data track, so the refresh must put it at position 0.
        server.addTrack("n001", "Newest hymn", 1, NEWER);
        pull(controller.get().findViewById(R.id.srl_new));
        TestSupport.waitFor(() -> count(list) == 11);
        assertEquals("Newest hymn", title(list, 0));
        assertEquals("Praise hymn 1", title(list, 1));

        // The appended page adds ten rows: 11 + 10 = 21. Position 10 holds the former last row,
        // St. George hymn 1, pushed down by the new track, and position 11 holds Praise hymn 4,
        // the first row of the new page.
        list.scrollBy(0, 100000);
        TestSupport.waitFor(() -> count(list) == 21);
        assertEquals("St. George hymn 1", title(list, 10));
        assertEquals("Praise hymn 4", title(list, 11));
    }

    @Test
    public void failureShowsNoConnectionViewAndRetryLoads() throws Exception {
        // Stopped before start, so the first load fails outright. The tab then shows its
        // no-connection panel and hides the refresh layout.
        server.stop();
        RecyclerView list = start();
        View noConnection = controller.get().findViewById(R.id.no_connection_new);
        TestSupport.waitFor(() -> noConnection.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, controller.get().findViewById(R.id.srl_new).getVisibility());

        // Restarting the server alone does not reload. The retry click does, and afterwards the
        // panel is hidden and the list layout is shown again.
        server.start();
        controller.get().findViewById(R.id.btn_retry_new).performClick();
        TestSupport.waitFor(() -> count(list) == 10);
        assertEquals(View.GONE, noConnection.getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.srl_new).getVisibility());
    }

    @Test
    public void errorAnswerShowsNoConnectionView() throws Exception {
        // The base URL changes before the activity exists, so its first call is already answered
        // with an error.
        answerEveryCallWithAnError(server);
        start();
        View noConnection = controller.get().findViewById(R.id.no_connection_new);
        TestSupport.waitFor(() -> noConnection.getVisibility() == View.VISIBLE);
        assertFalse(((SwipeRefreshLayout) controller.get().findViewById(R.id.srl_new)).isRefreshing());
    }

    /**
     * A screen opened anew and then rotated goes on paging from its own last track.
     */
    @Test
    public void loadMoreGoesOnInAScreenOpenedAnewAndRotated() throws Exception {
        RecyclerView first = start();
        TestSupport.waitFor(() -> count(first) == 10);
        // The first screen loads two pages of ten.
        first.scrollBy(0, 100000);
        TestSupport.waitFor(() -> count(first) == 20);

        // A new screen starts again from the first page of ten, and after recreation it must page
        // on to 20 from its own last track.
        controller.close();
        RecyclerView second = start();
        TestSupport.waitFor(() -> count(second) == 10);
        rotateAndScrollToTheEnd(controller, R.id.recycler_view_new, 10, 20);
    }

    /**
     * A recreated screen's old tab views no longer answer the network broadcast.
     */
    @Test
    public void recreatedTabsLeaveNoReceiverBehind() throws Exception {
        // With the server down, both the new-mezmurs and the categories panels become visible.
        // That gives two old views whose visibility would change if their receivers still reacted.
        server.stop();
        start();
        View[] oldPanels = {controller.get().findViewById(R.id.no_connection_new),
                controller.get().findViewById(R.id.no_connection_category)};
        TestSupport.waitFor(() -> oldPanels[0].getVisibility() == View.VISIBLE && oldPanels[1].getVisibility() == View.VISIBLE);

        // Recreation replaces the tab views; oldPanels still holds the views of the previous
        // instance.
        controller.recreate();
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(
                new Intent("com.zalsatec.mezmur.NetworkAvailable").putExtra("isNetworkAvailable", true));
        // Runs the main looper, so any receiver still registered would have handled the broadcast
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, oldPanels[0].getVisibility());
        assertEquals(View.VISIBLE, oldPanels[1].getVisibility());
    }

    /**
     * The network coming back reloads the list in place of the one shown, not below it.
     */
    @Test
    public void networkAvailableBroadcastReloadsTheList() throws Exception {
        RecyclerView list = start();
        TestSupport.waitFor(() -> count(list) == 10);

        // Added before the broadcast, so a reload that replaced the list would show it at the top.
        server.addTrack("n001", "Newest hymn", 1, NEWER);
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(
                new Intent("com.zalsatec.mezmur.NetworkAvailable").putExtra("isNetworkAvailable", true));
        // Waits until the count changes, which means rows were appended, or the new track is at
        // the top, which means the list was replaced. The count must then still be 10.
        TestSupport.waitFor(() -> count(list) != 10 || "Newest hymn".equals(topTitle(list)));
        assertEquals(10, count(list));
    }
}
