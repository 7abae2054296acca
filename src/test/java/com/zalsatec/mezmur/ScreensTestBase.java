package com.zalsatec.mezmur;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.GlideTestSupport;
import com.zalsatec.mezmur.stubapi.StubApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens run against the stub API server, which is up for each test. Screens reached from the
 * main screen wait until its lists have loaded, so no answer is left in flight when a test ends.
 */
public abstract class ScreensTestBase {
    protected StubApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        GlideTestSupport.tearDown();
        server.stop();
    }

    static ActivityController<MainActivity> startMain() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView tracks = main.get().findViewById(R.id.recycler_view_new);
        RecyclerView categories = main.get().findViewById(R.id.recycler_view_category);
        TestSupport.waitFor(() -> tracks.getChildCount() > 0 && categories.getChildCount() > 0);
        return main;
    }

    /**
     * Selects the tab, taps the button and returns the book intent it sends.
     */
    static Intent tapInTab(MainActivity main, int tab, int buttonId) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        main.findViewById(buttonId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrayerBooksDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static ActivityController<PrayerBooksDetailActivity> openBook(Intent intent) {
        return Robolectric.buildActivity(PrayerBooksDetailActivity.class, intent).setup();
    }

    static <T extends Activity> ActivityController<T> openFromMenu(Activity from, int itemId, Class<T> screen) {
        shadowOf(from).clickMenuItem(itemId);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
