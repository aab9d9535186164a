/*
 * Declares the error codes and the callback through which a stream status lookup reports its
 * TrackData or its failure.
 */
package com.Tortera.malay;

/**
 * A live stream's status page as a source of track data, and the codes its failures carry.
 */
interface DataSource
{
	// The page could not be fetched: bad URL, no connection, time-out, HTTP error
	int ERROR_IO = -1;
	// The page is not a SHOUTCAST status line
	int ERROR_PARSE = -3;

	/**
	 * Told on the main thread. A failure calls onError(stream URL, code) and then onTrackData(null),
	 * so a listener that only notes the failed URL still ends the lookup.
	 */
	interface DataListener
	{
		void onTrackData(TrackData trackData);

		void onError(String url, int code);
	}
}
