/*
 * Shows the sub-categories of one category, read from the ARG_CATEGORY parcelable extra, in a grid
 * whose column count depends on screen size and orientation. It also hosts a mini player bar and a
 * banner ad. onCreate wires the views and listeners, then posts a first load. That load either
 * fetches the sub-categories through the API service or, after a configuration change, reuses the
 * list restored from the saved state bundle. loadSubCategories fills the shared mSubCategories
 * list and the adapter. The mini player never plays audio itself: it reads the player state and
 * current track from StorageUtil and talks to the media service only through broadcast actions,
 * while mPlayerStateReceiver listens for the service's replies between onResume and onPause.
 */
package com.zalsatec.mezmur;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.zalsatec.mezmur.adapters.CategoryRecyclerViewAdapter;
import com.zalsatec.mezmur.api.APIService;
import com.zalsatec.mezmur.api.ClientAPI;
import com.zalsatec.mezmur.enums.PlaybackStatus;
import com.zalsatec.mezmur.enums.ScreenSize;
import com.zalsatec.mezmur.models.Category;
import com.zalsatec.mezmur.models.Track;
import com.zalsatec.mezmur.utils.ConnectivityUtil;
import com.zalsatec.mezmur.utils.DeviceDensityUtils;
import com.zalsatec.mezmur.utils.DeviceScreenUtil;
import com.zalsatec.mezmur.utils.Moment;
import com.zalsatec.mezmur.utils.MsgUtil;
import com.zalsatec.mezmur.utils.SharedPreferencesUtil;
import com.zalsatec.mezmur.utils.StorageUtil;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * The listeners, Retrofit callback and broadcast receiver are anonymous inner classes, so the
 * activity's state lives in fields they all read and write across lifecycle calls.
 */
public class SubCategoryActivity extends AppCompatActivity {

    private Context mContext;
    private RecyclerView mRecyclerView;
    private Button mRetryButton;
    private LinearLayout mNoConnectionLayout, mSubCategoryContainerLayout;

    private APIService mApiService;
    private CategoryRecyclerViewAdapter mCategoryRecyclerAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Starts as an empty Category so the title and getId calls have an object when the intent
     * carries no extras at all; a present extras bundle replaces it with the parcelled value.
     */
    private Category mCategory = new Category();
    /**
     * Backing list handed to the adapter at construction, then saved to and restored from the
     * instance-state bundle under INST_SAVED_SUB_CATEGORIES.
     */
    private ArrayList<Category> mSubCategories = new ArrayList<>();
    private boolean mForceRefresh = false;
    private boolean mLoadMore = false;

    private static final String INST_SAVED_SUB_CATEGORIES = "SAVED_SUB_CATEGORIES";
    /**
     * True only when a restored list had at least one entry; while true, refresh and retry skip
     * the network call, and the first load shows the restored entries instead.
     */
    private boolean mIsSavedSubCategories = false;

    private ConnectivityUtil mConnectivityUtil;
    /**
     * Set in onResume and cleared in onPause, so the connection error snackbars appear only while
     * the activity is in the foreground.
     */
    private boolean mIsVisibleToUser = false;

    /**
     * Every branch in onCreate overwrites this value from the screen size class, so 1 only holds
     * before that choice.
     */
    private int mSpanCount = 1;
    private AdView mAdView;
    private int mBottomMargin = 52;

    private CardView mPlaybackControlsContainerView;
    private TextView mMiniTitleView, mMiniAddedView;
    private ImageView mPlayPauseToggleView, mSkipPrevToggleView, mSkipNextToggleView, mMiniThumbnailView;
    int mActionBarHeight;
    /**
     * Thumbnail size in dp for the mini player; it also drives the list's bottom margin, which is
     * this value while the ad is shown and twice it while the mini bar is shown, e.g. 52 gives
     * 104dp.
     */
    private int mMiniThumbnailHeight = 52;
    /**
     * Static, so one value is shared by every instance of this activity; the completion handler
     * reloads it from StorageUtil before using it.
     */
    private static int mSelectedPosition = 0;
    ArrayList<Track> mTracks;
    private Track mTrack;
    DrawableRequestBuilder mRequestBuilder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_category);

        Toolbar toolbar = findViewById(R.id.toolbar_sub_categories);
        setSupportActionBar(toolbar);

        // get extras from bundle
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCategory = extras.getParcelable("ARG_CATEGORY");
        }

        // Must run after mCategory is set, because the toolbar title is the category's name.
        setupActionBar(mCategory.getName());

        mContext = SubCategoryActivity.this;

        mConnectivityUtil = new ConnectivityUtil(mContext);
        // The API service is created before any load can be posted, since loadSubCategories uses
        // it directly.
        mApiService = ClientAPI.provideAPIService();

        // Check if we are restoring from a previously saved state or not
        if(savedInstanceState != null){
            // Restore  state
            mSubCategories = savedInstanceState.getParcelableArrayList(INST_SAVED_SUB_CATEGORIES);
            // An empty restored list counts as nothing saved, so the first load still fetches from
            // the API.
            mIsSavedSubCategories = mSubCategories.size() > 0;
        }

        ScreenSize deviceScreen = DeviceScreenUtil.getScreenSize(this);

        mSubCategoryContainerLayout = findViewById(R.id.ll_sub_category_container);
        mNoConnectionLayout = findViewById(R.id.no_connection_category);
        mRecyclerView = findViewById(R.id.recycler_view_sub_category);
        mRetryButton = findViewById(R.id.btn_retry_category);
        mSwipeRefreshLayout = findViewById(R.id.srl_category);

        // SMALL and NORMAL screens always get 2 columns, LARGE gets 2 in portrait and 3 in
        // landscape, and any other size gets 3 or 4. For example, a LARGE screen held in landscape
        // ends with mSpanCount 3 and a 92dp thumbnail.
        if (deviceScreen == ScreenSize.SMALL || deviceScreen == ScreenSize.NORMAL) {
            mSpanCount = 2;
            mBottomMargin = DeviceScreenUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT ? 52 : 34;
            mMiniThumbnailHeight = 52;
        } else  if (deviceScreen == ScreenSize.LARGE) {
            mSpanCount = DeviceScreenUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
            mBottomMargin = DeviceScreenUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT ? 92 : 34;
            mMiniThumbnailHeight = 92;
        } else {
            mSpanCount = DeviceScreenUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT ? 3 : 4;
            mBottomMargin = 92;
            mMiniThumbnailHeight = 92;
        }

        final GridLayoutManager layoutManager = new GridLayoutManager(mContext, mSpanCount);
        mRecyclerView.setLayoutManager(layoutManager);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        mRecyclerView.setHasFixedSize(true);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // With a connection and no restored list, pull-to-refresh shows the spinner and reloads;
        // with a restored list it only stops the spinner. Offline, it stops the spinner and, in
        // the foreground, shows a snackbar whose text fills the format string with "categories".
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (mConnectivityUtil.isConnected()) {
                            if (!mIsSavedSubCategories) {
                                mSwipeRefreshLayout.setRefreshing(true);
                                loadSubCategories(mCategory.getId());
                            } else {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                            String errorMessage = String.format(getString(R.string.toast_cant_load_content), "categories");
                            if (mIsVisibleToUser) {
                                MsgUtil.showSnackBarMsg(mNoConnectionLayout, errorMessage);
                            }
                        }
                    }
                }
        );

        // Retry hides the no-connection view and shows the list container again before loading,
        // then posts the load so it runs on the UI thread after the queued visibility change.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnectivityUtil.isConnected()) {
                    mNoConnectionLayout.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsSavedSubCategories) {
                                    mSwipeRefreshLayout.setRefreshing(true);
                                    loadSubCategories(mCategory.getId());
                                } else {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        }
                    );
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    String errorMessage = String.format(getString(R.string.toast_cant_load_content), "categories");
                    if (mIsVisibleToUser) {
                        MsgUtil.showSnackBarMsg(mNoConnectionLayout, errorMessage);
                    }
                }
            }
        });

        // Created before the first load is posted, so the posted Runnable and loadSubCategories
        // always find an adapter to fill.
        mCategoryRecyclerAdapter = new CategoryRecyclerViewAdapter(mContext, mRecyclerView, mSubCategories, false);
        mRecyclerView.setAdapter(mCategoryRecyclerAdapter);

        // The first load is posted so it runs after onCreate returns; a restored list is pushed
        // into the adapter directly instead of being fetched again.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsSavedSubCategories) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadSubCategories(mCategory.getId());
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mCategoryRecyclerAdapter.addAll(mSubCategories);
                    mCategoryRecyclerAdapter.notifyDataSetChanged();
                }
            }
        });

        mPlaybackControlsContainerView = findViewById(R.id.cv_mini_playback_controls_container);
        // Hidden at start; onResume, onActivityResult or a player broadcast reveals it later.
        mPlaybackControlsContainerView.setVisibility(View.GONE);

        mMiniTitleView = findViewById(R.id.tv_mini_title);
        // TextView marquee scrolling only runs while the view is selected.
        mMiniTitleView.setSelected(true);

        mMiniThumbnailView = findViewById(R.id.iv_mini_thumbnail);
        mMiniAddedView = findViewById(R.id.tv_mini_added);
        mPlayPauseToggleView = findViewById(R.id.iv_mini_play_pause);
        mSkipPrevToggleView = findViewById(R.id.iv_mini_skip_prev);
        mSkipNextToggleView = findViewById(R.id.iv_mini_skip_next);

        mPlayPauseToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is flipped before the service reacts: when the stored state is PLAYING
                // the button shows play, since the broadcast toggles playback. The receiver later
                // sets the icon again on ACTION_PLAY_TRACK or ACTION_PAUSE_TRACK.
                PlaybackStatus status = new StorageUtil(getApplicationContext()).getPlayerState();
                if (status == PlaybackStatus.PLAYING) {
                    mPlayPauseToggleView.setImageResource(R.drawable.play);
                } else {
                    mPlayPauseToggleView.setImageResource(R.drawable.pause);
                }

                // Send a broadcast intent to request pause/ play the current track
                Intent broadcastIntent = new Intent("com.zalsatec.mezmur.services.MediaPlayerService.PAUSE_PLAY_AUDIO");
                sendBroadcast(broadcastIntent);
            }
        });

        // Previous and next only send broadcasts; the mini bar is refreshed when the service
        // answers with ACTION_PREVIOUS_TRACK or ACTION_NEXT_TRACK.
        mSkipPrevToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Send a broadcast intent to request player to skip to previous track
                Intent broadcastIntent = new Intent("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_MINI_PREVIOUS_TRACK");
                sendBroadcast(broadcastIntent);
            }
        });

        mSkipNextToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Send a broadcast intent to request player to skip to next track
                Intent broadcastIntent = new Intent("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_MINI_NEXT_TRACK");
                sendBroadcast(broadcastIntent);
            }
        });

        mPlaybackControlsContainerView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                // Opens the full player for the stored current track, sharing the thumbnail and
                // title views as transition elements; nothing happens when no track is stored.
                Track track = new StorageUtil(getApplicationContext()).loadAudioTrack();

                // shared view transition elements
                Pair<View, String> pairThumbnail = Pair.create((View) mMiniThumbnailView, ViewCompat.getTransitionName(mMiniThumbnailView));
                Pair<View, String> pairTitle = Pair.create((View) mMiniTitleView, ViewCompat.getTransitionName(mMiniTitleView));

                if (track != null) {
                    Intent intent = new Intent(SubCategoryActivity.this, MediaPlayerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("MEZMUR", track);
                    intent.putExtras(bundle);

                    // start MediaPlayerActivity with shared view transitions
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(SubCategoryActivity.this,
                            pairThumbnail,
                            pairTitle);
                    // Request code 1 is the value onActivityResult checks before restoring the
                    // mini bar.
                    startActivityForResult(intent, 1, options.toBundle());
                }
            }
        });


        mAdView = findViewById(R.id.adView);

        // The ad and the bottom margin are set once here from connectivity at creation time; with
        // the ad shown, the list is lifted by mMiniThumbnailHeight dp, e.g. 52dp on small and
        // normal screens.
        ConnectivityUtil connectivity = new ConnectivityUtil(this);
        if (connectivity.isConnected()) {
            mAdView.setVisibility(View.VISIBLE);
            // adjust list container bottom margin based on screen size
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mSubCategoryContainerLayout.getLayoutParams();
            marginLayoutParams.setMargins(0, 0, 0, (int)  DeviceDensityUtils.convertDpToPixel(mMiniThumbnailHeight, this));
            mSubCategoryContainerLayout.setLayoutParams(marginLayoutParams);

            // show ads
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            // The request built above registers emulators as test devices.
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Stores 1 under TAB_SELECTED in shared preferences before the default back handling
        // finishes the activity.
        SharedPreferencesUtil.saveSharedSetting(SubCategoryActivity.this, "TAB_SELECTED", 1);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save instance state
        super.onSaveInstanceState(savedInstanceState);
        // Saves whatever list mSubCategories currently refers to, which is the API result after a
        // successful load, so a rotation can skip the network request.
        savedInstanceState.putParcelableArrayList(INST_SAVED_SUB_CATEGORIES, mSubCategories);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Check we are restoring from a previously saved state
        if (savedInstanceState != null) {

            // Restore sub categories
            mSubCategories = savedInstanceState.getParcelableArrayList(INST_SAVED_SUB_CATEGORIES);
            // Runs after onStart with the same bundle onCreate received, so the field and flag end
            // up with the same restored values.
            mIsSavedSubCategories = mSubCategories.size() > 0;
        }
    }

    private void setupActionBar(String actionBarTitle) {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(actionBarTitle);
        }
    }

    /**
     * Asynchronous fetch of the children of category id. Retrofit delivers both callbacks on the
     * Android main thread, which lets them touch views directly.
     */
    private void loadSubCategories(int id) {
        Call<ArrayList<Category>> call = mApiService.getSubCategories(id);
        call.enqueue(new Callback<ArrayList<Category>>() {
            @Override
            public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {
                // Old entries are dropped only when nothing was restored.
                if (!mIsSavedSubCategories) {
                    // clear old values
                    mSubCategories.clear();
                }

                // On success the field is replaced by the response body, and that list is appended
                // to the adapter; the spinner stops either in this branch or in onFailure.
                if (response.isSuccessful()) {
                    // save categories received
                    mSubCategories = response.body();

                    // render views
                    mSwipeRefreshLayout.setRefreshing(false);
                    mCategoryRecyclerAdapter.addAll(mSubCategories);
                    mCategoryRecyclerAdapter.notifyDataSetChanged();

                }
                else {
                    // error response
                    Log.e("error message", response.message());
                    // An error answer ends the load as a failed request does.
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Category>> call, Throwable e) {
                // A failure always stops the spinner, but it swaps in the no-connection view only
                // when there is nothing to show, so an already filled grid stays visible.
                mSwipeRefreshLayout.setRefreshing(false);
                if (mSubCategories.size() == 0) {
                    // set layouts
                    mNoConnectionLayout.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to the full player started with request code 1 that returned RESULT_OK. The
        // mini bar then appears with a thumbnail of mMiniThumbnailHeight by mMiniThumbnailHeight +
        // 12 dp, e.g. 52 by 64 on phones, and the list margin becomes twice the height.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // show mini playback controls container
                mPlaybackControlsContainerView.setVisibility(View.VISIBLE);

                // reset width and height
                ViewGroup.LayoutParams lparam = mMiniThumbnailView.getLayoutParams();
                lparam.height = (int) DeviceDensityUtils.convertDpToPixel(mMiniThumbnailHeight, this);
                lparam.width = (int) DeviceDensityUtils.convertDpToPixel(mMiniThumbnailHeight + 12, this);

                // adjust list container bottom margin based on screen size
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mSubCategoryContainerLayout.getLayoutParams();
                marginLayoutParams.setMargins(0, 0, 0, (int)  DeviceDensityUtils.convertDpToPixel(mMiniThumbnailHeight * 2, this));
                mSubCategoryContainerLayout.setLayoutParams(marginLayoutParams);

                // update mini player state from global state
                PlaybackStatus status = new StorageUtil(getApplicationContext()).getPlayerState();
                if (status == PlaybackStatus.PLAYING) {
                    mPlayPauseToggleView.setImageResource(R.drawable.pause);
                } else {
                    mPlayPauseToggleView.setImageResource(R.drawable.play);
                }

                // get selected track
                if (data != null && data.hasExtra("MEZMUR")) {
                    Bundle extras = data.getExtras();
                    mTrack = extras.getParcelable("MEZMUR");
                } else {
                    mTrack = new StorageUtil(getApplicationContext()).loadAudioTrack();
                }

                // show track details in the mini player
                if (mTrack != null) {
                    mMiniTitleView.setText(mTrack.getTitle());
                    mMiniAddedView.setText(Moment.timeAgo(mTrack.getAdded()));
                    loadThumbnail(mTrack, mMiniThumbnailView);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsVisibleToUser = true;

        // Perform setup on broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_COMPLETED");
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK");
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PAUSE_TRACK");
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_STOP_TRACK");
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PREVIOUS_TRACK");
        intentFilter.addAction("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_NEXT_TRACK");
        registerReceiver(mPlayerStateReceiver, intentFilter);

        // show/ update playback controls mini bar
        PlaybackStatus status = new StorageUtil(getApplicationContext()).getPlayerState();
        // Only a PLAYING state reveals the bar on resume; a paused player leaves the bar as it
        // was.
        if (status == PlaybackStatus.PLAYING) {
            showMiniPlaybackControls();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsVisibleToUser = false;

        // unregister broadcast receiver
        unregisterReceiver(mPlayerStateReceiver);
    }


    // Handle broadcasts sent by MediaPlayerService
    public BroadcastReceiver mPlayerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared ignoring case, and an intent without an action is ignored.
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();

                // Play reveals the bar only if it is hidden and the stored state is PLAYING, but
                // it sets the pause icon in every case.
                if (action.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_TRACK")) {
                    PlaybackStatus status = new StorageUtil(getApplicationContext()).getPlayerState();
                    if (status == PlaybackStatus.PLAYING) {
                        if (mPlaybackControlsContainerView.getVisibility() != View.VISIBLE) {
                            showMiniPlaybackControls();
                        }
                    }
                    mPlayPauseToggleView.setImageResource(R.drawable.pause);
                } else if (action.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PAUSE_TRACK")) {
                    mPlayPauseToggleView.setImageResource(R.drawable.play);
                } else if (action.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PREVIOUS_TRACK")) {
                    // Previous and next from the notification rebuild the whole bar from the
                    // stored track, which also resets the icon to pause.
                    Log.e("TAG", "Received ACTION_PREVIOUS_TRACK from NOTIFICATION");
                    showMiniPlaybackControls();
                } else if (action.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_NEXT_TRACK")) {
                    Log.e("TAG", "Received ACTION_NEXT_TRACK from NOTIFICATION");
                    showMiniPlaybackControls();
                } else if (action.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_COMPLETED")) {
                    // Completion advances to the next stored track and wraps to the start: with 5
                    // tracks and stored position 4, (4 + 1) % 5 gives 0. The new track is shown,
                    // stored as current and announced with ACTION_PLAY_NEW_TRACK, and the wrapped
                    // position is saved so the next completion continues from it.
                    mPlayPauseToggleView.setImageResource(R.drawable.play);
                    mTracks = new StorageUtil(getApplicationContext()).loadListOfAudioTracks();
                    mSelectedPosition = new StorageUtil(getApplicationContext()).getSelectedTrackPosition();
                    // loop to play next song
                    mSelectedPosition = (mSelectedPosition + 1) % mTracks.size();

                    mTrack = mTracks.get(mSelectedPosition);

                    // show track details in the mini player
                    if (mTrack != null) {
                        mMiniTitleView.setText(mTrack.getTitle());
                        mMiniAddedView.setText(Moment.timeAgo(mTrack.getAdded()));
                        loadThumbnail(mTrack, mMiniThumbnailView);

                        // reset the playing audio track on storage
                        new StorageUtil(getApplicationContext()).storeAudioTrack(mTrack);

                        // Send a broadcast intent to player to play the current track
                        Intent broadcastIntent = new Intent("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_PLAY_NEW_TRACK");
                        sendBroadcast(broadcastIntent);
                    }

                    // persist the new track and selected position
                    new StorageUtil(getApplicationContext()).storeAudioTrack(mTrack);
                    new StorageUtil(getApplicationContext()).setSelectedTrackPosition(mSelectedPosition);

                } else if (action.equalsIgnoreCase("com.zalsatec.mezmur.services.MediaPlayerService.ACTION_STOP_TRACK")) {
                    // Stop removes the bar and returns the list's bottom margin to zero.
                    hideMiniPlaybackControls();
                }
            }
        }
    };

    /**
     * Reverses showMiniPlaybackControls by zeroing the container margin that method raised, then
     * hiding the bar.
     */
    private void hideMiniPlaybackControls() {
        // adjust list container bottom margin to zero
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mSubCategoryContainerLayout.getLayoutParams();
        marginLayoutParams.setMargins(0, 0, 0, 0);
        mSubCategoryContainerLayout.setLayoutParams(marginLayoutParams);

        // hide mini playback controls
        mPlaybackControlsContainerView.setVisibility(View.GONE);
    }

    /**
     * Shared by onResume and the receiver. It shows the bar, sizes the thumbnail, raises the list
     * margin to twice mMiniThumbnailHeight, sets the pause icon and fills in the title, the
     * relative added time and the thumbnail.
     */
    public void showMiniPlaybackControls() {
        // show mini playback controls container
        mPlaybackControlsContainerView.setVisibility(View.VISIBLE);

        // reset width and height
        ViewGroup.LayoutParams lparam = mMiniThumbnailView.getLayoutParams();
        lparam.height = (int) DeviceDensityUtils.convertDpToPixel(mMiniThumbnailHeight, this);
        lparam.width = (int) DeviceDensityUtils.convertDpToPixel(mMiniThumbnailHeight + 12, this);

        // adjust list container bottom margin based on screen size
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mSubCategoryContainerLayout.getLayoutParams();
        marginLayoutParams.setMargins(0, 0, 0, (int)  DeviceDensityUtils.convertDpToPixel(mMiniThumbnailHeight * 2, this));
        mSubCategoryContainerLayout.setLayoutParams(marginLayoutParams);

        mPlayPauseToggleView.setImageResource(R.drawable.pause);
        // The track is read from storage again on every call, so the bar reflects whatever was
        // stored last.
        mTrack = new StorageUtil(getApplicationContext()).loadAudioTrack();

        // show track details in the mini player
        if (mTrack != null) {
            mMiniTitleView.setText(mTrack.getTitle());
            mMiniAddedView.setText(Moment.timeAgo(mTrack.getAdded()));
            loadThumbnail(mTrack, mMiniThumbnailView);
        }
    }

    /**
     * An empty thumbnail string falls back to the launcher icon resource; any other value is
     * passed to Glide as a string source. The chosen builder is kept in mRequestBuilder and then
     * applied to the view.
     */
    private void loadThumbnail(Track track, ImageView imageView) {
        if (track.getYtThumb().equalsIgnoreCase("")) {
            // load local thumbnail
            mRequestBuilder = getRequestBuilder(R.drawable.ic_launcher);
        } else {
            // load youtube thumbnail
            mRequestBuilder = getRequestBuilder(track.getYtThumb());
        }

        mRequestBuilder.into(imageView);
    }

    /**
     * String sources are cached on disk in both source and transformed form, shown over a gray
     * placeholder, fitted inside the view and faded in.
     */
    private DrawableRequestBuilder getRequestBuilder(String thumb) {
        return Glide.with(getApplicationContext()).load(thumb)
                .placeholder(new ColorDrawable(Color.GRAY))
                .fitCenter()
                .animate(android.R.anim.fade_in)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Resource variant with the same placeholder, fit and fade, but with no disk cache strategy
     * set, which leaves Glide's default in place.
     */
    private DrawableRequestBuilder getRequestBuilder(int thumb) {
        return Glide.with(getApplicationContext()).load(thumb)
                .placeholder(new ColorDrawable(Color.GRAY))
                .fitCenter()
                .animate(android.R.anim.fade_in);
    }
}
