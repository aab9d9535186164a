/*
 * TrackInfoCallback bound to one item of Audio496247. When a lookup finishes, it closes progress
 * dialog 3 and drops the task reference. It writes the item's title and description and the
 * result's artist, album and year into the activity's fields, then resets the scroll and marks the
 * info as showing. Last, it clears the pending item and opens dialog 2.
 */
package com.Tortera.malay;

/**
 * Fills the track-info fields from a lookup result, then replaces dialog 3 with dialog 2.
 */
final class Audio496247TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Audio496247 activity;
    private final AudioItem item;

    Audio496247TrackInfoLoadedCallback(Audio496247 activity, AudioItem i) {
        this.activity = activity;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is blank on every path through this callback, so that field never carries
        // a value from here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearPendingTrackItem();
        this.activity.showDialog(2);
    }
}
