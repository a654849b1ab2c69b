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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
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

/**
 * Serves as the click listener of the transport and mode buttons, and as both the item-click and
 * the context-menu listener of the playlist adapter; refreshPlaylistView passes the activity in
 * these roles when it creates the adapter.
 */
public class Audio214472 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Being static, this helper is shared by every instance of the activity; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ThemeHelper parentHelper = new MivorioActivity.ThemeHelper();
    /**
     * Background color from the toolbar swatch. onToolbarSwatchReady sets it when a color other
     * than -1 arrives and paints it behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it
     * survives in the saved instance state and can be compared against the no-track text by the
     * broadcast receiver.
     */
    private String statusText;
    /**
     * Reference handed over by the binder on connection and cleared in onDestroy. Most callers
     * check it for null, because clicks, menus and broadcasts can arrive before the connection
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again when the connection completes.
     * onStop unbinds the cache service only while this is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Latest cache reconciliation pass. Each call of startCacheStatusTask that finds both the
     * cache service and a playlist replaces it, and onStop cancels the one held here.
     */
    private Audio214472.CacheStatusTask cacheStatusTask;
    /**
     * Content view of the track info dialog. It is inflated when dialog 2 is created and searched
     * by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured while the dialog is shown,
     * saved with the instance state and reapplied once the description is filled in; a new lookup
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the track info dialog's text. fillStreamTrackInfo or the lookup
     * listener fills them, onSaveInstanceState writes them and onCreate reads them back, so the
     * dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending. It is saved as a
     * parcelable, and when restored it makes onCreate request the expandable playlist with a max
     * age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI whose status query isNewStatusUri skips. Volatile makes a write from one thread
     * visible to reads on other threads, and the value is carried across restarts in the instance
     * state.
     */
    volatile String lastBadStatusUri;
    /**
     * True when the playlist must come from the playlist manager service. It decides whether
     * onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started as soon as the service connection or a refreshed
     * playlist allows it, and the flag is then cleared; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Refresh action of the options menu, null until onCreateOptionsMenu keeps it.
     * startRefreshSpinner swaps its action view for a progress layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK button and
     * cancelling the dialog both clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been resolved yet. onCreate resolves it once, and the
     * share fallback text passes it to AppInfo.getName.
     */
    int appNameId = -1;
    /**
     * Sound-type request code (1 to 3) and playlist position waiting for a permission answer. -1
     * in either field means nothing is pending, and both are reset together whenever a request
     * ends.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and dimmed controls. The initial value is replaced by applyThemeColors,
     * which onCreate calls as its last step.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceBindRequested covers the gap between
     * bindService and the callback, so a second bind is not issued; onStop unbinds when either
     * flag is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share entries of the context menu.
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuShown = true;
    /**
     * Visibility the blinker applies to the current time label on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler attaches to the looper of the thread that constructs the activity.
     * Runnables posted by the lookup code therefore run on that thread and can touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read in onCreate; it stays -1 until then.
     */
    private int screenRotation = -1;

    /**
     * On connect, the service object is taken from the binder's serviceReference and reconciled
     * with this activity's playlist before the mode indicators are drawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio214472.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the current time blink, the same way a Paused
            // broadcast does.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this playlist, the activity
                // adopts the service's object, so both share one current index and player state. A
                // different non-empty list is left in the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The service's resume position goes back to 0 and play-when-ready is
                        // switched off; playTrackAt sets the same pair before it sends its own
                        // play intent.
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this activity's
                    // playlist, with the same reset and no play request.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                }

                // A pending refresh starts track 0 now that the service can take the play request.
                // The flag is cleared so this happens once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Audio214472.this.serviceBound = false;
        }
    };

    /**
     * The cache connection tracks the cache service and its listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the cache service's binder to be a ServiceBinder, whose
            // serviceReference yields the service itself.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Queues the cache data file named for this activity, then starts a reconciliation
            // pass. That pass needs both this service and the playlist.
            audioCacheService.queueCacheFile("Audio214472_cache.dat");
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache listener is tied to the connection and is dropped when it is lost.
            cacheListener = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // VISIBLE shows the label and INVISIBLE hides it without freeing its space, so the
                // layout does not shift while it blinks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after the current value is applied, so consecutive runs alternate
                // between shown and hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling poll. Each run moves the seek bar and time label to the service's position
     * and, while the service reports playing, posts itself on the seek bar again one second later.
     * Once playback stops the chain ends, until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position to report; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio214472.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, with artist, album and year in parentheses when
     * present, then the URI for web items, all wrapped in the listening_to string. For example,
     * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". An item without a
     * title falls back to its URI, or to an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts are joined, separated by ", ", so a lone year gives "Song
                // (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A web item gets its URI after a space, so "Song (A)" becomes "Song (A) "
                // followed by the URI.
                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound. It stores the request code and position so the permission
     * callbacks can finish the job. If storage write permission is missing, it requests it, after
     * a rationale dialog when the system says one is due; if the permission is already granted, it
     * calls setAsSound at once. The same code selects the sound type here and serves as the
     * permission request code, so onRequestPermissionsResult maps it back the same way.
     */
    private void applyTypeWithPermission(int requestCode, int position) {
        pendingPermissionRequestCode = requestCode;
        pendingItemId = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to the system permission prompt, using the stored code.
                        // Cancel, any other button and a dismissal all drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio214472.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequestCode);
                                break;
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to sound types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
            // and 3 to TYPE_ALARM.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The pending pair is cleared once the sound has been handed over, so a later settings
            // result finds nothing to replay.
            pendingPermissionRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis. The answer
     * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.action.LOAD", null, this, Audio214472_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214472_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. A ShoutcastInfo other than the empty instance
     * adds the current song below the item title, after a blank line, and builds the stream
     * section one line at a time: online or offline, current and unique listeners, peak, maximum
     * and bitrate. Artist, album and year are set empty, so onPrepareDialog hides those sections.
     */
    private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The comparison with ShoutcastInfo.empty() is by reference, so only that exact instance
        // counts as empty here.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero streamStatus is shown as online, and zero as offline.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Takes stream metadata and marks the lookup as finished. The dialog swap is posted through
     * handler, so it runs on handler's thread whichever thread calls this. The progress dialog (id
     * 3) is removed before the info dialog (id 2) is shown, and the scroll offset is reset for the
     * new content.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio214472.this.removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio214472.this.showDialog(2);
                }
            });
        }
    }

    // Drops the finished lookup, so the next info dialog opens scrolled to the top.
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Shows the shuffle state. SHUFFLE only switches the tint to the active color and keeps the
     * drawable already set; other modes restore the shuffle icon in the dimmed color.
     */
    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a play mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            // The service's list is reshuffled only when there is no activity playlist or the
            // service's order differs from the activity's list.
            if (mode == Playlist.PlayMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit stores the value before it returns. The stored mode is what
                // loadShuffleMode, the options menu and the shuffle button read back.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted active, while
     * OFF and any other value get the plain repeat icon in the dimmed color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Follows the same pattern as setShuffleMode. The service gets the mode through its setter and
     * the activity playlist through its field, and the choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers a dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause; pause appears only when playback is on and the service
     * is playing this activity's playlist. Both buttons are looked up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * local path the service assigns to that URI.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    private boolean isNewStatusUri(String uri) {
        // Null never counts as new. Any other value counts as new unless it equals the stored last
        // bad uri.
        return uri != null && !uri.equals(lastBadStatusUri);
    }

    /**
     * First step of setting a sound when the app may not yet change system settings, which
     * canWriteSettings reports only on Android 6 and later. After confirmation it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * with the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequestCode = requestCode;
        pendingItemId = position;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev640283.app691518"));
                        Audio214472.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected when the lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // The current item is carried over when the service list is the same playlist. If
                // it is a different playlist whose content also differs from this activity's
                // playlist, the method returns without giving the new list to the service.
                if (current.isSamePlaylist(newPlaylist)) {
                    // Starts from the service list's own current index. If that index is -1, or no
                    // longer points at the item the service is playing, the service's current item
                    // is looked up in the new list, first as an item and then by its URI. For
                    // example, if that item sits at position 3 of the new list, the index becomes
                    // 3; an item found in neither form gives -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index the new list rejects, including -1, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else if (!current.contentEquals(playlist)) {
                    return;
                }
                // The new list takes over the service's player state, so it reports the same state
                // as the list it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            // The handover happens when the service had no playlist, when it had the same
            // playlist, or when its content equals this activity's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null and empty messages are ignored. The Toast is created once with empty text and then has
     * its text replaced on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the active tint from the given color, or from the toolbar theme's foreground color when
     * -1 is passed; with -1 and no toolbar theme, the previous active tint stays. The inactive
     * tint is the theme's dimmed version of the active one, or equal to it without a toolbar
     * theme. Transport buttons and time labels get the active tint, and the shuffle and repeat
     * indicators the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeContext(this, themeResId));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, themeResId), this.activeColor);
        }

        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }

        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the active tint for modes that are on.
        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Final step of setting a sound. It needs external storage reported as mounted, a playlist, an
     * item at that position that is not a live stream, and phone hardware when the type is
     * ringtone. It then passes the item, the playlist folder and the sound type to
     * SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setAsSound(int position, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which external storage
        // can be read and written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640283.app691518.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640283.app691518.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640283.app691518.SetRingtoneService.RINGTONE_TYPE", soundType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and reuses it; unlike the title view and the seek bar, onStop leaves
     * this field set.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index. The index becomes current in the activity's playlist, the
     * playlist is handed to the service, and a play intent carrying TRACK_INDEX is sent with
     * startService. If the service is not bound yet, the same intent is used to bind it; otherwise
     * the seek bar is refreshed right away.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // Nothing is sent unless the adapter has an item at that index and the service is
        // connected, though the local current index has already moved either way.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640283.app691518.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar set the title from the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the current time label up once and reuses it; the blinker and stopBlinking work on the
     * same field.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name, for the toasts in setAsSound.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only ringtone, notification and alarm types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Stores the text in statusText before touching the view, so the saved instance state keeps
     * the title even when the view is not found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist through the playlist manager. A playlist built from an expander that
     * carries only this playlist's id, the stored modes, the expand mode and the activity class is
     * set as the manager's current playlist. EXPAND is then sent with the resource array ids for
     * files, titles, descriptions and types, and asks the manager to save afterwards. The spinner
     * runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio214472_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio214472/playlist_691518_640283_214472";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // The playlist is set on the manager before the intent is sent; PlaylistManagerReceiver
        // later reads the result back with getCurrentPlaylist.
        Audio214472_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214472_track_files);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214472_track_titles);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214472_track_descriptions);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214472_track_types);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214472_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Shows the current playlist. The adapter is created on first use and given the new playlist
     * afterwards, the list scrolls back to the row stored by savePlaylistState, and a cache
     * reconciliation pass starts.
     */
    private void refreshPlaylistView() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio214472));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.listLayoutManager != null) {
                    this.listLayoutManager.scrollToPosition(listIndex);
                }
            }

            this.startCacheStatusTask();

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist. && binds tighter than ||, so a stopped service qualifies
            // whatever playlist it holds.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode and defaults to OFF when none is stored. valueOf throws on a
     * stored name that is not a RepeatMode constant and does not return null. The fallbacks to the
     * playlist, the service and OFF are therefore reached only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Works like loadRepeatMode for the play mode, with SEQUENTIAL as the stored default.
     */
    private Playlist.PlayMode loadShuffleMode() {
        Playlist.PlayMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.PlayMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Saves the list scroll position and the playlist's player state.
    private void savePlaylistState() {
        if (listLayoutManager != null) {
            int position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // If no row is fully visible, the first row is stored instead of NO_POSITION.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // refreshPlaylistView reads listIndex back to scroll the list. The player
                    // state and the current track index are stored next to it when a playlist
                    // exists.
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as the activity's. The play-pause
     * display, the seek bar, prev/next routing and AudioServiceReceiver all depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M) on; on older versions the method returns
     * true without a check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the blinker and forces the label visible, since it may have been left hidden
     * mid-blink. Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        // With no telephony service, the device is assumed to have telephony. PHONE_TYPE_NONE
        // means no phone radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu is not built yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress action view from the refresh item and drops any deferred spinner
     * request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar back to 0 and the label to 0:00, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up on every call, since onStop clears the field. While the service plays
     * this activity's playlist, the bar is enabled. With a loaded track, its max, position, total
     * time and the title come from the service, and the one-second poll starts if the service is
     * playing. When the service is not playing this playlist, the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set here only after the cached title view was dropped, which
                    // playTrackAt and onStop do.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    // A -1 from getCurrentPosition or getDuration is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only changes made by the user seek the
                // service, and only while it plays this playlist; the label follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio214472.this.isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the activity's playlist to the manager and asks it to save the playlist to the
     * playlist file; onStop calls this for expandable playlists.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.action.SAVE", null, this, Audio214472_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214472_playlist.json");
        Audio214472_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startCacheStatusTask() {
        // The cache entries are checked once both the cache service and the playlist are there.
        if (audioCacheService != null && playlist != null) {
            // An AsyncTask can be executed only once, so each pass gets a new task. The activity
            // reference must be set before execute, because doInBackground reads it on the worker
            // thread.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = this;
            cacheStatusTask.execute();
        }
    }

    /**
     * Starts blinking the time label while playback is paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Draws both indicators from the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * index, which onContextItemSelected reads back. The track info entry needs an item at that
     * row, and the ringtone entry also needs phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio214472_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static helper.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, the storage step runs with the stored code
     * and position; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequestCode != -1 && this.pendingItemId != -1) {
                    this.applyTypeWithPermission(this.pendingPermissionRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingPermissionRequestCode = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and starts
     * its current index, or 0 without a playlist, while pause and stop forward the matching
     * service actions. Previous and next go to the service when it plays this playlist; otherwise
     * they only move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev640283.app691518.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640283.app691518.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so the button flips whatever the playlist
                // objects currently hold.
                if (this.loadShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (this.loadRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the row actions offered by onCreateItemContextMenu; the item id is the row position,
     * and -1 or an unknown group goes to the superclass. A sound entry runs as a chain. For
     * example, picking alarm sound on row 4 without write-settings access calls
     * requestWriteSettingsPermission(3, 4). The settings screen returns to onActivityResult with
     * code 50, which calls applyTypeWithPermission(3, 4), and once storage access is granted,
     * setAsSound(4, TYPE_ALARM) runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyTypeWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            applyTypeWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            applyTypeWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Share builds the text from the row's item with formatNowPlaying and sends it
                    // as plain text through an ACTION_SEND intent.
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String text = formatNowPlaying(item);
                                // An empty share text falls back to the default listening-to text
                                // built from the app's name resource.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getName(this, appNameId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info stores the item and shows the progress dialog; onPrepareDialog
                    // for id 3 starts the actual lookup.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable item that is not a live stream, with
                // autoplay on for 11 and off for 12. Without a bound cache service, the request
                // goes to it as a DOWNLOAD intent instead.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640283.app691518.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640283.app691518.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download is skipped when the cache service is not bound; unlike
                // download and delete, it sends no intent in that case.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row's track.
                case 14:
                    playTrackAt(itemId);
                    break;
                case 15:
                    playTrackAt(itemId);
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart seeks the service to 0 when the row is the current track, and clears the
                // cached progress of the row's URI when the cache service is bound. The list is
                // redrawn only if one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound service, or through a DELETE
                // intent when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640283.app691518.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly instead of reaching
                    // handled = true.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Wires up the inflated controls and the list, restores the dialog, title and menu state saved
     * by onSaveInstanceState, and picks where the playlist comes from. While the playlist manager
     * is already loading or expanding, the activity waits for the manager's broadcast. An
     * expandable playlist is requested from the manager; otherwise the playlist is built from the
     * resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio214472_activity_title);
        // The music controls come from a ViewStub, which replaces itself in the layout with the
        // inflated controls.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.trackList = this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full relayout for them.
        this.trackList.setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.listLayoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getNameId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // The keys read here match the ones written in onSaveInstanceState.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running, or a dialog that was showing before the restart, counts
            // as pending track info.
            trackInfoPending = this.trackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Puts the saved title straight back into the title view.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        this.pendingRefresh = false;
        if (!Audio214472_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214472_track_types, R.array.Audio214472_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // If no track info dialog is showing or pending, a cached playlist younger than
                // a day is reused. Otherwise a max age of 0 forces a fresh load.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that is not expandable is built here from the four resource arrays
                // with the stored modes, and shown without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio214472/playlist_691518_640283_214472";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio214472_track_files, R.array.Audio214472_track_titles, R.array.Audio214472_track_descriptions, R.array.Audio214472_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playMode = this.loadShuffleMode();
                resourceExpander.repeatMode = this.loadRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // When the manager is busy on a fresh start, the expandable flags are computed here;
            // after a restart they come from the saved state instead.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214472_track_types, R.array.Audio214472_track_files);
            }

            // An expansion already under way shows the spinner again.
            if (Audio214472_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is read once, when the activity is created.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's colors; onToolbarSwatchReady may
        // replace them later.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track info dialog, built around a freshly
     * inflated audio_track_info view, and id 3 an indeterminate progress dialog shown while info
     * is fetched. onPrepareDialog fills in their content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // OK and cancel both clear showingTrackInfo, so the saved state no longer
                        // reports the dialog as showing.
                        Audio214472.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio214472.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling while a lookup runs cancels the task and removes the dialog,
                        // so the next showDialog(3) creates a new one and onPrepareDialog starts a
                        // new lookup.
                        if (Audio214472.this.trackInfoTask != null) {
                            Audio214472.this.trackInfoTask.cancel(true);
                            Audio214472.this.trackInfoTask = null;
                            Audio214472.this.trackInfoItem = null;
                            Audio214472.this.removeDialog(3);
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

    /**
     * Inflates the audio options menu. Share is pinned as an always-visible action with the share
     * icon, or removed when shareMenuShown is false. The refresh item is kept, and any deferred
     * spinner started, only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info lookup and drops the item and service references after the superclass
     * teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Share text comes from the service's now-playing text when a track is loaded, skipping the
     * no-track placeholder, with a web item's URI appended; otherwise it comes from the playlist's
     * current item. An empty result falls back to the listening_to text with the app name. Shuffle
     * items report false after changing the mode, so the superclass also sees them, and repeat
     * items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatNowPlaying(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list scroll position and the player state when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        // retainingInstance goes back to false here.
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs when they are shown. For id 2, the title falls back to
     * track_has_no_title, and each section is shown or hidden depending on whether its text is
     * empty. For id 3, a lookup starts that later replaces the progress dialog with the info
     * dialog: stream metadata for live streams, a local reader for assets, and a remote reader
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section is hidden together with its heading and divider when
                // its text is empty.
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
                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // it happens only when there is a description to show.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio214472.this.trackInfoScrollY);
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
            // The item stored by the context menu, or restored from the saved state, decides which
            // lookup runs; when there is none, the no-info runnable is posted instead.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URI that equals lastBadStatusUri skips the network query and shows
                    // empty stream info instead.
                    if (isNewStatusUri(item.uri)) {
                        // The task runs with the stream URI and reports to a listener built for
                        // this activity and item.
                        StreamMetadataTask task = new StreamMetadataTask(new Audio214472_MetadataResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // The listener posts its updates through handler, so they run on handler's
                    // thread whichever thread reports the info.
                    InfoListener listener = new InfoListener() {
                        @Override
                        public void onInfo(final TrackInfo info) {
                            // Each field is null when info is null; a missing or empty title then
                            // falls back to the item's own title.
                            final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // The progress dialog is removed before the info dialog is
                                        // shown with the new text, scrolled to the top.
                                        Audio214472.this.removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio214472.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to asset paths: folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which needs the asset to be stored uncompressed.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the lookup is dropped and a blank-info runnable is posted
                            // for the item.
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio214472_BlankTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items are read from their remote URI.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio214472_NoTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.loadShuffleMode() == Playlist.PlayMode.SEQUENTIAL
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
                int checkedId;
                switch (this.loadRepeatMode()) {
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
     * Codes 1 to 3 come from applyTypeWithPermission and select the sound type. A grant sets the
     * pending item as that sound, while a denial or an empty result does nothing, and other codes
     * go to the superclass. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status expands again, and a
     * SAVED status loads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio214472_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is handing over an instance across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and menu state that onCreate reads back. The dialog's scroll offset
     * is taken from the live view only while the dialog is showing; otherwise no offset is written
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            // The pending lookup item is written only when there is one, so its absence reads back
            // as null.
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadStatusUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with its START action unless a bind is already done or pending,
     * binds the cache service, registers each of the three receivers once, and draws the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev640283.app691518.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value the play button sends.
            intent.putExtra("com.mivorio.dev640283.app691518.extra.PLAYER_TYPE", 0);
            // With BIND_AUTO_CREATE, binding also creates the service if it is not
            // running.
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            // bindService returns whether the bind request was accepted, before the connection
            // callback arrives.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app691518.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640283.app691518.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640283.app691518.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640283.app691518.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640283.app691518.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app691518.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640283.app691518.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The seek bar is drawn even before the service connects; it stays disabled until
        // isPlayingPlaylist holds.
        this.updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, and unbinds both services. It also unregisters the
     * receivers and nulls them so the next onStart registers them again, and drops the cached
     * views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio214472_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        // A bind still waiting for its callback is unbound as well, and both flags are reset
        // together.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The title view and seek bar are looked up again after the next start; dropping the title
        // view also lets updateSeekBar refresh the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A background color of -1 leaves the controls' background alone. The foreground color goes to
     * applyThemeColors, where -1 means the toolbar theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist manager broadcasts into activity state. LOADED and EXPANDED install the
     * manager's current playlist, NOT_LOADED starts an expansion, and an ERROR carrying
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the list to the service is decided before the activity's
                // playlist is replaced. The handover is skipped when no service is connected, or
                // when the service holds a playlist that is not the old one; a service without a
                // playlist gets it.
                if (Audio214472.this.audioService == null
                        || Audio214472.this.audioService.getPlaylist() != null && !Audio214472.this.audioService.getPlaylist().isSamePlaylist(Audio214472.this.playlist)) {
                    updateService = false;
                }
                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio214472.this.loadRepeatMode();
                Playlist.PlayMode shuffleMode = Audio214472.this.loadShuffleMode();
                Playlist loaded = Audio214472_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio214472.this.playlist = loaded;
                    Audio214472.this.playlist.repeatMode = repeatMode;
                    Audio214472.this.playlist.playMode = shuffleMode;
                    Audio214472.this.syncServicePlaylist(Audio214472.this.playlist);
                    Audio214472.this.refreshPlaylistView();
                    Audio214472.this.updateModeIndicators();
                    // A loaded playlist is saved straight back through the manager.
                    Audio214472.this.savePlaylist();
                    // updateService is false whenever audioService was null at the start of this
                    // call, so this block does not run without a service.
                    if (updateService) {
                        Audio214472.this.audioService.setPlaylist(Audio214472.this.playlist);
                        Audio214472.this.audioService.resumePosition = 0;
                    }
                    Audio214472.this.updateSeekBar();
                    // Blinking resumes if the service turns out to be paused on this playlist.
                    if (Audio214472.this.audioService != null && Audio214472.this.isPlayingPlaylist()
                            && Audio214472.this.audioService.getState() == AudioService.State.Paused) {
                        Audio214472.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio214472.this.expandPlaylist();
            } else if ("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio214472.this.audioService == null
                        || Audio214472.this.audioService.getPlaylist() != null && !Audio214472.this.audioService.getPlaylist().isSamePlaylist(Audio214472.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio214472.this.loadRepeatMode();
                Playlist.PlayMode shuffleMode = Audio214472.this.loadShuffleMode();
                Playlist expanded = Audio214472_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio214472.this.playlist = expanded;
                    Audio214472.this.playlist.repeatMode = repeatMode;
                    Audio214472.this.playlist.playMode = shuffleMode;
                    Audio214472.this.syncServicePlaylist(Audio214472.this.playlist);
                    Audio214472.this.refreshPlaylistView();
                    Audio214472.this.updateModeIndicators();
                    if (updateService) {
                        Audio214472.this.audioService.setPlaylist(Audio214472.this.playlist);
                        Audio214472.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to return.
                Audio214472.this.stopRefreshSpinner();
            } else if ("com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant; statuses
                    // other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio214472.this.stopRefreshSpinner();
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
     * Updates the controls from playback service broadcasts, and ignores them unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio214472.this.isPlayingPlaylist()) {
                if ("com.mivorio.dev640283.app691518.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.STATE");
                    // The state extra is parsed with valueOf, so it must be the name of an
                    // AudioService.State constant.
                    switch (AudioService.State.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops the blinking
                        // and resets the position display.
                        case Preparing:
                            if (Audio214472.this.audioService != null) {
                                Audio214472.this.setTrackTitle(Audio214472.this.audioService.getNowPlayingText());
                            }
                            Audio214472.this.updatePlayPauseButtons(true);
                            Audio214472.this.stopBlinking();
                            if (Audio214472.this.seekBar != null) {
                                Audio214472.this.seekBar.setProgress(0);
                            }
                            Audio214472.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio214472.this.resetProgress();
                            Audio214472.this.updatePlayPauseButtons(false);
                            Audio214472.this.stopBlinking();
                            // A stopped player blanks the title unless the title already shows the
                            // no-track text.
                            if (Audio214472.this.statusText != null
                                    && !Audio214472.this.statusText.equals(Audio214472.this.getString(R.string.no_track))) {
                                Audio214472.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio214472.this.updateSeekBar();
                            Audio214472.this.updatePlayPauseButtons(true);
                            Audio214472.this.stopBlinking();
                            break;
                        case Paused:
                            Audio214472.this.updatePlayPauseButtons(false);
                            Audio214472.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after each state change.
                    RecyclerView.Adapter adapter = Audio214472.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640283.app691518.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio214472.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev640283.app691518.extra.SEEK_POSITION", 0);
                        Audio214472.this.seekBar.setProgress(position);
                        Audio214472.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev640283.app691518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A real text is blanked while the
                    // service is stopped and the title shows something other than no-track, as the
                    // Stopped branch does.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio214472.this.audioService != null && Audio214472.this.audioService.getState() == AudioService.State.Stopped
                                && Audio214472.this.statusText != null
                                && !Audio214472.this.statusText.equals(Audio214472.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio214472.this.getString(R.string.no_track);
                    }
                    Audio214472.this.setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev640283.app691518.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.ERROR_MESSAGE");
                    // A non-null error message replaces the title.
                    if (errorMessage != null) {
                        Audio214472.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Reconciles the cache entries of the playlist's tracks with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * The owning activity, read directly on the worker thread; it must be set before execute.
         */
        Audio214472 activity;

        /**
         * Runs on a worker thread and returns whether any cache entry changed. With a connected
         * service, each non-null track is checked. A cached entry whose file is missing, or whose
         * storage is unavailable, loses its cached flag. A QUEUED entry is downloaded when auto
         * download is on, a PLAYING or STREAMING entry that is not the current track is set to
         * STOPPED, and the current track gets STREAMING, PLAYING or PAUSED from the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isSameAs compares each track with
                    // AudioItem.empty() instead of a service item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is written whenever it is playing or
                            // paused, even if unchanged, so changed is true on every pass while
                            // that holds.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected playback service, only the cached flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).cached
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only if the pass finished without being
         * cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
