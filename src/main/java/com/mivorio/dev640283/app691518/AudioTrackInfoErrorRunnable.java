/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, without
 * opening the track-info dialog.
 */
package com.mivorio.dev640283.app691518;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio214468 audio;

    AudioTrackInfoErrorRunnable(Audio214468 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
