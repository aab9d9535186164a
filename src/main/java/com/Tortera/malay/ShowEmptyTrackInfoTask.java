package com.Tortera.malay;

/**
 * When run, fills the activity's track info from the item alone: title and description come from
 * the item, and artist, album, year and shoutcast are blank. It then removes dialog 3, clears the
 * pending task and item, and shows dialog 2.
 */
final class ShowEmptyTrackInfoTask implements Runnable
{

	final Audio496228 activity;
	final AudioItem item;
	
	ShowEmptyTrackInfoTask(Audio496228 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
    	activity.clearPendingTrackItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
	
}
