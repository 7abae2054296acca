/*
 * Lists playback stages and turns a stage name back into a stage, giving RETRIEVING for null or
 * unknown names.
 */
package com.zalsatec.mezmur.enums;

public enum PlaybackStatus {
    RETRIEVING,
    PREPARING,
    PLAYING,
    PAUSED,
    STOPPED;

    public static PlaybackStatus toPlaybackStatus(String playbackStatus){
        PlaybackStatus status;
        try {
            status = PlaybackStatus.valueOf(playbackStatus);
        } catch(Exception e) {
            status = RETRIEVING;
        }
        return status;
    }
}
