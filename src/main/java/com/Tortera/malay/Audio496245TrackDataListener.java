/*
 * Forwards the result of a live-stream lookup for one item to Audio496245.showTrackInfo. A parse
 * or I/O error stores the stream's URL in the activity's lastBadHtml field.
 */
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
	public final void onError(String url, int type) {
		// Only ERROR_PARSE and ERROR_IO keep the stream's URL. Every other error type is dropped.
		switch (type) {
			case DataSource.ERROR_PARSE:
			case DataSource.ERROR_IO:
				owner.lastBadHtml = url;
				break;
		}
	}
}
