package com.Tortera.malay;

final class Audio496245TrackDataListener implements DataSource.DataListener {
	final Audio496245 owner;
	final AudioItem item;

	Audio496245TrackDataListener(Audio496245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackData(TrackData trackData) {
		owner.showTrackInfo(item, trackData);
	}

	@Override
	public final void onError(String html, int type) {
		// Only types -3 and -1 keep the HTML. Every other error type is dropped.
		switch (type) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
}
