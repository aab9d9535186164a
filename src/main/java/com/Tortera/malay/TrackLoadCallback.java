package com.Tortera.malay;

/**
 * Only error codes -3 and -1 record the stream's URL in lastBadHtml; all other codes are ignored.
 */
final class TrackLoadCallback implements DataSource.DataListener {
    final Audio496243 activity;
    private final AudioItem item;

    TrackLoadCallback(Audio496243 audio, AudioItem audioItem) {
        activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        activity.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String url, int code) {
        if (code != DataSource.ERROR_PARSE && code != DataSource.ERROR_IO) {
            return;
        }

        activity.lastBadHtml = url;
    }
}
