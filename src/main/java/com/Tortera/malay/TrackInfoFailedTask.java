package com.Tortera.malay;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio496251 activity;

	TrackInfoFailedTask(Audio496251 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only the dialog is removed; clearTrackInfoTask is not called and the track info
		// fields are left as they were.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
