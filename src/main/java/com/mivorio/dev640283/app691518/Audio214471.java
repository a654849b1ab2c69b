/*
 * Runs a playlist screen with transport controls for an audio player that lives in a bound
 * service. On creation the list is either built straight from resource arrays or requested from a
 * playlist manager service. That service's LOADED, NOT_LOADED and EXPANDED broadcasts hand the
 * list back through a static holder, and the list is then synced into the playback service and
 * shown in a RecyclerView. Buttons, list taps and menu entries become intents or direct calls on
 * the playback and cache services. Service broadcasts update the seek bar, title and buttons only
 * while the service plays this screen's list. onStart binds both services and registers the
 * receivers, onStop undoes that and saves an expandable list, and shuffle and repeat modes live in
 * shared preferences that the getters read back.
 */
package com.mivorio.dev640283.app691518;

import android.Manifest;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio214471 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
        {
    /**
     * Holds -1 until onCreate looks up the app name resource through AppInfo. The share actions
     * put that name into their fallback text when no track text can be built.
     */
    int appNameId = -1;
    /**
     * Together with pendingItemId, remembers a ringtone-type request while permission dialogs or
     * the settings screen are open. Type 1 is ringtone, 2 is notification sound and 3 is alarm
     * sound, the same numbers used as context-menu group ids and permission request codes. A -1 in
     * either field means nothing is pending, and every outcome resets both.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * A single Toast is kept and reused, so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced in applyThemeColors. The active colour tints the play, pause and skip buttons, the
     * time labels and any indicator whose mode is on; the inactive colour tints indicators that
     * are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and either a disconnect or onStop. bindRequested covers
     * the gap after bindService is called, so onStart and playTrackAt do not bind twice. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate context-menu entries and their handlers. With the starting values shown,
     * the ringtone, notification and alarm entries are not offered while share is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase of the paused-time blink: when true the next tick shows the current time, otherwise it
     * hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that builds the activity, so runnables posted from
     * track-info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation sampled in onCreate.
     */
    private int lastRotation = -1;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable queries it.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Mirrors the text last put into the track title, even when the view was missing, and is saved
     * across recreation. The service receiver compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Reference taken from the playback service's binder. It is null before the first connection
     * and after onDestroy, and most actions do nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart, so it is already true while the
     * connection is still pending.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Kept so onStop can cancel a sync that is still walking the playlist.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, created in onCreateDialog and searched in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * These fields hold what the track-info dialog displays. showTrackInfo or the result listeners
     * fill them, onSaveInstanceState saves them, and onPrepareDialog hides the section of any that
     * are empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu choice until a
     * result, cancel or error clears it, and it is saved as a parcelable so recreation knows a
     * fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be written off the UI thread. A live-stream uri equal to it is not
     * queried again and gets an empty info result instead.
     */
    volatile String lastBadStatusUri;
    /**
     * True when the list comes from the playlist manager, loaded from JSON or expanded, rather
     * than built directly. It decides whether onStop saves and whether onRestart reloads, and it
     * is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next playlist refresh or service connection starts playback at track 0 and
     * clears the flag; onCreate sets it false.
     */
    private boolean awaitingPlaylistExpand;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or after the item was removed. The
     * refresh spinner is shown as its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu was built, so onCreateOptionsMenu can start
     * the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it true for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen. Its OK button or a cancel clears
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be swapped for the service's own instance when both
     * describe the same list, so index and state changes are then shared.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    /**
     * Views cached on first lookup. onStop drops seekBar and trackTitleView so they are looked up
     * again, and a null trackTitleView also makes updateSeekBar reload the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Playback binding: stores the service, refreshes the seek bar, then reconciles the service's
     * list with this screen's list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // AudioService; the cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs only after audioService is set, because updateSeekBar reads it.
            updateSeekBar();
            // A service found already paused gets the blinking time straight away, as a Paused
            // broadcast would.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three outcomes. If the service holds a non-empty list equal to ours, its instance
            // replaces ours and the adapter shows it, so both share index and state. If the
            // service has no list or an empty one, ours is handed over without starting playback.
            // A different non-empty list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                // A pending autostart has to wait for the service, because playTrackAt needs
                // audioService.
                if (awaitingPlaylistExpand) {
                    playTrackAt(0);
                    awaitingPlaylistExpand = false;
                }
            }
            // Indicators are redrawn from the modes stored in preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    /**
     * Cache binding: stores the service, queues the cache file by name and starts a sync of cache
     * entries against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Queued on every connection, before the sync task reads any entries.
            audioCacheService.queueCacheFile("Audio214471_cache.dat");
            // The cache entries are synced with the playlist once both are there.
            if (playlist != null) {
                // A fresh task is made for each connection. activity must be set before execute,
                // because doInBackground reads it on a worker thread.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio214471.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the flag and listener, so onStop skips unbindService for this connection.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing once the time view is gone. Each tick flips blinkOn, so visible and
            // invisible alternate.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run copies the position to the seek bar
     * and label, then reposts itself. When the service is not playing the loop ends, and
     * updateSeekBar, directly or through a Playing broadcast, starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 in the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when the permission is
     * already granted, applies the ringtone type at once. The request code sent to the system is
     * the type, which is how onRequestPermissionsResult knows which RingtoneManager type to set
     * for pendingItemId.
     */
    private void requestStoragePermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog sends the same request on OK. Cancel, the default branch
                // and a dismissal all drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio214471.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission already granted, carry on.
            switch (type) {
                // Types map as 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any
                // other value only clears the pending request below.
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillisecs limits
     * how old the saved file may be. The caller uses DAY_IN_MILLIS, which is 24 hours, or 0 when
     * track info is being shown or fetched. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.action.LOAD", null, this,
                Audio214471_PlaylistManager.class);
        // expandPlaylist and savePlaylist use the same file name, so load, expand and save all act
        // on one saved list.
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214471_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called by the track-info paths with the item and, for streams, its metadata. The work is
     * posted to handler so the dialogs are touched on the UI thread. The posted runnable closes
     * the progress dialog, fills the dialog fields and shows dialog 2, whose contents
     * onPrepareDialog then applies.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Cleared before posting, so cancelling the progress dialog afterwards finds no task and
        // does nothing more.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // Both null and the instance returned by ShoutcastInfo.empty(), compared by
                    // reference, mean no metadata. The title is then the item title alone, and the
                    // stream section stays empty so onPrepareDialog hides it.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: an item titled "Radio One" with the song "Song A" gives "Radio
                        // One", a blank line, then "Song A". An empty song title leaves just
                        // "Radio One".
                        String divider = System.getProperty("line.separator");
                        String nowPlaying = info.getSongTitle();
                        if (nowPlaying.length() > 0) {
                            trackInfoTitle = item.title + divider + divider + nowPlaying;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        // Any non-zero streamStatus is shown as online.
                        if (info.streamStatus != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // Five lines: status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each from a formatted string resource.
                        trackInfoShoutcast = status + divider +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + divider +
                            getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + divider +
                            getString(R.string.metadata_max_listeners, info.maxListeners)
                                + divider +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked, so those sections are hidden; the
                    // description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Called by the track-info listeners before they fill the fields. The task and pending item
     * are done, and the next dialog opens at the top.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE only recolours the button with the active colour and keeps the current drawable. Any
     * other mode restores the shuffle icon and dims it. A missing button is skipped.
     */
    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, then updates the
     * indicator, persists the mode and shows msg. getShuffleMode reads the stored value, so it
     * wins when a list is later loaded.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String msg) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.playMode = mode;
            // The service list is reshuffled only when there is no activity list or hasSameOrder
            // reports a different order. A service list already in the same order as the freshly
            // shuffled activity list is not shuffled again.
            if (mode == Playlist.PlayMode.SHUFFLE &&
                    (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit blocks until the value is written. getShuffleMode reads the same preferences file
        // and key.
        SharedPreferences playerSettings = getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity",
                Context.MODE_PRIVATE);
        if (playerSettings != null) {
            SharedPreferences.Editor editor = playerSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator button shows a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in the active versus dimmed colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the activity list, the indicator and the
     * REPEAT_MODE preference are all updated, each part skipped when absent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences playerSettings = getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity",
                Context.MODE_PRIVATE);
        if (playerSettings != null) {
            SharedPreferences.Editor editor = playerSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers Back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when changeVisibility is true and the service is playing this
     * screen's list; otherwise play shows. Example: a Stopped broadcast passes false, so play
     * appears whatever the service is doing. Both views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean changeVisibility) {
        boolean isPlaying = changeVisibility && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when a uri is present and it is not the last one recorded in lastBadStatusUri. A null
     * uri always gives false.
     */
    private boolean isNewStatusUri(String uri) {
        return uri != null && !uri.equals(lastBadStatusUri);
    }

    /**
     * Records the request and, on OK, opens the system screen where the user can grant
     * write-settings access. Request code 50 ties the result to onActivityResult, which goes on to
     * the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri names this app, so the screen opens on its own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev640283.app691518"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Picks the foreground colours for the controls. A paletteColor of -1 means no swatch colour,
     * so the toolbar theme's foreground is used. The inactive colour is the active one dimmed
     * through the toolbar theme, or equal to it when no toolbar theme attribute resolves, and both
     * are then applied to each control present in the layout.
     */
    private void applyThemeColors(int paletteColor) {
        if (paletteColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With neither a palette colour nor a toolbar theme, activeColor keeps whatever value
            // it had.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            activeColor = paletteColor;
        }
        // Default for the case where no toolbar theme resolves below.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, toolbarTheme),
                    activeColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator recolour
        // them from the saved modes.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order, and each failure shows its own long toast: external storage must be
     * mounted, a playlist must exist, the position must be a valid index holding an item, the item
     * must not be a live stream, and a plain ringtone needs a device with a phone. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type. Its outcome
     * arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for anything but the ringtone, notification
                        // and alarm types, so only those three may reach this method.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640283.app691518.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640283.app691518.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev640283.app691518.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and skips silently when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the activity list's current index, then asks the service to play that position through
     * a start intent. Nothing starts when the adapter has no item at that position or the service
     * is not connected, though the index change still stands.
     */
    private void playTrackAt(int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // The whole list is handed over and setPlayWhenReady(false) is set before the play
            // intent, which carries the index to start at.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640283.app691518.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached view makes the next updateSeekBar reload the title from the
            // service's now-playing text.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // calls updateSeekBar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view check, so the text survives into saved state even
     * without a view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the list again from the track resource arrays. A
     * descriptor with the list id, the saved modes and this activity's class name is first stored
     * as the manager's current playlist. The EXPAND intent then names the four resource arrays and
     * the JSON file and asks for a save after expanding. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio214471_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the list built directly in onCreate.
        builder.id = "Audio214471/playlist_691518_640283_214471";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The descriptor travels through the static holder, not through the intent.
        Audio214471_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214471_track_files);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214471_track_titles);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214471_track_descriptions);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214471_track_types);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214471_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter, and later calls swap the
     * list into the existing one. The list then scrolls to the position savePlaylistState stored,
     * or 0 if there is none.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio214471));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pageSettings = getPreferences(Context.MODE_PRIVATE);
            if (pageSettings != null) {
                int listIndex = pageSettings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending autostart plays track 0 when the service is stopped, or when it is paused
            // on a different list. && binds tighter than ||, so a stopped service triggers the
            // start even when it holds this same list. The flag is cleared either way.
            if (awaitingPlaylistExpand && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                awaitingPlaylistExpand = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // If the service holds another list with content equal to this activity's list,
                // the current index is left alone and only the player state is copied.
                if (currentPlaylist.isSamePlaylist(newPlaylist)) {
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the service's current item is searched in the new list,
                    // first as an item and then by uri. Example: the service plays item X but its
                    // index reads -1, and X sits at 2 in the new list, so index 2 is set. Not
                    // found, or no current item, leaves the new list's index unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            (!AudioItem.areSame(currentPlaylist.getItem(index),
                                    audioService.getCurrentItem()))) {
                        // Find the service's current item in the new playlist.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else if (!currentPlaylist.contentEquals(playlist)) {
                    // A different list is handed over only when the service's list has the same
                    // content as this activity's list. Otherwise the service keeps its own list.
                    return;
                }
                // The service's player state is copied onto the list it is about to receive.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no list, the block above is skipped and the list is handed over
            // as is. resumePosition is reset either way.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Routes control clicks. Play hands the whole list to the service with the current index, 0
     * when there is no list, and player type 0; pause and stop only send the service's actions.
     * The skip buttons move the service when it plays this list; otherwise only the list's own
     * current index moves and the rows redraw, without starting playback. Shuffle toggles between
     * two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev640283.app691518.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640283.app691518.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a service, so audioService is
                // non-null inside this branch.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share line for an item: its title, then artist, album and year in parentheses
     * joined by commas, then the uri if it is a web uri. Example: title "Song", artist "Band", no
     * album, year "1999" and a web uri give "Song (Band, 1999)", a space, then the uri. Without a
     * title only the uri is used, or "" when that is empty, and a null item also gives "". The
     * result is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String episodeTitle;
        String channelEpisodeTitle = "";
        if (item != null) {
            episodeTitle = item.title;
            if (episodeTitle != null && episodeTitle.length() > 0) {
                channelEpisodeTitle = episodeTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of the three parts is present, and the
                // first present part carries no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    channelEpisodeTitle = episodeTitle + " (";
                    if (hasArtist) {
                        channelEpisodeTitle += artist;
                        if (hasAlbum) {
                            channelEpisodeTitle += ", " + album;
                        }
                        if (hasYear) {
                            channelEpisodeTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            channelEpisodeTitle += album;
                            if (hasYear) {
                                channelEpisodeTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            channelEpisodeTitle += year;
                        }
                    }
                    channelEpisodeTitle += ")";
                }
                if (item.hasWebUri()) {
                    if (channelEpisodeTitle.length() > 0) {
                        channelEpisodeTitle += " ";
                    }
                    channelEpisodeTitle += item.uri;
                }
            } else {
                channelEpisodeTitle = item.uri;
                if (channelEpisodeTitle == null || channelEpisodeTitle.length() <= 0) {
                    channelEpisodeTitle = "";
                }
            }
        }
        return getString(R.string.listening_to, channelEpisodeTitle);
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access was
     * granted and a request is still pending, the storage step follows; otherwise the pending
     * request is dropped. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for both ringtone service results; neither one changes anything on
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app691518.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing.
            } else if ("com.mivorio.dev640283.app691518.SetRingtoneService.ERROR".equals(action)) {
                // Nothing.
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, impose the preference modes on it, sync it into the service and redraw. LOADED
     * also saves the list back and restores the paused blink, while EXPANDED stops the spinner.
     * NOT_LOADED starts an expansion instead, and ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            if ("com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old one: true when the service has no list or its list matches what this
                // screen showed.
                boolean playlistReady = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                // A null current playlist leaves everything as it was.
                loadedPlaylist = Audio214471_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The preference modes override whatever modes the stored list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Hands the loaded list back to the manager to save under the same file name.
                    savePlaylist();
                    // A ready service is then handed the new instance, even when
                    // syncServicePlaylist returned early.
                    if (playlistReady) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list came back, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistReady = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio214471_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistReady) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stopped even when no list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing.
            } else if ("com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a worker thread. Each entry
     * marked as a permanent file is unmarked when storage is missing or the file is gone. With the
     * playback service connected, it also starts queued auto-downloads, clears stale playing or
     * streaming marks and marks the track the service is on. The Boolean result says whether any
     * entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio214471 activity = null;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean ourPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // An item from AudioItem.empty() stands in when the service plays another
                    // list; isCurrentTrack is only acted on together with ourPlaylist.
                    AudioItem currentPlayingItem =
                        ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz; ++i) {
                        // Checked for each item, so a cancel from onStop ends the walk early. The
                        // partial result is then dropped, because AsyncTask calls onCancelled
                        // instead of onPostExecute for a cancelled task.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentPlayingItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: an entry marked cached whose local file was deleted, or
                                // any cached entry while storage is unavailable, becomes uncached
                                // and result turns true.
                                if (cacheItem.cached) {
                                    // Permanent file.
                                    if (!storageAvailable || !(activity.audioCacheService != null && uri != null &&
                                            uri.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(uri)).exists())) {
                                        activity.audioCacheService.setCached(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.Status state = cacheItem.status;
                                // Starting a download does not set result.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false,
                                                false);
                                    }
                                } else if (state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one in this list is reset to STOPPED.
                                    if (!ourPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is otherwise.
                            if (ourPlaylist && isCurrentTrack) {
                                // Playing or paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the file check runs.
                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Permanent file.
                                    if (!storageAvailable || !(activity.audioCacheService != null && uri != null &&
                                            uri.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(uri)).exists())) {
                                        activity.audioCacheService.setCached(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Redraws only when the task was not cancelled and at least one entry changed.
            Boolean result = (Boolean)o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each broadcast is ignored unless the service is playing this screen's list, which also means
     * audioService is set inside. STATE_CHANGED drives the seek bar, the play and pause buttons,
     * the blinking time and the title, then redraws all rows. The other actions update the
     * position or the title, or show an error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev640283.app691518.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.STATE");
                    // The STATE extra must be the name of an AudioService.State constant.
                    switch (AudioService.State.valueOf(state)) {
                        case Playing:
                            // updateSeekBar also restarts the once-a-second position loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                // The blink may have left the time hidden, so it is forced
                                // visible.
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A real title is blanked on stop, while the no_track text stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                // The title is taken from the service here, while the position
                                // resets to 0:00.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so each row's state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640283.app691518.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra gives 0, which resets both the bar and the label.
                        int progress = intent.getIntExtra("com.mivorio.dev640283.app691518.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev640283.app691518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. With the service stopped, a
                    // non-empty update is replaced by "" whenever the title shows something other
                    // than no_track, matching the blanking done on Stopped.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev640283.app691518.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing.
                } else if ("com.mivorio.dev640283.app691518.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the superclass.
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    private boolean canWriteSettings() {
        // Before Android M the write-settings access is taken as granted; from M on,
        // Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE, as on Wi-Fi-only
        // devices, means no phone, which blocks setting a ringtone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, the spinner layout replaces its icon at once; otherwise
     * startProgressWhenReady defers the spinner to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Clearing the flag also cancels a deferred start.
        startProgressWhenReady = false;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }
    
    /**
     * Looks the seek bar up again on each call, since onStop drops it. The bar is enabled only
     * while the service plays this screen's list; with a track loaded, the maximum becomes the
     * duration, the labels show position and duration, and the position loop starts if the service
     * is playing. The seek listener is replaced on each call, and the play and pause buttons
     * follow the service.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The maximum is set before the progress because SeekBar clamps progress to
                    // the current maximum.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // The title is reloaded from the service only when the title view was
                        // dropped, after onStop or playTrackAt.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this list is the one
                        // playing; the label follows the drag either way.
                        if (fromUser && audioService != null)  {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.action.SAVE", null, this,
                Audio214471_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214471_playlist.json");
        // The list itself passes through setCurrentPlaylist before the SAVE intent goes out, and
        // the intent carries only the file name.
        Audio214471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Each entry uses the action as its group id and the list position as its item id, which
     * onContextItemSelected decodes, so the numbers must match there. Nothing is added for an
     * invalid position, and track info is offered only for a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        final int ringtone = 1;
        final int notification = 2;
        final int alarm = 3;
        final int share = 4;
        final int trackInfo = 6;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(trackInfo, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone on the device, the same condition setRingtone enforces.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(ringtone, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(notification, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(alarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(share, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the list position. Ringtone-type
     * actions go through the write-settings check and then the storage permission. Share builds a
     * text intent, and track info shows the progress dialog, whose preparation starts the fetch.
     * The remaining groups play, pause, stop or restart a track, or manage its cached copy;
     * unknown groups and a -1 id go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int ringtone = 1;
        final int notification = 2;
        final int alarm = 3;
        final int share = 4;
        final int trackInfo = 6;
        final int playThisTrackAfterCaching = 11;
        final int cacheThisTrack = 12;
        final int cancelCaching = 13;
        final int playTrack = 14;
        final int playFromCache = 15;
        final int pauseTrack = 16;
        final int stopTrack = 17;
        final int restartFromBeginning = 18;
        final int deleteFromCache = 19;
        boolean result = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case ringtone:
                    if (ringtoneEnabled) {
                        // Write-settings access is settled first, and its result path continues
                        // into the storage request.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case notification:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case alarm:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case share:
                    if (shareEnabled) {
                        Intent postIntent = null;
                        if (playlist != null) {
                            AudioItem postItem = playlist.getItem(position);
                            if (postItem != null) {
                                String text = buildNowPlayingText(postItem);
                                // The fallback text names the app when no track text was built.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getName(this, appNameId));
                                }
                                postIntent = new Intent(Intent.ACTION_SEND);
                                postIntent.setType("text/plain");
                                postIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (postIntent != null) {
                            startActivity(postIntent);
                        }
                    }
                    break;

                case trackInfo:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            pendingTrackInfoItem = trackInfoItem;
                            // onPrepareDialog for id 3 reads pendingTrackInfoItem to start the
                            // fetch, so the item must be set before showDialog.
                            showDialog(3);
                        }
                    }
                    break;

                case pauseTrack:
                    if (audioService != null && playlist != null) {
                        // Pause acts only on the track the service is on in this same list; other
                        // positions are ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case playTrack:
                    playTrackAt(position);
                    break;

                case playFromCache:
                    playTrackAt(position);
                    break;

                case playThisTrackAfterCaching:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null) {
                            // Downloads are offered only for downloadable, non-live items. With
                            // the cache service bound it is called directly; otherwise a DOWNLOAD
                            // intent carries the uri and AUTOPLAY true. The last argument of the
                            // direct call, true here and false for cacheThisTrack, matches the
                            // AUTOPLAY value each case puts in its intent.
                            if (playItem.isDownloadable()) {
                                if (!playItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(playItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.mivorio.dev640283.app691518.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI",
                                                playItem.uri);
                                        intent.putExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY",
                                                true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case cacheThisTrack:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            if (cacheItem.isDownloadable()) {
                                if (!cacheItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                                cacheItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.mivorio.dev640283.app691518.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI",
                                                cacheItem.uri);
                                        intent.putExtra(
                                                "com.mivorio.dev640283.app691518.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Same guard as pause: only the service's current track in this list.
                case stopTrack:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case restartFromBeginning:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean setProgress = false;
                        // On the service's current track in this list, the service seeks to 0 and
                        // the stored cache progress is reset too. On any other track only the
                        // cache progress resets, which needs a bound cache service. The rows
                        // redraw when either happened.
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            setProgress = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemUri(position),
                                    0);
                            setProgress = true;
                        }
                        if (setProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, by a direct call when the cache service is bound or by
                // a DELETE intent otherwise.
                case deleteFromCache:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(cacheItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev640283.app691518.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI",
                                        cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case cancelCaching:
                    // Unlike the download cases there is no intent fallback, so nothing happens
                    // while the cache service is unbound.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, which refreshList scrolls back
     * to. It also stores the list's player state and current index, all in this activity's private
     * preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences pageSettings = getPreferences(Context.MODE_PRIVATE);
            if (pageSettings != null) {
                SharedPreferences.Editor editor = pageSettings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored REPEAT_MODE name, defaulting to OFF, normally decides, and valueOf throws for
        // an unknown stored name. The list, service and OFF fallbacks apply only when no
        // preferences object is returned.
        Playlist.RepeatMode mode = null;
        SharedPreferences playerSettings = getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity",
                Context.MODE_PRIVATE);
        if (playerSettings != null) {
            mode = Playlist.RepeatMode.valueOf(playerSettings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlayMode getShuffleMode() {
        // Same scheme with PLAYLIST_MODE, defaulting to SEQUENTIAL.
        Playlist.PlayMode mode = null;
        SharedPreferences playerSettings = getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity",
                Context.MODE_PRIVATE);
        if (playerSettings != null) {
            mode = Playlist.PlayMode.valueOf(playerSettings.getString("PLAYLIST_MODE",
                    Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and isSamePlaylist matches them; many updates are gated on it.
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list and restores saved state, then obtains the playlist.
        // If the manager is busy, its broadcast will deliver the list; an expandable list is
        // loaded from JSON; a plain one is built from resources right away. Volume keys, the ad,
        // the rotation and the theme colours follow.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214471_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the stub if nothing was inflated.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The track info dialog isn't opened here.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every creation, including after recreation with saved state.
        awaitingPlaylistExpand = false;
        // A load or expansion already running is not started again; its broadcast will deliver the
        // list. On a fresh start the refresh flags are worked out from the resources, and after
        // recreation they come from saved state. The spinner resumes if an expansion is running.
        if (Audio214471_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio214471_track_types,
                                R.array.Audio214471_track_files);
            }
            if (Audio214471_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio214471_track_types,
                            R.array.Audio214471_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with the track-info dialog open or a fetch pending, the age limit is 0;
                // otherwise a saved list up to a day old is accepted.
                long maxAgeMillisecs = (!showingTrackInfo && !gettingTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS :
                        0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable list is built in place from the four resource arrays with the
                // saved modes and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio214471/playlist_691518_640283_214471";
                expander = expander.fromResources(
                        this,
                        R.array.Audio214471_track_files,
                        R.array.Audio214471_track_titles,
                        R.array.Audio214471_track_descriptions,
                        R.array.Audio214471_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects theme-derived colours until onToolbarSwatchReady supplies a palette colour.
        applyThemeColors(-1);
    }

    /**
     * Writes the fields onCreate reads back. The pending item is written only when set, and the
     * scroll offset only while the dialog is showing and its view exists, so onCreate otherwise
     * reads null and 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View scrollView = null;
            if (trackInfoView != null) {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
            }
            if (scrollView != null) {
                // The live offset of the dialog's scroll view replaces the stored one, so
                // recreation keeps the reading position.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running fetch and drops the service reference; unbinding happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track-info alert around a freshly inflated view
     * kept in trackInfoView, and OK or cancel clears showingTrackInfo. Id 3 is an indeterminate
     * progress dialog; cancelling it stops the fetch and removes the dialog, so the next
     * showDialog(3) builds it again. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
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
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancelling the dialog has no further effect.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share becomes an always-visible action with its icon, or is removed. Refresh is kept
        // only when needRefreshAction is true, and a spinner requested earlier starts now that the
        // item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text plus the current item's web uri when a track is
     * loaded, then the activity list's current item, then the app name. Shuffle entries return
     * false after applying the mode, so the superclass still sees them. Repeat entries count as
     * handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, appNameId))
                        : text;
                Intent postIntent = new Intent(Intent.ACTION_SEND);
                postIntent.setType("text/plain");
                postIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(postIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // return to it.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers every way the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Id 2 fills each section of the track-info view from the fields. A section's heading, line
     * and text are hidden together when its field is empty, and a missing title shows
     * track_has_no_title. Id 3 starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; only the
                            // description branch restores the offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the fetch by item type. Live streams query stream metadata unless the uri was
            // recorded in lastBadStatusUri. Assets are opened from the app package, under the
            // playlist folder if one is set. Other items are fetched by uri. A null item posts a
            // "no info" message instead.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewStatusUri(item.uri)) {
                        MetadataResultListener listener = new MetadataResultListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    LocalTrackInfoResultListener listener = new LocalTrackInfoResultListener(this, item);
                    if (item.isAsset()) {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoIoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks follow the saved modes each time the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlayMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the types passed by requestStoragePermission. A grant applies that
     * ringtone type to pendingItemId and a denial does nothing. The pending fields are cleared
     * after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed here. An EXPANDED status triggers a new expansion,
        // SAVED a reload with the one-day limit, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio214471_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the playback service with its START action unless it is bound or a bind is pending,
     * binds the cache service, registers the three receivers and refreshes the seek bar. The null
     * checks keep a receiver from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev640283.app691518.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev640283.app691518.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so a failed bind leaves it false and
            // onStart tries again next time.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app691518.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640283.app691518.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640283.app691518.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640283.app691518.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640283.app691518.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app691518.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640283.app691518.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640283.app691518.Audio214471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves when needed, cancels the cache sync, unbinds both services and
     * unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio214471_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the bind is only pending, because bindService was already called.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are dropped so the next start looks them up again; stopping the spinner also
        // clears any deferred start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
}
