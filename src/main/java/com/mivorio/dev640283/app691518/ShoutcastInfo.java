package com.mivorio.dev640283.app691518;

/**
 * The status line of a Shoutcast server (its 7.html page): listener counts, stream status,
 * bitrate and the song now playing.
 */
public class ShoutcastInfo {
    /**
     * Its title is "" and all counts are 0. An offline server parses to zeros too, so identity,
     * not field values, tells this instance apart.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /**
     * The counts are filled in after construction and stay 0 until set.
     */
    public int currentListeners;
    /** 0 when the server has no source (offline); any other value means online. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one shared instance that stands for "no info"; callers compare with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
