/*
 * Does no work itself: subclasses fix AsyncTask's parameter and result types and do the lookup,
 * and the nested interfaces are the listener shapes their constructors adapt.
 */
package com.Tortera.malay;

import android.os.AsyncTask;

/**
 * A track-info lookup: RemoteInfoTask asks a live stream's server, AudioInfoTask reads a file's tags.
 * Listeners are told on the main thread; a cancelled task tells nobody.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	// Given the stream's metadata, StreamMetadata.empty() when a file has none, null on failure
	interface Listener
	{
		void onTrackInfo(StreamMetadata metadata);
	}

	/**
	 * Adds nothing to Listener, so it is accepted wherever a Listener is.
	 */
	interface Callback extends Listener
	{
	}

	// As Listener
	interface AfterCompletion
	{
		void execute(StreamMetadata metadata);
	}

	// Given a file's tags, "" for each on failure
	interface TagListener
	{
		void onTrackInfo(String title, String artist, String album, String year);
	}
}
