/*
 * Runs a player screen for one track at a time: it starts and binds MediaPlayerService, plays the
 * track passed in the launching intent (or the last stored one), and keeps the seek bar, time
 * labels and play/pause icon in step with the service. The track list, current track and selected
 * index live in StorageUtil, so skip next, skip previous, completion handling and the service's
 * notification actions all read and write that same stored state. A broadcast receiver registered
 * from onResume to onPause reacts to the service's actions, while a Handler polls the service once
 * a second for progress. Played and skipped counters kept in shared preferences decide when an
 * interstitial ad is loaded and shown, and a banner ad loads only when the device is online. On
 * back, the list, track and index go back to the caller as the activity result.
 */
package com.zalsatec.mezmur;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.zalsatec.mezmur.enums.ScreenSize;
import com.zalsatec.mezmur.models.Track;
import com.zalsatec.mezmur.services.MediaPlayerService;
import com.zalsatec.mezmur.utils.ConnectivityUtil;
import com.zalsatec.mezmur.utils.DeviceScreenUtil;
import com.zalsatec.mezmur.utils.ImageUtils;
import com.zalsatec.mezmur.utils.SharedPreferencesUtil;
import com.zalsatec.mezmur.utils.StorageUtil;

import java.util.ArrayList;

public class MediaPlayerActivity extends AppCompatActivity {
    /**
     * Static so that the static requestNewInterstitial can reach it; each onCreate replaces it
     * with a new instance bound to that activity.
     */
    public static InterstitialAd mAdMobInterstitial;
    public static AdRequest mAdMobRequest;
    /**
     * Last playback position in milliseconds, as read from the service; static, so every instance
     * of this screen shares it.
     */
    private static int mPosition = 0;
    /**
     * Index of the current track in the stored list; static and shared. It is set from the
     * intent's POSITION extra and reloaded from StorageUtil before each skip.
     */
    private static int mSelectedPosition = 0;
    private static String TAG = MediaPlayerActivity.class.getName();
    /**
     * Mirrors the NUMBER_OF_MEZMUR_PLAYED setting; reloaded in onCreate and incremented on back.
     */
    private static int numberOfMezmurPlayed = 0;
    /**
     * An interstitial is tried when the played count is a multiple of this, e.g. 0, 4, 8.
     */
    private static int SHOW_AD_AFTER_EVERY_4TH_MEZMUR_PLAYED = 4;
    private static int numberOfMezmurSkipped = 0;
    /**
     * An interstitial is tried when the skip count is a multiple of this, e.g. 7, 14.
     */
    private static int SHOW_AD_AFTER_EVERY_7TH_MEZMUR_SKIPPED = 7;
    //Banner ad
    private AdView mAdView;
    private ImageView mAudioCoverView;
    private TextView mCurrentTimeView;
    private ImageView mPlayPauseToggleView;
    private MediaPlayerService mPlayerService;
    /**
     * Rebuilt by loadThumbnail for each track, using either the thumbnail URL or a drawable
     * resource.
     */
    DrawableRequestBuilder mRequestBuilder;
    private SeekBar mSeekBar;
    private ImageView mSkipNext;
    private ImageView mSkipPrevious;
    private TextView mTitleView;
    private Toolbar mToolbar;
    private TextView mTotalTimeView;
    Track mTrack;
    ArrayList<Track> mTracks;
    private ViewTarget mViewTarget;
    /**
     * Becomes true as soon as bindService accepts the request, which is before onServiceConnected
     * supplies mPlayerService, so callers that use the service also check it for null.
     */
    boolean mServiceBound = false;
    /**
     * Created while the activity is constructed on the main thread, so the posted seek-bar
     * runnable touches views on the UI thread.
     */
    Handler mHandler = new Handler();

    // Bottom margin of banner AdView
    private int mBottomMargin = 50;

    /**
     * Matches the service's action strings without regard to case; a null intent or action is
     * skipped.
     */
    public BroadcastReceiver mPlayerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();

                if (action.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK")) {

                    Log.e(TAG, "Received ACTION_PLAY_TRACK from NOTIFICATION");

                    //Update Play and Pause button
                    mPlayPauseToggleView.setImageResource(R.drawable.ic_pause_circle_outline);

                    // Restarts the one-second progress polling, which the pause branch below
                    // stops.
                    updateSeekBar();

                } else if (action.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PAUSE_TRACK")) {

                    Log.e(TAG, "Received ACTION_PAUSE_TRACK from NOTIFICATION");

                    mPlayPauseToggleView.setImageResource(R.drawable.ic_play_circle_outline);

                    stopUpdateSeekBar();

                } else if (action.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PREVIOUS_TRACK")) {

                    Log.e(TAG, "Received ACTION_PREVIOUS_TRACK from NOTIFICATION");

                    // Only the title is refreshed from the stored track here; the thumbnail stays
                    // as it was.
                    mTrack = new StorageUtil(getApplicationContext()).loadAudioTrack();

                    if (mTrack != null) {
                        mTitleView.setText(mTrack.getTitle());
                    }

                } else if (action.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_NEXT_TRACK")) {

                    Log.e(TAG, "Received ACTION_NEXT_TRACK from NOTIFICATION");

                    mTrack = new StorageUtil(getApplicationContext()).loadAudioTrack();

                    if (mTrack != null) {
                        mTitleView.setText(mTrack.getTitle());
                    }

                } else if (action.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_COMPLETED")) {

                    Log.e(TAG, "ACTION_PLAY_COMPLETED");

                    mPlayPauseToggleView.setImageResource(R.drawable.ic_play_circle_outline);

                    stopUpdateSeekBar();
                    // Clears the progress and both labels before moving on, so the next track
                    // starts from a blank display.
                    mPosition = 0;
                    mSeekBar.setProgress(mPosition);
                    mTotalTimeView.setText("00:00");
                    mCurrentTimeView.setText("00:00");

                    // playNext wraps around, so when the last stored track completes, playback
                    // continues from index 0.
                    playNext();
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");

            // The cast works only because the service hands back its own LocalBinder for an
            // in-process bind.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            mPlayerService = binder.getService();
            mServiceBound = true;

            // Polling starts here rather than in onCreate because the service is only usable from
            // this point.
            updateSeekBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mPlayerService = null;
            mServiceBound = false;
        }
    };

    /**
     * The flag guard stops a second bind; if bindService returns false the flag stays false and a
     * later call can try again.
     */
    private void doBindToService() {
        if (!mServiceBound) {
            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            mServiceBound = bindService(playerIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Reposts itself every second only while a live service is bound, so the loop ends once either
     * fails, until updateSeekBar starts it again. The right label shows time remaining: duration
     * 200000 ms and position 50000 ms give "02:30".
     */
    private Runnable mUpdateSeekBar = new Runnable() {
        @Override
        public void run() {
            if (mServiceBound && mPlayerService != null) {
                mPosition = mPlayerService.getCurrentPosition();
                mSeekBar.setMax(mPlayerService.getMaxDuration());
                mSeekBar.setProgress(mPosition);
                mCurrentTimeView.setText(getTimeString(mPlayerService.getCurrentPosition()));
                mTotalTimeView.setText(getTimeString(mPlayerService.getMaxDuration() - mPlayerService.getCurrentPosition()));

                mHandler.postDelayed(mUpdateSeekBar, 1000);
            }
        }
    };

    /**
     * Steps run in order: read the intent extras, start and bind the service, find views and
     * attach listeners, set up ads, then play mTrack and check the played counter. Playback comes
     * last because loadThumbnail needs mViewTarget and the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        Toolbar toolbar = findViewById(R.id.toolbar_media_player);
        setSupportActionBar(toolbar);
        setupActionBar();

        Intent intent = getIntent();

        // A MEZMUR extra takes precedence; without one, the last track saved in StorageUtil is
        // used.
        if (intent != null && intent.hasExtra("MEZMUR")) {
            mTrack = intent.getExtras().getParcelable("MEZMUR");
        } else {
            mTrack = new StorageUtil(getApplicationContext()).loadAudioTrack();
        }
        if (intent != null && intent.hasExtra("MEZMURS")) {
            mTracks = intent.getExtras().getParcelableArrayList("MEZMURS");

            // Stored so that playNext and skip previous, which read the list from StorageUtil, see
            // the list this screen was opened with.
            new StorageUtil(getApplicationContext()).storeAudioTracks(mTracks);
        }
        if (intent != null && intent.hasExtra("POSITION")) {
            mSelectedPosition = intent.getExtras().getInt("POSITION");
        }

        if (!mServiceBound) {
            // Started through the application context before binding, so the service keeps running
            // after this activity unbinds in onDestroy.
            getApplicationContext().startService(new Intent(MediaPlayerActivity.this, MediaPlayerService.class));
            doBindToService();
        }

        mAdView = findViewById(R.id.adView);

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        mAdMobInterstitial = new InterstitialAd(this);
        mAdMobInterstitial.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        mTitleView = findViewById(R.id.tv_title);
        mAudioCoverView = findViewById(R.id.iv_thumbnail);
        mPlayPauseToggleView = findViewById(R.id.iv_play_pause);
        mSkipNext = findViewById(R.id.iv_forward);
        mSkipPrevious = findViewById(R.id.iv_rewind);
        mTotalTimeView = findViewById(R.id.tv_total_time);
        mCurrentTimeView = findViewById(R.id.tv_current_time);

        mSeekBar = findViewById(R.id.seekBar);

        mPlayPauseToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is null until onServiceConnected, even once the bind is accepted.
                if (mServiceBound && mPlayerService != null) {
                    // A true result is shown as the pause icon, false as the play icon.
                    if (mPlayerService.handlePlayPauseRequest()) {
                        mPlayPauseToggleView.setImageResource(R.drawable.ic_pause_circle_outline);
                    } else {
                        mPlayPauseToggleView.setImageResource(R.drawable.ic_play_circle_outline);
                    }
                }
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the poller's own setProgress calls arrive with
                // fromUser false and so do not feed back into the service.
                if (fromUser && mPlayerService != null) {
                    mPlayerService.seekPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mSkipNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts a skip after advancing. From 6 the count goes to 7, and 7 % 7 == 0:
                // online, the ad is requested and the stored count reset to 0; offline, 6 is
                // stored so the next skip triggers again. The in-memory count keeps 7 until
                // onCreate reloads it.
                if (mServiceBound) {
                    playNext();

                    //Increment number of mezmurs skipped
                    numberOfMezmurSkipped += 1;
                    SharedPreferencesUtil.saveSharedSetting(getApplicationContext(), "NUMBER_OF_MEZMUR_SKIPPED", Integer.toString(numberOfMezmurSkipped));

                    if ((numberOfMezmurSkipped % SHOW_AD_AFTER_EVERY_7TH_MEZMUR_SKIPPED) == 0) {
                        if ((new ConnectivityUtil(getApplicationContext()).isConnected())) {
                            requestAndShowInterstitialAd();
                            SharedPreferencesUtil.saveSharedSetting(getApplicationContext(), "NUMBER_OF_MEZMUR_SKIPPED", Integer.toString(0));
                        } else {
                            SharedPreferencesUtil.saveSharedSetting(getApplicationContext(), "NUMBER_OF_MEZMUR_SKIPPED", Integer.toString(numberOfMezmurSkipped - 1));
                        }
                    }
                }
            }
        });

        mSkipPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike next, previous stops at the first track instead of wrapping: index 3
                // becomes 2 and 0 stays 0. The modulo keeps the index inside a stored list that is
                // now shorter.
                if (mServiceBound) {

                    mTracks = new StorageUtil(getApplicationContext()).loadListOfAudioTracks();

                    mSelectedPosition = new StorageUtil(getApplicationContext()).getSelectedTrackPosition();

                    mSelectedPosition = mSelectedPosition > 0 ? (mSelectedPosition - 1) : 0;

                    mSelectedPosition = mSelectedPosition % mTracks.size();

                    mTrack = mTracks.get(mSelectedPosition);

                    if (mTrack != null) {
                        mTitleView.setText(mTrack.getTitle());
                        loadThumbnail(mTrack);
                        // playAudio runs before the track is stored, because it compares against
                        // the stored track; storing first would make every skip look like the same
                        // song and skip the play broadcast.
                        playAudio(mTrack);
                    }

                    new StorageUtil(getApplicationContext()).storeAudioTrack(mTrack);
                    new StorageUtil(getApplicationContext()).setSelectedTrackPosition(mSelectedPosition);
                }
            }
        });
        // Holds the enter transition until the cover view is about to draw; the listener removes
        // itself so it fires only on the first frame.
        supportPostponeEnterTransition();
        mAudioCoverView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mAudioCoverView.getViewTreeObserver().removeOnPreDrawListener(this);
                supportStartPostponedEnterTransition();
                return true;
            }
        });
        // Sets a reflected copy of the loaded bitmap, built by ImageUtils.applyReflection, rather
        // than the drawable Glide delivers.
        mViewTarget = new ViewTarget<ImageView, GlideBitmapDrawable>(mAudioCoverView) {
            @Override
            public void onResourceReady(GlideBitmapDrawable resource, GlideAnimation<? super GlideBitmapDrawable> glideAnimation) {
                view.setImageBitmap(ImageUtils.applyReflection(resource.getBitmap()));
            }
        };
        // Bottom margin by screen size: small or normal gives 52 portrait, 34 landscape; large
        // gives 92 portrait, 34 landscape; any other size gives 92.
        ScreenSize deviceScreen = DeviceScreenUtil.getScreenSize(this);

        if (deviceScreen == ScreenSize.SMALL || deviceScreen == ScreenSize.NORMAL) {
            mBottomMargin = DeviceScreenUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT ? 52 : 34;
        } else if (deviceScreen == ScreenSize.LARGE) {
            mBottomMargin = DeviceScreenUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT ? 92 : 34;
        } else {
            mBottomMargin = 92;
        }
        // The banner is shown and loaded only when online; otherwise it is removed from the
        // layout.
        if ((new ConnectivityUtil(this)).isConnected()) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        if (mTrack != null) {
            mTitleView.setText(mTrack.getTitle());
            loadThumbnail(mTrack);
            playAudio(mTrack);
        }
        // Counters come from shared preferences with "0" as the default. A stored played count of
        // 8 gives 8 % 4 == 0; online that requests an ad and stores 0, offline it stores 7 so the
        // check fires again on a later open.
        numberOfMezmurPlayed = Integer.valueOf(SharedPreferencesUtil.readSharedSetting(this, "NUMBER_OF_MEZMUR_PLAYED", "0"));
        numberOfMezmurSkipped = Integer.valueOf(SharedPreferencesUtil.readSharedSetting(this, "NUMBER_OF_MEZMUR_SKIPPED", "0"));

        if ((numberOfMezmurPlayed % SHOW_AD_AFTER_EVERY_4TH_MEZMUR_PLAYED) == 0) {
            if ((new ConnectivityUtil(this)).isConnected()) {
                requestAndShowInterstitialAd();
                SharedPreferencesUtil.saveSharedSetting(this, "NUMBER_OF_MEZMUR_PLAYED", Integer.toString(0));
            } else {
                SharedPreferencesUtil.saveSharedSetting(this, "NUMBER_OF_MEZMUR_PLAYED", Integer.toString(numberOfMezmurPlayed - 1));
            }
        }
    }

    /**
     * Loads an interstitial without showing it; mAdMobInterstitial must already have been created
     * by onCreate.
     */
    public static void requestNewInterstitial() {
        mAdMobRequest = new AdRequest.Builder()
                .addTestDevice("452A9FCAB2F0C5ADA196664DD0943362")
                .build();
        mAdMobInterstitial.loadAd(mAdMobRequest);
    }

    /**
     * Starts an asynchronous load and installs a listener that shows the ad only once it reports
     * loaded; each call replaces the previous listener.
     */
    public void requestAndShowInterstitialAd() {
        mAdMobRequest = new AdRequest.Builder()
                .addTestDevice("1620AE039F01CD2C5341C6CAE1A309D0")
                .build();
        mAdMobInterstitial.loadAd(mAdMobRequest);
        mAdMobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mAdMobInterstitial.isLoaded()) {
                    mAdMobInterstitial.show();
                }
            }
        });
    }

    /**
     * Reloads the list and index from storage and advances with wraparound: with 5 tracks, index 4
     * becomes 0. When mTrack is null nothing advances, but the current values are still written
     * back.
     */
    private void playNext() {
        mTracks = new StorageUtil(getApplicationContext()).loadListOfAudioTracks();
        mSelectedPosition = new StorageUtil(getApplicationContext()).getSelectedTrackPosition();

        if (mTrack != null) {
            mSelectedPosition = (mSelectedPosition + 1) % mTracks.size();
            mTrack = mTracks.get(mSelectedPosition);
            mTitleView.setText(mTrack.getTitle());
            loadThumbnail(mTrack);
            playAudio(mTrack);
        }

        new StorageUtil(getApplicationContext()).storeAudioTrack(mTrack);
        new StorageUtil(getApplicationContext()).setSelectedTrackPosition(mSelectedPosition);
    }

    /**
     * An empty thumbnail string falls back to the launcher icon; getYtThumb is expected to be
     * non-null.
     */
    private void loadThumbnail(Track track) {
        if (track.getYtThumb().equalsIgnoreCase("")) {
            mRequestBuilder = getRequestBuilder(R.drawable.ic_launcher);
        } else {
            mRequestBuilder = getRequestBuilder(track.getYtThumb());
        }
        mRequestBuilder.into(mViewTarget);
    }

    /**
     * URL loads cache both source and resized images on disk; the resource variant below sets no
     * disk cache strategy.
     */
    private DrawableRequestBuilder getRequestBuilder(String thumb) {
        return Glide.with(getApplicationContext())
                .load(thumb)
                .placeholder(new ColorDrawable(Color.GRAY))
                .fitCenter()
                .animate(android.R.anim.fade_in)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    private DrawableRequestBuilder getRequestBuilder(int thumb) {
        return Glide.with(getApplicationContext()).load(thumb)
                .placeholder(new ColorDrawable(Color.GRAY))
                .fitCenter()
                .animate(android.R.anim.fade_in);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * The first update comes one second after the call; stopUpdateSeekBar removes any pending
     * posts of the same runnable.
     */
    public void updateSeekBar() {
        mHandler.postDelayed(mUpdateSeekBar, 1000);
    }

    public void stopUpdateSeekBar() {
        mHandler.removeCallbacks(mUpdateSeekBar);
    }

    /**
     * Formats as mm:ss and drops whole hours: 3725000 ms leaves 125000 ms after the hour modulo,
     * giving 2 minutes and 5 seconds, "02:05".
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        long minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = ((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000;

        buf
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    /**
     * Without a bound service it always broadcasts ACTION_PLAY_NEW_TRACK. With one, it compares
     * unique ids against the stored track: a match only sets the pause icon, a mismatch
     * broadcasts. If either track is null, nothing is sent.
     */
    private void playAudio(Track audioTrack) {
        //Check if service is active
        Log.e(TAG, "Service Bound : " + mServiceBound);
        if (!mServiceBound) {

            Log.e(TAG, "New Song");

            Intent broadcastIntent = new Intent("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_NEW_TRACK");
            sendBroadcast(broadcastIntent);

        } else {
            //Service is active
            Track track = new StorageUtil(getApplicationContext()).loadAudioTrack();

            if (track != null && audioTrack != null) {
                if (track.getUniqId().equalsIgnoreCase(audioTrack.getUniqId())) {

                    Log.e(TAG, "Same Song");

                    mPlayPauseToggleView.setImageResource(R.drawable.ic_pause_circle_outline);
                } else {

                    Log.e(TAG, "New Song");

                    Intent broadcastIntent = new Intent("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_NEW_TRACK");
                    sendBroadcast(broadcastIntent);
                }
            }
        }
        // Saved after the comparison above, so the comparison sees the previous track and the next
        // call sees this one.
        if (audioTrack != null) {
            new StorageUtil(getApplicationContext()).storeAudioTrack(audioTrack);
        }
    }

    /**
     * Keeps the bound flag across recreation; onRestoreInstanceState reads it back under the same
     * key.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("ServiceState", mServiceBound);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mServiceBound = savedInstanceState.getBoolean("ServiceState");
    }

    /**
     * Unbinds only if bound; the service, started with startService, keeps running afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    /**
     * Registered here and unregistered in onPause, so the icon, title and progress react to
     * service broadcasts only while this screen is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_COMPLETED");
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK");
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PAUSE_TRACK");
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_STOP_TRACK");
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PREVIOUS_TRACK");
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_NEXT_TRACK");
        registerReceiver(mPlayerStateReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mPlayerStateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The home button goes through onBackPressed, so it returns the same result bundle and
            // counts a played track just as the back key does.
            case android.R.id.home:
                supportFinishAfterTransition();
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the current list, track and index to the caller, and counts each exit from this
     * screen as one played track toward the interstitial check in onCreate.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("MEZMURS", mTracks);
        bundle.putParcelable("MEZMUR", mTrack);
        bundle.putInt("POSITION", mSelectedPosition);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);

        //Increment number of mezmurs played
        ++numberOfMezmurPlayed;

        SharedPreferencesUtil.saveSharedSetting(this, "NUMBER_OF_MEZMUR_PLAYED", Integer.toString(numberOfMezmurPlayed));


        super.onBackPressed();
    }
}
