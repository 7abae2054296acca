/*
 * Streams one track at a time through a single MediaPlayer inside a background service, and keeps
 * a media session, a foreground notification and the app's screens in step with it. The current
 * track and the playlist are read from StorageUtil. onStartCommand loads the track, builds a
 * session and prepares the player asynchronously, and onPrepared then starts playback. Control
 * comes from a bound LocalBinder, app broadcasts, notification buttons that restart the service
 * with an action, and session transport controls; most of these end in the session callback, which
 * drives the pause, resume and stop helpers and broadcasts the new state back. mState is static
 * and shared, and audio focus, headphone unplugging and phone calls pause or stop playback.
 */
package com.zalsatec.mezmur.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.zalsatec.mezmur.MediaPlayerActivity;
import com.zalsatec.mezmur.R;
import com.zalsatec.mezmur.enums.PlaybackStatus;
import com.zalsatec.mezmur.models.Track;
import com.zalsatec.mezmur.utils.StorageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The service registers itself as every MediaPlayer listener in initMediaPlayer and as the focus
 * listener in requestAudioFocus, so all player and focus events arrive at the overrides below.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Also used as the tag of the Wi-Fi lock created in keepWiFiOn.
     */
    private String TAG = MediaPlayerService.class.getSimpleName();

    /**
     * The same id is passed to startForeground and to cancel, so each rebuild replaces the one
     * notification and removeNotification removes it.
     */
    private static final int NOTIFICATION_ID = 101;
    /**
     * One player is reused across tracks: it is created by initMediaPlayer, reset before each new
     * source, and set to null after a permanent loss of audio focus.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Length in milliseconds of the last track that started, taken in playMedia; it stays 0 until
     * the first playback begins.
     */
    private static int mDuration = 0;
    /**
     * Static, so every reader sees one value. RETRIEVING or STOPPED tells onStartCommand to build
     * a new session and player; onCompletion sets it back to RETRIEVING.
     */
    public static PlaybackStatus mState = PlaybackStatus.RETRIEVING;

    private PhoneStateListener mPhoneStateListener;
    private TelephonyManager mTelephonyManager;
    /**
     * Set only when a call pauses an existing player, so that on the idle call state playback
     * resumes only after a call.
     */
    private boolean ongoingCall = false;

    /**
     * Full stream address, built by prefixing the track's getUrlFlv value; initMediaPlayer
     * rebuilds it from the stored track when it is null.
     */
    private String mMediaFile;
    /**
     * Milliseconds saved by pauseMedia and used by resumeMedia's seekTo; reset to 0 when a track
     * completes.
     */
    private int resumePosition;
    private AudioManager mAudioManager;

    private MediaSessionCompat mMediaSessionCompat;
    /**
     * Each view is created once and then updated on every notification build.
     */
    private RemoteViews mContentViewBig, mContentViewSmall;

    /**
     * Taken from the session's controller; calls on it come back to mMediaSessionCallback once
     * initMediaSession has set it, and stay null until then.
     */
    private MediaControllerCompat.TransportControls mTransportControls;
    MediaControllerCompat mMediaController;

    /**
     * Reloaded from StorageUtil in many places, so the stored track is what counts;
     * buildNotification does nothing while it is null.
     */
    private Track activeAudio;
    /**
     * Created lazily by keepWiFiOn.
     */
    WifiManager.WifiLock mWifiLock;


    //Binder
    public final IBinder iBinder = new LocalBinder();

    /**
     * Every bind gets the same binder, whose getService hands out this instance so clients in the
     * same process call its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onCreate() {
        // Listener and receiver registrations happen once per service instance and are matched one
        // for one by the unregister calls in onDestroy.
        super.onCreate();

        callStateListener();
        registerBecomingNoisyReceiver();
        registerPlayNewAudio();
        registerPlayPauseAudio();
        registerSkipPrevAudio();
        registerSkipNextAudio();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A missing stored track makes getUrlFlv throw, which is caught and turns into a stop
            // request.
            activeAudio = new StorageUtil(getApplicationContext()).loadAudioTrack();
            mMediaFile = "https://media.example/uploads/videos/" + activeAudio.getUrlFlv();

        } catch (NullPointerException e) {
            stopSelf();
        }

        // A refused focus request asks the service to stop.
        if (!requestAudioFocus()) {
            stopSelf();
        }

        // A fresh or stopped service needs a new session and player; otherwise a player exists and
        // the screens are only told that playback is on.
        if (mState == PlaybackStatus.RETRIEVING || mState == PlaybackStatus.STOPPED) {
            try {

                initMediaSession();
                initMediaPlayer();

            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }
        } else {
            //Resume
            sendBroadcastToPlayer("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK");
        }

        // Runs after the session setup above so that mTransportControls is available for
        // notification button actions.
        handleIncomingActions(intent);

        // Shown as playing, and the service made foreground, before the stream is prepared.
        buildNotification(PlaybackStatus.PLAYING);

        // The system may recreate a killed service and call this again with a null intent, which
        // handleIncomingActions ignores.
        return START_STICKY;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopMedia();
        // Position 0 and RETRIEVING make a later onStartCommand build a new session and player and
        // start from the beginning.
        resumePosition = 0;
        mState = PlaybackStatus.RETRIEVING;
        keepWiFiOn(getApplicationContext(), false);

        // With the app in front, its screen is told and picks what plays next; in the background
        // the service advances itself, and skipToNext wraps from the last track to the first.
        if (isAppOnForeground(getApplicationContext(), getPackageName())) {
            sendBroadcastToPlayer("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_COMPLETED");
        } else {
            if (mMediaPlayer != null) {
                stopMedia();
                skipToNext();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Each branch only logs; for MEDIA_ERROR_UNKNOWN the extra code chooses the message, and
        // any extra other than malformed or timed out is logged as a format error.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.e("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;

            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        Log.e("MediaPlayer Error", "MEDIA ERROR UNKNOWN - MEDIA_ERROR_MALFORMED ");
                        break;

                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        Log.e("MediaPlayer Error", "MEDIA ERROR UNKNOWN - MEDIA_ERROR_TIMED_OUT ");
                        break;

                    default:
                        Log.e("MediaPlayer Error", "MEDIA ERROR UNKNOWN - MEDIA_ERROR_FORMAT ");
                        break;

                }
                break;
        }

        // The failed stream ends as a stop does: the notification goes, the screens are told and
        // the next track played resets the player. Returning true marks the error as handled, so
        // MediaPlayer does not go on to call onCompletion for it.
        getMediaSessionCallback().onStop();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false reports that no info event is handled here.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached once prepareAsync has finished, so playback starts only when the stream is
        // ready.
        playMedia();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Focus codes other than these four are ignored.
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:

                // A null player means focus was lost for good earlier. The player is rebuilt and
                // starts from onPrepared. A player paused by a short loss, its state still
                // PLAYING, starts again; one the user paused stays paused. setVolume then undoes
                // any ducking.
                if (mMediaPlayer == null)
                    initMediaPlayer();


                else if (!mMediaPlayer.isPlaying() && mState == PlaybackStatus.PLAYING) {
                    mMediaPlayer.start();
                }

                mMediaPlayer.setVolume(1.0f, 1.0f);
                break;

            // A permanent loss releases the player and clears the field, so the next gain rebuilds
            // it through initMediaPlayer; the transport stop goes through the session's onStop
            // path.
            case AudioManager.AUDIOFOCUS_LOSS:

                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }

                mMediaPlayer.release();
                mMediaPlayer = null;

                if (mTransportControls != null) {
                    mTransportControls.stop();
                }
                mState = PlaybackStatus.STOPPED;
                break;

            // Paused directly rather than through pauseMedia, so mState stays PLAYING and
            // resumePosition is not updated.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                break;

            // Ducks to a tenth of full volume; the gain case restores 1.0.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped before the player is released.
        if (mMediaPlayer != null) {
            stopMedia();
            mMediaPlayer.release();
        }
        // Released here rather than when the player screen unbinds: the notification's buttons
        // reach the player through this session for as long as the service runs.
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
        }
        removeAudioFocus();
        // Stops the call-state listener registered in callStateListener.
        if (mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        removeNotification();
        // Matches the five receiver registrations made in onCreate.
        unregisterReceiver(becomingNoisyReceiver);
        unregisterReceiver(mPlayNewAudio);
        unregisterReceiver(mPlayPauseAudio);
        unregisterReceiver(mSkipPrevAudio);
        unregisterReceiver(mSkipNextAudio);
        new StorageUtil(getApplicationContext()).clearCachedAudio();

        // Lets go of the Wi-Fi lock if it is still held.
        keepWiFiOn(getApplicationContext(), false);
    }

    /**
     * Position is in milliseconds. Playback starts right after the seek, and mState becomes
     * PLAYING whether or not a player exists.
     */
    public void seekPosition(int position) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(position);
            mMediaPlayer.start();
        }
        mState = PlaybackStatus.PLAYING;
    }

    /**
     * Reports 0 when there is no player or the state is PREPARING or RETRIEVING, so a caller gets
     * 0 before a stream has started.
     */
    public int getCurrentPosition() {
        return mMediaPlayer != null
                && mState != PlaybackStatus.PREPARING
                && mState != PlaybackStatus.RETRIEVING
                ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Returns the length saved by playMedia, in milliseconds, or 0 before any track has started.
     */
    public int getMaxDuration() {
        return mDuration;
    }

    public PlaybackStatus getPlaybackState() {
        return mState;
    }

    /**
     * Gets the player ready for mMediaFile and starts preparing it without blocking; playback
     * itself begins in onPrepared.
     */
    private void initMediaPlayer() {

        // The first call builds the player and attaches the listeners once; later calls reset it
        // to idle so that setDataSource is accepted again.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            // A partial wake lock keeps the CPU running during playback with the screen off.
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setVolume(1.0f, 1.0f);

            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnInfoListener(this);
        } else {
            mMediaPlayer.reset();
        }

        try {
            // When no address has been built yet it comes from the stored track; with no stored
            // track the method returns before preparing and leaves the player idle.
            if (mMediaFile == null) {
                activeAudio = new StorageUtil(getApplicationContext()).loadAudioTrack();
                if (activeAudio == null) {
                    return;
                }
                mMediaFile = "https://media.example/uploads/videos/" + activeAudio.getUrlFlv();
            }
            // Only spaces are encoded before parsing, for example "a b.mp3" becomes "a%20b.mp3";
            // other characters pass unchanged.
            mMediaPlayer.setDataSource(getApplicationContext(), Uri.parse(mMediaFile.replaceAll(" ", "%20")));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "You might not set the url correctly!");
        } catch (SecurityException e) {
            Log.e(TAG, "You might not set the url correctly!");
        } catch (IllegalStateException e) {
            Log.e(TAG, "You might not set the url correctly!");
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }

        // prepareAsync returns at once and onPrepared follows; the Wi-Fi lock is held from here
        // until a stop, pause or completion releases it.
        try {
            mMediaPlayer.prepareAsync();
            keepWiFiOn(getApplicationContext(), true);
        } catch (IllegalStateException e) {
            Log.e(TAG, "You might not set the url correctly!");
        }
    }

    /**
     * Acts only when the player exists and is not playing; it records the duration, then updates
     * state, notification, screens and stored state in that order.
     */
    private void playMedia() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            mDuration = mMediaPlayer.getDuration();
            mState = PlaybackStatus.PLAYING;
            buildNotification(PlaybackStatus.PLAYING);
            sendBroadcastToPlayer("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK");
            new StorageUtil(getApplicationContext()).setPlayerState(PlaybackStatus.PLAYING);
        }
    }

    /**
     * Acts only on a playing player. A paused player is left paused and its state is unchanged.
     * The Wi-Fi lock is held only while a stream is being prepared or played.
     */
    private void stopMedia() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            keepWiFiOn(getApplicationContext(), false);
            mState = PlaybackStatus.STOPPED;
            buildNotification(PlaybackStatus.STOPPED);
            new StorageUtil(getApplicationContext()).setPlayerState(PlaybackStatus.STOPPED);
        }
    }

    /**
     * Saves the position for resumeMedia and releases the Wi-Fi lock; the notification and
     * broadcasts are left to the callers.
     */
    private void pauseMedia() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            resumePosition = mMediaPlayer.getCurrentPosition();
            mState = PlaybackStatus.PAUSED;
            keepWiFiOn(getApplicationContext(), false);
        }
    }

    /**
     * Seeks back to resumePosition before starting, so a pause at 83000 ms resumes at 83000 ms,
     * and after a completion it starts at 0. A looping player is left as it is.
     */
    private void resumeMedia() {
        if (mMediaPlayer != null && !mMediaPlayer.isLooping()) {
            mMediaPlayer.seekTo(resumePosition);
            mMediaPlayer.start();
            mState = PlaybackStatus.PLAYING;
            keepWiFiOn(getApplicationContext(), true);
        }
    }

    /**
     * Goes through the session callback so the notification, broadcasts and stored state change
     * just as they do for the notification buttons. Returns true only when it asked to play; with
     * no player it does nothing and returns false.
     */
    public boolean handlePlayPauseRequest() {
        boolean started = false;

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                getMediaSessionCallback().onPause();
            } else {
                getMediaSessionCallback().onPlay();
                started = true;
            }
        }

        return started;
    }

    /**
     * The stop is sent through the transport controls, so it arrives at the callback's onStop.
     */
    public void handleStopRequest() {
        if (mMediaPlayer != null) {
            mTransportControls.stop();
            mState = PlaybackStatus.STOPPED;
        }
    }

    /**
     * Asks for lasting focus on the music stream and keeps the AudioManager for removeAudioFocus;
     * the result is true only when focus is granted.
     */
    private boolean requestAudioFocus() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Gives focus back through the AudioManager saved by requestAudioFocus.
     */
    private boolean removeAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    /**
     * True only when a running process named exactly as the package has foreground importance; a
     * null process list gives false.
     */
    private boolean isAppOnForeground(Context context, String appPackageName) {
        boolean isOnForeground = false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(appPackageName)) {
                    isOnForeground = true;
                    break;
                }
            }
        }
        return isOnForeground;
    }

    /**
     * Pauses and shows a paused notification, but does not broadcast to the screens or store the
     * state.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pauseMedia();
            buildNotification(PlaybackStatus.PAUSED);
        }
    };

    private void registerBecomingNoisyReceiver() {
        // AudioManager.ACTION_AUDIO_BECOMING_NOISY is sent when audio output is about to switch to
        // the speaker, for example when headphones are unplugged.
        registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    /**
     * Pauses on ringing or off-hook and resumes on idle. For example ringing pauses at the current
     * position, answering calls pauseMedia again with no effect because nothing is playing, and
     * hanging up resumes from the saved position.
     */
    private void callStateListener() {
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mMediaPlayer != null) {
                            pauseMedia();
                            ongoingCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mMediaPlayer != null) {
                            if (ongoingCall) {
                                ongoingCall = false;
                                resumeMedia();
                            }
                        }
                        break;
                }
            }
        };
        // The listener runs for the service's whole life and is removed in onDestroy.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Triggered after a caller has stored a new track: it reloads the track, stops and resets the
     * player and prepares the new stream. It acts only when a player exists; before that,
     * onStartCommand does the loading.
     */
    private BroadcastReceiver mPlayNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mMediaPlayer != null) {
                try {
                    activeAudio = new StorageUtil(getApplicationContext()).loadAudioTrack();
                    mMediaFile = "https://media.example/uploads/videos/" + activeAudio.getUrlFlv();

                } catch (NullPointerException e) {
                    stopSelf();
                }
                stopMedia();

                //reset mediaPlayer to play the new Audio
                mMediaPlayer.reset();
                // initMediaPlayer resets the player again and starts an asynchronous prepare of
                // the new address.
                initMediaPlayer();
                buildNotification(PlaybackStatus.PLAYING);
            }
        }
    };

    private void registerPlayNewAudio() {

        //Register playNewMedia receiver
        registerReceiver(mPlayNewAudio, new IntentFilter("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_NEW_TRACK"));
    }

    /**
     * Toggles on whether the player is actually playing, not on mState, and uses the session
     * callback so notification and screens follow.
     */
    private BroadcastReceiver mPlayPauseAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    getMediaSessionCallback().onPause();
                } else {
                    getMediaSessionCallback().onPlay();
                }
            }
        }
    };

    private void registerPlayPauseAudio() {

        //Register play/pause receiver
        registerReceiver(mPlayPauseAudio, new IntentFilter("com.zalsatec.mezmur.services.MediaPlayerService.PAUSE_PLAY_AUDIO"));
    }

    /**
     * After stepping back, the screens are told with the same action the notification path uses.
     */
    private BroadcastReceiver mSkipPrevAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mMediaPlayer != null) {
                stopMedia();
                skipToPrevious();
                sendBroadcastToPlayer("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PREVIOUS_TRACK");
            }
        }
    };

    private void registerSkipPrevAudio() {

        //Register skip previous receiver
        registerReceiver(mSkipPrevAudio, new IntentFilter("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_MINI_PREVIOUS_TRACK"));
    }

    /**
     * After stepping forward, the screens are told with the same action the notification path
     * uses.
     */
    private BroadcastReceiver mSkipNextAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mMediaPlayer != null) {
                stopMedia();
                skipToNext();
                sendBroadcastToPlayer("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_NEXT_TRACK");
            }
        }
    };

    private void registerSkipNextAudio() {

        //Register skip next receiver
        registerReceiver(mSkipNextAudio, new IntentFilter("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_MINI_NEXT_TRACK"));
    }


    /**
     * Creates the session whose transport controls the notification actions and stop requests use;
     * the callback must be set for those controls to do anything.
     */
    private void initMediaSession() throws RemoteException {
        // A start after a completion or a stop replaces the session it made before.
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
        }

        // Passing the MediaButtonReceiver component lets hardware media-button events reach this
        // session.
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "WedaseMezmurPlayer",
                new ComponentName(getApplicationContext(), MediaButtonReceiver.class), null);

        mMediaController = mMediaSessionCompat.getController();
        mTransportControls = mMediaController.getTransportControls();
        mMediaSessionCompat.setActive(true);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Set last, once the controller and transport controls already point at this session.
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
    }

    /**
     * Public so that bound clients drive the same paths as the session and the notification.
     */
    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mMediaSessionCallback;
    }

    /**
     * Each handler does the player action, rebuilds the notification and broadcasts to the
     * screens; play, pause and stop also store the state, and the skip handlers do not.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback =
            new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    resumeMedia();
                    buildNotification(PlaybackStatus.PLAYING);
                    sendBroadcastToPlayer("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK");
                    new StorageUtil(getApplicationContext()).setPlayerState(PlaybackStatus.PLAYING);
                }

                @Override
                public void onPause() {
                    super.onPause();
                    pauseMedia();
                    buildNotification(PlaybackStatus.PAUSED);
                    sendBroadcastToPlayer("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PAUSE_TRACK");
                    new StorageUtil(getApplicationContext()).setPlayerState(PlaybackStatus.PAUSED);
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    skipToNext();
                    buildNotification(PlaybackStatus.PLAYING);
                    sendBroadcastToPlayer("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_NEXT_TRACK");
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    skipToPrevious();
                    buildNotification(PlaybackStatus.PLAYING);
                    sendBroadcastToPlayer("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PREVIOUS_TRACK");
                }

                @Override
                public void onStop() {
                    super.onStop();
                    // Stopped here too: while the player screen is still bound, stopSelf does not
                    // end the service yet.
                    stopMedia();
                    removeNotification();
                    mState = PlaybackStatus.STOPPED;
                    new StorageUtil(getApplicationContext()).setPlayerState(PlaybackStatus.STOPPED);
                    sendBroadcastToPlayer("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_STOP_TRACK");
                    stopSelf();
                }

                // Only calls super; seeking is done through seekPosition.
                @Override
                public void onSeekTo(long position) {
                    super.onSeekTo(position);
                }
            };

    /**
     * Steps one place back in the stored playlist without wrapping: index 3 becomes 2 and index 0
     * stays 0. Does nothing without a player or a stored list.
     */
    private void skipToPrevious() {
        if (mMediaPlayer != null) {
            ArrayList<Track> tracks = new StorageUtil(getApplicationContext()).loadListOfAudioTracks();
            int selectedPosition = new StorageUtil(getApplicationContext()).getSelectedTrackPosition();

            if (tracks != null) {
                if (selectedPosition > 0)
                    selectedPosition = selectedPosition - 1;
                else selectedPosition = 0;

                // Folds an index past the end back into range: with 5 tracks, a stored 7 steps
                // back to 6 and then becomes 1.
                selectedPosition = selectedPosition % tracks.size();
                try {
                    activeAudio = tracks.get(selectedPosition);
                    mMediaFile = "https://media.example/uploads/videos/" + activeAudio.getUrlFlv();

                } catch (NullPointerException e) {
                    stopSelf();
                }

                // The track and index are stored before re-preparing, because updateRemoteViews
                // and later skips read them back from storage.
                new StorageUtil(getApplicationContext()).storeAudioTrack(activeAudio);
                new StorageUtil(getApplicationContext()).setSelectedTrackPosition(selectedPosition);

                // Stops, resets and prepares the chosen stream; playback resumes in onPrepared.
                stopMedia();
                mMediaPlayer.reset();
                initMediaPlayer();
                buildNotification(PlaybackStatus.PLAYING);
            }
        }
    }

    /**
     * Steps one place forward in the stored playlist, wrapping at the end. Does nothing without a
     * player or a stored list.
     */
    private void skipToNext() {
        if (mMediaPlayer != null) {
            ArrayList<Track> tracks = new StorageUtil(getApplicationContext()).loadListOfAudioTracks();
            int selectedPosition = new StorageUtil(getApplicationContext()).getSelectedTrackPosition();

            if (tracks != null) {
                selectedPosition = selectedPosition + 1;
                // With 5 tracks, index 4 becomes 5 and then 5 % 5 = 0, the first track.
                selectedPosition = selectedPosition % tracks.size();
                try {
                    activeAudio = tracks.get(selectedPosition);
                    mMediaFile = "https://media.example/uploads/videos/" + activeAudio.getUrlFlv();

                } catch (NullPointerException e) {
                    stopSelf();
                }

                // Stored first so that the notification and the next skip see the new track and
                // index.
                new StorageUtil(getApplicationContext()).storeAudioTrack(activeAudio);
                new StorageUtil(getApplicationContext()).setSelectedTrackPosition(selectedPosition);

                stopMedia();
                mMediaPlayer.reset();
                initMediaPlayer();
                buildNotification(PlaybackStatus.PLAYING);
            }
        }
    }

    /**
     * Fills the session metadata from the stored track, using the launcher icon as art and the
     * title for artist, album and title; it needs the session from initMediaSession.
     */
    private void updateMetaData() {
        Bitmap albumArt = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher); //replace with medias albumArt

        activeAudio = new StorageUtil(getApplicationContext()).loadAudioTrack();
        if (activeAudio != null) {
            // Update the current metadata
            mMediaSessionCompat.setMetadata(new MediaMetadataCompat.Builder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, activeAudio.getTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, activeAudio.getTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, activeAudio.getTitle())
                    .build());
        }
    }

    /**
     * Does nothing without a current track. Each call builds a new notification and passes it to
     * startForeground under the same id, which replaces the previous one and keeps the service in
     * the foreground.
     */
    private void buildNotification(PlaybackStatus playbackStatus) {

        if (activeAudio != null) {
            Notification notification = createNotification(getApplicationContext(), activeAudio.getTitle(), playbackStatus);

            // Added for every status, in addition to the builder's ongoing setting.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public Notification createNotification(Context context, String songName, PlaybackStatus playbackStatus) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.mipmap.ic_notif_church);
        builder.setColor(context.getResources().getColor(R.color.colorPrimary));
        builder.setAutoCancel(true);
        builder.setContentTitle(getString(R.string.app_title));

        // Tapping the notification opens the player screen in a new, cleared task, carrying the
        // current track under the "MEZMUR" extra.
        Intent playerIntent = new Intent(context, MediaPlayerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("MEZMUR", activeAudio);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the current track on every build.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        builder.setCustomContentView(getSmallContentView(playbackStatus));
        // The expanded view is attached only on API level 16 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setCustomBigContentView(getBigContentView(playbackStatus));
        }

        // The builder marks the notification ongoing only while playing, so in other states it can
        // be dismissed.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setShowWhen(false);

        // Make ongoing if is still playing
        builder.setOngoing(playbackStatus == PlaybackStatus.PLAYING);

        return builder.build();
    }

    /**
     * The view is made and its buttons wired on first use; later calls only refresh title and icon
     * on the same object.
     */
    private RemoteViews getSmallContentView(PlaybackStatus playbackStatus) {

        if (mContentViewSmall == null) {
            mContentViewSmall = new RemoteViews(getPackageName(), R.layout.remote_view_music_player_small);
            setUpRemoteView(mContentViewSmall);
        }

        updateRemoteViews(mContentViewSmall, playbackStatus);

        return mContentViewSmall;
    }

    /**
     * Same lazy setup and refresh as the small view, with the expanded layout.
     */
    private RemoteViews getBigContentView(PlaybackStatus playbackStatus) {

        if (mContentViewBig == null) {
            mContentViewBig = new RemoteViews(getPackageName(), R.layout.remote_view_music_player);
            setUpRemoteView(mContentViewBig);
        }

        updateRemoteViews(mContentViewBig, playbackStatus);

        return mContentViewBig;
    }

    /**
     * Buttons map to action numbers 1 to 4: previous, play/pause, next and close, which stops.
     */
    private void setUpRemoteView(RemoteViews remoteView) {

        remoteView.setImageViewResource(R.id.image_view_close, R.drawable.ic_close_black_24dp);

        remoteView.setOnClickPendingIntent(R.id.button_skip_prev, playbackPendingIntentAction(1));

        remoteView.setOnClickPendingIntent(R.id.button_play_pause, playbackPendingIntentAction(2));

        remoteView.setOnClickPendingIntent(R.id.button_skip_next, playbackPendingIntentAction(3));

        remoteView.setOnClickPendingIntent(R.id.button_close, playbackPendingIntentAction(4));

    }

    private void updateRemoteViews(RemoteViews remoteView, PlaybackStatus playbackStatus) {

        // Reloads the track from storage, which also updates activeAudio; with no stored track the
        // previous texts remain.
        activeAudio = new StorageUtil(getApplicationContext()).loadAudioTrack();
        if (activeAudio != null) {
            remoteView.setTextViewText(R.id.text_view_name, getString(R.string.app_title));
            remoteView.setTextViewText(R.id.text_view_song_title, activeAudio.getTitle());
        }

        remoteView.setOnClickPendingIntent(R.id.button_skip_prev, playbackPendingIntentAction(1));

        remoteView.setOnClickPendingIntent(R.id.button_play_pause, playbackPendingIntentAction(2));

        remoteView.setOnClickPendingIntent(R.id.button_skip_next, playbackPendingIntentAction(3));

        remoteView.setOnClickPendingIntent(R.id.button_close, playbackPendingIntentAction(4));

        // Shows the pause icon while playing and the play icon in every other state.
        remoteView.setImageViewResource(R.id.image_view_play_pause, playbackStatus == PlaybackStatus.PLAYING ?
                R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);

    }

    /**
     * Cancels the notification by its id.
     */
    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Each number becomes an intent with one action, sent back to this service and handled by
     * handleIncomingActions through onStartCommand. The number is also the request code, so the
     * PendingIntents stay distinct; any number outside 0 to 4 gives null.
     */
    private PendingIntent playbackPendingIntentAction(int actionNumber) {
        PendingIntent pendingIntent = null;

        switch (actionNumber) {
            case 0:
                // Play
                Intent playIntent = new Intent(this, MediaPlayerService.class);
                playIntent.setAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK");
                pendingIntent = PendingIntent.getService(this, actionNumber, playIntent, 0);
                break;
            case 1:
                // Previous track
                Intent previousIntent = new Intent(this, MediaPlayerService.class);
                previousIntent.setAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PREVIOUS_TRACK");
                pendingIntent = PendingIntent.getService(this, actionNumber, previousIntent, 0);
                break;
            case 2:
                // Play/Pause
                Intent playPauseIntent = new Intent(this, MediaPlayerService.class);
                playPauseIntent.setAction("com.zalsatec.mezmur.services.MediaPlayerService.PAUSE_PLAY_AUDIO");
                pendingIntent = PendingIntent.getService(this, actionNumber, playPauseIntent, 0);
                break;
            case 3:
                // Next track
                Intent nextIntent = new Intent(this, MediaPlayerService.class);
                nextIntent.setAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_NEXT_TRACK");
                pendingIntent = PendingIntent.getService(this, actionNumber, nextIntent, 0);
                break;
            case 4:
                // Stop
                Intent stopIntent = new Intent(this, MediaPlayerService.class);
                stopIntent.setAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_STOP_TRACK");
                pendingIntent = PendingIntent.getService(this, actionNumber, stopIntent, 0);
                break;
            default:
                break;
        }

        return pendingIntent;
    }

    private void handleIncomingActions(Intent playbackAction) {
        // A null intent (as after a sticky restart), an intent without an action, or no session
        // yet means nothing to do.
        if (playbackAction == null || playbackAction.getAction() == null || mTransportControls == null) {
            return;
        }

        String actionString = playbackAction.getAction();
        // Actions are matched ignoring case, and mState is set right after the transport call;
        // unknown actions are ignored.
        if (actionString.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK")) {
            mTransportControls.play();
            mState = PlaybackStatus.PLAYING;
        } else if (actionString.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PAUSE_TRACK")) {
            mTransportControls.pause();
            mState = PlaybackStatus.PAUSED;
        } else if (actionString.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_STOP_TRACK")) {
            mTransportControls.stop();
            mState = PlaybackStatus.STOPPED;
        } else if (actionString.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.PAUSE_PLAY_AUDIO")) {
            // Toggles on mState, not on the player's playing state.
            if (mState == PlaybackStatus.PLAYING) {
                mTransportControls.pause();
                mState = PlaybackStatus.PAUSED;
            } else {
                mTransportControls.play();
                mState = PlaybackStatus.PLAYING;
            }
        } else if (actionString.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_NEXT_TRACK")) {
            mTransportControls.skipToNext();
            mState = PlaybackStatus.PLAYING;
        } else if (actionString.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PREVIOUS_TRACK")) {
            mTransportControls.skipToPrevious();
            mState = PlaybackStatus.PLAYING;
        }
    }

    /**
     * Sends an implicit broadcast that carries only the action, for the screens' receivers to
     * match.
     */
    private void sendBroadcastToPlayer(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    /**
     * The lock is reference counted, but acquire is skipped while held and release happens only
     * while held, so it holds at most one count: a prepare and then a resume acquire once, and a
     * single pause releases it.
     */
    public void keepWiFiOn(Context context, boolean onFlag) {
        try {
            // The lock is created lazily; without a WifiManager the method does nothing.
            if (mWifiLock == null) {
                WifiManager wifiManager = (WifiManager) context.
                        getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
                    mWifiLock.setReferenceCounted(true);
                }
            }

            if (mWifiLock != null) {
                if (onFlag) {
                    if (!mWifiLock.isHeld()) {
                        mWifiLock.acquire();
                    }
                    Log.d(TAG, "Adquired WiFi lock");
                } else {
                    if (mWifiLock.isHeld()) {
                        mWifiLock.release();
                        Log.d(TAG, "Released WiFi lock");
                    }
                }
            }
        } catch (Exception ex) {
            // On any exception the lock is released and dropped, so the next call creates a new
            // one.
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    /**
     * Lets a client in the same process get this running instance and call its public methods.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }
}
