/*
 * Bridges a DataSource lookup for one AudioItem to the Audio496247 activity: track data goes to
 * handleTrackData with the item fixed at construction, and an ERROR_PARSE or ERROR_IO stores the
 * failing URL in the activity's lastUrl.
 */
package com.Tortera.malay;

/**
 * Passes this item's track data to the activity. Errors only record the URL.
 */
final class Audio496247TrackDataListener implements DataSource.DataListener {
    private final Audio496247 activity;
    private final AudioItem item;

    Audio496247TrackDataListener(Audio496247 activity, AudioItem i) {
        this.activity = activity;
        this.item = i;
    }

    @Override
    public final void onError(String url, int error) {
        // Only these two codes record the URL. All other errors are ignored.
        if (error == DataSource.ERROR_PARSE || error == DataSource.ERROR_IO) {
            this.activity.lastUrl = url;
        }
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        this.activity.handleTrackData(this.item, trackData);
    }
}
