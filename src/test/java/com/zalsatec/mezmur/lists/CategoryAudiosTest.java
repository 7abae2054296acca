/*
 * Exercises CategoryAudiosActivity, the track list of one category, under Robolectric. It covers
 * the first load, a tap that opens the player, pull-to-refresh, paging at the end of the list, and
 * two failure paths: an error answer and an unreachable server. Tracks are added to the server
 * with upload before a load or refresh so that the list picks them up. tearDown lets any shown
 * snackbar time out before closing, because snackbars share a static manager across tests.
 */
package com.zalsatec.mezmur.lists;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalsatec.mezmur.CategoryAudiosActivity;
import com.zalsatec.mezmur.MediaPlayerActivity;
import com.zalsatec.mezmur.R;
import com.zalsatec.mezmur.ScreensTestBase;
import com.zalsatec.mezmur.TestSupport;
import com.zalsatec.mezmur.models.Category;
import com.zalsatec.mezmur.models.Track;
import com.zalsatec.mezmur.utils.StorageUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.support.v4.widget.SwipeRefreshTestSupport.pull;
import static com.zalsatec.mezmur.lists.ListTestSupport.answerEveryCallWithAnError;
import static com.zalsatec.mezmur.lists.ListTestSupport.count;
import static com.zalsatec.mezmur.lists.ListTestSupport.letSnackbarsLeave;
import static com.zalsatec.mezmur.lists.ListTestSupport.mainCategory;
import static com.zalsatec.mezmur.lists.ListTestSupport.rotateAndScrollToTheEnd;
import static com.zalsatec.mezmur.lists.ListTestSupport.text;
import static com.zalsatec.mezmur.lists.ListTestSupport.title;
import static com.zalsatec.mezmur.lists.ListTestSupport.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tracks of one category ("hymns of praise": 10 tracks in the data) against the stub API
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryAudiosTest extends ScreensTestBase {
    /**
     * Set by start(Category). The scrolling test closes one screen and opens another into this
     * field, so tearDown closes the latest one.
     */
    private ActivityController<CategoryAudiosActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // A snackbar still shown here would delay the next test's snackbar, since they share
            // one static manager.
            letSnackbarsLeave();
            controller.close();
        }
    }

    private RecyclerView start() throws Exception {
        // Category 1 is "hymns of praise", which has ten tracks in the data.
        return start(mainCategory(1));
    }

    private RecyclerView start(Category category) {
        Intent intent = new Intent().putExtra("ARG_CATEGORY", category);
        // setup() runs the activity through create, start and resume, so the first load has
        // already begun when the list is returned.
        controller = Robolectric.buildActivity(CategoryAudiosActivity.class, intent).setup();
        return controller.get().findViewById(R.id.recycler_view_category_audios);
    }

    /** Uploads a praise hymn of 3 minutes some hours ago, newer than the data's tracks. */
    private void upload(String uniqId, String title, int hoursAgo) {
        // The server takes seconds, so milliseconds are divided by 1000. Two hours ago gives now
        // minus 7200 seconds, and 3600L keeps the product in long.
        server.addTrack(uniqId, title, 1, System.currentTimeMillis() / 1000 - hoursAgo * 3600L);
    }

    @Test
    public void showsTracksAndTapOpensPlayer() throws Exception {
        RecyclerView list = start();
        assertEquals("Hymns of praise", controller.get().getSupportActionBar().getTitle());
        // Ten is the data's track count for this category and also the first page the paging test
        // relies on.
        TestSupport.waitFor(() -> count(list) == 10);
        assertEquals("Praise hymn 1", title(list, 0));
        assertEquals("3:07", text(list, 0, R.id.tv_duration));

        // Position 2 holds the track t007. The player gets that position, the tapped track and the
        // full list of ten.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent player = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(2, player.getIntExtra("POSITION", -1));
        assertEquals("t007", ((Track) player.getParcelableExtra("MEZMUR")).getUniqId());
        assertEquals(10, player.<Track>getParcelableArrayListExtra("MEZMURS").size());
        // The tap also saves the list and the selected position through StorageUtil, read back
        // here through a fresh instance.
        StorageUtil storage = new StorageUtil(controller.get());
        assertEquals("t007", storage.loadListOfAudioTracks().get(2).getUniqId());
        assertEquals(2, storage.getSelectedTrackPosition());
    }

    @Test
    public void refreshPutsNewerTracksInFront() throws Exception {
        RecyclerView list = start();
        TestSupport.waitFor(() -> count(list) == 10);

        // Uploaded after the first load, so only the pull-to-refresh can bring it in.
        upload("n001", "New praise", 2);
        pull(controller.get().findViewById(R.id.srl_category_audios));
        TestSupport.waitFor(() -> count(list) == 11);
        // The refresh puts the newer track at the top without dropping the ten already shown,
        // which gives 11 rows.
        assertEquals("New praise", title(list, 0));
        // The upload was stamped two hours before now, so its relative time reads "2 hours ago".
        assertEquals("2 hours ago", text(list, 0, R.id.tv_artist));
        assertEquals("3:00", text(list, 0, R.id.tv_duration));
        assertEquals("Praise hymn 1", title(list, 1));
        waitForSnackbar(controller.get(), "1 New Mezmur!");
    }

    /** With one upload the category has 11 tracks: the first page holds 10, the next the oldest. */
    @Test
    public void scrollingToTheEndAppendsOlderTracks() throws Exception {
        // Uploaded before the screen opens, so the new track takes position 0 of the first page of
        // ten. That pushes the data's oldest track, "Praise hymn 10", onto the second page.
        upload("n001", "New praise", 2);
        RecyclerView list = start();
        TestSupport.waitFor(() -> count(list) == 10);

        // Scrolling far past the end reaches the last row, which triggers loading the next page.
        list.scrollBy(0, 100000);
        TestSupport.waitFor(() -> count(list) == 11);
        assertEquals("Praise hymn 10", title(list, 10));
        waitForSnackbar(controller.get(), "1 More Mezmur!");

        // Opened anew and rotated, the screen goes on paging from its own last track.
        letSnackbarsLeave();
        controller.close();
        RecyclerView second = start();
        TestSupport.waitFor(() -> count(second) == 10);
        // The new screen first shows ten rows again, then after recreation restores them and must
        // page on to 11 from its own last track.
        rotateAndScrollToTheEnd(controller, R.id.recycler_view_category_audios, 10, 11);
    }

    @Test
    public void errorAnswerShowsNoConnectionView() throws Exception {
        Category category = mainCategory(1);
        // Set before start, so the screen's first load is already answered with an error.
        answerEveryCallWithAnError(server);
        start(category);
        View noConnection = controller.get().findViewById(R.id.no_connection_category_audios);
        TestSupport.waitFor(() -> noConnection.getVisibility() == View.VISIBLE);
        // The error answer must also stop the refresh indicator.
        assertFalse(((SwipeRefreshLayout) controller.get().findViewById(R.id.srl_category_audios)).isRefreshing());
    }

    @Test
    public void failureWithNothingShownShowsNoConnectionView() throws Exception {
        Category category = mainCategory(1);
        // With the server stopped the request fails with no answer at all. With nothing shown, the
        // refresh layout is hidden and the no-connection view takes its place.
        server.stop();
        start(category);
        View noConnection = controller.get().findViewById(R.id.no_connection_category_audios);
        TestSupport.waitFor(() -> noConnection.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, controller.get().findViewById(R.id.srl_category_audios).getVisibility());
    }
}
