/*
 * Once track info has loaded, closes dialog 3, clears the running task, and fills the activity's
 * trackInfo fields from the captured item and the optional TrackInfo. It then shows dialog 2.
 */
package com.Tortera.malay;

final class Audio496233TrackInfoLoadCallback implements InfoCallback {

    private final Audio496233 audio;
    private final AudioItem item;

    Audio496233TrackInfoLoadCallback(Audio496233 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(TrackInfo info) {

        audio.removeDialog(3);
        audio.clearTrackInfoTask();

        audio.trackInfoTitle = item.title;

        // A null info gives empty strings for artist, album and year. Shoutcast is emptied in both
        // cases.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;

        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // resetTrackInfoScroll runs only after every trackInfo field has been assigned for this item,
        // and before dialog 2 is shown.
        audio.resetTrackInfoScroll();

        // The flag is raised before showDialog(2) is called, so it is already true when dialog 2
        // is requested.
        audio.showingTrackInfo = true;

        audio.clearPendingTrackItem();
        audio.showDialog(2);
    }

}
