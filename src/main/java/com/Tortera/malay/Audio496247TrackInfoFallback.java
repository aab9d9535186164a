/*
 * Runnable that ends a track-info request for one item with no lookup result: it drops dialog 3
 * and the lookup references, fills the activity's track-info fields from the item's title and
 * description with the others blank, and opens dialog 2 scrolled to the top.
 */
package com.Tortera.malay;

/**
 * Shows dialog 2 from the item alone with every looked-up field blank. Unlike
 * Audio496247TrackInfoLoadedCallback, clearPendingTrackItem runs before showingTrackInfo is set.
 */
final class Audio496247TrackInfoFallback implements Runnable {
    private final Audio496247 activity;
    private final AudioItem item;

    Audio496247TrackInfoFallback(Audio496247 activity, AudioItem i) {
        this.activity = activity;
        this.item = i;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.clearPendingTrackItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
