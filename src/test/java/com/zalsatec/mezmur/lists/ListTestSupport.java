package com.zalsatec.mezmur.lists;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalsatec.mezmur.R;
import com.zalsatec.mezmur.TestSupport;
import com.zalsatec.mezmur.api.ClientAPI;
import com.zalsatec.mezmur.models.Category;
import com.zalsatec.mezmur.stubapi.StubApiServer;

import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The main categories as the app receives them, and reading the list screens' rows.
 */
class ListTestSupport {

    /**
     * A main category as the categories tab gets it from the API (1 hymns of praise, 2 saints).
     */
    static Category mainCategory(int id) throws IOException {
        for (Category category : ClientAPI.provideAPIService().getCategories().execute().body()) {
            if (category.getId() == id) {
                return category;
            }
        }
        throw new AssertionError("no category " + id);
    }

    /**
     * Points the app at a path that the server does not serve: every call is answered with 404.
     */
    static void answerEveryCallWithAnError(StubApiServer server) {
        System.setProperty(ClientAPI.API_URL_SETTING, server.getBaseUrl() + "missing/");
    }

    /**
     * Recreates the screen, as a rotation does, and scrolls its restored list to the end, where
     * it pages on from the shown tracks to all of them.
     */
    static void rotateAndScrollToTheEnd(ActivityController<? extends Activity> screen, int listId, int shown, int all)
            throws InterruptedException {
        screen.recreate();
        RecyclerView restored = screen.get().findViewById(listId);
        TestSupport.waitFor(() -> count(restored) == shown);
        restored.scrollBy(0, 100000);
        TestSupport.waitFor(() -> count(restored) == all);
    }

    static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /**
     * The text of a view in the row at a position, scrolled into view first.
     */
    static String text(RecyclerView list, int position, int id) throws InterruptedException {
        list.scrollToPosition(position);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String title(RecyclerView list, int position) throws InterruptedException {
        return text(list, position, R.id.tv_title);
    }

    /**
     * Waits for a snackbar with the message while the clock runs on: one still shown, also from
     * an earlier test (snackbars share a static manager), has to time out before the next shows.
     */
    static void waitForSnackbar(Activity activity, String message) throws InterruptedException {
        TestSupport.waitFor(() -> {
            TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
            if (text != null && message.equals(text.getText().toString())) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return false;
        });
    }

    /** Lets a shown snackbar time out and leave, so none is left for later tests. */
    static void letSnackbarsLeave() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
