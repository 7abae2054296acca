package android.support.v4.widget;

import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * A user's pull on a SwipeRefreshLayout. The layout answers the gesture by starting to refresh and
 * calls its listener when its spinner has moved into place, which drawn frames report; Robolectric
 * draws no frames, so the helper calls the listener in their place.
 */
public class SwipeRefreshTestSupport {

    public static void pull(SwipeRefreshLayout layout) {
        long down = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 80, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, 810, 0));
        if (!layout.isRefreshing()) {
            throw new AssertionError("the pull did not start a refresh");
        }
        layout.mListener.onRefresh();
    }
}
