/*
 * Drives the categories tab of MainActivity and the SubCategoryActivity screen under Robolectric
 * against the server inherited from ScreensTestBase, reading rows through the ListTestSupport
 * helpers. Each test builds one activity and keeps its controller so tearDown can close it. It
 * then polls until the adapter holds the expected count before reading row texts, the intent a
 * click starts, or what the screen shows when every API call fails. The error test changes the API
 * base URL before any screen is built, so the screens' first loads already take the failing path.
 */
package com.zalsatec.mezmur.lists;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalsatec.mezmur.CategoryAudiosActivity;
import com.zalsatec.mezmur.MainActivity;
import com.zalsatec.mezmur.R;
import com.zalsatec.mezmur.ScreensTestBase;
import com.zalsatec.mezmur.SubCategoryActivity;
import com.zalsatec.mezmur.TestSupport;
import com.zalsatec.mezmur.models.Category;
import com.zalsatec.mezmur.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static com.zalsatec.mezmur.lists.ListTestSupport.answerEveryCallWithAnError;
import static com.zalsatec.mezmur.lists.ListTestSupport.count;
import static com.zalsatec.mezmur.lists.ListTestSupport.mainCategory;
import static com.zalsatec.mezmur.lists.ListTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The categories tab and the sub-categories screen against the stub API server.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends ScreensTestBase {
    /**
     * Holds whichever screen the running test opened last. It is typed with a wildcard because
     * tests open MainActivity or SubCategoryActivity, and null means nothing is left to close.
     */
    private ActivityController<?> controller;

    @After
    public void tearDown() {
        // The error test closes its own screens and resets the field to null, so this check keeps
        // tearDown from closing a screen twice.
        if (controller != null) {
            controller.close();
        }
    }

    /**
     * Saints (hasSubCategories 1) opens the sub-categories, any other the category's tracks.
     */
    @Test
    public void categoriesTabOpensSubCategoriesOrTracks() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        controller = main;
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView grid = main.get().findViewById(R.id.recycler_view_category);
        // Tab index 1 is the categories tab. Loading is asynchronous, so the test waits until all
        // four categories of the data are in the adapter before reading rows.
        TestSupport.waitFor(() -> count(grid) == 4);
        String[] names = {"hymns of praise", "saints", "wedding songs", "fasting season"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(grid, i, R.id.tv_category_title));
        }

        // Position 1 is "saints" with id 2 and position 0 is "hymns of praise" with id 1. Each
        // started intent is taken by assertOpened before the next click, so the two checks see
        // their own clicks.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertOpened(main.get(), SubCategoryActivity.class, 2);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertOpened(main.get(), CategoryAudiosActivity.class, 1);
    }

    @Test
    public void errorAnswerShowsNoConnectionViewInTheTabAndTheSubCategories() throws Exception {
        // One intent serves both screens in the loop; it carries the saints category under the
        // same ARG_CATEGORY key the sub-categories test uses.
        Intent saints = new Intent().putExtra("ARG_CATEGORY", mainCategory(2));
        // Must run before the screens are built, so that their very first request already goes to
        // the unserved path and gets an error answer.
        answerEveryCallWithAnError(server);
        List<Class<? extends Activity>> screens = Arrays.asList(MainActivity.class, SubCategoryActivity.class);
        for (Class<? extends Activity> screen : screens) {
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(screen, saints).setup();
            // Stored so tearDown still closes this screen if an assertion below fails before the
            // close in the loop.
            controller = opened;
            View noConnection = opened.get().findViewById(R.id.no_connection_category);
            TestSupport.waitFor(() -> noConnection.getVisibility() == View.VISIBLE);
            // After the error answer the refresh indicator must have stopped as well, not only the
            // no-connection panel appeared.
            assertFalse(((SwipeRefreshLayout) opened.get().findViewById(R.id.srl_category)).isRefreshing());
            opened.close();
        }
        // Each screen was closed inside the loop, so tearDown must find nothing left to close.
        controller = null;
    }

    private static void assertOpened(MainActivity activity, Class<?> screen, int categoryId) {
        // getNextStartedActivity takes the intent off the shadow's queue, so successive calls
        // check successive clicks in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The category travels as a Parcelable extra, and only its id is compared.
        assertEquals(categoryId, ((Category) intent.getParcelableExtra("ARG_CATEGORY")).getId());
    }

    @Test
    public void subCategoriesShowPublishedCountsAndBackSelectsCategoriesTab() throws Exception {
        Intent intent = new Intent().putExtra("ARG_CATEGORY", mainCategory(2));
        ActivityController<SubCategoryActivity> sub = Robolectric.buildActivity(SubCategoryActivity.class, intent).setup();
        controller = sub;
        assertEquals("saints", sub.get().getSupportActionBar().getTitle());
        RecyclerView grid = sub.get().findViewById(R.id.recycler_view_sub_category);
        // Saints has three sub-categories in the data, listed in this order.
        TestSupport.waitFor(() -> count(grid) == 3);
        String[] names = {"songs of St. Mary", "songs of St. Michael", "songs of St. George"};
        int[] published = {7, 5, 2};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(grid, i, R.id.tv_category_title));
            String count = text(grid, i, R.id.tv_category_published_mezmurs);
            // Only the leading count and the space after it are checked; the rest of the label is
            // not compared.
            assertTrue(count, count.startsWith(published[i] + " "));
        }

        // Back from the sub-categories writes tab index 1 under TAB_SELECTED, read here with 0 as
        // the default if nothing was written.
        sub.get().onBackPressed();
        assertEquals(1, SharedPreferencesUtil.readSharedSetting(sub.get(), "TAB_SELECTED", 0));
    }
}
