/*
 * Runs playlist work one started intent at a time on a worker thread. LOAD reads a playlist file
 * through a PlaylistStore and rejects it if it is too old. EXPAND builds a fuller playlist from
 * the current one plus four string-array resources, and can then save it. SAVE writes the current
 * playlist to a file. Results go to the static currentPlaylist and out as broadcasts. Each status
 * change is also written to private shared preferences, so the static helpers can read it from
 * other components. CANCEL is handled in onStartCommand before it is queued, which lets it reach
 * work that is already running.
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
 * Attempts to load a playlist file and send a message with the success or
 * failure status. After a successful load this service can then expand the
 * playlist using the track details supplied as resource arrays.
 * 
 * In addition service can export the currently loaded and expanded playlist 
 * into a file.
 * 
 * Uses a stop/start model of operation. When no intent is being handled the 
 * service is stopped. When it runs it does so for a single started intent, 
 * executed off the main thread. On completion of the requested action the 
 * service stops itself, ready for the next time it is called.
 */
public class Audio214471_PlaylistManager extends IntentService {

	public Audio214471_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio214471_PlaylistManager");
	}

	/**
	 * Actions and broadcasts use this prefix, but extras use the different EXTRA_COMPONENT_NAME,
	 * so callers should use the constants rather than build the strings.
	 */
	private static final String COMPONENT_NAME	= "com.mivorio.dev640283.app691518.Audio214471.PlaylistManager";
	private static final String EXTRA_COMPONENT_NAME	= "com.mivorio.dev640283.app691518.PlaylistManager";

	/**
	 * Actions:
	 */
	public static final String ACTION_LOAD 									= COMPONENT_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND								= COMPONENT_NAME + ".action.EXPAND";
	public static final String ACTION_CANCEL 								= COMPONENT_NAME + ".action.CANCEL";
	public static final String ACTION_SAVE									= COMPONENT_NAME + ".action.SAVE";

	/**
	 * Broadcasts:
	 */
	public static final String BROADCAST_PLAYLIST_LOADED 					= COMPONENT_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 				= COMPONENT_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 					= COMPONENT_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 		 			= COMPONENT_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 								= COMPONENT_NAME + ".broadcast.ERROR";

	/** 
	 * Extras:
	 */
	public static final String EXTRA_FILENAME								= EXTRA_COMPONENT_NAME + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS						= EXTRA_COMPONENT_NAME + ".extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID							= EXTRA_COMPONENT_NAME + ".extra.PLAYLIST_ID";
	/**
	 * These four extras are resource ids of string arrays. They are read with 0 as the default, so
	 * an EXPAND caller should supply all four.
	 */
	public static final String EXTRA_FILES_RES_ID							= EXTRA_COMPONENT_NAME + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID							= EXTRA_COMPONENT_NAME + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID					= EXTRA_COMPONENT_NAME + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID						= EXTRA_COMPONENT_NAME + ".extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING					= EXTRA_COMPONENT_NAME + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries the name of a PlaylistStatus constant.
	 */
	public static final String EXTRA_STATUS 								= EXTRA_COMPONENT_NAME + ".extra.STATUS";

	/**
	 * Status is stored here so readStatus can report it even while the service is stopped.
	 */
	private static final String PREF_NAME			= "com.mivorio.dev640283.app691518.Audio214471.PlaylistManager";
	private static final String PREF_STATUS		= "STATUS";

	/**
	 * Both fields are volatile because the worker thread assigns them in onHandleIntent, while
	 * onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The field is static, so it outlives each service instance; EXPAND and SAVE read it as their
	 * source.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The only assignment sets this to true, so once cancelled, the instance treats later loads
	 * and expands as cancelled.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * For example, a stored "LOADING" gives true and "FRESH" gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is not marked cancelled, so a write in progress runs on; any
		// other pending or running store, and any active expander, is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((store != null) && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				Playlist p = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day: DateUtils.DAY_IN_MILLIS = 86,400,000 ms. A value of zero or
				// less turns the age check off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips the store entirely and reports ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked three ways here: the flag, the store from this load,
					// and any expander left from an earlier EXPAND in this instance.
					if (!cancelled && ((store == null) || !store.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers can
								// fetch it through getCurrentPlaylist. Status stays FRESH.
								currentPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// p is null here, and the broadcast carries the status loadPlaylist
							// recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist p = null;
				// The static field is copied once, so a setCurrentPlaylist call during expansion
				// cannot change the source halfway through.
				final Playlist curP = currentPlaylist;
				String playlistId = null;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null one does not; savePlaylist then
				// rejects it and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (curP != null) {
					playlistId = curP.id;

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
						return;
					} else {
						final Resources r = getResources();
						if (r != null) {
							// The expander takes the id and title, then copies artist, album,
							// genre and artwork from the current playlist before expanding.
							expander = new Playlist.PlaylistExpander(curP.id, curP.title);
							if (expander != null) {
								final String[] filenames = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);

								expander.artist = curP.artist;
								expander.album = curP.album;
								expander.genre = curP.genre;
								expander.artwork = curP.artwork;

								p = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins even when build produced a playlist, so a
					// cancelled result is never published.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so status moves on from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither
					// filename nor id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				final Playlist curP = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(curP, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancellation is handled in onStartCommand.

			}
		}
	}

	/**
	 * Returns null unless the file loads and passes the age check. Example: with the default limit
	 * of 86,400,000 ms, a file stamped 90,000,000 ms before now gives STALE and null. A timestamp
	 * later than now, which gives a negative age, is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before load, so time spent reading the file does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					final long age = now - store.timestamp;
					if (maxAgeMillisecs > 0) {
						if ((age < 0) || (age > maxAgeMillisecs)) {
							updateStatus(PlaylistStatus.STALE);
						} else {
							p = store.getPlaylist(this);
							updateStatus(PlaylistStatus.FRESH);
						}
					} else {
						p = store.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
				// This check is kept separate, so a failed load moves status from LOADING to
				// ERROR_LOADING instead of leaving it unchanged.
				if (store.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Only the success path returns early; an invalid argument or an IOException falls through to
	 * the ERROR_SAVING broadcast at the end.
	 */
	private void savePlaylist(Playlist p, final String filename) {
		if ((p != null) && (filename != null) && (!"".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);

			// The new store replaces the field, so onStartCommand's cancel can reach it; onDestroy
			// skips it while status is SAVING.
			store = new Playlist.PlaylistStore(p);
			if (store != null) {
				try {
					store.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// Will drop through to report an error
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistStatus s) {
		// The in-memory copy is updated first, because broadcastError and the NOT_LOADED broadcast
		// read status directly.
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, s.name());
				// commit writes synchronously, so readStatus callers see the new value once this
				// returns; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id are added only when non-null, so receivers should check for
		// their presence.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		sendBroadcast(broadcastIntent); 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop once cancellation flags are set.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
