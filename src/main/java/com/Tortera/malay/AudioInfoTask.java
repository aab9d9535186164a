/*
 * Reads one track's tags with a MediaMetadataRetriever off the main thread and reports on the main
 * thread. The constructors adapt several callback styles to the inner Listener, except the
 * finishedListener one, which is handed the retriever itself. doInBackground creates the
 * retriever, lets the subclass set its source and builds an AudioFileInfo. onPostExecute then
 * either hands the retriever over or releases it before telling the listener, and onCancelled
 * releases it.
 */
package com.Tortera.malay;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever; the subclass points the retriever at the track.
 */
abstract class AudioInfoTask<P> extends TrackInfoTask<P, AudioFileInfo>
{
	// Told the tags, or the track's URL on failure (null for an asset)
	interface Listener
	{
		void trackInfoReady(AudioFileInfo fileInfo);

		void loadError(String url);
	}

	/**
	 * The constructors set exactly one of these two and leave the other null; which one is set
	 * picks the path onPostExecute takes.
	 */
	private final Listener listener;
	private final AssetInfoTask.OnInfoTaskFinishedListener finishedListener;
	private MediaMetadataRetriever retriever;
	private Exception exception;
	private String url;

	AudioInfoTask(Listener listener)
	{
		this.listener = listener;
		finishedListener = null;
	}

	// This listener reads the tags itself, later, so the retriever is handed over unreleased.
	AudioInfoTask(AssetInfoTask.OnInfoTaskFinishedListener finishedListener)
	{
		listener = null;
		this.finishedListener = finishedListener;
	}

	// A file has no stream metadata: its listener is given StreamMetadata.empty(), null on failure.
	AudioInfoTask(final TrackInfoTask.Listener listener)
	{
		this(new Listener()
		{
			@Override
			public void trackInfoReady(AudioFileInfo fileInfo)
			{
				listener.onTrackInfo(StreamMetadata.empty());
			}

			@Override
			public void loadError(String url)
			{
				listener.onTrackInfo(null);
			}
		});
	}

	/**
	 * afterCompletion gets StreamMetadata.empty() on success and null on failure, through the
	 * TrackInfoTask.Listener adapter above.
	 */
	AudioInfoTask(final TrackInfoTask.AfterCompletion afterCompletion)
	{
		this(new TrackInfoTask.Listener()
		{
			@Override
			public void onTrackInfo(StreamMetadata metadata)
			{
				afterCompletion.execute(metadata);
			}
		});
	}

	AudioInfoTask(final TrackInfoTask.TagListener tagListener)
	{
		this(new Listener()
		{
			@Override
			public void trackInfoReady(AudioFileInfo fileInfo)
			{
				tagListener.onTrackInfo(fileInfo.title, fileInfo.artist, fileInfo.album, fileInfo.year);
			}

			@Override
			public void loadError(String url)
			{
				// On failure the four tags arrive as empty strings, not null.
				tagListener.onTrackInfo("", "", "", "");
			}
		});
	}

	AudioInfoTask(final TrackInfoCallback callback)
	{
		this(new Listener()
		{
			@Override
			public void trackInfoReady(AudioFileInfo fileInfo)
			{
				callback.onTrackInfo(fileInfo);
			}

			@Override
			public void loadError(String url)
			{
				callback.onTrackInfo(null);
			}
		});
	}

	AudioInfoTask(final InfoCallback callback)
	{
		this(new Listener()
		{
			@Override
			public void trackInfoReady(AudioFileInfo fileInfo)
			{
				callback.onInfoLoaded(fileInfo);
			}

			@Override
			public void loadError(String url)
			{
				callback.onInfoLoaded(null);
			}
		});
	}

	/**
	 * Must point retriever at track; an IOException or RuntimeException it throws becomes a load
	 * error.
	 */
	abstract void setDataSource(MediaMetadataRetriever retriever, P track) throws IOException;

	@SafeVarargs
	@Override
	protected final AudioFileInfo doInBackground(P... tracks)
	{
		// Only a String track is kept as url, so loadError gets null for any other track type.
		if (tracks[0] instanceof String)
			url = (String) tracks[0];
		retriever = new MediaMetadataRetriever();
		try
		{
			setDataSource(retriever, tracks[0]);
			return new AudioFileInfo(retriever);
		}
		catch (IOException | RuntimeException e)
		{
			exception = e;
			// Released at once on failure, so in finishedListener mode that listener receives a
			// null retriever together with the exception.
			release();
			return null;
		}
	}

	@Override
	protected void onPostExecute(AudioFileInfo fileInfo)
	{
		if (finishedListener != null)
		{
			finishedListener.onTaskFinished(retriever, exception);
			return;
		}
		// The retriever is released before the listener hears anything; the listener only ever
		// gets the AudioFileInfo.
		release();
		if (fileInfo != null)
			listener.trackInfoReady(fileInfo);
		else
			listener.loadError(url);
	}

	@Override
	protected void onCancelled(AudioFileInfo fileInfo)
	{
		// A cancelled task tells no listener, not even finishedListener, and releases the
		// retriever.
		release();
	}

	private void release()
	{
		// Nulling the field below makes a second call do nothing.
		if (retriever == null)
			return;
		try
		{
			retriever.release();
		}
		catch (IOException ignored)
		{
		}
		retriever = null;
	}
}
