package com.Tortera.malay;

/**
 * When track info arrives, removes dialog 3 and clears the task. It then copies the item's title
 * and description, plus artist, album and year from trackInfo, into the activity, resets the
 * scroll, clears the pending item and shows dialog 2.
 */
final class TrackInfoLoadedCallback implements InfoCallback
{

	final Audio496228 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio496228 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with those three fields blank.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} 
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearPendingTrackItem();
		activity.showDialog(2);
	}
	
}
