package com.Tortera.malay;

final class ShowTrackRunnable implements Runnable {
    final Audio496243 activity;
    private final AudioItem item;

    ShowTrackRunnable(Audio496243 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoDialogCallback, this clears the pending item before setting the fields and
        // always leaves artist, album and year blank.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearPendingTrackItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
