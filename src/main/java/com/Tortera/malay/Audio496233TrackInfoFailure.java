/*
 * Runnable that removes dialog 3 from the given Audio496233 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Tortera.malay;

import android.widget.Toast;

final class Audio496233TrackInfoFailure implements Runnable {

    private final Audio496233 audio;

    Audio496233TrackInfoFailure(Audio496233 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
