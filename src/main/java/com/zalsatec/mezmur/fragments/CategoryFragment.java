/*
 * Shows categories in a grid whose column count follows the screen size and orientation, loading
 * them through the API service and keeping them across recreation in the saved state bundle.
 * Loading starts from four places: a task posted once the view is built, a swipe refresh, the
 * retry button, and a local broadcast that the network is back. Each of these skips the request
 * when restored categories exist. Fetched results go into the shared list and the recycler
 * adapter. A failed or error response with an empty list swaps the grid for the no-connection
 * layout. The broadcast receiver is registered in onCreateView and unregistered in onDestroyView.
 */
package com.zalsatec.mezmur.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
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
import android.widget.TextView;

import com.zalsatec.mezmur.R;
import com.zalsatec.mezmur.adapters.CategoryRecyclerViewAdapter;
import com.zalsatec.mezmur.api.APIService;
import com.zalsatec.mezmur.api.ClientAPI;
import com.zalsatec.mezmur.enums.ScreenSize;
import com.zalsatec.mezmur.models.Category;
import com.zalsatec.mezmur.utils.ConnectivityUtil;
import com.zalsatec.mezmur.utils.DeviceScreenUtil;
import com.zalsatec.mezmur.utils.MsgUtil;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class CategoryFragment extends Fragment {

    /**
     * Bundle key under which the category list is saved and restored.
     */
    private static final String INST_SAVED_CATEGORIES = "SAVED_NEW_CATEGORIES";

    private APIService mApiService;
    private Activity mActivity;
    /**
     * Kept so that onDestroyView can unregister the same receiver that onCreateView registered.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Shared list: the adapter is built with it, it is saved to the bundle, and restored or
     * fetched lists replace it.
     */
    private ArrayList<Category> mCategories = new ArrayList<>();
    private CategoryRecyclerViewAdapter mCategoryRecyclerAdapter;
    private ConnectivityUtil mConnectivityUtil;
    private TextView mDescErrorMessageView;
    private LinearLayout mNoConnectionLayout;
    private RecyclerView mRecyclerView;
    private Button mRetryButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private boolean mForceRefresh = false;
    private boolean mLoadMore = false;
    /**
     * True when a restored bundle held at least one category; while true, refresh, retry and
     * network broadcasts do not call the API again.
     */
    private boolean mIsSavedCategories = false;
    /**
     * Snackbar errors are shown only while this is true, that is while the tab is shown.
     */
    private boolean mIsVisibleToUser = false;

    /**
     * Grid column count, set from the screen size in onCreateView; 1 is only the starting value.
     */
    private int mSpanCount = 1;

    public CategoryFragment() {
    }

    /**
     * Factory with no arguments; nothing is put in the fragment's argument bundle.
     */
    public static CategoryFragment newInstance(){
        return new CategoryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);
        mActivity = getActivity();

        mConnectivityUtil = new ConnectivityUtil(mActivity);
        mApiService = ClientAPI.provideAPIService();

        // check to see if there are saved categories
        if (savedInstanceState != null){
            // Takes the list saved by onSaveInstanceState, so a recreated fragment can show
            // categories without a network call; only a non-empty list counts as restored.
            mCategories = savedInstanceState.getParcelableArrayList(INST_SAVED_CATEGORIES);
            mIsSavedCategories = mCategories.size() > 0;
        }

        // get device screen size
        ScreenSize deviceScreen = DeviceScreenUtil.getScreenSize(mActivity);

        // find view
        mNoConnectionLayout = rootView.findViewById(R.id.no_connection_category);
        mDescErrorMessageView = rootView.findViewById(R.id.desc_error_msg);
        mRecyclerView = rootView.findViewById(R.id.recycler_view_category);
        mRetryButton = rootView.findViewById(R.id.btn_retry_category);
        mSwipeRefreshLayout = rootView.findViewById(R.id.srl_category);

        // determine span count based on the device screen size
        if (deviceScreen == ScreenSize.SMALL || deviceScreen == ScreenSize.NORMAL) {
            mSpanCount = 2;
        } else if(deviceScreen == ScreenSize.LARGE){
            mSpanCount = (DeviceScreenUtil.getScreenOrientation(mActivity) == Configuration.ORIENTATION_PORTRAIT) ? 2 : 3;
        } else {
            mSpanCount = (DeviceScreenUtil.getScreenOrientation(mActivity) == Configuration.ORIENTATION_PORTRAIT) ? 3 : 4;
        }

        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, mSpanCount);
        mRecyclerView.setLayoutManager(layoutManager);
        // Tells the recycler that item changes do not alter its own size, so adapter updates need
        // not relayout the view itself.
        mRecyclerView.setHasFixedSize(true);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        // when user refreshes
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reaches the API only when connected and nothing was restored; otherwise
                // the spinner that the swipe turned on is switched off here.
                if (mConnectivityUtil.isConnected()) {

                    if (!mIsSavedCategories) {
                        // set refreshing to true
                        mSwipeRefreshLayout.setRefreshing(true);

                        loadCategories();
                    } else {
                        // set refreshing to false if it's in refreshing mode
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    // set refreshing to false since there is no connection
                    mSwipeRefreshLayout.setRefreshing(false);

                    // display an error message
                    String errorMessage = String.format(getString(R.string.toast_cant_load_content), "categories");
                    // The snackbar is anchored on the no-connection layout and shown only while
                    // this tab is visible.
                    if (mIsVisibleToUser) MsgUtil.showSnackBarMsg(mNoConnectionLayout, errorMessage);
                }
            }
        });

        // when user clicks retry button
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnectivityUtil.isConnected()) {
                    //reset view
                    mNoConnectionLayout.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    //load categories
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsSavedCategories) {
                                // set refreshing to true
                                mSwipeRefreshLayout.setRefreshing(true);

                                loadCategories();
                            } else {
                                // set refreshing to false if it's in refreshing mode
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                } else {
                    // set refreshing to false since there is no connection
                    mSwipeRefreshLayout.setRefreshing(false);

                    // display an error message
                    String errorMessage = String.format(getString(R.string.toast_cant_load_content), "categories");
                    if (mIsVisibleToUser) MsgUtil.showSnackBarMsg(mNoConnectionLayout, errorMessage);
                }
            }
        });

        // Built with the current list, which at this point is either empty or restored; later
        // lists reach it through addAll.
        mCategoryRecyclerAdapter = new CategoryRecyclerViewAdapter(getContext(), mRecyclerView, mCategories, true);
        mRecyclerView.setAdapter(mCategoryRecyclerAdapter);

        // reload when the network becomes available, until the view is destroyed
        IntentFilter intentFilter = new IntentFilter("com.zalsatec.mezmur.NetworkAvailable");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        localBroadcastManager.registerReceiver(mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra counts as no network and changes nothing.
                boolean isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable", false);
                if (isNetworkAvailable) {
                    //reset view
                    mNoConnectionLayout.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    //load categories
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsSavedCategories) {
                                // set refreshing to true
                                mSwipeRefreshLayout.setRefreshing(true);

                                loadCategories();
                            } else {
                                // set refreshing to false if it's in refreshing mode
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        }, intentFilter);

        // Initial load, posted so it runs once the view is attached; restored categories are
        // handed to the adapter here instead of being fetched.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsSavedCategories) {
                    // set refreshing to true
                    mSwipeRefreshLayout.setRefreshing(true);

                    loadCategories();
                } else {
                    // set refreshing to false if it's in refreshing mode
                    mSwipeRefreshLayout.setRefreshing(false);

                    mCategoryRecyclerAdapter.addAll(mCategories);
                    mCategoryRecyclerAdapter.notifyDataSetChanged();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a destroyed view gets no further reload
        // broadcasts.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Recorded for the snackbar checks in the refresh and retry handlers.
        mIsVisibleToUser = isVisibleToUser;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current list, which after a successful load is the response body itself.
        outState.putParcelableArrayList(INST_SAVED_CATEGORIES, mCategories);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads the saved list again after the view is created; mIsSavedCategories becomes
            // true only when that list is non-empty.
            mCategories = savedInstanceState.getParcelableArrayList(INST_SAVED_CATEGORIES);
            mIsSavedCategories = mCategories.size() > 0;
        }
    }

    public void loadCategories(){
        // Asynchronous request; under Retrofit on Android the callbacks run on the main thread, so
        // they can update views directly.
        Call<ArrayList<Category>> call = mApiService.getCategories();

        call.enqueue(new Callback<ArrayList<Category>>() {
            @Override
            public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {

                // The list is cleared only when it did not come from a restored bundle.
                if (!mIsSavedCategories) {
                    mCategories.clear();
                }

                if (response.isSuccessful()) {
                    // The response body replaces the list; the spinner then stops and the adapter
                    // gets the new items.
                    mCategories = response.body();
                    mSwipeRefreshLayout.setRefreshing(false);

                    mCategoryRecyclerAdapter.addAll(mCategories);
                    mCategoryRecyclerAdapter.notifyDataSetChanged();
                } else {
                    Log.e("error message", response.message());
                    // An error answer ends the load as a failed request does.
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Category>> call, Throwable t) {
                mSwipeRefreshLayout.setRefreshing(false);
                // The no-connection layout shows only when nothing is loaded; with categories
                // already listed, a failure just stops the spinner.
                if (mCategories.size() == 0) {
                    mNoConnectionLayout.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    mDescErrorMessageView.setText("No Mezure found");
                }
            }
        });
    }
}
