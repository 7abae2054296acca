/*
 * Runs the app once under Robolectric against the stub API server and prints the main screen to
 * standard output. It waits only for the new-mezmur list to fill, then prints the action bar
 * title, the tab row with the selected tab in brackets, and one line per shown track with its
 * title, artist and duration in fixed-width columns. It does not extend ScreensTestBase, so it
 * starts the server itself and stops it in finally, even when waiting times out.
 */
package com.zalsatec.mezmur;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalsatec.mezmur.stubapi.StubApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launcher, not a test (run with `mvn test -Dtest=StartApp`): the host's part only. It starts the
 * stub API server, points the app at it, starts MainActivity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubApiServer server = TestSupport.startServer();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            final RecyclerView tracks = activity.findViewById(R.id.recycler_view_new);
            // waitFor throws an AssertionError if the list is still empty after ten seconds.
            TestSupport.waitFor(() -> tracks.getChildCount() > 0);

            StringBuilder screen = new StringBuilder("\n=== " + activity.getSupportActionBar().getTitle() + " ===\n");
            TabLayout tabs = activity.findViewById(R.id.tabs);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                screen.append(i == tabs.getSelectedTabPosition() ? "[" : " ").append(tabs.getTabAt(i).getText())
                        .append(i == tabs.getSelectedTabPosition() ? "]" : " ");
            }
            screen.append('\n');
            // Only the rows the RecyclerView has laid out as children are printed, not the whole
            // list.
            for (int i = 0; i < tracks.getChildCount(); i++) {
                View item = tracks.getChildAt(i);
                // The %-28s and %-16s formats pad left-aligned to that width and never cut longer
                // values, so long titles push the later columns to the right.
                screen.append(String.format("  %-28s %-16s %s%n", text(item, R.id.tv_title), text(item, R.id.tv_artist), text(item, R.id.tv_duration)));
            }
            System.out.println(screen);
        } finally {
            server.stop();
        }
    }

    private static CharSequence text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText();
    }
}
