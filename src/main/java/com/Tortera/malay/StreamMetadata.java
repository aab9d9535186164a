/*
 * Immutable once built; the second constructor wraps a file's tags so that a file and a live
 * stream can be shown through the same type.
 */
package com.Tortera.malay;

/**
 * What a live stream's server says about it: the seven fields of the SHOUTCAST status line, in its
 * order. empty() is the one instance that stands for "nothing to show"; callers compare with it by
 * identity.
 */
class StreamMetadata
{
	/**
	 * All zero with an empty title; because callers compare by identity, another object holding
	 * the same values does not count as empty.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	// 0 = the stream is offline
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String title;

	StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String title)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	// A file's tags as stream metadata: its title as the song title, no listener figures.
	StreamMetadata(AudioFileInfo fileInfo)
	{
		this(0, 0, 0, 0, 0, 0, fileInfo.title);
	}

	static StreamMetadata empty()
	{
		return EMPTY;
	}

	// The song playing now; never null.
	String getTitle()
	{
		return title;
	}
}
