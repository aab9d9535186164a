/*
 * Passes a MediaPlayer's MediaMetadataRetriever on to TrackInfo's constructor and adds nothing of
 * its own.
 */
package com.Tortera.malay;

import android.media.MediaMetadataRetriever;

/**
 * The tags an AudioInfoTask read from a track.
 */
class AudioFileInfo extends TrackInfo
{
	AudioFileInfo(MediaMetadataRetriever retriever)
	{
		super(retriever);
	}
}
