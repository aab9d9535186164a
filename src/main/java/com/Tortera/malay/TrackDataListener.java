package com.Tortera.malay;

/**
 * Passes metadata results for one AudioItem on to the activity.
 */
final class TrackDataListener implements RemoteInfoTask.DataListener
{

	final Audio496228 activity;
	final AudioItem item;

	TrackDataListener(Audio496228 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	// Metadata is returned 
	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		activity.showTrackInfo(item, streammetadata);
	}

	// An attempt to get the metadata has failed
	@Override
	public final void onError(String url, int error)
	{
		// For these error codes the stream's URL is kept
		if (error == DataSource.ERROR_PARSE || error == DataSource.ERROR_IO)
		{
			// Any other error code leaves the stored URL unchanged.
			activity.lastBadHtml = url; 
		}
	}

}
