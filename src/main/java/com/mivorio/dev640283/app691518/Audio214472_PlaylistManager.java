package com.mivorio.dev640283.app691518;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev640283.app691518.Playlist.PlaylistExpander;
import com.mivorio.dev640283.app691518.Playlist.PlaylistStore;
import com.mivorio.dev640283.app691518.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves playlists in the background. */
public class Audio214472_PlaylistManager extends IntentService {

	/** Intent actions. */
	static final String ACTION_LOAD = 
		"com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.action.LOAD";
	/**
	 * Handled in onStartCommand, before the intent is queued, so it can reach work that is already
	 * running on the worker thread.
	 */
	static final String ACTION_CANCEL = 
		"com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.action.CANCEL";

	// Extras for the load action.

	/**
	 * Read as a long; when it is absent the load uses DateUtils.DAY_IN_MILLIS = 86,400,000 ms (one
	 * day).
	 */
	static final String LOAD_EXTRA_MAX_AGE = 
		"com.mivorio.dev640283.app691518.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Broadcasts. */
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Shared preferences identifier. */
	private static final String PREFERENCES_NAME =
		"com.mivorio.dev640283.app691518.Audio214472.PlaylistManager";

	/** Shared prefs keys. */
	private static final String PREF_STATUS = "STATUS";
	
	/** The current playlist. */
	private static Playlist currentPlaylist = null;

	/** Loader. */ 
	private volatile PlaylistStore loader;
	
	/** Cancelled flag. */
	private volatile boolean cancelled;
	
	/** Status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Constructor. */
	public Audio214472_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent, one intent at a time.
		super("Audio214472_PlaylistManager");
	}

	/** 
 	 * Returns the current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it lives as long as the process and is shared by every instance of the
		// service; it is null until a load or expand succeeds.
		return currentPlaylist;
	}

	/** 
 	 * Sets the current playlist.
	 * 
     * @param playlist
     *            The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** 
 	 * Returns the last known status of the last operation.
	 * 
     * @param context
     *            Context.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the value that setStatus persisted, so callers outside the service can see it;
		// UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context
			.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			String statusValue = settings.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a constant name,
			// for example after a constant has been renamed.
			status = PlaylistStatus.valueOf(statusValue);
		}
		
		return status;
	}
	
    /**
     * Returns whether the manager is currently loading or expanding a playlist.
     * 
     * @param context
     *            Context.
     * @return <code>true</code> if the manager is loading or expanding a playlist or
     *         <code>false</code> if it isn't.
     */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading and also, in isSavingOrExpanding, as saving.
		return (status == PlaylistStatus.LOADING) || 
			   (status == PlaylistStatus.EXPANDING);
	}

    /**
     * Returns whether the manager is currently saving or expanding a playlist.
     * 
     * @param context
     *            Context.
     * @return <code>true</code> if the manager is saving or expanding a playlist or
     *         <code>false</code> if it isn't.
     */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || 
			   (status == PlaylistStatus.EXPANDING);
	}

	/**
     * Returns whether the manager is currently expanding a playlist.
     * 
     * @param context
     *            Context.
     * @return <code>true</code> if the manager is expanding a playlist or
     *         <code>false</code> if it isn't.
     */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Load a playlist.
	 * 
	 * @param filename The filename to load.
	 * @param maxAge The max age of a playlist after which it is considered stale (in milliseconds).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so that onStartCommand and onDestroy can cancel this load.
		loader = new PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age does not include time spent
				// reading the file.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age means the stored timestamp is in the future; it is treated as
					// stale below.
					long age = (currentTime - loader.timestamp);
					// a max age of zero or less means the playlist never goes stale
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						
						// The playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						
						// The playlist is fresh
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				if (loader.hasFailed()) {
					// unable to read the playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fne) {
				
				// The playlist is not yet there
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// debug
				ioe.printStackTrace();
				
				// unable to retrieve the playlist
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}				
		// Null when stale, cancelled, failed or not found; the status tells which case applied.
		return playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The filename. 
     */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			// saving
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel is aimed at this save.
			loader = new PlaylistStore(playlist);
			
			try {
				loader.save(this, filename);
				
				// saved
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				// The success path returns here; falling through to the code below would also
				// broadcast an error.
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;

			} catch (IOException e) {
				// debug
				e.printStackTrace();
			}
		}

		// error saving the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status.
	 * 
	 * @param status The status.
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept in a field as well, so that broadcasts and onDestroy can read it without going to
		// the preferences.
		this.status = status;
		
		// persist the status so that it can be read through getStatus
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus called from another component sees the
				// new value straight away.
				editor.commit();
			}
		}
	}

	/**
	 * Notify that an error has occurred.
	 * 
	 * @param filename The simple filename or null.
	 * @param playlistId The playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio214472_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the kind of failure from this extra, which reflects the most recent
		// setStatus call.
		intent.putExtra(Audio214472_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio214472_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio214472_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Called before the service starts being used.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here, so the file is not left half written.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			 loader.state = StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the given intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// get filename and maximum acceptable age
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 86,400,000 ms, one day; a value of 0 or less means the playlist is
			// never stale.
			long maxAge = intent.getLongExtra(LOAD_EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			
			// An empty or missing filename is reported as ERROR_LOADING and no load is attempted.
			if (filename != null && !"".equals(filename)) {
				// get and load the playlist
				Playlist loaded = loadPlaylist(filename, maxAge);
		        
				// continue only if not cancelled
				if (!cancelled &&
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
			        // Null here means stale, not found or an error; the status extra tells the
			        // receiver which.
			        if (loaded == null) {
			        	
			        	// error
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(errorIntent);
			        } else {
			        	
			        	// load
				        if (loaded != null) {
				        	Intent dataIntent = new Intent();
				        	dataIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        	dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	
				        	// Set before the broadcast so receivers read the new playlist.
				        	currentPlaylist = loaded;
				        	dataIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(dataIntent);
				        }
			        }
				} else {
					
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				
				// no filename given
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// retrieve current playlist
			Playlist current = currentPlaylist;
			if (current != null) {
				// Taken up front because expander is replaced below and may be cancelled.
				String playlistId = current.id;
				
				// load resource ids
				int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// get whether to save the playlist afterwards
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it as ERROR_SAVING.
				boolean saveAfter = (!"".equals(filename)) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expanded = null;
				
				// cancelled?
				if (cancelled) {
					
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(current.id, 
									current.title);
							
							if (expander != null) {
								// get the data
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								
								// expand the playlist
								expander.description = current.description;
								expander.copyright = current.copyright;
								expander.author = current.author;
								expander.artwork = current.artwork;
								// Expanding replaces the current playlist with a new one built
								// from the four string arrays.
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// The expander may be left over from an earlier intent; being cancelled takes
				// priority over a result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					
					// expanded
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded != null) {
			        	Intent dataIntent = new Intent();
			        	dataIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        	dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	
			        	// The expanded playlist replaces the current one before it is saved.
			        	currentPlaylist = expanded;
			        	dataIntent.putExtra(EXTRA_PLAYLIST_ID, 
			        			expanded.id);
						sendBroadcast(dataIntent);
			        }
					if (saveAfter) {
						// save the playlist
						savePlaylist(expanded, filename);
					}
				} else {
					
					// unable to expand the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				
				// no current playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// get current playlist and filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Called when the service is started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle any cancellation command
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays true for the rest of this service instance's life, so every later load or
				// expand is reported as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state =  StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and the expander too.
				stopSelf();
			} 
		}
		
		
		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** Intent actions. */
	static final String ACTION_EXPAND = 
		"com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = 
		"com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.action.SAVE";

	/** Extras for the expand action. */
	static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev640283.app691518.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev640283.app691518.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev640283.app691518.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev640283.app691518.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev640283.app691518.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Broadcasts. */
	static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = 
		"com.mivorio.dev640283.app691518.Audio214472.PlaylistManager.broadcast.ERROR";

	/** Extras used by the broadcasts. */
	static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev640283.app691518.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = 
		"com.mivorio.dev640283.app691518.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = 
		"com.mivorio.dev640283.app691518.PlaylistManager.extra.FILENAME";

	/** The playlist expander instance. */
	private volatile PlaylistExpander expander;
}
