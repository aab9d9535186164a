/*
 * Runnable for the Audio496247 activity that ends a failed track-info lookup by removing progress
 * dialog 3 and showing a long unable_to_get_track_info toast.
 */
package com.Tortera.malay;

import android.widget.Toast;

final class Audio496247TrackInfoFailure implements Runnable {
    private final Audio496247 activity;

    Audio496247TrackInfoFailure(Audio496247 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
