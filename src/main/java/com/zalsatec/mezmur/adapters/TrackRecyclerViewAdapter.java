/*
 * Binds Track items into rows with a Glide-loaded thumbnail, title, added-time and duration, and
 * forwards clicks on a row or its thumbnail to an AudioItemClickListener along with shared-element
 * view pairs. The constructor attaches a scroll listener that implements endless paging. On each
 * scroll it reads the item count and the last visible position from the RecyclerView's layout
 * manager and calls onLoadMore once the end is within five items. A loading flag blocks repeat
 * requests until the item count grows or setLoaded is called. addAll replaces the list that
 * binding reads from.
 */
package com.zalsatec.mezmur.adapters;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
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
import com.zalsatec.mezmur.R;
import com.zalsatec.mezmur.interfaces.OnLoadMoreListener;
import com.zalsatec.mezmur.listeners.AudioItemClickListener;
import com.zalsatec.mezmur.models.Track;
import com.zalsatec.mezmur.utils.Moment;

import java.util.ArrayList;
import java.util.List;

public class TrackRecyclerViewAdapter extends RecyclerView.Adapter<TrackRecyclerViewAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<Track> mTracks = new ArrayList<>();
    /**
     * Starts at -1 and is neither read nor changed within the code shown.
     */
    private int mLastPosition = -1;

    private final AudioItemClickListener mAudioItemClickListener;
    private RecyclerView mRecyclerView;

    private RecyclerView.LayoutManager mLayoutManager;
    // The minimum amount of items to have below your current scroll position before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount;
    // True if we are still waiting for the last set of data to load.
    private boolean loading;
    // Sets the starting page index
    private int startingPageIndex;
    private int lastVisibleItemPosition;
    private int totalItemCount;
    private OnLoadMoreListener onLoadMoreListener;

    public TrackRecyclerViewAdapter(Context context, RecyclerView recyclerView, List<Track> tracks, AudioItemClickListener audioItemClickListener) {
        mContext = context;
        mRecyclerView = recyclerView;
        // Taken once at construction, so the RecyclerView must already have its layout manager set
        // when this adapter is built.
        mLayoutManager = recyclerView.getLayoutManager();
        mAudioItemClickListener = audioItemClickListener;
        mTracks.addAll(tracks);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Counts come from the layout manager rather than mTracks, so the paging logic
                // follows what the RecyclerView has been notified about.
                totalItemCount = mLayoutManager.getItemCount();
                // The Grid check has to come before the Linear check, because GridLayoutManager
                // extends LinearLayoutManager. The staggered layout reports one last position per
                // span, and the largest of these is used.
                if (mLayoutManager instanceof StaggeredGridLayoutManager) {
                    int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
                    // get maximum element within the list
                    lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
                } else if (mLayoutManager instanceof GridLayoutManager)
                    lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
                else if (mLayoutManager instanceof LinearLayoutManager)
                    lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();

                // A shrinking count, such as after a reset to an empty list, rewinds the page and
                // the baseline. At zero items, loading is set so no request fires until items
                // arrive.
                if (totalItemCount < previousTotalItemCount) {
                    currentPage = startingPageIndex;
                    previousTotalItemCount = totalItemCount;
                    if (totalItemCount == 0)
                        loading = true;
                }

                // If it’s still loading, we check to see if the dataset count has changed, if so we conclude it has finished loading
                if (loading && (totalItemCount > previousTotalItemCount)) {
                    loading = false;
                    previousTotalItemCount = totalItemCount;
                }

                // If it isn’t currently loading, we check to see if we have breached the visibleThreshold and need to reload more data.
                // If we do need to reload some more data, we execute onLoadMore to fetch the data.
                if (!loading && (totalItemCount <= (lastVisibleItemPosition + visibleThreshold))) {
                    if (onLoadMoreListener != null)
                        onLoadMoreListener.onLoadMore();
                    loading = true;
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View trackView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_track, parent, false);
        return new ViewHolder(trackView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Track track = mTracks.get(position);
        DrawableRequestBuilder<String> thumbnailRequest = Glide
                .with(mContext)
                .load(track.getYtThumb())
                .placeholder(R.drawable.ic_launcher)
                .fitCenter()
                .animate(android.R.anim.fade_in)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        // The thumbnail is cached on disk, and the launcher icon is shown while it loads.
        thumbnailRequest.into(holder.mThumbnailView);

        holder.mTitleView.setText(track.getTitle());
        // The view named for the artist shows how long ago the track was added.
        holder.mArtistView.setText(Moment.timeAgo(track.getAdded()));
        // The length is multiplied by 1000 before formatting, so 245 becomes 245000.
        int duration = track.getYtLength() * 1000;
        holder.mDurationView.setText(Moment.duration(duration));
        // The row and its thumbnail get identical handlers. Transition names are read at click
        // time, so whatever names the views carry then are passed to the listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pair<View, String> p1 = Pair.create((View)holder.mThumbnailView, ViewCompat.getTransitionName(holder.mThumbnailView));
                Pair<View, String> p2 = Pair.create((View)holder.mTitleView, ViewCompat.getTransitionName(holder.mTitleView));
                // position is the one captured at bind time, and the whole list is passed along
                // with the clicked track.
                mAudioItemClickListener.onAudioItemClick(position, track, mTracks, p1, p2);
            }
        });
        holder.mThumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pair<View, String> p1 = Pair.create((View)holder.mThumbnailView, ViewCompat.getTransitionName(holder.mThumbnailView));
                Pair<View, String> p2 = Pair.create((View)holder.mTitleView, ViewCompat.getTransitionName(holder.mTitleView));
                mAudioItemClickListener.onAudioItemClick(position, track, mTracks, p1, p2);
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mThumbnailView;
        public final TextView mTitleView;
        public final TextView mArtistView;
        public final TextView mDurationView;
        public ViewHolder(View itemView) {
            super(itemView);
            mThumbnailView = itemView.findViewById(R.id.iv_thumbnail);
            mTitleView = itemView.findViewById(R.id.tv_title);
            mArtistView = itemView.findViewById(R.id.tv_artist);
            mDurationView = itemView.findViewById(R.id.tv_duration);
        }
    }

    @Override
    public int getItemCount() {
        return (mTracks != null)? mTracks.size() : 0;
    }

    /**
     * Returns the largest entry. For example, {7, 9, 8} gives 9, and an empty array gives 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0)
                maxSize = lastVisibleItemPositions[i];
            else if (lastVisibleItemPositions[i] > maxSize)
                maxSize = lastVisibleItemPositions[i];
        }
        return maxSize;
    }

    public void addAll(List<Track> mezmurs) {
        // The list is cleared and refilled in place. No notify call is made here, so views and the
        // layout manager's count reflect the new items only after the adapter is notified
        // elsewhere.
        mTracks.clear();
        mTracks.addAll(mezmurs);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Lets a caller clear the flag directly, so a new load can be triggered even when the item
     * count did not grow.
     */
    public void setLoaded() {
        loading = false;
    }
}
