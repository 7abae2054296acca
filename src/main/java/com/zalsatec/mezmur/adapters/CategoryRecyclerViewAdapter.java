package com.zalsatec.mezmur.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalsatec.mezmur.CategoryAudiosActivity;
import com.zalsatec.mezmur.R;
import com.zalsatec.mezmur.SubCategoryActivity;
import com.zalsatec.mezmur.interfaces.OnLoadMoreListener;
import com.zalsatec.mezmur.models.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryRecyclerViewAdapter extends RecyclerView.Adapter<CategoryRecyclerViewAdapter.ViewHolder> {

    private Context mContext;

    // Reference to the Recycler View
    private RecyclerView mRecyclerView;

    // A Recycler View Layout Manager
    private RecyclerView.LayoutManager mLayoutManager;

    // Data List
    private List<Category> mCategories = new ArrayList<>();

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;

    // To track last position
    private int mLastPosition = -1;

    // True when showing main categories, false for sub categories
    private boolean mIsMainCategories = true;

    // The total number of items in the dataset after the last load
    private int previousTotalItemCount;

    // True if we are still waiting for the last set of data to load.
    private boolean loading;

    // Sets the starting page index
    private int startingPageIndex;

    // The current offset index of data you have loaded
    private int currentPage;

    // Bind item total counts
    private int totalItemCount;
    private int lastVisibleItemPosition;

    private OnLoadMoreListener onLoadMoreListener;

    public CategoryRecyclerViewAdapter(Context context, RecyclerView recyclerView,
                                       List<Category> categories, boolean isMainCategories) {
        mContext = context;
        mRecyclerView = recyclerView;
        mIsMainCategories = isMainCategories;
        mCategories.addAll(categories);

        // Read once here, so the RecyclerView must already have its layout manager set before this
        // adapter is created. It is not read again on scroll.
        mLayoutManager = recyclerView.getLayoutManager();

        // Set on scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                totalItemCount = mLayoutManager.getItemCount();

                // StaggeredGridLayoutManager reports one last position per span. GridLayoutManager
                // is tested before LinearLayoutManager because it is a subclass of it. With any
                // other manager, lastVisibleItemPosition keeps its previous value.
                if (mLayoutManager instanceof StaggeredGridLayoutManager) {
                    // For staggered grid layout
                    int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).
                            findLastVisibleItemPositions(null);
                    // get maximum element within the list
                    lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
                } else if (mLayoutManager instanceof GridLayoutManager) {
                    lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
                } else if (mLayoutManager instanceof  LinearLayoutManager) {
                    lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
                }

                // If the total item count dropped below the previous one, assume the
                // list is invalidated and should be reset back to initial state
                if (totalItemCount < previousTotalItemCount) {
                    currentPage = startingPageIndex;
                    previousTotalItemCount = totalItemCount;
                    // An empty list is treated as a load in progress, so no load is requested
                    // until items arrive.
                    if (totalItemCount == 0) {
                        loading = true;
                    }
                }

                // If it's still loading, we check to see if the dataset count has
                // changed, if so we conclude it has finished loading and update the
                // total item count.
                if (loading && (totalItemCount > previousTotalItemCount)) {
                    loading = false;
                    previousTotalItemCount = totalItemCount;
                }

                // If it isn't currently loading, we check to see if we have breached
                // the visibleThreshold and need to reload more data.
                // If we do need to reload some more data, we execute onLoadMore to fetch the data.
                if (!loading && (totalItemCount <= (lastVisibleItemPosition + visibleThreshold))) {
                    // For example, with 20 items and item 15 the last visible, 20 <= 15 + 5
                    // requests a load.
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is attached, so no further request fires until the
                    // item count grows past previousTotalItemCount.
                    loading = true;
                }
            }
        });
    }

    @Override
    public CategoryRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View categoryView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new ViewHolder(categoryView);
    }

    @Override
    public void onBindViewHolder(final CategoryRecyclerViewAdapter.ViewHolder holder, final int position) {
        // populate the view with the category properties
        final Category category = mCategories.get(position);

        // Stays empty when the category has no image URL; the empty string is still passed to
        // Glide with the placeholder.
        String thumbnailUrl = "";
        if (category.getImageUrl() != null) {
            // Get thumbnail url of the category
            thumbnailUrl = "https://media.example/uploads/thumbs/" + category.getImageUrl();
        }

        // set thumbnail
        DrawableRequestBuilder<String> thumbnailRequest = Glide
                .with(mContext)
                .load(thumbnailUrl)
                .placeholder(R.drawable.ic_launcher)
                .fitCenter()
                .animate(android.R.anim.fade_in)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        thumbnailRequest.into(holder.mThumbnailView);

        // set the category title
        holder.mTitleView.setText(category.getName());

        // Navigate to next activity
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /*
                 * Start sub category activity if sub category exist or go to the activity
                 * that displays all audio list of the selected category
                 */
                Intent intent;
                // Only a value of exactly 1 opens sub categories; any other value opens the audio
                // list.
                if (category.getHasSubCategories() == 1) {
                    intent = new Intent(mContext, SubCategoryActivity.class);
                } else {    // Category Audios Activity
                    intent = new Intent(mContext, CategoryAudiosActivity.class);
                }

                // Transfer category object to next activity
                Bundle bundle = new Bundle();
                // Both target activities receive the category as a Parcelable under the same
                // ARG_CATEGORY key.
                bundle.putParcelable("ARG_CATEGORY", category);
                intent.putExtras(bundle);

                // launch the next activity
                mContext.startActivity(intent);
            }
        });

        // Also if not main categories show published mezmurs
        if (!mIsMainCategories) {
            holder.mPublishedMezmurs.setVisibility(View.VISIBLE);

            String strVideo;
            // Counts above 1 get the first suffix; counts of 0 and 1 get the second.
            if (category.getPublishedvideos() > 1) {
                strVideo = " \u1218\u12dd\u1219\u122e\u127d";
            } else {
                strVideo = " \u1218\u12dd\u1219\u122d";
            }

            holder.mPublishedMezmurs.setText(category.getPublishedvideos() + strVideo);
        } else {
            holder.mPublishedMezmurs.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return (mCategories != null) ? mCategories.size() : 0;
    }

    /**
     * Replaces the whole list rather than appending to it. No change notification is sent here, so
     * the caller has to notify the adapter afterwards.
     */
    public void addAll(List<Category> categories) {
        // Clear array list
        mCategories.clear();

        // Update array list with a new one
        mCategories.addAll(categories);
    }

    /**
     * Method to get last visible item
     *
     * @param lastVisibleItemPositions array of items
     * @return max of items available
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        // Returns the largest per-span position, so [7, 9, 8] gives 9. An empty array gives 0.
        int maxSize = 0;

        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView mThumbnailView;
        public final TextView mTitleView;
        public final TextView mPublishedMezmurs;

        public ViewHolder(View view) {
            super(view);
            mThumbnailView = view.findViewById(R.id.iv_category_thumbnail);
            mTitleView = view.findViewById(R.id.tv_category_title);
            mPublishedMezmurs = view.findViewById(R.id.tv_category_published_mezmurs);
        }
    }
}
