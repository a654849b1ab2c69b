package com.mivorio.dev640283.app691518;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the playlist one intent at a time on a worker
 * thread, keeps the result in a static field and reports each outcome by broadcast.
 */
public class Audio214468_PlaylistManager extends IntentService {
	
	/* Members */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrored into shared preferences by setStatus() so other components can read it through
	 * readStatus() without binding to the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand() and read on the worker thread, which is why it
	 * and the task fields are volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist playlist;
		
	public Audio214468_PlaylistManager() {
		super("Audio214468_PlaylistManager");
	}
	
	/* Object lifecycle methods */

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
        /* Handle a cancel request immediately rather than waiting for the intent queue */
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL must act here, on the main thread, because onHandleIntent() would only see it
			// after the running task finished.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				/* Force self termination */
				stopSelf();
			}
		}
		
		// The intent is still passed to the superclass, so CANCEL is queued too and reaches the
		// empty branch in onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so a half-written file is not left behind, while
		// loads and expansions are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			/* LOAD the playlist from the specified file location */
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				/* Ensure FILENAME extra was provided */
				if ((filename != null) && (!"".equals(filename))) {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel sources counts, because cancellation may arrive
					// before, during or after the load.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						/* Record the cancelled status */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						/* Broadcast details of error */
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						/* Broadcast load status */
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success, so a failed or
							// cancelled load keeps the previous playlist.
							playlist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						/* Broadcast load status */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status holds the reason for the failure here, such as STALE or
						// NOT_FOUND, as set by loadPlaylist().
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					/* Broadcast details of error */
					broadcastError(filename, null);
				}
			}		
			/* EXPAND preset items into the playlist */
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = playlist;
				
				/* Ensure a playlist is loaded */
				if (current != null) {
					/* Store the playlist Id in case of a cancellation before the expanded playlist is set */
					String playlistId = current.id;
					// A missing id defaults to 0, which getStringArray() does not accept and
					// rejects with an exception.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still gives save as true, but savePlaylist() then rejects it
					// and broadcasts ERROR_SAVING.
					boolean save = (!("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					// This flag only covers a CANCEL that arrived before this intent was handled;
					// a cancel during expansion is caught through expander.isCancelled() below.
					if (cancelled) {
						/* Record the cancelled status */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						/* Broadcast details of error */
						broadcastError(null, current.id);
						return;
					}
					else {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = current.description;
								expander.artwork = current.artwork;
								expander.author = current.author;
								expander.layout = current.layout;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// playlistId is used because current may already have been replaced by the
					// time cancellation is detected.
					if ((expander != null) && expander.isCancelled()) {
						/* Record the cancelled status */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						/* Broadcast details of error */
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						/* Broadcast expanded status */
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						if (save) {
							// Saving comes after the EXPANDED broadcast, so listeners get the new
							// playlist even if the save fails.
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						/* Broadcast details of error */
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					/* Broadcast details of error */
					broadcastError(null, null);
				}
			}
			/* SAVE the current playlist to the specified file location */
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist().
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			/* CANCEL */
			else if (CANCEL.equals(action)) {
				/* Nothing to do here - CANCEL is handled in onStartCommand() as soon as the intent arrives */
			}
		}
	}
	
	/**
	 * Load a playlist file into memory
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age does not include the time spent
				// loading.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale; a max age of
					// 0 or less turns the check off. For example, with the default max age, a file
					// saved 25 hours ago is STALE.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Save the playlist to the specified filename
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		if ((newPlaylist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning loader lets onDestroy() see that a save is in progress and leave it to
			// finish.
			loader = new Playlist.PlaylistStore(newPlaylist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				/* Broadcast saved status */
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		/* Broadcast details of error */
		broadcastError(filename, null);
	}
	
	/**
	 * Return the playlist currently loaded or expanded in memory
	 */
	static Playlist getPlaylist()
	{
		return playlist;
	}
	
	/**
	 * Set the playlist
	 */
	static void setPlaylist(Playlist p)
	{
		playlist = p;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		/* Persist the status to shared preferences */
		SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus() from another component sees the
				// new status straight away.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast API for error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status must be set before calling this method, because the broadcast reports it as the
		// reason.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * Return a boolean indicating whether the playlist is in the process of being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (Audio214468_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Load and return the status of the service from shared prefs
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS)) {
			// valueOf() throws if the stored name is not a current constant, for example after a
			// constant is renamed.
			newStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return newStatus;
	}
	
	/**
	 * Return a boolean indicating whether the playlist is in the process of being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = Audio214468_PlaylistManager.readStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Return a boolean indicating whether the playlist is in the process of being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = Audio214468_PlaylistManager.readStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/* Constants */
	public static final String EXTRA_PREFIX = "com.mivorio.dev640283.app691518.PlaylistManager";
	
	// Preference names
	public static final String PREF_NAME = "com.mivorio.dev640283.app691518.Audio214468.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	
	// Actions which this service implements
	public static final String ACTION_LOAD = PREF_NAME + ".action.LOAD";
	public static final String ACTION_SAVE = PREF_NAME + ".action.SAVE";
	public static final String ACTION_EXPAND = PREF_NAME + ".action.EXPAND";
	public static final String CANCEL = PREF_NAME + ".action.CANCEL";
	
	// Broadcast events that this service broadcasts
	public static final String BROADCAST_ERROR = PREF_NAME + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PREF_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREF_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREF_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREF_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

	// Extra names
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	/**
	 * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
}
