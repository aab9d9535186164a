/*
 * Each constructor adapts one listener shape into a single DataSource.DataListener, so the
 * background work and the reporting stay the same whatever the caller passes. doInBackground
 * fetches the page off the main thread and leaves url, error and exception in fields that
 * onPostExecute reads afterwards on the main thread. A failed fetch and an unreadable page both
 * end as null, which onPostExecute reports first through onError and then through onTrackData.
 */
package com.Tortera.malay;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTCAST v1 status page (/7.html) of the server a live stream's URL points at and
 * reads its status line. Executed with the stream's URL.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackData>
{
	// Told the metadata, or the stream URL on failure
	interface Listener
	{
		void trackInfoReady(StreamMetadata metadata);

		void loadError(String url);
	}

	// Told the metadata with url null, or null with the stream URL on failure
	interface OnTaskFinishedListener
	{
		void onTaskFinished(StreamMetadata metadata, String url, Exception e);
	}

	// As DataSource.DataListener
	interface DataListener
	{
		void onMetadata(StreamMetadata metadata);

		void onError(String url, int code);
	}

	// As DataSource.DataListener
	interface ItemLoadCallback
	{
		void onItemLoaded(StreamMetadata metadata);

		void onLoadError(String url, int code);
	}

	/**
	 * Applies to the connection and to each read separately, so a server that stays silent in
	 * either fails after about ten seconds.
	 */
	private static final int TIMEOUT_MILLIS = 10000;

	private final DataSource.DataListener listener;
	private String url;
	private int error;
	private IOException exception;

	RemoteInfoTask(DataSource.DataListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Errors are dropped here; a failure still reaches onTrackInfo as null, through the second
	 * call in onPostExecute.
	 */
	RemoteInfoTask(final TrackInfoTask.Listener listener)
	{
		this(new DataSource.DataListener()
		{
			@Override
			public void onTrackData(TrackData trackData)
			{
				listener.onTrackInfo(trackData);
			}

			@Override
			public void onError(String url, int code)
			{
			}
		});
	}

	RemoteInfoTask(final TrackInfoTask.AfterCompletion afterCompletion)
	{
		this(new DataSource.DataListener()
		{
			@Override
			public void onTrackData(TrackData trackData)
			{
				afterCompletion.execute(trackData);
			}

			@Override
			public void onError(String url, int code)
			{
			}
		});
	}

	/**
	 * Only a non-null result reaches trackInfoReady, so this listener hears a failure once, as
	 * loadError.
	 */
	RemoteInfoTask(final Listener listener)
	{
		this(new DataSource.DataListener()
		{
			@Override
			public void onTrackData(TrackData trackData)
			{
				if (trackData != null)
					listener.trackInfoReady(trackData);
			}

			@Override
			public void onError(String url, int code)
			{
				listener.loadError(url);
			}
		});
	}

	/**
	 * Both calls are forwarded, so on failure the callback hears onLoadError and then onItemLoaded
	 * with null.
	 */
	RemoteInfoTask(final ItemLoadCallback callback)
	{
		this(new DataSource.DataListener()
		{
			@Override
			public void onTrackData(TrackData trackData)
			{
				callback.onItemLoaded(trackData);
			}

			@Override
			public void onError(String url, int code)
			{
				callback.onLoadError(url, code);
			}
		});
	}

	RemoteInfoTask(final OnTaskFinishedListener finishedListener)
	{
		listener = new DataSource.DataListener()
		{
			@Override
			public void onTrackData(TrackData trackData)
			{
				if (trackData != null)
					finishedListener.onTaskFinished(trackData, null, null);
			}

			@Override
			public void onError(String url, int code)
			{
				// exception is read when the error is reported: the IOException from the fetch, or
				// null when the page arrived but could not be parsed.
				finishedListener.onTaskFinished(null, url, exception);
			}
		};
	}

	@Override
	protected TrackData doInBackground(String... urls)
	{
		url = urls[0];
		StringBuilder page = new StringBuilder();
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A SHOUTCAST v1 server gives the page only to a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				char[] buffer = new char[1024];
				// Reads to the end of the response, 1024 chars at a time; a timeout or a broken
				// connection throws IOException into the catch below.
				for (int n; (n = reader.read(buffer)) != -1; )
					page.append(buffer, 0, n);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			exception = e;
			error = DataSource.ERROR_IO;
			return null;
		}
		TrackData trackData = TrackData.parse(page.toString());
		if (trackData == null)
			error = DataSource.ERROR_PARSE;
		return trackData;
	}

	@Override
	protected void onPostExecute(TrackData trackData)
	{
		if (trackData == null)
			listener.onError(url, error);
		listener.onTrackData(trackData);
	}
}
