package com.mivorio.dev640283.app691518;

/**
 * Forwards a track lookup's result or failure to the Audio214468 screen for the item it was
 * created with.
 */
final class AudioResultListener implements StreamMetadataTask.ResultListener {
    final AudioItem item;
    final Audio214468 audio;

    AudioResultListener(Audio214468 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String msg, int what) {
        // Only failure codes -3 and -1 keep the message as the last bad HTML; other codes are
        // ignored.
        if (what == -3 || what == -1) {
            this.audio.lastBadHtml = msg;
        }
    }
}
