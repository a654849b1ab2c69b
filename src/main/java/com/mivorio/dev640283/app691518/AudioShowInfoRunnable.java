/*
 * Fills the Audio214468 track-info fields from the AudioItem alone, without any lookup result, so
 * artist, album, year and shoutcast are all empty strings. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev640283.app691518;

final class AudioShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio214468 audio;

    AudioShowInfoRunnable(Audio214468 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
