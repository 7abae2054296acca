/*
 * Sets up a Robolectric host for MediaPlayerService tests. The constructor resets shared static
 * state, creates the service and registers its binder; tests then drive it with deliver for
 * started intents and idle for the main looper. Every MediaPlayer created reports a length of
 * LENGTH milliseconds and is kept in player. Transport commands from a MediaController go through
 * Controls to the callback that the Session shadow recorded, posted on that session's handler, so
 * they run only after the looper is idled.
 */
package com.zalsatec.mezmur.playback;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalsatec.mezmur.enums.PlaybackStatus;
import com.zalsatec.mezmur.models.Category;
import com.zalsatec.mezmur.services.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.Consumer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of playback, as a device does it: runs MediaPlayerService, hands its binder to
 * whoever binds, delivers the service intents the app starts, and knows each stream's length.
 */
class PlayerHost {
    static final int LENGTH = 120000;
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<MediaPlayerService> controller;
    final MediaPlayerService service;
    MediaPlayer player;

    PlayerHost() {
        // Static state outlives each test, so the service state and the recorded session callback
        // are reset before a new service is created.
        MediaPlayerService.mState = PlaybackStatus.RETRIEVING;
        Session.callback = null;
        // Every data source gets a duration of LENGTH ms and a 300 ms preparation delay, so
        // preparing finishes only after the main looper is idled that long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 300));
        // player always holds the most recently created MediaPlayer.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        controller = Robolectric.buildService(MediaPlayerService.class).create();
        service = controller.get();
        // A bindService call for MediaPlayerService then receives the binder of this same service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.onBind(null));
    }

    /** Delivers every service intent started so far to onStartCommand. */
    void deliver() {
        // Drains the started-service queue until it is empty; each intent reaches onStartCommand
        // with flags 0 and start id 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            controller.withIntent(i).startCommand(0, 1);
        }
    }

    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static Category category(int index) {
        Gson gson = new Gson();
        return gson.fromJson(gson.fromJson(new InputStreamReader(PlayerHost.class.getResourceAsStream(
                "/stub-api-data.json")), JsonObject.class).getAsJsonArray("categories").get(index), Category.class);
    }

    /**
     * The system's media session service, absent under Robolectric: a controller's transport
     * commands reach the (one) session's callback on its handler, later, as on a device.
     */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        static MediaSession.Callback callback;
        static Handler handler;

        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler h) {
            callback = cb;
            // Without a handler, commands run on the main looper, which idle advances.
            handler = h != null ? h : new Handler(Looper.getMainLooper());
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @Implementation protected void play() { send(MediaSession.Callback::onPlay); }
        @Implementation protected void pause() { send(MediaSession.Callback::onPause); }
        @Implementation protected void stop() { send(MediaSession.Callback::onStop); }
        @Implementation protected void skipToNext() { send(MediaSession.Callback::onSkipToNext); }
        @Implementation protected void skipToPrevious() { send(MediaSession.Callback::onSkipToPrevious); }

        private static void send(Consumer<MediaSession.Callback> command) {
            MediaSession.Callback cb = Session.callback;
            // With no callback set, the command is dropped.
            if (cb != null) {
                Session.handler.post(() -> command.accept(cb));
            }
        }
    }
}
