/*
 * Robolectric tests that drive the real screens against the stub API server set up by
 * ScreensTestBase, and check ad behaviour through what the views and stored settings show. banner
 * reads one screen's ad view visibility and the content's bottom margin in dp, then closes that
 * screen; banners runs it over the book, settings, about and calendar screens, all opened from one
 * main screen. The counter test seeds the played and skipped counts in shared preferences, opens
 * the player through MainActivity, and reads both counts back after the open and after one skip.
 * goOffline clears the active network, and nothing in a test turns it back on.
 */
package com.zalsatec.mezmur;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalsatec.mezmur.models.Track;
import com.zalsatec.mezmur.services.MediaPlayerService;
import com.zalsatec.mezmur.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's ad rules (the ads SDK is a stand-in that loads nothing): when banners show and make
 * room, and the play and skip counters behind the interstitials. Also V20Builder.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends ScreensTestBase {
    /**
     * The Robolectric application, used for the connectivity service, shared preferences and
     * binding the player service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void goOffline() {
        // With a null active network on the shadow, the app sees no connection for the rest of the
        // test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * "VISIBLE 52" or "GONE 0": the banner, and the dp the content's bottom margin grew by.
     */
    private static String banner(ActivityController<? extends Activity> screen, int contentId) {
        // The try takes over the controller passed in, so each screen is closed once it has been
        // read, even if a lookup throws; callers must pass a freshly opened screen and not use it
        // again.
        try (ActivityController<? extends Activity> s = screen) {
            // The margin is in pixels, and the content view's layout params must be
            // MarginLayoutParams or the cast fails.
            int margin = ((ViewGroup.MarginLayoutParams) s.get().findViewById(contentId).getLayoutParams()).bottomMargin;
            int visibility = s.get().findViewById(R.id.adView).getVisibility();
            // Dividing by density turns pixels into rounded dp: at density 1.5 a 78 px margin
            // gives 52, and a zero margin gives 0.
            return (visibility == View.VISIBLE ? "VISIBLE " : visibility == View.GONE ? "GONE " : "INVISIBLE ")
                    + Math.round(margin / s.get().getResources().getDisplayMetrics().density);
        }
    }

    private static String banners(MainActivity main) {
        // The four screens are opened from the same main screen in a fixed order and joined with
        // ", ", so one assertEquals covers them all; the book comes from the Anqetse Birhan button
        // on tab 3.
        return banner(openBook(tapInTab(main, 3, R.id.btn_anqetse_birhan)), R.id.viewPager)
                + ", " + banner(openFromMenu(main, R.id.action_settings, SettingsActivity.class), R.id.frameLayoutSetting)
                + ", " + banner(openFromMenu(main, R.id.action_about, AboutUsActivity.class), R.id.frameLayoutAboutUs)
                + ", " + banner(openFromMenu(main, R.id.action_calendar, CalendarActivity.class), R.id.viewPager);
    }

    /**
     * Online the banners show and the content ends 52 dp higher (a normal screen in portrait);
     * with the settings switch off only the calendar keeps its banner; offline none shows.
     */
    @Test
    public void bannersShowOnlyOnlineAndWhileAdsOnPrayerBooksIsOn() throws Exception {
        try (ActivityController<MainActivity> main = startMain()) {
            assertEquals("VISIBLE 52, VISIBLE 52, VISIBLE 52, VISIBLE 52", banners(main.get()));
            try (ActivityController<SettingsActivity> settings = openFromMenu(main.get(), R.id.action_settings, SettingsActivity.class)) {
                // Row 1 is the ads switch, which starts on, so one tap turns it off; the settings
                // screen is closed before banners opens the four screens again.
                PrayerBooksTest.tapRow(settings.get(), 1);
            }
            assertEquals("GONE 0, GONE 0, GONE 0, VISIBLE 52", banners(main.get()));
            goOffline();
            assertEquals("GONE 0, GONE 0, GONE 0, GONE 0", banners(main.get()));
        }
    }

    /**
     * Every 4th play (counted on opening the player) and every 7th skip: online the count
     * restarts at 0, offline it is kept one short. Rows: played before, after; skipped before, after.
     */
    @Test
    public void playAndSkipCountersRestartOnEvery4thAnd7thOnlyOnline() throws Exception {
        // The tracks come from the stub-api-data.json test resource, so the test can hand the same
        // list to onAudioItemClick and compare titles.
        JsonObject data = new Gson().fromJson(new InputStreamReader(getClass().getResourceAsStream("/stub-api-data.json"),
                StandardCharsets.UTF_8), JsonObject.class);
        ArrayList<Track> tracks = new Gson().fromJson(data.get("tracks"), new TypeToken<ArrayList<Track>>() {
        }.getType());
        // Every data source reports a 200000 ms duration with no preparation delay, so the shadow
        // player can prepare any track at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Binding to MediaPlayerService then returns this service's binder, so the player screen
        // works with the service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));

        // Each row holds: played before, played after opening the player, skipped before, skipped
        // after one skip; the first row seeds 4 and 6 and expects both counters to read 0. The
        // null entry switches to offline before the last two rows.
        String[][] rows = {{"4", "0", "6", "0"}, {"5", "5", "2", "3"}, null, {"8", "7", "6", "6"}, {"6", "6", "7", "8"}};
        try (ActivityController<MainActivity> main = startMain()) {
            for (String[] row : rows) {
                if (row == null) {
                    goOffline();
                    continue;
                }
                // The counters are stored as strings, and are read back with "" as the default.
                SharedPreferencesUtil.saveSharedSetting(app, "NUMBER_OF_MEZMUR_PLAYED", row[0]);
                SharedPreferencesUtil.saveSharedSetting(app, "NUMBER_OF_MEZMUR_SKIPPED", row[2]);
                // Tapping index 3 with the whole list starts the player, whose intent is then
                // picked up and built into the screen below.
                main.get().onAudioItemClick(3, tracks.get(3), tracks);
                try (ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class,
                        shadowOf(main.get()).getNextStartedActivity()).setup()) {
                    // Checked straight after setup, before any skip, so this is the value the open
                    // alone left.
                    assertEquals(row[1], SharedPreferencesUtil.readSharedSetting(app, "NUMBER_OF_MEZMUR_PLAYED", ""));
                    // The forward button skips to the next track; the title check proves the skip
                    // landed on index 4, so the list needs at least five tracks.
                    player.get().findViewById(R.id.iv_forward).performClick();
                    assertEquals(tracks.get(4).getTitle(), ((TextView) player.get().findViewById(R.id.tv_title)).getText().toString());
                    assertEquals(row[3], SharedPreferencesUtil.readSharedSetting(app, "NUMBER_OF_MEZMUR_SKIPPED", ""));
                }
            }
        }
    }

    /**
     * The built notification must carry the when time, the small icon, and the chronometer flag in
     * extras under NotificationCompat's key.
     */
    @Test
    public void v20BuilderBuildsWithWhenChronometerAndIcon() {
        Notification notification = new V20Builder(app).setWhen(123456L).setUsesChronometer(true)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp).build();
        assertEquals(123456L, notification.when);
        assertEquals(R.drawable.ic_play_arrow_black_24dp, notification.icon);
        assertTrue(notification.extras.getBoolean(NotificationCompat.EXTRA_SHOW_CHRONOMETER));
    }
}
