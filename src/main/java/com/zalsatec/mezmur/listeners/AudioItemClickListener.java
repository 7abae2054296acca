package com.zalsatec.mezmur.listeners;

import android.support.v4.util.Pair;

import com.zalsatec.mezmur.models.Track;

import java.util.ArrayList;

/**
 * Told when a track of a list is tapped: its position, the track, the whole list and the views
 * shared with the player screen's transition.
 */
public interface AudioItemClickListener {
    void onAudioItemClick(int pos, Track track, ArrayList<Track> tracks, Pair... sharedViews);
}
