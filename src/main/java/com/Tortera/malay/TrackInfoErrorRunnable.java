package com.Tortera.malay;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio496243 outer;

    TrackInfoErrorRunnable(Audio496243 audio) {
        super();
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
