/*
 * Reads the four tags once, in the constructor, from a retriever whose source the caller has
 * already set, and keeps them as plain strings.
 */
package com.Tortera.malay;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags; a missing tag is "".
 */
class TrackInfo
{
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		// extractMetadata returns null for a tag the file lacks.
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
