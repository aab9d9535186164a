/*
 * Supplies the one step AudioInfoTask leaves to subclasses, giving the retriever its source. Every
 * constructor just passes its listener kind to the matching AudioInfoTask constructor, so a caller
 * can use whichever listener shape it already has.
 */
package com.Tortera.malay;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track or a local file; executed with its URL or path.
 */
class StreamInfoTask extends AudioInfoTask<String>
{
	StreamInfoTask(AssetInfoTask.OnInfoTaskFinishedListener listener)
	{
		super(listener);
	}

	StreamInfoTask(AudioInfoTask.Listener listener)
	{
		super(listener);
	}

	StreamInfoTask(TrackInfoTask.Listener listener)
	{
		super(listener);
	}

	StreamInfoTask(TrackInfoTask.AfterCompletion afterCompletion)
	{
		super(afterCompletion);
	}

	StreamInfoTask(TrackInfoTask.TagListener tagListener)
	{
		super(tagListener);
	}

	StreamInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	StreamInfoTask(InfoCallback callback)
	{
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url)
	{
		// The form with headers reads http(s) URLs as well as paths
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
