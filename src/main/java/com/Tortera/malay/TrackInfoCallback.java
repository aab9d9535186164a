/*
 * Has a single method, so callers may pass a lambda.
 */
package com.Tortera.malay;

/**
 * Told a track's tags on the main thread; null when they could not be read.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
