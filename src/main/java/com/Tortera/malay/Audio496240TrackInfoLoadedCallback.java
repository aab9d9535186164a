/*
 * Runs when a tag lookup for one item of Audio496240 finishes: it swaps the loading dialog for the
 * track info dialog and copies the result into the activity's trackInfo fields. Title and
 * description always come from the item; only artist, album and year come from trackInfo.
 */
package com.Tortera.malay;

final class Audio496240TrackInfoLoadedCallback implements TrackInfoCallback {
    private final AudioItem item;
    final Audio496240 audio;

    Audio496240TrackInfoLoadedCallback(Audio496240 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        audio.removeDialog(3);

        Audio496240.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // A null result gives empty strings rather than nulls; title and description always come
        // from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Tag lookups carry no stream status, so the shoutcast field is always blanked on this
        // path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll is reset before the flag is set and the dialog is shown.
        Audio496240.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled, while the fallback clears
        // it before filling them.
        Audio496240.clearPendingTrackItem(audio);
        audio.showDialog(2);
    }
}
