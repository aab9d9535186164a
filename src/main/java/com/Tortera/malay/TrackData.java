/*
 * parse cuts out the text between the body tags and splits it into at most seven parts, so every
 * comma after the sixth stays in the title.
 */
package com.Tortera.malay;

/**
 * Stream metadata read from a SHOUTCAST v1 status page, e.g.
 * {@code <html><body>3,1,5,32,4,64,Some Song, Live</body></html>}: current listeners, status,
 * peak, max, unique listeners, bitrate and the song title (which may hold commas).
 */
class TrackData extends StreamMetadata
{
	private TrackData(String[] fields)
	{
		super(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
				Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]),
				fields[6]);
	}

	// null when the page is not a status line
	static TrackData parse(String page)
	{
		int start = page.indexOf("<body>");
		// The search starts at <body>, so a closing tag before it is not taken as the end.
		int end = page.indexOf("</body>", start);
		if (start < 0 || end < 0)
			return null;
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
			return null;
		// A figure that is not a plain integer, such as " 3" with a space, throws
		// NumberFormatException and the page counts as unparsed.
		try
		{
			return new TrackData(fields);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
