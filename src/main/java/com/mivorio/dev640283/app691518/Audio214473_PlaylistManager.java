/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast intent. onHandleIntent dispatches on the action: LOAD
 * goes through loadPlaylist, EXPAND builds a new playlist from four string-array resources and may
 * chain into savePlaylist, and SAVE calls savePlaylist directly. Every step records a
 * PlaylistStatus both in the volatile field and in private shared preferences, so the static
 * helpers can report progress without a service instance. The loaded or expanded playlist lives in
 * a static field that EXPAND and SAVE read as their input. A CANCEL action is caught in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the active store or
 * expander; the worker checks these after its long-running steps.
 */
package com.mivorio.dev640283.app691518;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio214473_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. onHandleIntent replaces it after a
     * successful load or expansion, and EXPAND and SAVE take it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status that setStatus also writes to preferences. broadcastError reads
     * it for the STATUS extra, and onDestroy checks it so that a save in progress is left alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. LOAD and SAVE each replace it.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here and nothing clears it, so once CANCEL arrives it lasts for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value, not the field, so any component with a context can call it. It
     * returns UNKNOWN when the key is absent, and valueOf throws if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this reads preferences again on every call, so two checks in a row
     * can see different values.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public Audio214473_PlaylistManager() {
        // The superclass uses this name for its worker thread.
        super(Audio214473_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no broadcast is sent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are checked, so observers see it even when
                // the filename turns out to be missing.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME");
                // When the caller gives no age limit, a stored playlist older than one day counts
                // as stale.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel that arrives during the read
                    // throws away even a successfully loaded playlist. The expander test also
                    // catches an expander left over from an earlier EXPAND in this instance.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null result covers NOT_FOUND, STALE, ERROR_LOADING, or LOADING after a
                        // cancelled header read. The status that loadPlaylist stored goes out in
                        // the STATUS extra so receivers can tell these cases apart.
                        if (playlist == null) {
                            Intent respondIntent = new Intent();
                            respondIntent.setAction("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            respondIntent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.STATUS", status.name());
                            respondIntent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(respondIntent);
                        } else {
                            Intent respondIntent = new Intent();
                            respondIntent.setAction("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist. The status stays FRESH, as
                            // set in loadPlaylist.
                            currentPlaylist = playlist;
                            respondIntent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(respondIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a later change to the static field cannot alter the input
                // halfway through.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                String filename = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, playlistId);
                } else {
                    playlistId = playlist.id;
                    // Each id defaults to 0, which is never a valid resource id, so the caller
                    // must supply all four. A missing one makes getStringArray throw
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME");
                    // Only the empty string is excluded. A null filename with the flag set passes
                    // this test, and savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This early return skips all resource reading when CANCEL came before this
                    // intent was handled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while expand is running.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The source playlist's metadata is copied across, so the expanded
                                // playlist keeps the same description, artwork, author and
                                // options.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.options = playlist.options;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent respondIntent = new Intent();
                            respondIntent.setAction("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            respondIntent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(respondIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if ("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. If currentPlaylist is null or the filename is
                // null or empty, it reports ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier intent. The CANCEL intent itself
        // is still queued and later handled as a no-op.
        if (intent != null && "com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            if (expander != null) expander.cancel();
            // Asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store that is still pending or running is cancelled only when the status is not
        // SAVING, so a load is stopped but a save is allowed to finish.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Same file name and key that getStatus reads.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to its next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. In every other outcome it returns
     * null, and the status records why.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Captured before the read, so time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled header read returns null without setting a new status, leaving
                // LOADING in place; a failed read or body sets ERROR_LOADING below.
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long age = now - store.timestamp;
                    // With the one-day default of 86400000 ms, a file saved two days ago has an
                    // age of 172800000, so it is STALE and nothing is returned. A future timestamp
                    // gives a negative age and is also stale. A maxAgeMillis of zero or less turns
                    // the check off.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                // A separate test from the block above, so a failure found after the read still
                // replaces any earlier status with ERROR_LOADING.
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than a general error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true so that every path other than a completed save ends in ERROR_SAVING: a
        // null playlist, a null or empty filename, or an IOException.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy and CANCEL act on this store rather than one left
            // from an earlier load.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent respondIntent = new Intent();
                    respondIntent.setAction("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    respondIntent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(respondIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this. The filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent respondIntent = new Intent();
        respondIntent.setAction("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.broadcast.ERROR");
        respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
        respondIntent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            respondIntent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            respondIntent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(respondIntent);
    }
}
