/*
 * Passes the listener straight to StreamInfoTask and adds no behaviour.
 */
package com.Tortera.malay;

/**
 * A StreamInfoTask for a stream-metadata listener.
 */
class FileInfoTask extends StreamInfoTask
{
	FileInfoTask(TrackInfoTask.Listener listener)
	{
		super(listener);
	}
}
