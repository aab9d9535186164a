/*
 * Fills the track-info fields of Audio496251 for item when this callback fires, then opens dialog
 * 2. Both branches set the same fields in the same order. A null info only blanks artist, album
 * and year, so dialog 2 still shows the item's own title and description.
 */
package com.Tortera.malay;

final class Audio496251TrackInfoLoadedCallback implements InfoCallback {
	final Audio496251 activity;
	final AudioItem item;

	Audio496251TrackInfoLoadedCallback(Audio496251 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed and the request finished on both branches before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		if (info != null) {
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
			// The shoutcast field is cleared on both branches, so no value left from an earlier
			// stream shows up.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.resetTrackInfoScroll();
			activity.showingTrackInfo = true;
			activity.clearPendingTrackItem();
			activity.showDialog(2);
		} else {
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.resetTrackInfoScroll();
			activity.showingTrackInfo = true;
			activity.clearPendingTrackItem();
			activity.showDialog(2);
		}
	}
}
