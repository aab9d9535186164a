package com.Tortera.malay;

final class ShowTrackRunnable implements Runnable {
    final Audio496243 outer;
    private final AudioItem item;

    ShowTrackRunnable(Audio496243 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoDialogCallback, this refreshes the dialog before setting the fields and
        // always leaves artist, album and year blank.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.refreshTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
