/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the track
 * info fields untouched.
 */
package com.Tortera.malay;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio496243 activity;

    TrackInfoErrorRunnable(Audio496243 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
