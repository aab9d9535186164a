package com.Tortera.malay;

final class TrackInfoFallbackTask implements Runnable {
	final Audio496245 owner;
	final AudioItem item;

	TrackInfoFallbackTask(Audio496245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		// Cleared before the fields are set. They are filled before showDialog(2), which is what
		// matters for display.
		owner.clearPendingTrackItem();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
