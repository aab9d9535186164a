/*
 * Posted when a track's tags cannot be read; it closes the loading dialog and shows a long toast
 * saying the info is unavailable.
 */
package com.Tortera.malay;

import android.widget.Toast;

final class Audio496240TrackInfoFailure implements Runnable {
    final Audio496240 audio;

    Audio496240TrackInfoFailure(Audio496240 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so the toast is not hidden behind it.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
