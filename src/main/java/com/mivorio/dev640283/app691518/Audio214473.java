/*
 * Runs one audio screen around two services. On create it asks Audio214473_PlaylistManager to load
 * the saved playlist, and the manager answers by broadcast: PLAYLIST_NOT_LOADED makes the screen
 * ask it to expand the playlist from resource arrays, while LOADED or EXPANDED puts the manager's
 * current playlist into the list. While started, the screen holds its receiver and a binding to
 * AudioService, and a tapped row hands the playlist to the bound service and starts its play
 * action. Track info runs from the context menu through dialog 3, which starts a background
 * lookup, to dialog 2, which showTrackInfo fills and opens; onStop asks the manager to save the
 * playlist.
 */
package com.mivorio.dev640283.app691518;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen: its track list, loaded through Audio214473_PlaylistManager, plays a tapped
 * track through AudioService, and each track's context menu shows its track info.
 */
public class Audio214473 extends MivorioActivity
        implements
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
        {
    /**
     * Built while the activity is constructed on the main thread, so the runnables posted to it
     * run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Set only by the binding callback, so it stays null until the first connection and
     * onItemClick ignores taps until then.
     */
    private AudioService audioService;
    /**
     * Set on connection and cleared on disconnection or in onStop, which unbinds only while it is
     * set, since unbinding an unbound connection throws.
     */
    private boolean serviceBound = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * The texts dialog 2 shows; showTrackInfo or the track-info listeners fill them before it
     * opens, and a null or empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item chosen from the context menu, read by dialog 3 to pick its lookup; clearTrackInfo
     * sets it back to null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri whose status lookup is skipped: dialog 3 shows such a stream's own info at
     * once.
     */
    volatile String lastBadStatusUri;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel closes it.
     */
    boolean showingTrackInfo;

    /**
     * The binder AudioService.onBind returns carries the service itself, so the screen calls the
     * service's methods directly; the cast works only while both run in one process.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Shows the playlist the manager loaded or expanded. When no saved playlist could be loaded,
     * the manager expands it from the track arrays and saves it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist comes through the manager's static current playlist, not through
                // the broadcast; a null one leaves the list as it is.
                Playlist loadedPlaylist = Audio214473_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The first answer creates the adapter with this screen as click and menu
                    // listener; later answers swap the new playlist into the existing adapter.
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(new PlaylistAdapter(Audio214473.this, Audio214473.this, Audio214473.this,
                                playlist, R.layout.audio_list_row_audio214473));
                    } else {
                        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214473_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Loading starts once per screen instance; its answer arrives through the receiver onStart
        // registers.
        loadPlaylist();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop nulls the field after unregistering, so each start registers one receiver and a
        // repeated start without a stop does not add a second.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Each action is the manager's broadcast prefix plus one of the three names, the same
            // strings onReceive compares.
            for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
                filter.addAction("com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.broadcast." + broadcast);
            }
            // Lets broadcasts that carry the default category, as this app's services add to
            // theirs, pass the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }
        // BIND_AUTO_CREATE creates the service if it is not running; AudioService.onBind returns
        // its binder whatever the intent's action.
        Intent intent = new Intent("com.mivorio.dev640283.app691518.audio.action.START", null, this, AudioService.class);
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Saves only once a playlist has arrived, so a screen stopped before loading finished asks
        // for no save.
        if (playlist != null) {
            savePlaylist();
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
        }
        super.onStop();
    }

    private void loadPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.action.LOAD", null, this,
                Audio214473_PlaylistManager.class);
        // Load, expand and save all use this one file name, so they read and write the same saved
        // playlist.
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214473_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio214473_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio214473/playlist_691518_640283_214473";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.activityClassName = getClass().getName();
        // The skeleton playlist, with its id, expand mode and screen class, is handed to the
        // manager through its static current playlist before the request starts.
        Audio214473_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager is given the track arrays by resource id; it also saves the expanded
        // playlist under the file name below.
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214473_track_files);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214473_track_titles);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214473_track_descriptions);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214473_track_types);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214473_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev640283.app691518.Audio214473.PlaylistManager.action.SAVE", null, this,
                Audio214473_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214473_playlist.json");
        // The playlist reaches the manager through its static current playlist; the intent carries
        // only the file name.
        Audio214473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // A tap before the service connects, before a playlist arrives, or on a position the
        // playlist does not hold does nothing.
        if (playlist != null && playlist.isValidIndex(position) && audioService != null) {
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            // Zero makes the tapped track start from its beginning, since AudioService.onPrepared
            // seeks only to a nonzero resumePosition.
            audioService.resumePosition = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // AudioService makes this index current again before playing; it holds the same
            // playlist object handed over above, so both agree on the track.
            intent.putExtra("com.mivorio.dev640283.app691518.extra.TRACK_INDEX", position);
            startService(intent);
            // The row of the current track is shown in bold.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The group id holds the action (6: track info) and the item id the row position, as in the
     * sibling screens.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A position with no item gets no menu at all.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row position rides as the item id, so onContextItemSelected can find the item
            // again.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            // A position no longer in the playlist leaves the pending item null, and dialog 3 then
            // posts TrackInfoFailedRunnable instead of starting a lookup.
            pendingTrackInfoItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
            // Showing dialog 3 runs onPrepareDialog, which starts the lookup while the progress
            // dialog is up.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows a live stream's Shoutcast status, or only the item's own info when there is none.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Posting moves the update onto the handler's thread, so a lookup callback on another
        // thread may call this; removeDialog drops the progress dialog so the next lookup gets a
        // fresh one.
        handler.post(new Runnable() {
            public final void run() {
                removeDialog(3);
                clearTrackInfo();
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // The info is compared by identity with ShoutcastInfo.empty(), the value dialog 3
                // passes for a stream whose host gave no status.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String divider = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // Example: title Radio One with song Tune gives Radio One, a blank line,
                        // then Tune; an empty song title leaves the item title alone.
                        trackInfoTitle = item.title + divider + divider + info.getSongTitle();
                    }
                    // A nonzero streamStatus reads as online; the further lines give listener
                    // counts and the bitrate, one per line.
                    trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + divider + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + divider + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + divider + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + divider + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Streams get no tags here, and these empty strings make showSection hide their
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                showingTrackInfo = true;
                // Dialog 2's onPrepareDialog copies the fields into its view each time it is
                // shown.
                showDialog(2);
            }
        });
    }

    /**
     * Called by the track-info listeners before they fill the fields: the lookup is done.
     */
    void clearTrackInfo() {
        // With the task gone, a later cancel of dialog 3 finds nothing to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept for onPrepareDialog, which fills it each time; the dialog is
                // built once and reused until it is removed, so the same view stays in use.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // The OK button and a cancel both end the showing state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling interrupts a running lookup and forgets it; removing the dialog makes
                // the next lookup build a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            clearTrackInfo();
                        }
                        removeDialog(3);
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows the track info fields, each section only when it has text. Dialog 3 starts the
     * lookup that fits the item: the stream's Shoutcast status (unless its host gave no status
     * before), an asset's tags, or a remote file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        } else if (id == 3) {
            AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                handler.post(new TrackInfoFailedRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose host gave no status before skips the network and shows only its
                // own info.
                if (item.uri.equals(lastBadStatusUri)) {
                    showTrackInfo(item, ShoutcastInfo.empty());
                } else {
                    // The task is stored before it starts, so a cancel during the lookup can reach
                    // it.
                    StreamMetadataTask task = new StreamMetadataTask(new TrackResultListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                // opens a.mp3 as it is.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                try {
                    // When openFd throws, as for a missing asset, ShowBlankTrackInfoRunnable is
                    // posted instead of starting a lookup.
                    AssetFileDescriptor descriptor = getAssets().openFd(path);
                    LocalTrackInfoTask task = new LocalTrackInfoTask(new TrackInfoListener(this, item));
                    trackInfoTask = task;
                    task.execute(descriptor);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(new ShowBlankTrackInfoRunnable(this, item));
                }
            } else {
                // All other items are remote files, whose tags are read from their uri in the
                // background.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the heading, the line view and the text; the text is set
        // either way.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
