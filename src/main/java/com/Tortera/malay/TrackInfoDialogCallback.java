/*
 * Takes the result of a track info lookup, fills the activity's track info fields from it and
 * swaps dialog 3 for dialog 2. A null result leaves artist, album and year empty, while title and
 * description always come from the AudioItem given at construction.
 */
package com.Tortera.malay;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio496243 activity;
    private final AudioItem item;

    TrackInfoDialogCallback(Audio496243 audio, AudioItem audioItem) {
        activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        if (track != null) {
            this.activity.trackInfoArtist = track.artist;
            this.activity.trackInfoAlbum = track.album;
            this.activity.trackInfoYear = track.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // The pending item is cleared only after all fields are set.
        this.activity.clearPendingTrackItem();
        this.activity.showDialog(2);
    }
}
