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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the transport controls and also receives row taps and
 * row context-menu requests from PlaylistAdapter.
 */
public class Audio214468 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


  /**
   * Its onReceive takes no action for any broadcast it gets.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
    }
  }







  /**
   * Applies player broadcasts to the on-screen controls, but only while the service holds this
   * screen's playlist; broadcasts about any other playlist are dropped before the action is even
   * checked.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isCurrentPlaylistPlaying()) {
        if ("com.mivorio.dev640283.app691518.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.STATE");
          // valueOf throws when the state extra is missing or not a State name.
          AudioService.State state = AudioService.State.valueOf(stateString);

          // Paused is the only state that stops the blinker. Playing, Preparing and Stopped each
          // restart it and force the time view visible, so the elapsed-time text starts from a
          // shown state.
          switch (state) {
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.start();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
              break;
            // Preparing resets the bar and clock to the start and takes the new title from the
            // service before any position broadcast arrives.
            case Preparing:
              if (audioService != null) {
                setTitleText(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.start();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            // onStop nulls seekBar, so a Stopped broadcast that arrives after a restart looks the
            // view up again before resetting it.
            case Stopped:
              if (seekBar == null) {
                seekBar = findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.start();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              // The title is blanked on stop unless it currently shows the "no track" message,
              // which is left in place.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTitleText("");
              }
              break;
          }
          // Every state change redraws the list so that each row's play status matches the new
          // state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev640283.app691518.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // A missing position extra counts as 0. The bar's maximum comes from getDuration in
            // updateSeekBar, so the position is in the same units the service uses for duration.
            int seekPosition = intent.getIntExtra("com.mivorio.dev640283.app691518.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.mivorio.dev640283.app691518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.NOW_PLAYING_TEXT");
          // Empty or missing text becomes the "no track" string. Non-empty text is replaced by ""
          // while the service is stopped and the current title is not that string. For example,
          // "Song A" arriving while stopped with the title "Song B" gives an empty title.
          if (text != null && text.length() != 0) {
            if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  text = "";
                }
              }
            }
          } else {
            text = getString(R.string.no_track);
          }
          setTitleText(text);
        } else if ("com.mivorio.dev640283.app691518.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev640283.app691518.broadcast.ERROR".equals(action)) {
          // A missing error message leaves the current title unchanged.
          final String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTitleText(errorMessage);
          }
        }
      }
    }
  }







  /**
   * Background pass that checks the cache service's record for each playlist track against storage
   * and against the player's state. It returns Boolean true when any record changed, so
   * onPostExecute redraws the list. The activity field must be set before execute, as
   * startCacheStatusTask does.
   */
  final class CacheStatusTask extends AsyncTask {

    Audio214468 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      // With no playlist or no cache service the pass changes nothing and returns false.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean storageAvailable = CachePolicy.isStorageAvailable();
        boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service plays a different playlist, an empty item stands in for the current
          // one. Its match result never matters, because each later use of currentMatches is
          // paired with sameAsService.
          boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (sameAsService) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int itemCount = activity.playlist.size();
          // The loop checks isCancelled between items, so onStop's cancel ends the pass at the
          // next track.
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean currentMatches = item.isSameAs(currentItem);
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  // A cached flag only stays when the cached file can be verified
                  boolean fileValid = false;
                  // When storage is unavailable, fileValid stays false, so every cached flag in
                  // the playlist is cleared. For example, three cached tracks with storage
                  // unmounted give three setCached(uri, false) calls and a true result.
                  if (storageAvailable) {
                    fileValid = activity.audioCacheService != null && uri != null && uri.length() > 0
                            && (new File(activity.audioCacheService.getLocalPath(uri))).exists();
                  }
                  if (!fileValid) {
                    activity.audioCacheService.setCached(uri, false);
                    changed = true;
                  }
                }
                CacheItem.Status status = cacheItem.status;
                // Auto-download applies only to QUEUED tracks that are downloadable and not live
                // streams. The third argument false matches the context menu's plain download,
                // whose intent sets AUTOPLAY to false.
                if (autoDownload && status == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                }
                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                  // A PLAYING or STREAMING mark left on a row that is no longer the service's
                  // current item is set to STOPPED.
                  if (!sameAsService || !currentMatches) {
                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                    changed = true;
                  }
                }
              }
              // The row the service is on gets STREAMING, PLAYING or PAUSED from the live player,
              // even when the cache had no record for that uri. A stopped player leaves the status
              // as it is.
              if (sameAsService && currentMatches) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                    changed = true;
                  }
                  else {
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
          // Without a bound player only the cached-file check runs, and no play statuses are
          // touched.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean fileValid = false;
                  if (storageAvailable) {
                    fileValid = activity.audioCacheService != null && uri != null && uri.length() > 0
                            && (new File(activity.audioCacheService.getLocalPath(uri))).exists();
                  }
                  if (!fileValid) {
                    activity.audioCacheService.setCached(uri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object param) {
      // The task's Boolean result is unboxed here. A task cancelled after finishing its work skips
      // the redraw.
      boolean updateList = ((Boolean)param).booleanValue();
      if (isCancelled()) {
        return;
      }
      if (updateList && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private static boolean initialized = true;
  /**
   * Set from the swatch callback and used as the background color of the music controls.
   */
  private int toolbarColor;

  /**
   * Shared by all instances and used only to decide whether the parent screen can be reached.
   */
  private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();


  /**
   * Mirrors whatever the title view shows, even when the view is missing. It is saved across
   * recreation and compared with the "no track" string in the receiver.
   */
  private String statusText;

  // Service binding
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * onStop unbinds if either is set, so a bind still in progress is released as well.
   */
  private boolean serviceBound;
  private boolean serviceBinding;

  private AudioCacheService audioCacheService;
  /**
   * True between the cache connection arriving and onStop or a disconnect. onStart binds again
   * only while it is false.
   */
  private boolean cacheBound;
  /**
   * The most recent cache pass, kept so onStop can cancel it.
   */
  private CacheStatusTask cacheStatusTask;

  // Track info dialog
  private View trackInfoView;
  /**
   * The trackInfo fields hold the text shown in dialog 2. showTrackInfo or the info listeners fill
   * them, and they survive recreation through the saved-state bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose info lookup is running. A non-null value restored in onCreate marks a lookup
   * that was still outstanding.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * A stream uri listed here skips the network metadata lookup (see isNewStatusUri). The value is
   * kept across recreation.
   */
  volatile String lastBadStatusUri;

  /**
   * Whether the resource arrays need expanding. It decides between the load or expand path and the
   * direct build, and whether onStop and onRestart talk to the playlist manager.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshList or service connection starts track 0 and clears the flag.
   * onCreate sets it to false.
   */
  private boolean pendingRefresh;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;

  // Track list and adapter
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Action bar and refresh menu item
  private MenuItem refreshMenuItem;

  /**
   * Remembers a request to show refresh progress made before the menu existed. onCreateOptionsMenu
   * replays it.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
   */
  private boolean needRefreshAction;

  private Playlist playlist;

  /**
   * -1 until onCreate resolves it from AppInfo. It is used for the fallback share text.
   */
  int appNameId = -1;
  /**
   * The sound request code (1 ringtone, 2 notification, 3 alarm) and row position, held across the
   * permission dialogs and the write-settings screen. -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;

  private ViewCacheHolder viewHolder;

  // Control wrappers
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;

  /**
   * Refreshed from preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast.
   */
  private Toast toast = null;

  /**
   * The starting values are replaced by applyToolbarTheme in onCreate. Active tints the transport
   * controls and inactive tints the shuffle and repeat indicators when off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * True while dialog 2 should be shown. It is cleared by the dialog's OK or cancel and saved
   * across recreation.
   */
  boolean showingTrackInfo;

  private TextView totalTimeView;
  /**
   * These flags decide which entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them. Ringtone also needs a phone radio.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareInMenu = true;
  /**
   * The blinker's current phase, flipped on each tick.
   */
  private boolean blinkOn = false;

  /**
   * Created with the activity on the main thread. Dialog work from info lookups is posted here so
   * it runs on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * The display rotation recorded in onCreate.
   */
  private int rotation = -1;

  /**
   * Each tick flips the elapsed-time view between visible and invisible. While this runs, the
   * clock blinks; stopping the blinker leaves the view in whichever state the last tick left it.
   */
  private Blinker blinkTimer = new Blinker(new Runnable() {

    public void run() {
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
   * On connect, the screen and the service settle on one playlist object. After that, the seek
   * bar, pause blinker and mode indicators are brought up to date.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {

      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getState() == AudioService.State.Paused) {
        if (blinkTimer != null) {
          blinkTimer.stop();
        }
      }
      // If the service holds the same non-empty playlist, the screen adopts the service's instance
      // so both share one object and its current index. If the service holds none or an empty one,
      // it is given this screen's playlist without autoplay. A different non-empty playlist in the
      // service is left alone.
      if (playlist != null && audioService != null) {
        Playlist playlistCopy = audioService.getPlaylist();
        if (playlistCopy != null && playlistCopy.size() != 0) {
          if (playlist.isSamePlaylist(playlistCopy)) {
            playlist = playlistCopy;
            audioService.resumePosition = 0;
            audioService.setPlayWhenReady(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlistCopy);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setPlayWhenReady(false);
        }
        // A refresh that was waiting for the service starts the first track now.
        if (pendingRefresh) {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }
      // The indicators are redrawn from the saved modes, since the playlist objects may have just
      // changed.
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };


  /**
   * On connect, the cache service is pointed at this screen's cache file and a status pass starts.
   * The pass needs both this service and the playlist, so whichever arrives last triggers it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;
      audioCacheService.queueCacheFile("Audio214468_cache.dat");
      startCacheStatusTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The view holder cache is dropped when the cache service goes away.
      viewHolder = null;
    }
  };


  /**
   * Builds "title (album, artist, year)" with only the parts that are present, adds the uri when
   * it is a web uri, and wraps the result in the listening_to string. For example, title "Song",
   * album "A", no artist, year "1999" gives "Song (A, 1999)". An item with no title falls back to
   * its bare uri, and in that case no web uri is appended.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      text = item.title;
      if (text != null && text.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          text = text + " (";

          if (hasAlbum) {
            text = text + album;
            if (hasArtist) {
              text = text + ", " + artist;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          } else if (hasArtist) {
            text = text + artist;
            if (hasYear) {
              text = text + ", " + year;
            }
          } else if (hasYear) {
            text = text + year;
          }

          text = text + ")";
        }
        if (item.hasWebUri()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        text = item.uri;
      } else {
        text = "";
      }
    }
    return getString(R.string.listening_to, text);
  }


  /**
   * Asks the playlist manager service to load the saved JSON playlist if it is no older than
   * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
   * starts an expand.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.action.LOAD", null, this, Audio214468_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214468_playlist.json");
    intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }


  /**
   * Applies the mode to both the screen's playlist and the service's, then saves it and shows the
   * toast when text is given. When both are the same object, the first shuffle already makes
   * hasSameOrder true, so the list is not shuffled a second time. commit writes the mode before
   * the method returns.
   */
  private void setShuffleMode(Playlist.PlayMode mode, String text) {
    if (playlist != null) {
      playlist.playMode = mode;
      if (mode == Playlist.PlayMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.playMode = mode;
      if (mode == Playlist.PlayMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * SHUFFLE only retints the icon and keeps the current drawable. Every other mode resets the
   * drawable and dims it.
   */
  private void updateShuffleIndicator(Playlist.PlayMode mode) {
    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }


  /**
   * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and differ
   * only in tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service gets the mode through its setter, while the screen's playlist has its field set
   * directly. The mode is saved under REPEAT_MODE, which getSavedRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }


  /**
   * The same listener serves both buttons and tells them apart by the which argument. The cancel
   * listener covers back presses and outside taps, which press neither button.
   */
  private void showConfirmDialog(String promptText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(promptText)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }


  /**
   * Exactly one of play and pause ends up visible. Pause shows only when playback is active and
   * the service holds this screen's playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean buttonsPlaying = isPlaying && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (buttonsPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (buttonsPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A null uri counts as not new, so null never reaches a metadata lookup.
   */
  private boolean isNewStatusUri(String uri) {
    return uri != null && !uri.equals(lastBadStatusUri);
  }

  /**
   * statusText is updated even when the title view cannot be found, so saved state and later
   * comparisons still see the text.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Passes an unexpanded playlist shell to the manager through its static setter, then starts the
   * EXPAND service with the resource array ids and asks it to save the result. The answer comes
   * back as PLAYLIST_EXPANDED or as ERROR. The refresh item's progress view is cleared right after
   * the request.
   */
  private void requestPlaylistExpand() {
    Intent intent = new Intent("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214468_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio214468/playlist_691518_640283_214468";
    playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistExpander.playMode = getSavedShuffleMode();
    playlistExpander.repeatMode = getSavedRepeatMode();
    playlistExpander.activityClassName = getClass().getName();
    Audio214468_PlaylistManager.setPlaylist(playlistExpander.build());
    intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214468_track_files);
    intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214468_track_titles);
    intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214468_track_descriptions);
    intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214468_track_types);
    intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214468_playlist.json");
    intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    hideRefreshMenuItem();
  }

  /**
   * Creates the adapter the first time and afterwards swaps the playlist into it, then scrolls to
   * the saved first row. A pending refresh starts track 0 when the service is stopped, or paused
   * on a different playlist. A cache pass is started in every case, even without a RecyclerView.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214468));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      boolean startTrack = false;
      if (pendingRefresh && playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        startTrack = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
        if (startTrack) {
          playTrackAt(0);
        }
        pendingRefresh = false;
      }
    }
    startCacheStatusTask();
  }

  /**
   * Starts a cache status pass once both the cache service and the playlist are there.
   */
  private void startCacheStatusTask() {
    if (audioCacheService != null && playlist != null) {
      // The activity must be set before execute, because doInBackground uses it straight away.
      cacheStatusTask = new CacheStatusTask();
      cacheStatusTask.activity = this;
      cacheStatusTask.execute();
    }
  }

  /**
   * The stored name defaults to OFF when the key is missing, and valueOf throws on a name that is
   * not a RepeatMode. The playlist, service and OFF fallbacks are reached only when
   * getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeStr);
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

  /**
   * Same lookup as getSavedRepeatMode, but for PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.PlayMode getSavedShuffleMode() {
    Playlist.PlayMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app691518.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
      mode = Playlist.PlayMode.valueOf(modeStr);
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


  /**
   * Stores the first fully visible row, with 0 when there is none (for example an empty list),
   * under listIndex in the activity's own preferences, which refreshList reads back. The player
   * state and current index are added when a playlist exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * True means the service holds this screen's playlist, not that it is actually playing.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no write-settings grant to check, so this is always true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        return false;
      }
    }
    return true;
  }


  /**
   * A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE counts as no phone.
   */
  private boolean isCellularPhone() {
    TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Shows the progress view in place of the refresh item, or records the request in
   * progressPending until the menu exists.
   */
  private void showRefreshMenuItem() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.refresh_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void hideRefreshMenuItem() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    progressPending = false;
  }

  /**
   * Looks the seek bar up again on every call. It is enabled only while the service holds this
   * screen's playlist. For a loaded track it sets the max to the duration, shows the position and
   * total, with "0:00" for -1, and starts the one-second progressUpdater while playing.
   */
  private void updateSeekBar() {
    int seekPosition;
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          // titleView is null after playTrackAt or onStop, which is when the title needs filling
          // from the service.
          if (titleView == null) {
            setTitleText(audioService.getNowPlayingText());
          }
          seekPosition = audioService.getCurrentPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(TimeFormatter.format(totalTime));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek the service, and only for this screen's playlist. The clock text
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The playlist is handed over through the manager's static setter before the SAVE service
   * starts, because the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.action.SAVE", null, this, Audio214468_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME", "Audio214468_playlist.json");
    Audio214468_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }


  /**
   * Handles the playlist manager's replies to load, expand and save requests.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean isPlaylistPlaying = false;
      String action = intent.getAction();
      if ("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist is replaced: true when the service has no playlist or
        // holds the same one, which means it should take the new instance.
        isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.PlayMode playMode = getSavedShuffleMode();
        Playlist expandedPlaylist = Audio214468_PlaylistManager.getPlaylist();
        // A null result from the manager leaves the screen's playlist and controls unchanged.
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = playMode;
          // syncPlaylist runs before refreshList so the adapter sees the current index carried
          // over from the service.
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // A loaded playlist is written back here. The expand path does not save, since its
          // request already asked the manager to save after expanding.
          savePlaylist();
          if (isPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          updateSeekBar();
          if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.getState() == AudioService.State.Paused) {
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
            }
          }
        }
      } else if ("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved copy, or one that is too old, falls back to expanding from the resource arrays.
        requestPlaylistExpand();
      } else if ("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.PlayMode playMode = getSavedShuffleMode();
        Playlist expandedPlaylist = Audio214468_PlaylistManager.getPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = playMode;
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          if (isPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        hideRefreshMenuItem();
      } else if ("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev640283.app691518.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws on a status name that is not a PlaylistStatus. Only ERROR_EXPANDING
          // changes anything, by removing the refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
          case ERROR_EXPANDING:
            hideRefreshMenuItem();
            break;
          default:
            break;
          }
        }
      }
    }
  }


  /**
   * Recognizes the ringtone service's success and error actions but takes no action for either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev640283.app691518.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev640283.app691518.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reschedules itself every second while the service is playing. The chain ends once playback
   * stops, or once the service or seek bar is gone after onStop.
   */
  private Runnable progressUpdater = new Runnable() {

    public void run() {
      int playbackPosition;
      if (audioService != null) {
        if (seekBar != null) {
          playbackPosition = audioService.getCurrentPosition();
          if (playbackPosition != -1) {
            seekBar.setProgress(playbackPosition);
            setCurrentTimeText(TimeFormatter.format(playbackPosition));
          } else {
            seekBar.setProgress(playbackPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };


  /**
   * Checks in order that external storage is mounted, a playlist exists, the position is valid,
   * and the track is not a live stream. Ringtones additionally need a phone radio, while
   * notification and alarm sounds do not. The work itself is done by SetRingtoneService.
   */
  private void setAsSound(int position, int ringtoneType) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      String soundTypeName = getSoundTypeName(ringtoneType);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else {
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else {
        if (item.type.isLiveStream()) {
          String soundTypeName = getSoundTypeName(ringtoneType);
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
        } else {
          if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev640283.app691518.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev640283.app691518.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev640283.app691518.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }


  private void  setTotalTimeText(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * The screen's index moves first, but the item comes from the adapter. Playback needs both an
   * item and a service. The play intent carries the index, and titleView is dropped so
   * updateSeekBar refills the title. When the service is not bound, the same intent is used to
   * bind it.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setPlayWhenReady(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev640283.app691518.extra.TRACK_INDEX", position);
      startService(intent);
      titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Any type other than the three RingtoneManager sound types throws. All shown callers pass one
   * of those three.
   */
  private String getSoundTypeName(int soundType) {
    switch (soundType) {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
  }


  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrackAt(position);
    }
  }

  /**
   * Each entry's group is the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
   * its item id is the row position. onContextItemSelected decodes both.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio, matching the check in setAsSound.
      if (ringtoneAllowed && isCellularPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio214468_activity_title);
  }


  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }


  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The parent screens' class names come from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources resources = getResources();
    return resources.getStringArray(R.array.activity_000_classes);
  }


  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Answered by the shared ThemeHelper for the "material" theme.
    return themeHelper.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
   * is now present, the remembered sound request moves on to the storage permission step.
   * Otherwise the pending request is cleared.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case 50:
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemId != -1) {
          requestSetSoundPermission(pendingRequestCode, pendingItemId);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
      break;
    default:
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  /**
   * Play sends the screen's current index (0 without a playlist) with PLAYER_TYPE 0. Next and
   * previous go through the service when it holds this screen's playlist. Otherwise they only move
   * the local index and redraw the list, without starting playback.
   */
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      switch (viewId) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640283.app691518.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev640283.app691518.extra.PLAYER_TYPE", 0);
            startService(intent);
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case R.id.next:
          if (isCurrentPlaylistPlaying()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.prev:
          if (isCurrentPlaylistPlaying()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.indicator_shuffle:
          // Any saved mode other than SEQUENTIAL switches back to SEQUENTIAL.
          if (this.getSavedShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
            setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
          // toast naming the new mode.
          Playlist.RepeatMode mode = getSavedRepeatMode();
          switch (mode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
        default:
          return;
      }
    }
  }

  /**
   * The item id of each context entry carries the list position and its group carries the action,
   * as added in onCreateItemContextMenu.
   */
  public boolean onContextItemSelected(MenuItem item) {
    String shareText;
    int position = item.getItemId();
    boolean consumed = false;
    // An item id of -1 carries no position, so the item goes to the superclass.
    if (position != -1) {
      switch (item.getGroupId()) {
        // Sound entries pass through up to two permission steps before setAsSound. For example, a
        // notification request on API 23 without the write-settings grant opens the settings
        // screen (request 50). onActivityResult then calls requestSetSoundPermission, which may
        // ask for storage with request code 2, and onRequestPermissionsResult ends in setAsSound
        // with TYPE_NOTIFICATION.
        case 1: // ringtone
          consumed = true;
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestSetSoundPermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        case 2: // notification
          consumed = true;
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestSetSoundPermission(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        case 3: // alarm
          consumed = true;
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestSetSoundPermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        case 4: // share
          // shareIntent stays null when the playlist or item is missing, so only the error toast
          // appears.
          Intent shareIntent = null;
          consumed = true;
          if (shareAllowed) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                shareText = buildNowPlayingText(audioItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case 6: // track info
          consumed = true;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Setting the item before showDialog(3) matters, because onPrepareDialog for dialog
              // 3 reads it to choose and start the lookup.
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        case 11: // download and play
          consumed = true;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // A bound cache service is called directly. Otherwise the same download is requested
              // by starting the service with an intent, and the AUTOPLAY extra mirrors the call's
              // last argument.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev640283.app691518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;
        case 12: // download
          consumed = true;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev640283.app691518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13: // cancel download
          consumed = true;
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14: // play
          playTrackAt(position);
          consumed = true;
          break;
        case 15: // play
          playTrackAt(position);
          consumed = true;
          break;
        case 16: { // pause
          // Pause and stop act only when the row is the service's current item in this screen's
          // playlist, but the menu item counts as handled either way.
          boolean isCurrent = audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
          if (isCurrent) {
            audioService.resumePosition = 0;
            audioService.setPlayWhenReady(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          consumed = true;
          break;
        }
        case 17: { // stop
          boolean isCurrent = audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
          if (isCurrent) {
            audioService.resumePosition = 0;
            audioService.setPlayWhenReady(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          consumed = true;
          break;
        }
        case 18: // reset
          consumed = true;
          if (audioService != null && playlist != null) {
            boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
            boolean doRefresh = false;
            // For the current track, playback seeks to the start and the cached progress is
            // cleared. For any other track, only the cached progress is cleared, which needs the
            // cache service. The list redraws only after one of these.
            if (isCurrent) {
              if (audioService != null) {
                audioService.resumePosition = 0;
                audioService.setPlayWhenReady(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getItemUri(position), 0);
                }
                doRefresh = true;
              }
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(position), 0);
              doRefresh = true;
            }
            if (doRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: // delete
          consumed = true;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioCacheService != null) {
                // As with downloads, the delete goes to the bound cache service, or to a started
                // service when it is not bound.
                audioCacheService.delete(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev640283.app691518.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          // Groups not listed here are left to the superclass.
          return super.onContextItemSelected(item);
      }
      return consumed;
    }
    return super.onContextItemSelected(item);
  }


  /**
   * Builds the controls and list, restores saved state, then takes one of three playlist paths. If
   * the manager is already busy, it waits for its broadcast. If the playlist is expandable, it
   * loads the saved copy. Otherwise it builds the playlist directly from resources. The cache
   * service is not bound yet at this point, so the direct path's cache pass starts only once
   * cacheConnection connects.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio214468_activity_title);

    boolean trackInfoPending = false;
    // The control bar is inflated from a stub. If inflation gives nothing, the stub is hidden.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton control = findViewById(R.id.prev);
    if (control != null) {
      control.setOnClickListener(this);
    }
    control = findViewById(R.id.next);
    if (control != null) {
      control.setOnClickListener(this);
    }
    control = findViewById(R.id.indicator_shuffle);
    if (control != null) {
      control.setOnClickListener(this);
    }
    control = findViewById(R.id.indicator_repeat);
    if (control != null) {
      control.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1) {
      appNameId = AppInfo.getNameId(this);
    }
    if (savedInstanceState != null) {
      // Either a showing dialog or a restored lookup item marks track info as pending, which
      // affects the playlist age chosen below.
      trackInfoPending = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingRefresh = false;
    // When the manager is already loading or expanding, for example after a rotation, no new
    // request is made and the screen waits for its broadcast. The expandable flags are worked out
    // only on a fresh launch, because saved state already carries them.
    if (Audio214468_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio214468_track_types,
                R.array.Audio214468_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio214468_PlaylistManager.isExpanding(this)) {
        showRefreshMenuItem();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio214468_track_types,
              R.array.Audio214468_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A fresh load accepts a saved playlist up to DEFAULT_MAX_AGE_MILLISECS (24 h) old.
        // When the track-info dialog is showing or being restored, the age is 0, so any saved copy
        // counts as stale.
        long maxAge = !showingTrackInfo && !trackInfoPending
                ? Audio214468_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0;
        requestPlaylistLoad(maxAge);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio214468/playlist_691518_640283_214468";
        playlistExpander = playlistExpander.fromResources(this,
                R.array.Audio214468_track_files,
                R.array.Audio214468_track_titles,
                R.array.Audio214468_track_descriptions,
                R.array.Audio214468_track_types);
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        playlist = playlistExpander.build();
        refreshList();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 applies the toolbar theme's own colors until a swatch arrives through
    // onToolbarSwatchReady.
    applyToolbarTheme(-1);
  }


  /**
   * Dialog 2 is the track-info view, and both its OK button and its cancel clear showingTrackInfo.
   * Dialog 3 is the indeterminate progress dialog for the lookup. Cancelling it aborts the task
   * and removes the dialog so it is built fresh next time.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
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
    }
    return dialog;
  }


  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the action bar or removed. The refresh item is kept only when
    // needRefreshAction is set, and then a progress request made earlier is replayed.
    if (shareInMenu) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshMenuItem();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    // The running lookup is cancelled and references to the item and service are dropped, so late
    // results find nothing to act on.
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    switch (item.getItemId()) {
    case R.id.share:
      String nowPlayingText = "";
      // Prefers the service's now-playing text, unless it is the "no track" message, and adds the
      // current item's web uri. Without a loaded track it uses the screen's current item, and as a
      // last resort the app name. For example, "Song A" with a web uri gives the listening_to text
      // followed by a space and the uri.
      if (audioService != null && audioService.isTrackLoaded()) {
        String text = audioService.getNowPlayingText();
        if (text != null && text.length() > 0) {
          if (!text.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, text);
          }
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.hasWebUri()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += currentItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem currentItem = playlist.getCurrentItem();
        nowPlayingText = buildNowPlayingText(currentItem);
      }
      if (nowPlayingText.length() == 0) {
        nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
      startActivity(shareIntent);
      consumed = true;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      consumed = true;
      break;
    // The scroll position is saved before expanding so refreshList can scroll back to it once the
    // expanded playlist arrives.
    case R.id.refresh:
      savePlaybackState();
      requestPlaylistExpand();
      consumed = true;
      break;
    // The shuffle items leave consumed false, so the superclass also sees them.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off:
      consumed = (playlist != null);
      if (consumed) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      break;
    case R.id.repeat_mode_single:
      consumed = (playlist != null);
      if (consumed) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      break;
    case R.id.repeat_mode_all:
      consumed = (playlist != null);
      if (consumed) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      break;
    // This entry only shows a toast saying there is no current track.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      consumed = true;
      break;
    }
    return consumed || super.onOptionsItemSelected(item);
  }


  protected void onPause() {
    super.onPause();
    // The list position and player state are written on every pause, so a later refreshList or
    // expand starts from them.
    savePlaybackState();
    retainingConfig = false;
  }


  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Fills the info view from the trackInfo fields. The title is always shown, with a fallback
    // text. Artist, album, year, stream details and description each show their heading, divider
    // and text only when non-empty.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll restore is posted so it runs after the new description text has been
              // laid out.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // Live streams get network stream metadata. Bundled assets are read locally through an
        // AssetFileDescriptor. Any other track goes to a remote lookup.
        if (item.type.isLiveStream()) {
          // A url that matches lastBadStatusUri skips the network lookup and shows only the item's
          // own details.
          if (isNewStatusUri(item.uri)) {
            StreamMetadataTask metadataTask = new StreamMetadataTask(new AudioResultListener(this, item));
            trackInfoTask = metadataTask;
            metadataTask.execute(item.uri);
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          InfoListener resultListener = new AudioInfoListener(this, item);
          if (item.isAsset()) {
            trackInfoTask = new LocalTrackInfoTask(resultListener);
            try {
              String path = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The playlist folder is put in front of the asset name. For example, folder "audio"
              // and uri "a.mp3" open "audio/a.mp3".
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);
              ((LocalTrackInfoTask)trackInfoTask).execute(afd);
            } catch (IOException e) {
              // When the asset cannot be opened, the lookup state is cleared and the item's own
              // details are shown through a runnable posted to the handler.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new AudioShowInfoRunnable(this, item));
              }
            }
          } else {
            RemoteTrackInfoTask loaderTask = new RemoteTrackInfoTask(resultListener);
            trackInfoTask = loaderTask;
            loaderTask.execute(item.uri);
          }
        }
      } else if (this.handler != null) {
        // Dialog 3 shown with no pending item posts the error runnable instead of starting a
        // lookup.
        this.handler.post(new AudioTrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
    // reflects preferences rather than the live playlist.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.PlayMode mode = getSavedShuffleMode();
        boolean isSimpleMode = mode == Playlist.PlayMode.SEQUENTIAL;
        menuItem = subMenu.findItem(isSimpleMode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        int modeId;
        switch (mode) {
          case OFF:
            modeId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;
          default:
            modeId = R.id.repeat_mode_off;
            break;
        }
        menuItem = subMenu.findItem(modeId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 match the sound types remembered by requestSetSoundPermission. A denial
    // or an empty result ends the request without a message.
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
    }
    // The pending request is cleared after every result, including codes passed on to the
    // superclass.
    pendingRequestCode = -1;
    pendingItemId = -1;

  }


  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed here. Any status other than EXPANDED or SAVED
    // triggers no request.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio214468_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        requestPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        // On restart only a saved playlist is reloaded, with the same 24 h limit.
        // An expanded one is expanded again instead.
        requestPlaylistLoad(Audio214468_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
      }
    }
  }


  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }


  protected void onResume() {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }


  /**
   * The scroll position is read from the live view only while dialog 2 is showing. Otherwise the
   * last stored value is saved. Every key here matches one read in onCreate.
   */
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadStatusUri);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }


  /**
   * Binds the player and cache services unless already bound or binding, and registers each
   * receiver that onStop removed. The first updateSeekBar usually runs before the service
   * connects, which leaves the bar disabled until playerConnection updates it.
   */
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev640283.app691518.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev640283.app691518.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("com.mivorio.dev640283.app691518.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev640283.app691518.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev640283.app691518.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev640283.app691518.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev640283.app691518.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev640283.app691518.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev640283.app691518.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.mivorio.dev640283.app691518.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter playlistLoaderFilter = new IntentFilter("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistLoaderFilter.addAction("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistLoaderFilter.addAction("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistLoaderFilter.addAction("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistLoaderFilter.addAction("com.mivorio.dev640283.app691518.Audio214468.PlaylistManager.broadcast.ERROR");
      playlistLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, playlistLoaderFilter);
      }
    }

    updateSeekBar();
  }


  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      // The playlist is saved on stop only when the manager is not already saving or expanding it.
      if (!Audio214468_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // The cache pass is cancelled before the cache service is unbound, since the pass calls into
    // that service.
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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
    // The cached views are dropped so the next start looks them up again, and any refresh progress
    // is removed.
    titleView = null;
    seekBar = null;
    hideRefreshMenuItem();
  }

  /**
   * A backgroundColor of -1 leaves the control background unchanged.
   */
  protected void onToolbarSwatchReady(final int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      final LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(foregroundColor);
  }

  /**
   * A foregroundColor of -1 takes the active color from the toolbar theme attribute when one
   * exists. Any other value is used as it is. The inactive color is a dimmed form of the active
   * one, or equal to it without a theme. The transport controls get the active tint, while shuffle
   * and repeat start with the inactive tint until their indicators are updated.
   */
  private void applyToolbarTheme(int foregroundColor) {
    int color;
    ImageView imageView;
    if (foregroundColor == -1) {
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      Context themeContext;
      if (resId != 0) {
        themeContext = ThemeUtils.getThemeContext(this, resId);
        color = ThemeUtils.getForegroundColor(themeContext);
        activeColor = color;
      }
    } else {
      activeColor = foregroundColor;
    }
    inactiveColor = activeColor;
    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      Context themeContext = ThemeUtils.getThemeContext(this, resId);
      color = ThemeUtils.getDimmedColor(themeContext, activeColor);
      inactiveColor = color;
    }
    imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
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
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }


  protected void onUserLeaveHint() {
  }


  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  /**
   * One Toast is reused, so each call updates its text and shows it again. Null or empty text
   * shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * Clears the lookup state at once, then fills the dialog fields and swaps the progress dialog
   * for dialog 2 on the handler's thread. This lets lookup callbacks call it from anywhere.
   * Artist, album and year are blanked and the description comes from the item.
   */
  void showTrackInfo(AudioItem item, ShoutcastInfo result) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(3);
          // The empty result is checked by reference against ShoutcastInfo.empty(), and only the
          // item's title is shown in that case.
          if (result == null || result == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              // A known song is placed under the station title after a blank line. For example,
              // "Radio" and "Song" give "Radio", an empty line, then "Song".
              trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A streamStatus of 0 is shown as offline and any other value as online, followed by
            // listeners, peak, max and bitrate lines.
            String status = getString(result.streamStatus == 0 ?
                    R.string.metadata_status_offline :
                    R.string.metadata_status_online);
            sb.append(status).append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                    .append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = sb.toString();
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * Drops the finished lookup so a new one can start, and shows the next dialog from its top.
   */
  void clearTrackInfo() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    trackInfoScrollY = 0;
  }

  /**
   * Remembers the request, then either asks for storage permission (showing a rationale first when
   * Android suggests one) or, if it is already granted, maps the request code to its sound type
   * and sets the sound at once. The rationale's OK uses pendingRequestCode, so the result comes
   * back under the same code.
   */
  private void requestSetSoundPermission(int requestCode, final int itemId) {
    pendingRequestCode = requestCode;
    pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case Dialog.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio214468.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;
                      case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                      default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                  }
                });
      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
    } else {
      switch (requestCode) {
        case 1:
          setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(itemId, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingItemId = -1;
    }
  }

  /**
   * Opens the system write-settings screen for this package with request code 50, which
   * onActivityResult handles. Declining or cancelling clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
    pendingRequestCode = requestCode;
    pendingItemId = itemId;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev640283.app691518"));
                    startActivityForResult(intent, 50);
                    break;
                  case Dialog.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
              }
            });
  }

  /**
   * Hands the expanded playlist to the service, carrying over the service's current track and
   * player state when the service plays the same playlist. A service with no playlist simply
   * receives the expanded one.
   */
  private void syncPlaylist(Playlist expandedPlaylist) {
    if (audioService != null && expandedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // The current track is carried over when the service plays the same playlist.
        if (servicePlaylist.isSamePlaylist(expandedPlaylist)) {
          int serviceIndex = servicePlaylist.getCurrentIndex();
          // When the service's own index is -1 or no longer points at its current item, the index
          // is searched for again, first by item and then by uri. For example, a current item at
          // position 4 of the new list gives index 4, while an item found in neither way gives -1
          // and leaves the expanded index unchanged.
          if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            serviceIndex = -1;
            if (currentItem != null) {
              serviceIndex = expandedPlaylist.indexOf(currentItem);
              if (serviceIndex == -1) {
                serviceIndex = expandedPlaylist.indexOf(currentItem.uri);
              }
            }
          }
          if (expandedPlaylist.isValidIndex(serviceIndex)) {
            expandedPlaylist.setCurrentIndex(serviceIndex);
          }
        } else if (!servicePlaylist.contentEquals(playlist)) {
          // If the service plays some other playlist that also differs from this screen's one,
          // the service is left untouched.
          return;
        }
        // The expanded playlist takes the live player's state before it replaces the service's
        // playlist.
        expandedPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(expandedPlaylist);
      audioService.resumePosition = 0;
    }
  }

}
