package com.Tortera.malay;

/**
 * Callback for a track info request on an AudioItem.  On success it shows
 * the track info; on result codes -3 and -1 it records the reported string
 * in the "lastBadHtml" field of the activity.
 */
final class AudioItemListener implements RemoteInfoTask.ItemLoadCallback {
	final Audio496251 activity;
	final AudioItem item;

	AudioItemListener(Audio496251 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoadError(String url, int code) {
		// Any other result code is ignored and leaves lastBadHtml as it was.
		if (code == DataSource.ERROR_PARSE
			|| code == DataSource.ERROR_IO) {
			this.activity.lastBadHtml = url;
		}
	}

	@Override
	public final void onItemLoaded(StreamMetadata streamMetadata) {
		// Success goes straight to the activity with the item this listener was built for.
		activity.showTrackInfo(item, streamMetadata);
	}
}
