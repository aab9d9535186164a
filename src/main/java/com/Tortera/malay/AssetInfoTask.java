/*
 * Reads audio tags from a file packed in the app's assets. The base AudioInfoTask drives a
 * MediaMetadataRetriever, and this class only points the retriever at the asset's byte range.
 * Every constructor hands its listener or callback type unchanged to the matching base
 * constructor.
 */
package com.Tortera.malay;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset; executed with its AssetFileDescriptor, which it closes.
 */
class AssetInfoTask extends AudioInfoTask<AssetFileDescriptor>
{
	// Given the retriever to read (null on failure), which the listener then owns
	interface OnInfoTaskFinishedListener
	{
		void onTaskFinished(MediaMetadataRetriever retriever, Exception e);
	}

	AssetInfoTask(OnInfoTaskFinishedListener listener)
	{
		super(listener);
	}

	AssetInfoTask(AudioInfoTask.Listener listener)
	{
		super(listener);
	}

	AssetInfoTask(TrackInfoTask.Listener listener)
	{
		super(listener);
	}

	AssetInfoTask(TrackInfoTask.AfterCompletion afterCompletion)
	{
		super(afterCompletion);
	}

	AssetInfoTask(TrackInfoTask.TagListener tagListener)
	{
		super(tagListener);
	}

	AssetInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	AssetInfoTask(InfoCallback callback)
	{
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException
	{
		try
		{
			// An asset sits inside the package file, so the retriever reads the shared descriptor
			// from the asset's start offset for its length rather than the whole file.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
		finally
		{
			// The finally closes the descriptor even when setDataSource throws, and the
			// IOException still reaches the caller.
			asset.close();
		}
	}
}
