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
		// Gives the same cleared fields as a null TrackInfo, but the notification is updated
		// before the fields change.
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.updateNotification();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.albumArt();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
