/*
 * Plays the "fasting season" tracks through the list screen, MediaPlayerActivity, the notification
 * of the playback service and the list's mini bar, all under Robolectric with PlayerHost's
 * shadows. setUp starts the server, builds a PlayerHost and opens the list of category 3 until its
 * three rows are laid out. open clicks a row, takes the started intent, stops the list and builds
 * the player screen; host.deliver and idle then let the service take effect. Checks read the saved
 * track and state through StorageUtil, the data source and state of host.player, sent broadcasts
 * and the service's last foreground notification. tearDown stops the server and resets Glide's
 * test state.
 */
package com.zalsatec.mezmur.playback;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.GlideTestSupport;
import com.zalsatec.mezmur.CategoryAudiosActivity;
import com.zalsatec.mezmur.MediaPlayerActivity;
import com.zalsatec.mezmur.R;
import com.zalsatec.mezmur.SubCategoryActivity;
import com.zalsatec.mezmur.TestSupport;
import com.zalsatec.mezmur.enums.PlaybackStatus;
import com.zalsatec.mezmur.models.Track;
import com.zalsatec.mezmur.stubapi.StubApiServer;
import com.zalsatec.mezmur.utils.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import static com.zalsatec.mezmur.playback.PlayerHost.LENGTH;
import static com.zalsatec.mezmur.playback.PlayerHost.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Category "fasting season" lists Fasting hymn 1, 2, 3 (t006, t016, t025). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayerHost.Session.class, PlayerHost.Controls.class})
public class PlaybackTest {
    private StubApiServer server;
    // Supplies host.app, host.service, host.controller and host.player, which the tests read
    // throughout.
    private PlayerHost host;
    private ActivityController<CategoryAudiosActivity> list;
    private ActivityController<MediaPlayerActivity> player;
    // The intent the list last started for a result. It is kept so the back test can hand the
    // player's result back to the list against the same request.
    private Intent request;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        host = new PlayerHost();
        // Category 3 is "fasting season"; setUp waits for its three rows.
        list = Robolectric.buildActivity(CategoryAudiosActivity.class, new Intent(host.app, CategoryAudiosActivity.class)
                .putExtra("ARG_CATEGORY", PlayerHost.category(3))).setup();
        // getChildCount counts laid-out rows, so open can click rows by child index.
        TestSupport.waitFor(() -> tracks().getChildCount() == 3);
    }

    @After
    public void tearDown() {
        server.stop();
        GlideTestSupport.tearDown();
    }

    private RecyclerView tracks() {
        return list.get().findViewById(R.id.recycler_view_category_audios);
    }

    /** Taps a track of the list; the player screen opens, starts and binds the service. */
    private MediaPlayerActivity open(int position) {
        tracks().getChildAt(position).performClick();
        return openPlayer();
    }

    private MediaPlayerActivity openPlayer() {
        // The list starts the player for a result, so the intent is taken from the list's shadow
        // and used to build the player screen. Pausing and stopping the list first follows the
        // lifecycle a list goes through when another screen covers it.
        request = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        list.pause().stop();
        player = Robolectric.buildActivity(MediaPlayerActivity.class, request).setup();
        // The screen starts and binds the service during setup. host.deliver and the half-second
        // wait then let that take effect before the caller checks playback.
        host.deliver();
        idle(500);
        return player.get();
    }

    private void back() {
        player.get().onBackPressed();
        // Runs the rest of the player's lifecycle so the screen is fully gone before the service
        // controller unbinds.
        player.pause().stop().destroy();
        host.controller.unbind(); // its last client has gone
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Lets a click that goes through the service take effect before the caller asserts.
        idle(500);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the service's latest notification, as the system delivers it. */
    private void press(int id) {
        // notification() inflates the latest notification each time, so every press uses the
        // buttons of the current notification. host.deliver then passes the click on before the
        // wait.
        notification().findViewById(id).performClick();
        host.deliver();
        idle(500);
    }

    private View notification() {
        // Applies the remote views of the latest foreground notification to get real views whose
        // texts and buttons can be read and clicked.
        return shadowOf(host.service).getLastForegroundNotification().contentView.apply(host.app, null);
    }

    private CharSequence notificationTitle() {
        return ((TextView) notification().findViewById(R.id.text_view_song_title)).getText();
    }

    private void assertPlays(String title, String file) {
        // The title comes from the track saved in storage and the file from the player's data
        // source, so both the saved state and the actual stream are checked.
        assertEquals(title, new StorageUtil(host.app).loadAudioTrack().getTitle());
        assertEquals(DataSource.toDataSource("https://media.example/uploads/videos/" + file),
                shadowOf(host.player).getDataSource());
        assertTrue(host.player.isPlaying());
    }

    @Test
    public void tappedTrackPlaysInThePlayerScreenWithItsControls() {
        MediaPlayerActivity screen = open(0);
        assertEquals("Fasting hymn 1", text(screen, R.id.tv_title));
        assertPlays("Fasting hymn 1", "t006.mp3");
        assertEquals(PlaybackStatus.PLAYING, new StorageUtil(host.app).getPlayerState());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> i.getAction()
                .equals("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK")));

        // After five seconds of playback the seek bar's max equals the player's LENGTH and its
        // progress follows the elapsed 5000 ms.
        idle(5000);
        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals(5000, seekBar.getProgress());
        assertEquals("00:05", text(screen, R.id.tv_current_time));
        assertEquals("01:55", text(screen, R.id.tv_total_time));

        ImageView toggle = screen.findViewById(R.id.iv_play_pause);
        tap(screen, R.id.iv_play_pause);
        assertFalse(host.player.isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline, PlayerHost.icon(toggle));
        assertEquals(PlaybackStatus.PAUSED, new StorageUtil(host.app).getPlayerState());
        tap(screen, R.id.iv_play_pause);
        assertTrue(host.player.isPlaying());
        assertEquals(R.drawable.ic_pause_circle_outline, PlayerHost.icon(toggle));

        int target = seekBar.getProgress() + LENGTH / 20; // one key step is a twentieth
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(100);
        // The 200 ms tolerance allows for playback moving on during the 100 ms wait.
        assertEquals(target, host.player.getCurrentPosition(), 200);

        // Forward moves to the next track of the list, t016.
        tap(screen, R.id.iv_forward);
        assertEquals("Fasting hymn 2", text(screen, R.id.tv_title));
        assertPlays("Fasting hymn 2", "t016.mp3");
    }

    /** A tap on play/pause before the service has connected does nothing; the track still plays. */
    @Test
    public void playPauseBeforeTheServiceConnectsIsIgnored() {
        tracks().getChildAt(0).performClick();
        request = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        // Only create() runs, so the service is not yet connected when play/pause is clicked.
        player = Robolectric.buildActivity(MediaPlayerActivity.class, request).create();
        player.get().findViewById(R.id.iv_play_pause).performClick();
        // The rest of the lifecycle then starts and binds the service. The earlier tap must have
        // had no effect, so track 1 plays.
        player.start().resume();
        host.deliver();
        idle(500);
        assertPlays("Fasting hymn 1", "t006.mp3");
    }

    @Test
    public void nextWrapsPreviousStopsAtTheFirstAndCompletionPlaysTheNext() {
        // Position 2 is the last of three tracks, so forward wraps to the first.
        MediaPlayerActivity screen = open(2);
        tap(screen, R.id.iv_forward);
        assertEquals("Fasting hymn 1", text(screen, R.id.tv_title));
        assertPlays("Fasting hymn 1", "t006.mp3");

        idle(3000);
        int position = host.player.getCurrentPosition();
        // On the first track rewind does not leave the track: the title stays and the position
        // keeps growing.
        tap(screen, R.id.iv_rewind);
        assertEquals("Fasting hymn 1", text(screen, R.id.tv_title));
        assertTrue(host.player.getCurrentPosition() > position);

        // Waiting past the track's length completes it, and completion starts the next track.
        // Rewind on track 2 then goes back to track 1.
        idle(LENGTH + 1000);
        assertEquals("Fasting hymn 2", text(screen, R.id.tv_title));
        assertPlays("Fasting hymn 2", "t016.mp3");
        tap(screen, R.id.iv_rewind);
        assertPlays("Fasting hymn 1", "t006.mp3");
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsActOnThePlayer() {
        open(0);
        assertEquals("Fasting hymn 1", notificationTitle());
        // Each press goes through the service, so the player's state and the notification's title
        // change together.
        press(R.id.button_play_pause);
        assertFalse(host.player.isPlaying());
        press(R.id.button_play_pause);
        assertTrue(host.player.isPlaying());
        press(R.id.button_skip_next);
        assertPlays("Fasting hymn 2", "t016.mp3");
        assertEquals("Fasting hymn 2", notificationTitle());
        press(R.id.button_skip_prev);
        assertPlays("Fasting hymn 1", "t006.mp3");
    }

    @Test
    public void backFromThePlayerShowsTheMiniBarThatControlsTheService() {
        MediaPlayerActivity screen = open(0);
        // The track is paused before leaving, so the mini bar must start with the play icon.
        tap(screen, R.id.iv_play_pause);
        back();
        // Back sets RESULT_OK and puts the current track under MEZMUR.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("t006", result.<Track>getParcelableExtra("MEZMUR").getUniqId());
        // The list is restarted, given the result as on a return from the player, then resumed so
        // the mini bar can show the track.
        list.restart();
        shadowOf(list.get()).receiveResult(request, Activity.RESULT_OK, result);
        list.resume();

        CategoryAudiosActivity audios = list.get();
        View bar = audios.findViewById(R.id.cv_mini_playback_controls_container);
        ImageView toggle = audios.findViewById(R.id.iv_mini_play_pause);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Fasting hymn 1", text(audios, R.id.tv_mini_title));
        assertEquals(R.drawable.play, PlayerHost.icon(toggle));
        // The mini bar's toggle drives the service, and a later press on the notification's button
        // must flip the mini bar's icon too.
        tap(audios, R.id.iv_mini_play_pause);
        assertTrue(host.player.isPlaying());
        assertEquals(R.drawable.pause, PlayerHost.icon(toggle));
        press(R.id.button_play_pause);
        assertEquals(R.drawable.play, PlayerHost.icon(toggle));

        tap(audios, R.id.iv_mini_skip_next);
        assertEquals("Fasting hymn 2", text(audios, R.id.tv_mini_title));
        assertPlays("Fasting hymn 2", "t016.mp3");
        tap(audios, R.id.iv_mini_skip_prev);
        assertEquals("Fasting hymn 1", text(audios, R.id.tv_mini_title));
        assertPlays("Fasting hymn 1", "t006.mp3");
        // Completion moves the mini bar on to track 2 as well.
        idle(LENGTH + 1000);
        assertEquals("Fasting hymn 2", text(audios, R.id.tv_mini_title));
        assertPlays("Fasting hymn 2", "t016.mp3");

        // Tapping the bar opens the full player, which goes on with the track: no restart.
        int position = host.player.getCurrentPosition();
        // Clicking the bar starts the player for a result, and openPlayer takes that intent from
        // the list's shadow.
        bar.performClick();
        assertEquals("Fasting hymn 2", text(openPlayer(), R.id.tv_title));
        assertTrue(host.player.getCurrentPosition() > position);
        assertPlays("Fasting hymn 2", "t016.mp3");
    }

    @Test
    public void closeOnTheNotificationStopsPlaybackAndHidesTheMiniBar() {
        open(0);
        back();
        // Opened after the player was left, this other screen must also show the mini bar for the
        // track still loaded in the service.
        SubCategoryActivity subs = Robolectric.buildActivity(SubCategoryActivity.class, new Intent(host.app,
                SubCategoryActivity.class).putExtra("ARG_CATEGORY", PlayerHost.category(1))).setup().get();
        View bar = subs.findViewById(R.id.cv_mini_playback_controls_container);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Fasting hymn 1", text(subs, R.id.tv_mini_title));

        // Close on the notification stops playback, clears the notification, hides the bar and has
        // the service stop itself.
        press(R.id.button_close);
        assertEquals(PlaybackStatus.STOPPED, new StorageUtil(host.app).getPlayerState());
        assertEquals(0, host.app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        host.controller.destroy(); // no client is bound: the system ends the stopped service
        // The media player reaches END only once the service is destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.player).getState());
    }

    @Test
    public void closeWithThePlayerScreenOpenStopsTheSound() {
        open(0);
        press(R.id.button_close);
        assertFalse(host.player.isPlaying());
        assertEquals(0, host.app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void focusLossStopsAndDuckingLowersTheVolume() {
        MediaPlayerActivity screen = open(0);
        // Ducking lowers the volume to 0.1, and regaining focus restores it to 1 while playback
        // continues.
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(host.player).getLeftVolume(), 0f);
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(host.player).getLeftVolume(), 0f);
        assertTrue(host.player.isPlaying());

        // A short loss pauses until focus comes back, unless the user paused first.
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(host.player.isPlaying());
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.player.isPlaying());
        tap(screen, R.id.iv_play_pause);
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(host.player.isPlaying());
        tap(screen, R.id.iv_play_pause);

        // A permanent loss ends the player, stores STOPPED, clears the notification and stops the
        // service.
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(500);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.player).getState());
        assertEquals(PlaybackStatus.STOPPED, new StorageUtil(host.app).getPlayerState());
        assertEquals(0, host.app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    /** A stream that fails ends as a stop does, and the screens are told. */
    @Test
    public void streamErrorStopsPlaybackAndTellsTheScreens() {
        open(0);
        // An IO error from the player. The two-second wait lets the service stop, clear its
        // notification and broadcast ACTION_STOP_TRACK.
        shadowOf(host.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle(2000);
        assertEquals(PlaybackStatus.STOPPED, new StorageUtil(host.app).getPlayerState());
        assertEquals(0, host.app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> i.getAction()
                .equals("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_STOP_TRACK")));
    }

    @Test
    public void callPausesUntilIdleAndUnpluggedHeadphonesPause() {
        open(0);
        // Changing the call state on the shadow of the service's TelephonyManager reaches the
        // service: ringing pauses playback and idle resumes it.
        ShadowTelephonyManager phone = shadowOf(host.service.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(100);
        assertFalse(host.player.isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(100);
        assertTrue(host.player.isPlaying());

        // ACTION_AUDIO_BECOMING_NOISY is the broadcast the system sends when headphones are
        // unplugged, and it must pause playback.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(100);
        assertFalse(host.player.isPlaying());
    }
}
