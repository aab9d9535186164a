/*
 * Shows the track info dialog of Audio496240 without any lookup result, filling the activity's
 * fields from the item alone.
 */
package com.Tortera.malay;

final class Audio496240TrackInfoFallback implements Runnable {

    private final AudioItem item;
    final Audio496240 audio;

    Audio496240TrackInfoFallback(Audio496240 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available: same dialog as the info callback, with only the
        // item's title and description.
        audio.removeDialog(3);

        Audio496240.clearTrackInfoTask(audio);
        // The pending item is dropped here before the fields are filled.
        Audio496240.clearPendingTrackItem(audio);

        audio.trackInfoTitle = item.title;
        // Artist, album, year and stream text become empty strings, so nothing from an earlier
        // track stays in these fields.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio496240.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
