package com.Tortera.malay;

import android.widget.Toast;

/**
 * When run, removes dialog 3 from the activity and shows a long toast saying track info could not
 * be fetched.
 */
final class ShowTrackInfoErrorTask implements Runnable
{

	final Audio496228 activity;
	
	ShowTrackInfoErrorTask(Audio496228 source)
	{
		activity = source;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
