/*
 * Shows the tracks of one category in a grid loaded through Retrofit, with pull-to-refresh, paging
 * at the end of the list and a mini playback bar that follows the media player. onCreate reads the
 * category from the intent extras, sizes the grid, wires the refresh, retry, load-more and
 * mini-control listeners, then posts the first load. loadCategoryVideos picks one of three API
 * calls from the forceRefresh and loadMore flag pair and merges the answer into mCategoryAudios,
 * the list the adapter shows and the one saved across recreation. Playback state passes through
 * StorageUtil and broadcast intents: item clicks start MediaPlayerActivity with request code 1,
 * and onActivityResult plus the receiver registered between onResume and onPause show, update or
 * hide the bar.
 */
package com.zalsatec.mezmur;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalsatec.mezmur.adapters.TrackRecyclerViewAdapter;
import com.zalsatec.mezmur.api.APIService;
import com.zalsatec.mezmur.api.ClientAPI;
import com.zalsatec.mezmur.enums.PlaybackStatus;
import com.zalsatec.mezmur.enums.ScreenSize;
import com.zalsatec.mezmur.interfaces.OnLoadMoreListener;
import com.zalsatec.mezmur.listeners.AudioItemClickListener;
import com.zalsatec.mezmur.models.Category;
import com.zalsatec.mezmur.models.Track;
import com.zalsatec.mezmur.utils.ConnectivityUtil;
import com.zalsatec.mezmur.utils.DeviceDensityUtils;
import com.zalsatec.mezmur.utils.DeviceScreenUtil;
import com.zalsatec.mezmur.utils.Moment;
import com.zalsatec.mezmur.utils.MsgUtil;
import com.zalsatec.mezmur.utils.StorageUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class CategoryAudiosActivity extends AppCompatActivity implements AudioItemClickListener {

    private Activity mActivity;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Category mCategory;
    /**
     * Tracks shown in the grid; loadCategoryVideos merges each answer into it, onSaveInstanceState
     * saves it, and onCreate restores it before the adapter is built around it.
     */
    private ArrayList<Track> mCategoryAudios = new ArrayList<>();
    private TrackRecyclerViewAdapter mCategoryAudiosRecyclerAdapter;
    private RecyclerView mRecyclerView;
    private Button mRetryButton;
    private APIService mApiService;
    private String mCategoryName;
    private int mCategoryId;
    /**
     * With mLoadMore this pair chooses the request in loadCategoryVideos: true/false asks before a
     * time, false/true asks after a time, and anything else asks for the whole category.
     */
    private boolean mForceRefresh = false;
    private boolean mLoadMore = false;
    /**
     * Added time sent with the last load-more request; 0 means none is pending, and onFailure sets
     * it back to 0 so the same page can be asked for again.
     */
    private long mAddedAfter = 0;
    private ConnectivityUtil mConnectivityUtil;
    private LinearLayout mNoConnectionLayout,
            mCategoryAudiosContainerLayout;
    private static final String INST_SAVED_CATEGORY_AUDIOS = "SAVED_CATEGORY_AUDIOS";
    /**
     * True only when saved state held at least one track; the first posted load then shows that
     * list instead of sending a request.
     */
    private boolean mIsSavedCategoryAudios = false;
    private boolean mIsVisibleToUser = false;
    private AdView mAdView;
    private CardView mPlaybackControlsContainerView;
    private ImageView mPlayPauseToggleView, mSkipPrevToggleView, mSkipNextToggleView, mMiniThumbnailView;
    private TextView mMiniTitleView, mMiniAddedView;
    private Track mTrack;
    /**
     * Static, so every instance of this activity shares it; it holds the index of the current
     * track within mTracks and is advanced when playback completes.
     */
    private static int mSelectedPosition = 0;
    /**
     * Track list last handed to the player, or reloaded from StorageUtil when a track completes.
     */
    ArrayList<Track> mTracks;
    /**
     * Glide request last built by loadThumbnail.
     */
    DrawableRequestBuilder mRequestBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_audios);

        Toolbar toolbar = findViewById(R.id.toolbar_category_audios);
        setSupportActionBar(toolbar);
        Bundle args = getIntent().getExtras();

        if (args != null) {
            mCategory = args.getParcelable("ARG_CATEGORY");
            // Upper-cases only the first character and keeps the rest, so "hymns" becomes "Hymns";
            // the name needs at least one character for substring(0, 1).
            String firstLetter = mCategory.getName().substring(0, 1).toUpperCase();
            String nameWithoutFirstLetter = mCategory.getName().substring(1);
            this.mCategoryName = firstLetter + nameWithoutFirstLetter;
            this.mCategoryId = mCategory.getId();
        }

        setupActionBar(mCategoryName);
        mActivity = this;
        mConnectivityUtil = new ConnectivityUtil(mActivity);
        mApiService = ClientAPI.provideAPIService();

        if (savedInstanceState != null) {
            // Restoring here, before the adapter is built, means the adapter is created around the
            // restored list.
            mCategoryAudios = savedInstanceState.getParcelableArrayList(INST_SAVED_CATEGORY_AUDIOS);
            mIsSavedCategoryAudios = mCategoryAudios.size() > 0;
        }

        // Columns follow screen size and orientation: small and normal screens use 1, large
        // screens 2 in portrait and 3 in landscape, and larger screens 3 and 4.
        int spanCount = 1;
        ScreenSize deviceScreen = DeviceScreenUtil.getScreenSize(this);
        mCategoryAudiosContainerLayout = findViewById(R.id.ll_category_audios_container);
        mNoConnectionLayout = findViewById(R.id.no_connection_category_audios);
        mRecyclerView = findViewById(R.id.recycler_view_category_audios);
        mRetryButton = findViewById(R.id.btn_retry_category_audios);
        mSwipeRefreshLayout = findViewById(R.id.srl_category_audios);

        if (deviceScreen == ScreenSize.SMALL || deviceScreen == ScreenSize.NORMAL) {
            spanCount = 1;
        } else if (deviceScreen == ScreenSize.LARGE) {
            int screenOrientation = DeviceScreenUtil.getScreenOrientation(mActivity);
            spanCount = (screenOrientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3);
        } else {
            // Any other screen size
            int screenOrientation = DeviceScreenUtil.getScreenOrientation(mActivity);
            spanCount = (screenOrientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 4);
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, spanCount);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // Tells RecyclerView that changes to its items do not change its own size, so adapter
        // updates need not trigger a relayout of the list.
        mRecyclerView.setHasFixedSize(true);

        // Setup SwipeRefreshLayout
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh asks only for tracks relative to the first, newest entry and never
        // reloads the whole list.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mForceRefresh = true;
                mLoadMore = false;
                if (mConnectivityUtil.isConnected()) {
                    // mForceRefresh has just been set to true, so a pull always asks for tracks
                    // newer than the first entry. It sends a request only when the list holds at
                    // least one track; otherwise the spinner is stopped.
                    if (mForceRefresh) {
                        if (mCategoryAudios.size() > 0) {
                            Track latestVideo = mCategoryAudios.get(0);
                            loadCategoryVideos(mCategoryId, latestVideo.getAdded(), mForceRefresh, mLoadMore);
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        loadCategoryVideos(mCategoryId, 0, mForceRefresh, mLoadMore);
                    }
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The category name plus " mezmur" fills the format argument of the
                    // cannot-load message.
                    String errorMessage = String.format(CategoryAudiosActivity.this.getString(R.string.toast_cant_load_content), mCategoryName + " mezmur");
                    MsgUtil.showSnackBarMsg(mNoConnectionLayout, errorMessage);
                }
            }
        });

        // Retry, shown in the no-connection layout, swaps back to the list and loads from scratch
        // unless a saved list is already present.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnectivityUtil.isConnected()) {
                    mNoConnectionLayout.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    // Posted to the view's queue so the spinner and the load start after the
                    // visibility change has been handled.
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsSavedCategoryAudios) {
                                mSwipeRefreshLayout.setRefreshing(true);
                                mForceRefresh = false;
                                mLoadMore = false;
                                loadCategoryVideos(mCategoryId, 0, mForceRefresh, mLoadMore);
                            } else {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    String errorMessage = String.format(CategoryAudiosActivity.this.getString(R.string.toast_cant_load_content), mCategoryName);
                    MsgUtil.showSnackBarMsg(mNoConnectionLayout, errorMessage);
                }
            }
        });
        // The adapter gets the recycler view, the shared list and this activity, which receives
        // item clicks through onAudioItemClick.
        mCategoryAudiosRecyclerAdapter = new TrackRecyclerViewAdapter(this, mRecyclerView, mCategoryAudios, this);
        mCategoryAudiosRecyclerAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onLoadMore() {
                // A Handler made on the main thread posts the paging step to run after the
                // adapter's current callback returns.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mForceRefresh = false;
                        mLoadMore = true;
                        // A list restored from saved state pages on like a loaded one.
                        int listSize = mCategoryAudios.size();
                        if (mCategoryAudios.size() > 0) {
                            Track lastMezmur = mCategoryAudios.get(listSize - 1);
                            // mAddedAfter belongs to this screen. A load-more is skipped when the
                            // last track's added time equals the one last requested, so repeated
                            // triggers at the same list end send only one request.
                            if (mAddedAfter != lastMezmur.getAdded()) {
                                mAddedAfter = lastMezmur.getAdded();
                                loadCategoryVideos(mCategoryId, mAddedAfter, mForceRefresh, mLoadMore);
                            }
                            // setLoaded is called whether or not a request went out, so the
                            // adapter can report the list end again later.
                            mCategoryAudiosRecyclerAdapter.setLoaded();
                        }
                    }
                });
            }
        });
        mRecyclerView.setAdapter(mCategoryAudiosRecyclerAdapter);
        // Posted like the retry path so setRefreshing(true) takes effect on the laid-out view.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mForceRefresh = false;
                mLoadMore = false;
                if (!mIsSavedCategoryAudios) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadCategoryVideos(mCategoryId, 0, mForceRefresh, mLoadMore);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // A restored list is handed to the adapter and drawn without any network call.
                    mCategoryAudiosRecyclerAdapter.addAll(mCategoryAudios);
                    mCategoryAudiosRecyclerAdapter.notifyDataSetChanged();
                }
            }
        });

        // Sizes in dp for the mini bar: small and normal screens use 52 in portrait and 34 in
        // landscape, large screens 92 and 34, and larger screens 92 in both.
        if (deviceScreen == ScreenSize.SMALL || deviceScreen == ScreenSize.NORMAL) {
            mBottomMargin = (DeviceScreenUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT ? 52 : 34);
            mMiniThumbnailHeight = 52;
        } else if (deviceScreen == ScreenSize.LARGE) {
            mBottomMargin = (DeviceScreenUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT ? 92 : 34);
            mMiniThumbnailHeight = 92;
        } else {
            // Any other screen size
            mBottomMargin = 92;
            mMiniThumbnailHeight = 92;
        }

        mAdView = findViewById(R.id.adView);
        // The ad shows only when a connection exists; the list container then gets a bottom margin
        // of mMiniThumbnailHeight dp, for example 52 dp, so the ad does not cover the last rows.
        ConnectivityUtil connectivityUtil = new ConnectivityUtil(this);
        if (connectivityUtil.isConnected()) {
            mAdView.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCategoryAudiosContainerLayout.getLayoutParams();
            params.setMargins(0, 0, 0, (int) DeviceDensityUtils.convertDpToPixel(mMiniThumbnailHeight, this));
            mCategoryAudiosContainerLayout.setLayoutParams(params);
            // The emulator is registered as a test device for this ad request.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        mPlaybackControlsContainerView = findViewById(R.id.cv_mini_playback_controls_container);
        // The mini bar stays hidden until playback is reported through onActivityResult, onResume
        // or the receiver.
        mPlaybackControlsContainerView.setVisibility(View.GONE);
        mMiniTitleView = findViewById(R.id.tv_mini_title);
        // A TextView set to marquee ellipsizing only scrolls while it is selected.
        mMiniTitleView.setSelected(true);
        mMiniThumbnailView = findViewById(R.id.iv_mini_thumbnail);
        mMiniAddedView = findViewById(R.id.tv_mini_added);
        mPlayPauseToggleView = findViewById(R.id.iv_mini_play_pause);
        mSkipPrevToggleView = findViewById(R.id.iv_mini_skip_prev);
        mSkipNextToggleView = findViewById(R.id.iv_mini_skip_next);

        mPlayPauseToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is set to the opposite of the stored state before the toggle broadcast
                // is sent, so a playing track now shows the play icon.
                PlaybackStatus playbackStatus = new StorageUtil(getApplicationContext()).getPlayerState();
                if (playbackStatus == PlaybackStatus.PLAYING) {
                    mPlayPauseToggleView.setImageResource(R.drawable.play);
                } else {
                    mPlayPauseToggleView.setImageResource(R.drawable.pause);
                }
                Intent broadcastIntent = new Intent("com.zalsatec.mezmur.services.MediaPlayerService.PAUSE_PLAY_AUDIO");
                sendBroadcast(broadcastIntent);
            }
        });

        mSkipPrevToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent broadcastIntent = new Intent("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_MINI_PREVIOUS_TRACK");
                sendBroadcast(broadcastIntent);
            }
        });

        mSkipNextToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent broadcastIntent = new Intent("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_MINI_NEXT_TRACK");
                sendBroadcast(broadcastIntent);
            }
        });

        mPlaybackControlsContainerView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                // Tapping the bar reopens the player for the stored track with a shared-element
                // transition of thumbnail and title; nothing happens when no track is stored.
                Track track = new StorageUtil(getApplicationContext()).loadAudioTrack();
                Pair<View, String> pairThumbnail = Pair.create((View) mMiniThumbnailView, ViewCompat.getTransitionName(mMiniThumbnailView));
                Pair<View, String> pairTitle = Pair.create((View) mMiniTitleView, ViewCompat.getTransitionName(mMiniTitleView));

                if (track != null) {
                    Intent intent = new Intent(CategoryAudiosActivity.this, MediaPlayerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("MEZMUR", track);
                    intent.putExtras(bundle);

                    Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(CategoryAudiosActivity.this, pairThumbnail, pairTitle).toBundle();
                    // Request code 1 makes onActivityResult set up the mini bar when the player
                    // returns.
                    startActivityForResult(intent, 1, options);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list is saved, so a recreated screen can show it without a network call.
        outState.putParcelableArrayList(INST_SAVED_CATEGORY_AUDIOS, mCategoryAudios);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so this replaces mCategoryAudios after the adapter has already been
        // built.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mCategoryAudios = savedInstanceState.getParcelableArrayList(INST_SAVED_CATEGORY_AUDIOS);
            mIsSavedCategoryAudios = mCategoryAudios.size() > 0;
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onAudioItemClick(int pos, Track track, ArrayList<Track> tracks, Pair[] sharedViews) {
        // List and position are written to StorageUtil before launch, so the completion handling
        // in the receiver and the mini bar can read them back later.
        mSelectedPosition = pos;
        mTracks = tracks;
        new StorageUtil(getApplicationContext()).storeAudioTracks(tracks);
        new StorageUtil(getApplicationContext()).setSelectedTrackPosition(pos);

        Intent intent = new Intent(CategoryAudiosActivity.this, MediaPlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", pos);
        bundle.putParcelable("MEZMUR", track);
        bundle.putParcelableArrayList("MEZMURS", tracks);
        intent.putExtras(bundle);
        // The shared views from the adapter give the transition into the player screen.
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(CategoryAudiosActivity.this, sharedViews).toBundle();
        startActivityForResult(intent, 1, options);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to request code 1 sets up the bar: the thumbnail is
        // mBottomMargin dp high and 12 dp wider, and the container margin doubles
        // mMiniThumbnailHeight, for example 52 to 104 dp, to leave room for the bar and the ad.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            mPlaybackControlsContainerView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams miniThumbnailParams = mMiniThumbnailView.getLayoutParams();
            miniThumbnailParams.height = (int) DeviceDensityUtils.convertDpToPixel(mBottomMargin, this);
            miniThumbnailParams.width = (int) DeviceDensityUtils.convertDpToPixel(mBottomMargin + 12, this);
            ViewGroup.MarginLayoutParams recyclerViewparams = (ViewGroup.MarginLayoutParams) mCategoryAudiosContainerLayout.getLayoutParams();
            recyclerViewparams.setMargins(0, 0, 0, (int) DeviceDensityUtils.convertDpToPixel(mMiniThumbnailHeight * 2, this));
            mCategoryAudiosContainerLayout.setLayoutParams(recyclerViewparams);

            // Unlike the toggle click, the icon here matches the stored state: pause while
            // playing, play otherwise.
            PlaybackStatus playbackStatus = new StorageUtil(getApplicationContext()).getPlayerState();
            if (playbackStatus == PlaybackStatus.PLAYING) {
                mPlayPauseToggleView.setImageResource(R.drawable.pause);
            } else {
                mPlayPauseToggleView.setImageResource(R.drawable.play);
            }

            // The track returned by the player takes priority, and the stored track is used when
            // the result carries none.
            if (data != null && data.hasExtra("MEZMUR")) {
                mTrack = data.getExtras().getParcelable("MEZMUR");
            } else {
                mTrack = new StorageUtil(getApplicationContext()).loadAudioTrack();
            }

            if (mTrack != null) {
                mMiniTitleView.setText(mTrack.getTitle());
                mMiniAddedView.setText(Moment.timeAgo(mTrack.getAdded()));
                loadThumbnail(mTrack, mMiniThumbnailView);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered in onResume and unregistered in onPause, so the bar only reacts while this
        // screen is in the foreground and both calls must stay paired.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_COMPLETED");
        filter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK");
        filter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PAUSE_TRACK");
        filter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_STOP_TRACK");
        filter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PREVIOUS_TRACK");
        filter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_NEXT_TRACK");
        registerReceiver(mPlayerStateReceiver, filter);

        // Reopening the screen during playback brings the mini bar back.
        PlaybackStatus playbackStatus = new StorageUtil(getApplicationContext()).getPlayerState();
        if (playbackStatus == PlaybackStatus.PLAYING) {
            showMiniPlaybackControls();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mPlayerStateReceiver);

    }

    /**
     * Keeps the mini bar in step with player broadcasts; the action is compared without regard to
     * case.
     */
    public BroadcastReceiver mPlayerStateReceiver = new BroadcastReceiver() {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String audioAction = intent.getAction();
                if (audioAction.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK")) {

                    // The bar is built only when playback is stored as playing and the bar is not
                    // already showing, but the icon always becomes pause.
                    PlaybackStatus playbackStatus = new StorageUtil(getApplicationContext()).getPlayerState();
                    if (playbackStatus == PlaybackStatus.PLAYING) {
                        if (mPlaybackControlsContainerView.getVisibility() != View.VISIBLE) {
                            showMiniPlaybackControls();
                        }
                    }
                    mPlayPauseToggleView.setImageResource(R.drawable.pause);
                } else if (audioAction.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PAUSE_TRACK")) {
                    mPlayPauseToggleView.setImageResource(R.drawable.play);
                } else if (audioAction.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PREVIOUS_TRACK")) {
                    // Previous and next rebuild the bar from the track now stored in StorageUtil.
                    Log.e("TAG", "Received ACTION_PREVIOUS_TRACK from NOTIFICATION");
                    showMiniPlaybackControls();
                } else if (audioAction.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_NEXT_TRACK")) {
                    Log.e("TAG", "Received ACTION_NEXT_TRACK from NOTIFICATION");
                    showMiniPlaybackControls();
                } else if (audioAction.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_COMPLETED")) {
                    // On completion the screen advances to the next stored track with wrap-around:
                    // with 5 tracks at position 4, (4 + 1) % 5 gives 0, the first track.
                    mPlayPauseToggleView.setImageResource(R.drawable.play);
                    mTracks = new StorageUtil(getApplicationContext()).loadListOfAudioTracks();
                    mSelectedPosition = new StorageUtil(getApplicationContext()).getSelectedTrackPosition();
                    mSelectedPosition = ((mSelectedPosition + 1) % mTracks.size());
                    mTrack = mTracks.get(mSelectedPosition);
                    if (mTrack != null) {
                        mMiniTitleView.setText(mTrack.getTitle());
                        mMiniAddedView.setText(Moment.timeAgo(mTrack.getAdded()));
                        loadThumbnail(mTrack, mMiniThumbnailView);
                        // The next track is stored before ACTION_PLAY_NEW_TRACK is broadcast.
                        new StorageUtil(getApplicationContext()).storeAudioTrack(mTrack);

                        Intent broadcastIntent = new Intent("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_NEW_TRACK");
                        sendBroadcast(broadcastIntent);
                    }

                    // Track and position are written again so the next completion continues from
                    // this one.
                    new StorageUtil(getApplicationContext()).storeAudioTrack(mTrack);
                    new StorageUtil(getApplicationContext()).setSelectedTrackPosition(mSelectedPosition);
                    mPlayPauseToggleView.setImageResource(R.drawable.pause);
                } else if (audioAction.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_STOP_TRACK")) {
                    // Stop hides the bar and clears the container margin.
                    hideMiniPlaybackControls();
                }
            }
        }
    };

    /**
     * Default of 52 dp, replaced in onCreate by the screen-size values before the bar is ever
     * shown.
     */
    private int mBottomMargin = 52;

    private int mMiniThumbnailHeight = 52;

    /**
     * Shows the category name as the title, with an up arrow and no logo.
     */
    private void setupActionBar(String categoryName) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setTitle(categoryName);
        }
    }

    /**
     * The container margin drops to 0, which also clears the room kept for the ad in onCreate.
     */
    private void hideMiniPlaybackControls() {
        ViewGroup.MarginLayoutParams recyclerViewparams = (ViewGroup.MarginLayoutParams) mCategoryAudiosContainerLayout.getLayoutParams();
        recyclerViewparams.setMargins(0, 0, 0, 0);
        mCategoryAudiosContainerLayout.setLayoutParams(recyclerViewparams);
        mPlaybackControlsContainerView.setVisibility(View.GONE);
    }

    /**
     * Lays out the bar as onActivityResult does, but always shows the pause icon and reads the
     * track from StorageUtil.
     */
    public void showMiniPlaybackControls() {
        mPlaybackControlsContainerView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams miniThumbnailParams = mMiniThumbnailView.getLayoutParams();
        miniThumbnailParams.height = (int) DeviceDensityUtils.convertDpToPixel(mBottomMargin, this);
        miniThumbnailParams.width = (int) DeviceDensityUtils.convertDpToPixel(mBottomMargin + 12, this);
        ViewGroup.MarginLayoutParams recyclerViewparams = (ViewGroup.MarginLayoutParams) mCategoryAudiosContainerLayout.getLayoutParams();
        recyclerViewparams.setMargins(0, 0, 0, (int) DeviceDensityUtils.convertDpToPixel(mMiniThumbnailHeight * 2, this));
        mCategoryAudiosContainerLayout.setLayoutParams(recyclerViewparams);

        mPlayPauseToggleView.setImageResource(R.drawable.pause);
        mTrack = new StorageUtil(getApplicationContext()).loadAudioTrack();
        if (mTrack != null) {
            mMiniTitleView.setText(mTrack.getTitle());
            mMiniAddedView.setText(Moment.timeAgo(mTrack.getAdded()));
            loadThumbnail(mTrack, mMiniThumbnailView);
        }
    }

    /**
     * The flags pick the call: a refresh passes the first track's time to
     * getCategoryAudiosBeforeTime, a load-more passes the last track's time to
     * getCategoryAudiosAfterTime, and any other pair, true/true included, fetches the whole
     * category.
     */
    public void loadCategoryVideos(final int id, final long added, final boolean forceReload, final boolean loadMore) {
        Call<ArrayList<Track>> call;
        if (forceReload && !loadMore) {
            call = mApiService.getCategoryAudiosBeforeTime(id, added);
        } else if (!forceReload && loadMore) {
            call = mApiService.getCategoryAudiosAfterTime(id, added);
        } else {
            call = mApiService.getCategoryAudios(id);
        }

        call.enqueue(new Callback<ArrayList<Track>>() {
            @Override
            public void onResponse(Call<ArrayList<Track>> call, Response<ArrayList<Track>> response) {
                if (response.isSuccessful()) {
                    List<Track> videos = response.body();
                    mSwipeRefreshLayout.setRefreshing(false);
                    // A successful but empty answer only stops the spinner and shows no message.
                    if (videos.size() > 0) {
                        String msg = "No New Mezmur!";
                        // forceReload is checked first. New tracks go in front: with 3 new tracks
                        // and 10 already held, the list is cleared and refilled with all 13, new
                        // ones first, and the message reads "3 New Mezmur!".
                        if (forceReload) {
                            msg = videos.size() + " New Mezmur!";
                            videos.addAll(mCategoryAudios);
                            mCategoryAudios.clear();
                        } else if (loadMore) {
                            msg = videos.size() + " More Mezmur!";
                        }

                        // A load-more or a full load appends the answer to the end of the current
                        // list.
                        mCategoryAudios.addAll(videos);
                        // The adapter is handed the entire list on each load and then redrawn.
                        mCategoryAudiosRecyclerAdapter.addAll(mCategoryAudios);
                        mCategoryAudiosRecyclerAdapter.notifyDataSetChanged();

                        // Only refresh and load-more answers show a snackbar; the first load stays
                        // silent.
                        if (forceReload || loadMore) {
                            MsgUtil.showSnackBarMsg(mRecyclerView, msg);
                        }
                    }
                } else {
                    Log.e("error message", response.message());
                    // An error answer ends the load as a failed request does.
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Track>> call, Throwable t) {
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed page is asked for again at the next scroll to the end.
                if (loadMore) {
                    mAddedAfter = 0;
                }
                // A failure with nothing to show swaps the list for the no-connection layout and
                // its retry button.
                if (mCategoryAudios.size() == 0) {
                    mNoConnectionLayout.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Loads the track's thumbnail URL when it is non-empty, otherwise the launcher icon.
     */
    private void loadThumbnail(Track mezmur, ImageView imageView) {
        if (!mezmur.getYtThumb().equalsIgnoreCase("")) {
            mRequestBuilder = getRequestBuilder(mezmur.getYtThumb());
        } else {
            mRequestBuilder = getRequestBuilder(R.drawable.ic_launcher);
        }
        mRequestBuilder.into(imageView);
    }

    /**
     * Builds a URL request with a gray placeholder, fit-center scaling and a fade-in, caching all
     * versions on disk.
     */
    private DrawableRequestBuilder getRequestBuilder(String thumb) {
        return Glide.with(getApplicationContext())
                .load(thumb)
                .placeholder(new ColorDrawable(Color.GRAY))
                .fitCenter()
                .animate(android.R.anim.fade_in)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Builds a resource request styled like the URL request, with no disk cache strategy set.
     */
    private DrawableRequestBuilder getRequestBuilder(int thumb) {
        return Glide.with(getApplicationContext())
                .load(thumb)
                .placeholder(new ColorDrawable(Color.GRAY))
                .fitCenter()
                .animate(android.R.anim.fade_in);
    }
}
