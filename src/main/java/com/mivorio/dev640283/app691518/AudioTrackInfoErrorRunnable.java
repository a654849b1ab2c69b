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
        // The literal 1 is the duration argument, equal to Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
