package com.Tortera.malay;

final class Audio496235TrackInfoFallback implements Runnable {

    private final Audio496235 audio;
    private final AudioItem item;

    Audio496235TrackInfoFallback(Audio496235 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {

        audio.removeDialog(3);
        audio.clearTrackInfoTask();

        // Unlike the load callback, clearPendingTrackItem runs here before the fields are set, and
        // only title and description come from the item.
        audio.clearPendingTrackItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }

}
