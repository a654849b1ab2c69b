package com.mivorio.dev640283.app691518;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A screen's track list: its items, the current index, and how next and previous move through
 * them under the play and repeat modes. A PlaylistExpander builds it from the screen's four track
 * arrays; a PlaylistStore saves it to and loads it from the app's files.
 */
public class Playlist {

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Its only value; next() ignores the reason.
     */
    public enum AdvanceReason { MANUAL }

    /** The metadata fields; a playlist expanded from a podcast feed takes the feed's. */
    public String id, title, description, artwork, author, layout, artist, album, genre, copyright, options;
    /** The assets folder of the playlist's asset items: the part of the id before its last '/'. */
    public String folder;
    public PlayMode playMode;
    public RepeatMode repeatMode;
    /**
     * AudioService.setState keeps this in step with the player.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 until a step or setCurrentIndex picks an item.
     */
    private int currentIndex = -1;
    /** Item indices in the order SHUFFLE plays them; null until shuffle() first runs. */
    private List<Integer> order;

    private Playlist() {
    }

    /** True when the track arrays hold a podcast feed, which only the playlist manager expands. */
    public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
        // Each types[i] must name a MediaType, and types must be at least as long as files.
        String[] types = c.getResources().getStringArray(typesArrayRes);
        String[] files = c.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            if (typeOf(types[i]) == AudioItem.MediaType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.MediaType typeOf(String trackType) {
        // " podcast " becomes PODCAST. Locale.US makes the case change the same in every device
        // locale; an unknown name throws IllegalArgumentException.
        return AudioItem.MediaType.valueOf(trackType.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    /** The item at index i, or null for an invalid index. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        // i must be valid: getItem gives null otherwise, and this throws.
        return getItem(i).uri;
    }

    /** The current index, or -1 when no item is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Not range-checked: an index out of range leaves getCurrentItem() null.
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Null uris match each other.
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist is one with the same id, whatever its items. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists that both have a null id count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when both hold the same tracks at the same indices. */
    public boolean contentEquals(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Only uris are compared; titles and the other fields may differ.
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** True when both hold the same tracks and shuffle plays them in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Both unshuffled (null order) counts as the same order; one shuffled and one not does
        // not.
        return contentEquals(other) && Objects.equals(order, other.order);
    }

    /** Draws a new play order for SHUFFLE; the items keep their indices. */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Each index appears once, in random order.
        Collections.shuffle(order);
    }

    /**
     * Makes the next item in play order current. ONE_TRACK repeats a track only when it ends by
     * itself, so a MANUAL step moves on as under OFF.
     */
    public void next(AdvanceReason reason) {
        step(1);
    }

    public void previous() {
        step(-1);
    }

    /**
     * Moves the current index one step through the play order. Past either end it wraps round
     * under ALL_TRACKS and otherwise stays on the end item. With no current item the first step
     * goes to the first item in play order (backwards under ALL_TRACKS, the last).
     */
    private void step(int step) {
        int count = items.size();
        if (count == 0) {
            // Empty: the index stays as it was, -1 for a new playlist.
            return;
        }
        boolean wrap = repeatMode == RepeatMode.ALL_TRACKS;
        // The shuffle order is drawn on the first step under SHUFFLE.
        if (playMode == PlayMode.SHUFFLE && order == null) {
            shuffle();
        }
        List<Integer> sequence = playMode == PlayMode.SHUFFLE ? order : null;
        // SHUFFLE with order [2, 0, 3, 1] and current index 0: position 1 + 1 = 2, so index 3
        // becomes current. With no current item indexOf gives -1, and the first step lands on
        // order[0], index 2. Sequential with 5 items at index 4: position 5, so 0 under
        // ALL_TRACKS, else 4 again.
        int position = (sequence != null ? sequence.indexOf(currentIndex) : currentIndex) + step;
        if (position < 0) {
            position = wrap ? count - 1 : 0;
        } else if (position >= count) {
            position = wrap ? 0 : count - 1;
        }
        currentIndex = sequence != null ? sequence.get(position) : position;
    }

    /**
     * Builds a playlist from a screen's four track arrays, which give each entry's file, title,
     * description and type. The screen builds one at once with fromResources() when its arrays
     * hold no podcast; the playlist manager expands the arrays, fetching each podcast feed over
     * HTTP, on its worker thread.
     */
    public static class PlaylistExpander {
        public String id, activityClassName;
        public ExpandMode expandMode;
        public PlayMode playMode;
        public RepeatMode repeatMode;
        public String description, artwork, author, layout, artist, album, genre, copyright, options;

        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() may come from another thread while expand() runs on the
         * worker.
         */
        private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;

        /**
         * Sets nothing: id and title stay null, so build() gives no folder and a feed may supply
         * the title.
         */
        public PlaylistExpander(Context c) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = c.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds an item for each entry, in order; a podcast entry adds the feed's episodes in its
         * place. A feed that cannot be read (say, offline) adds nothing, and the other entries stay.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistStore.StoreState.RUNNING);
            // Checked between entries only: a feed being read is finished first.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.MediaType type = typeOf(types[i]);
                if (type == AudioItem.MediaType.PODCAST) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } else {
                    // titles and descriptions must be at least as long as files.
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            // Ignored after cancel(), so CANCELLED stays.
            setState(PlaylistStore.StoreState.DONE);
            return this;
        }

        /**
         * Reads an RSS 2.0 feed: each item's enclosure becomes a remote track with the item's
         * title and description, and the channel's title, description, copyright, author and
         * image fill the metadata not already set.
         */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 30 s to connect, 60 s for each read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            InputStream in = connection.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the parser to find it from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Null for text events, so those match no branch.
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item with no enclosure is dropped.
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    } else if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        episode = new AudioItem(null, null, null, AudioItem.MediaType.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("title".equals(name)) {
                            episode.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.START_TAG) {
                        // The first channel title wins, and a title given to the constructor is
                        // never replaced.
                        if ("title".equals(name) && title == null) {
                            title = parser.nextText();
                        } else if ("description".equals(name) && description == null) {
                            description = parser.nextText();
                        } else if ("copyright".equals(name) && copyright == null) {
                            copyright = parser.nextText();
                        } else if ("author".equals(name) && author == null) {
                            author = parser.nextText();
                        } else if ("image".equals(name) && artwork == null) {
                            // itunes:image gives its href; RSS's image element gives a url element
                            artwork = parser.getAttributeValue(null, "href");
                        } else if ("url".equals(name) && artwork == null) {
                            // An RSS image has no href, so artwork stays null until its url child,
                            // or any later url outside an item, fills it.
                            artwork = parser.nextText();
                        }
                    }
                }
            } finally {
                in.close();
            }
        }

        /** The playlist, or null when the expansion was cancelled. */
        public Playlist build() {
            // A build while the expansion is still running gives the items added so far.
            if (state == PlaylistStore.StoreState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.layout = layout;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.copyright = copyright;
            playlist.options = options;
            // Id "music/jazz/list" gives folder "music/jazz"; "list" or "/list" give no folder.
            int slash = id != null ? id.lastIndexOf('/') : -1;
            playlist.folder = slash > 0 ? id.substring(0, slash) : null;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            // The list is copied; the AudioItem objects are shared.
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Cancels the expansion from any thread: no further entry is expanded, and build() gives
         * null once a feed being read is done.
         */
        public void cancel() {
            // Final: setState never leaves CANCELLED.
            state = PlaylistStore.StoreState.CANCELLED;
        }

        private void setState(PlaylistStore.StoreState newState) {
            if (state != PlaylistStore.StoreState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == PlaylistStore.StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.StoreState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a file in the app's files. The file's first line is
     * a header holding the save time; its second line is the playlist as JSON.
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread reads the latest state.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** The save time in ms. */
        public long timestamp;

        private Playlist playlist;
        private String body;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist p) {
            playlist = p;
        }

        /**
         * Reads the header, which sets timestamp, and keeps the body for getPlaylist(). A file
         * with no header or body fails the load.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context c, String filename) throws IOException {
            // A missing file throws here, before the state changes, so it stays PENDING.
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.openFileInput(filename), "UTF-8"));
            setState(StoreState.RUNNING);
            try {
                String header = reader.readLine();
                // Lines after the second are ignored.
                body = reader.readLine();
                if (header != null && body != null) {
                    // For a header {"timestamp":12345} timestamp becomes 12345; a header without
                    // it throws JSONException and fails the load.
                    timestamp = new JSONObject(header).getLong("timestamp");
                    setState(StoreState.DONE);
                } else {
                    setState(StoreState.FAILED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setState(StoreState.FAILED);
            } finally {
                reader.close();
            }
        }

        /** The loaded playlist, parsed from the body on the first call; null when it is not valid. */
        public Playlist getPlaylist(Context c) {
            // Parsed once; a playlist handed to the constructor is returned as is. A body that
            // fails to parse is kept, so a later call parses it again.
            if (playlist == null && body != null) {
                try {
                    playlist = fromJson(new JSONObject(body));
                } catch (JSONException e) {
                    e.printStackTrace();
                    setState(StoreState.FAILED);
                }
            }
            return playlist;
        }

        public void save(Context c, String filename) throws IOException {
            setState(StoreState.RUNNING);
            // Set before writing, so it changes even if the write fails.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                // org.json writes each object on one line, escaping newlines inside strings, so
                // the file keeps its two lines.
                text = new JSONObject().put("timestamp", timestamp) + "\n" + toJson(playlist) + "\n";
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            Writer writer = new OutputStreamWriter(c.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            setState(StoreState.DONE);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // A null value removes the key, so null fields are left out and read back as null.
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("type", item.type.name()));
            }
            // Current index, play mode and repeat mode are not saved. A loaded playlist has index
            // -1 and null modes, so it steps sequentially without wrapping.
            return new JSONObject().put("id", p.id).put("title", p.title).put("description", p.description)
                    .put("artwork", p.artwork).put("author", p.author).put("layout", p.layout)
                    .put("artist", p.artist).put("album", p.album).put("genre", p.genre)
                    .put("copyright", p.copyright).put("options", p.options).put("folder", p.folder)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.artwork = json.optString("artwork", null);
            p.author = json.optString("author", null);
            p.layout = json.optString("layout", null);
            p.artist = json.optString("artist", null);
            p.album = json.optString("album", null);
            p.genre = json.optString("genre", null);
            p.copyright = json.optString("copyright", null);
            p.options = json.optString("options", null);
            p.folder = json.optString("folder", null);
            // A body with no items array throws, and getPlaylist() then gives null.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("title", null), item.optString("description", null),
                        item.optString("uri", null), AudioItem.MediaType.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                p.items.add(audioItem);
            }
            return p;
        }

        private void setState(StoreState newState) {
            // CANCELLED is never left.
            if (state != StoreState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }
    }
}
