package com.Tortera.malay;

final class Audio496235TrackItemLoadCallback implements RemoteInfoTask.ItemLoadCallback {

    private final Audio496235 audio;
    private final AudioItem item;

    Audio496235TrackItemLoadCallback(Audio496235 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onItemLoaded(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public void onLoadError(final String url, final int errorCode) {

        // Only ERROR_PARSE and ERROR_IO keep the stream URL in lastBadHtml. Every other code is
        // ignored and leaves the field as it was.
        switch (errorCode) {

            case DataSource.ERROR_PARSE:
            case DataSource.ERROR_IO:
                audio.lastBadHtml = url;
        }
    }

}
