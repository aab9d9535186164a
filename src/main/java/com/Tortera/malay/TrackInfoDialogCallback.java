package com.Tortera.malay;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio496243 outer;
    private final AudioItem item;

    TrackInfoDialogCallback(Audio496243 audio, AudioItem audioItem) {
        outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown. Fields are filled and views updated before
        // showingTrackInfo is set; a null track leaves artist, album and year empty rather than
        // null.
        outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (track != null) {
            this.outer.trackInfoArtist = track.artist;
            this.outer.trackInfoAlbum = track.album;
            this.outer.trackInfoYear = track.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
