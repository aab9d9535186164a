/*
 * Narrows RemoteInfoTask to one callback through its TrackInfoTask.Listener constructor, so errors
 * go unreported and a failed lookup arrives at onMetadata as null.
 */
package com.Tortera.malay;

/**
 * A RemoteInfoTask whose listener is told the metadata, or null on failure.
 */
class ShoutcastInfoTask extends RemoteInfoTask
{
	interface Listener
	{
		void onMetadata(StreamMetadata metadata);
	}

	ShoutcastInfoTask(final Listener listener)
	{
		super(new TrackInfoTask.Listener()
		{
			@Override
			public void onTrackInfo(StreamMetadata metadata)
			{
				listener.onMetadata(metadata);
			}
		});
	}
}
