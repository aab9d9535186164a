/*
 * Fills the track info fields of an Audio496245 from a finished tag lookup and then shows dialog
 * 2. Title and description come from the item, and artist, album and year come from the result.
 */
package com.Tortera.malay;

final class Audio496245TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio496245 owner;
	final AudioItem item;

	Audio496245TrackInfoLoadedCallback(Audio496245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
		owner.removeDialog(3);
		// The task reference is dropped as soon as its result arrives.
		owner.clearTrackInfoTask();
		owner.trackTitle = item.title;
		// With a null trackInfo, artist, album and year are blanked so values from the previous
		// track are not shown.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// This is always blank on this path.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackItem();
		owner.showDialog(2);
	}
}
