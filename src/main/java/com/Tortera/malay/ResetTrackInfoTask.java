package com.Tortera.malay;

final class ResetTrackInfoTask implements Runnable {
	final Audio496251 activity;
	final AudioItem item;

	ResetTrackInfoTask(Audio496251 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Gives the same cleared fields as a null TrackInfo, but the pending item is cleared
		// before the fields change.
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
