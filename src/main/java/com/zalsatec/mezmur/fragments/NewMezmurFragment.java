package com.zalsatec.mezmur.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalsatec.mezmur.R;
import com.zalsatec.mezmur.adapters.TrackRecyclerViewAdapter;
import com.zalsatec.mezmur.api.APIService;
import com.zalsatec.mezmur.api.ClientAPI;
import com.zalsatec.mezmur.enums.ScreenSize;
import com.zalsatec.mezmur.interfaces.OnLoadMoreListener;
import com.zalsatec.mezmur.listeners.AudioItemClickListener;
import com.zalsatec.mezmur.models.Track;
import com.zalsatec.mezmur.utils.ConnectivityUtil;
import com.zalsatec.mezmur.utils.DeviceScreenUtil;
import com.zalsatec.mezmur.utils.MsgUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class NewMezmurFragment extends Fragment {

    static final int PLAY_AUDIO_REQUEST = 1;  // The request code
    BroadcastReceiver mBroadcastReceiver;
    /**
     * The added time of the last item a load-more was sent for, so the same position is not
     * requested twice.
     */
    private long mAddedAfter = 0;
    private ArrayList<Track> mNewMezmurs = new ArrayList<>();
    private static final String INST_SAVED_NEW_MEZMURS = "SAVED_NEW_MEZMURS";
    private boolean mForceRefresh = false;
    private boolean mLoadMore = false;
    private boolean mIsSavedNewMezmurs = false;
    private boolean mIsVisibleToUser = false;
    private LinearLayout mNoConnectionLayout;
    private RecyclerView mRecyclerView;
    private TrackRecyclerViewAdapter mMezmurRecyclerAdapter;
    private Button mRetryButton;
    private APIService mApiService;
    private int mSpanCount = 1;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Activity mActivity;
    private ConnectivityUtil mConnectivityUtil;
    /**
     * Set only when the host activity implements the interface. Otherwise it stays null, and that
     * value goes to the adapter.
     */
    public AudioItemClickListener mAudioItemClickListener;


    public static NewMezmurFragment newInstance() {
        return new NewMezmurFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AudioItemClickListener) {
            mAudioItemClickListener = (AudioItemClickListener) context;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mezmur_new, container, false);

        //keep a reference to the Activity for use in callbacks
        mActivity = getActivity();

        //utility to check the network connectivity
        mConnectivityUtil = new ConnectivityUtil(mActivity);

        //initialize ClientAPI
        mApiService = ClientAPI.provideAPIService();

        // Checking if the activity is being created for the first time, if not:
        // restore the state using this savedInstanceState (bundle)
        if (savedInstanceState != null) {
            //checking if mNewMezmurs is restored
            mNewMezmurs = savedInstanceState.getParcelableArrayList(INST_SAVED_NEW_MEZMURS);
            // A non-empty restored list skips the network loads on create, retry and network
            // return. An empty one is treated as a fresh start.
            mIsSavedNewMezmurs = mNewMezmurs.size() > 0;
        }

        ScreenSize deviceScreen = DeviceScreenUtil.getScreenSize(mActivity);

        //Initialize the views
        mNoConnectionLayout = rootView.findViewById(R.id.no_connection_new);
        mRecyclerView = rootView.findViewById(R.id.recycler_view_new);
        mRetryButton = rootView.findViewById(R.id.btn_retry_new);
        mSwipeRefreshLayout = rootView.findViewById(R.id.srl_new);

        //Populate the recyclerview
        //showing number of grid columns in the recyclerview based on the screen size and orientation type
        if (deviceScreen == ScreenSize.SMALL || deviceScreen == ScreenSize.NORMAL) {
            // Columns by screen size: small or normal get 1, large gets 2 in portrait or 3 in
            // landscape, and anything bigger gets 3 or 4.
            mSpanCount = 1;
        } else if (deviceScreen == ScreenSize.LARGE) {
            mSpanCount = DeviceScreenUtil.getScreenOrientation(mActivity) == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
        } else {
            mSpanCount = DeviceScreenUtil.getScreenOrientation(mActivity) == Configuration.ORIENTATION_PORTRAIT ? 3 : 4;
        }

        //initialize the recyclerview view and adapter
        mRecyclerView.setLayoutManager(new GridLayoutManager(mActivity, mSpanCount));
        // Item changes do not resize the RecyclerView itself, so updates can skip a full relayout.
        mRecyclerView.setHasFixedSize(true);

        //Setting the refresh color
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        // Implementing the refresh listener
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Initialize ForceRefresh to true when only swiping down
                mForceRefresh = true;
                mLoadMore = false;

                if (mConnectivityUtil.isConnected()) {
                    // This is always true here because it was set just above. So a swipe asks only
                    // for tracks added relative to the first item, and with an empty list no
                    // request is sent and the spinner is stopped.
                    if (mForceRefresh) {
                        if (mNewMezmurs.size() > 0) {
                            Track latestVideo = mNewMezmurs.get(0);
                            loadNewMezmurs(latestVideo.getAdded(), mForceRefresh, mLoadMore);
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        mForceRefresh = false;
                        mLoadMore = false;
                        loadNewMezmurs(0, mForceRefresh, mLoadMore);
                    }
                } else {
                    //Since Connection is not available then SwipeRefreshLayout must be stop
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The resource string's placeholder is filled with the section name.
                    String errorMessage = String.format(getString(R.string.toast_cant_load_content), "new mezmur");
                    // The snackbar needs mIsVisibleToUser, which is set only while the view
                    // exists.
                    if (mIsVisibleToUser) {
                        MsgUtil.showSnackBarMsg(mNoConnectionLayout, errorMessage);
                    }
                }
            }
        });

        //retry button click again to load
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mConnectivityUtil.isConnected()) {
                    mNoConnectionLayout.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    // Posted so the refresh state and load run after the view has been laid out.
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsSavedNewMezmurs) {
                                //Setting the Refreshing on
                                mSwipeRefreshLayout.setRefreshing(true);
                                mForceRefresh = false;
                                mLoadMore = false;
                                loadNewMezmurs(0, mForceRefresh, mLoadMore);
                            } else {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                } else {
                    //Since Connection is not available then SwipeRefreshLayout must be stop
                    mSwipeRefreshLayout.setRefreshing(false);
                    String errorMessage = String.format(getString(R.string.toast_cant_load_content), "new mezmur");
                    if (mIsVisibleToUser) {
                        MsgUtil.showSnackBarMsg(mNoConnectionLayout, errorMessage);
                    }
                }
            }
        });

        // Infinite Scrolling to load more mezmurs when scroll down
        mMezmurRecyclerAdapter = new TrackRecyclerViewAdapter(getContext(), mRecyclerView, mNewMezmurs, mAudioItemClickListener);
        //Set load more listener for the RecyclerView adapter
        mMezmurRecyclerAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // This Handler is bound to the calling thread's looper. Posting moves the work out
                // of the adapter's callback to a later turn of that loop.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mForceRefresh = false;
                        mLoadMore = true;
                        // A restored list pages on like a loaded one.
                        int size = mNewMezmurs.size();
                        if (size > 0) {
                            Track lastMezmur = mNewMezmurs.get(size - 1);
                            // Only a changed last item sends a request. setLoaded below runs
                            // either way, so the adapter can fire again.
                            if (mAddedAfter != lastMezmur.getAdded()) {
                                mAddedAfter = lastMezmur.getAdded();
                                loadNewMezmurs(mAddedAfter, mForceRefresh, mLoadMore);
                            }
                            mMezmurRecyclerAdapter.setLoaded();
                        }
                    }
                });
            }
        });
        mRecyclerView.setAdapter(mMezmurRecyclerAdapter);

        //load the network changes
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the extra counts as no network and is ignored.
                boolean isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable", false);
                if (isNetworkAvailable) {
                    mNoConnectionLayout.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsSavedNewMezmurs) {
                                //Setting the Refreshing on
                                mSwipeRefreshLayout.setRefreshing(true);
                                mForceRefresh = false;
                                mLoadMore = false;
                                loadNewMezmurs(0, mForceRefresh, mLoadMore);
                            } else {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        };

        // This registers for the app's local broadcast until the view is destroyed. onResume
        // registers another receiver only if this field is still null.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mBroadcastReceiver, new IntentFilter("com.zalsatec.mezmur.NetworkAvailable"));

        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mForceRefresh = false;
                mLoadMore = false;
                if (!mIsSavedNewMezmurs) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadNewMezmurs(0, mForceRefresh, mLoadMore);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // In the restored case the saved list goes straight to the adapter with no
                    // network call.
                    mMezmurRecyclerAdapter.addAll(mNewMezmurs);
                    mMezmurRecyclerAdapter.notifyDataSetChanged();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Saving the state of the app
        //save song list of the recyclerview adapter
        outState.putParcelableArrayList(INST_SAVED_NEW_MEZMURS, mNewMezmurs);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Checking if the activity is being created for the first time, if not:
        // restore the state using this savedInstanceState (bundle)
        if (savedInstanceState != null) {
            //checking if mNewMezmurs is restored
            mNewMezmurs = savedInstanceState.getParcelableArrayList(INST_SAVED_NEW_MEZMURS);
            mIsSavedNewMezmurs = mNewMezmurs.size() > 0;
        }
    }

    /**
     * The flag pair picks the call. (true, false) uses getNewMezmursBeforeTime with addedTime,
     * (false, true) uses getNewMezmursAfterTime, and any other pair fetches the plain latest list,
     * leaving addedTime unused.
     */
    public void loadNewMezmurs(long addedTime, final boolean isForceRefreshed, final boolean isLoadMoreVideos) {
        Call<ArrayList<Track>> call;
        if (isForceRefreshed && !isLoadMoreVideos) {
            //Retrieving new data based on new_mezmur added after time
            call = mApiService.getNewMezmursBeforeTime(addedTime);
        } else if (!isForceRefreshed && isLoadMoreVideos) {
            //Retrieving more data based on new_mezmur added before time
            call = mApiService.getNewMezmursAfterTime(addedTime);
        } else {
            //Retrieving data based on latest new Mezmurs
            call = mApiService.getNewMezmurs();
        }

        // Retrofit on Android delivers these callbacks on the main thread, so views are updated
        // directly.
        call.enqueue(new Callback<ArrayList<Track>>() {
            @Override
            public void onResponse(Call<ArrayList<Track>> call, Response<ArrayList<Track>> response) {
                if (response.isSuccessful()) {
                    List<Track> videos = response.body();
                    mSwipeRefreshLayout.setRefreshing(false);

                    String msg = "No New Mezmure!";
                    if (videos.size() > 0) {
                        if (isForceRefreshed) {
                            msg = videos.size() + " New Mezmure!";
                            //appending the old mezmurs below the new ones
                            videos.addAll(mNewMezmurs);
                            mNewMezmurs.clear();
                        } else if (isLoadMoreVideos) {
                            msg = videos.size() + " More Mezmure!";
                        } else {
                            //a full load replaces the list shown
                            mNewMezmurs.clear();
                        }
                        mNewMezmurs.addAll(videos);
                        //adding all content latest mNewMezmurs of videos to the recyclerview
                        mMezmurRecyclerAdapter.addAll(mNewMezmurs);
                        mMezmurRecyclerAdapter.notifyDataSetChanged();

                        //Showing message when the refresh or loading more mezmurs is done
                        if (mIsVisibleToUser && (isForceRefreshed || isLoadMoreVideos)) {
                            MsgUtil.showSnackBarMsg(getView(), msg);
                        }
                    }
                    //Saving the latest Time of the new Mezmur
                    if (mNewMezmurs.size() > 0) {
                        // Index 0 is the newest after a refresh, so the first item's time is
                        // stored. commit() writes synchronously on the calling thread.
                        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putLong("LAST_MEZMUR_ADDED_TIME", mNewMezmurs.get(0).getAdded()).commit();
                    }
                } else {
                    Log.e("error message", response.message());
                    // An error answer ends the load as a failed request does.
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Track>> call, Throwable t) {
                //when the response is failed then swipeRefreshLayout should stop
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed page is asked for again at the next scroll to the end.
                if (isLoadMoreVideos) {
                    mAddedAfter = 0;
                }

                // A failure swaps in the no-connection view only when nothing is shown. Otherwise
                // the current list stays visible.
                if (mNewMezmurs.size() == 0) {
                    //No connection message will show up if the recyclerview is empty
                    mNoConnectionLayout.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (getView() != null) {
            // While the view exists the flag follows the hint.
            mIsVisibleToUser = isVisibleToUser;
        } else {
            mIsVisibleToUser = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver acts on this view, so it goes with it; the next view registers its own.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        //register the network receiver if it was not created yet
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable", false);
                    if (isNetworkAvailable) {
                        mNoConnectionLayout.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsSavedNewMezmurs) {
                                    //Setting the Refreshing on
                                    mSwipeRefreshLayout.setRefreshing(true);
                                    mForceRefresh = false;
                                    mLoadMore = false;
                                    loadNewMezmurs(0, mForceRefresh, mLoadMore);
                                } else {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        });
                    }
                }
            };
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(mBroadcastReceiver, new IntentFilter("com.zalsatec.mezmur.NetworkAvailable"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == PLAY_AUDIO_REQUEST) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getContext(), "RESULT OK", Toast.LENGTH_LONG).show();
            }
        }
    }
}
