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
    public final void onError(String url, int errorType) {
        // Only these two failure codes keep the stream's uri as the last bad one; other codes are
        // ignored.
        if (errorType == StreamMetadataTask.ERROR_NOT_STATUS_LINE
                || errorType == StreamMetadataTask.ERROR_NOT_STATUS_PAGE) {
            this.audio.lastBadStatusUri = url;
        }
    }
}
