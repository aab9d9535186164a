/*
 * Receives the result of a live-stream lookup for one item of Audio496240. Data goes to
 * Audio496240.showTrackInfo together with the item the lookup was started for, and some failures
 * record the stream's URL in the activity's lastBadHtml field.
 */
package com.Tortera.malay;

final class Audio496240TrackDataListener implements DataSource.DataListener {
    final Audio496240 audio;
    private final AudioItem item;

    Audio496240TrackDataListener(Audio496240 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        Audio496240.showTrackInfo(audio, item, trackData);
    }

    @Override
    public final void onError(final String url, int responseCode) {
        // Only a parse or I/O failure keeps the URL in lastBadHtml; every other code is ignored.
        if ((responseCode == DataSource.ERROR_PARSE) || (responseCode == DataSource.ERROR_IO)) {
            audio.lastBadHtml = url;
        }
    }
}
