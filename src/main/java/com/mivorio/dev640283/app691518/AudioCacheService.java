/*
 * Keeps a map of audio cache items keyed by URI and coordinates separate background services that
 * download items and save or load the whole map. Commands arrive as start intents or direct calls
 * through the bound binder, and the work is handed to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or a FileDeleteTask. Their results come back as broadcasts to three inner
 * receivers, which update item status and rebroadcast them under AudioCache actions. savingFile,
 * loadingFile and pendingFile order a switch between cache files: the current file is saved first,
 * then the pending one is loaded. After onDestroy the map is null, and every delegating method
 * returns an empty default.
 */
package com.mivorio.dev640283.app691518;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev640283.app691518.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements ViewCacheHolder {        
    /**
     * Name of the cache file whose contents are now in cache. It is set only when a LOADED
     * broadcast matches loadingFile, and stays empty until then, so queueCacheFile loads directly
     * and onDestroy saves nothing.
     */
    private String loadedFile = "";
    /**
     * Cache file to load once the save of loadedFile finishes, fails or is cancelled. It is
     * cleared as soon as a load of that name starts.
     */
    private String pendingFile = "";
    
    /**
     * Delegate behind every ViewCacheHolder method. A LOADED broadcast replaces it with a whole
     * new map, and onDestroy sets it to null.
     */
    private ViewCacheHolder cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    
    /**
     * Names of the save or load now in flight. startSave and loadCache skip a request whose name
     * matches, and the receivers ignore results for any other name.
     */
    private String loadingFile;
    private String savingFile;
    private boolean loading;
    private boolean saving;
      
    /**
     * Optional outside listener that gets every status change after it has been broadcast.
     */
    private CacheListener listener;
    
    /**
     * Created and registered once in onCreate, then unregistered and set to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a binder built around this instance, so they call its public methods
        // directly instead of going through intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
    
    @Override
	public void onCreate() {
    	// Replaces a missing map, or the shared EMPTY one, with a fresh map this service owns,
    	// because listeners and items are written into it.
    	if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
    	// Relays each status change as a STATUS_CHANGE broadcast first, then to the outside
    	// listener. The loader receiver attaches the same relay to any map it loads.
    	this.cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String uri, Status status) {				
				broadcastStatus(uri, status);
				
				if (listener != null)
					listener.onStatusChanged(uri, status);
			}
		});
    	
    	// Receives the four downloader outcomes. RECEIVER_NOT_EXPORTED means only broadcasts from
    	// inside the app reach this receiver.
    	if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app691518.FileDownloader.broadcast.DOWNLOADED");        
            filter.addAction("com.mivorio.dev640283.app691518.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev640283.app691518.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640283.app691518.FileDownloader.broadcast.ERROR");
                    
            // Every broadcast here carries CATEGORY_DEFAULT, and an intent whose category is
            // missing from a filter does not match, so each filter lists it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
                
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
            	registerReceiver(this.downloaderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}

    	if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app691518.AudioCacheSaver.broadcast.SAVED");        
            filter.addAction("com.mivorio.dev640283.app691518.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640283.app691518.AudioCacheSaver.broadcast.ERROR");
                    
            filter.addCategory(Intent.CATEGORY_DEFAULT);
                
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
            	registerReceiver(this.saverReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            	
            	// A new instance starts with no save in flight, so the first startSave for any
            	// name goes ahead.
            	this.saving = false;
            	this.savingFile = "";
            }
		}
    	
    	if (this.loaderReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app691518.AudioCacheLoader.broadcast.LOADED");        
            filter.addAction("com.mivorio.dev640283.app691518.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640283.app691518.AudioCacheLoader.broadcast.ERROR");
                    
            filter.addCategory(Intent.CATEGORY_DEFAULT);
                
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
            	registerReceiver(this.loaderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            	
            	// Gives loadingFile a non-null start value, so loadCache's equals check compares
            	// against an empty name.
            	this.loading = false;
            	this.loadingFile = "";
            }
		}    	
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Each start intent must carry an action, because the branches call equals on it directly.
    	String action = intent.getAction();
    	
    	// START needs no work of its own: starting the service has already run onCreate, which
    	// registers the receivers.
    	if (action.equals("com.mivorio.dev640283.app691518.AudioCache.action.START")) {
    		
    	}
    	else if (action.equals("com.mivorio.dev640283.app691518.AudioCache.action.SAVE_CACHE")) {
    		// A missing or empty FILENAME falls back to the default cache file name, and
    		// LOAD_CACHE below does the same.
    		String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FILENAME");
    		if (filename == null || filename.length() == 0) {
    			filename = "com.mivorio.dev640283.app691518_cache.dat";
    		}
    		
    		// Does nothing if a save of this same name is still in flight.
    		startSave(filename);
    	}
    	else if (action.equals("com.mivorio.dev640283.app691518.AudioCache.action.LOAD_CACHE")) {
    		String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FILENAME");
    		if (filename == null || filename.length() == 0) {
    			filename = "com.mivorio.dev640283.app691518_cache.dat";
    		}
    		
    		loadCache(filename);
    	}
    	else if (action.equals("com.mivorio.dev640283.app691518.AudioCache.action.SET_ITEM")) {
    		
    	}
    	else if (action.equals("com.mivorio.dev640283.app691518.AudioCache.action.DOWNLOAD")) {
    		String uri = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FROM_URI");
    		// Both flags default to false when the extra is absent, so a plain DOWNLOAD reuses a
    		// cached file that exists and does not start playback.
    		boolean forceOverwrite = intent.getBooleanExtra("com.mivorio.dev640283.app691518.extra.OVERWRITE", false);
    		boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY", false);
    		
    		download(uri, forceOverwrite, autoplay);
    	}
    	else if (action.equals("com.mivorio.dev640283.app691518.AudioCache.action.DELETE")) {
    		String uri = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FROM_URI");
    		
    		delete(uri);
    	}
		
		// If the process is killed, the system does not restart the service unless more start
		// intents are waiting.
		return START_NOT_STICKY;
	}
    
    @Override
	public void onDestroy() {
    	// Receivers are removed before the final save. Its SAVED or ERROR result is therefore
    	// never handled here, and pendingFile is not loaded.
    	if (this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);			
			this.downloaderReceiver = null;
		}
    	
		if (this.saverReceiver != null) {
			unregisterReceiver(this.saverReceiver);			
			this.saverReceiver = null;
			
			// savingFile is cleared before startSave(loadedFile), so an earlier unfinished save of
			// that same name cannot suppress this last one.
			this.saving = false;
        	this.savingFile = "";        	
		}
		
		if (this.loaderReceiver != null) {
			unregisterReceiver(this.loaderReceiver);			
			this.loaderReceiver = null;
			
			this.loading = false;
        	this.loadingFile = "";        	
		}
		
		startSave(this.loadedFile);

		// Detaches the relay before the map is dropped, so a map still held elsewhere cannot call
		// back into this destroyed service.
		if (this.cache != null) {
			this.cache.setListener(null);
		}
		this.cache = null;
    }
    
    /**
     * Only an item in DOWNLOADING status gets a CANCEL sent to FileDownloader. QUEUED and every
     * other status are left alone, and the CANCELLED broadcast from the downloader sets the final
     * status.
     */
    public final void cancelDownload(String uri) {
    	if (this.cache != null && uri != null && uri.length() > 0) {
			Status status = this.cache.getStatus(uri);
			
			if (status != Status.QUEUED) {
				if (status == Status.DOWNLOADING) {
					Intent intent = new Intent("com.mivorio.dev640283.app691518.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", uri);
					startService(intent);
				}
			}
		}		
    }
    
    /**
     * The status goes out as its enum name string, so receivers must map it back by name. The item
     * is identified by its URI in FILE.
     */
    final void broadcastStatus(String uri, Status status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app691518.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev640283.app691518.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev640283.app691518.extra.FILE", uri);
		
		sendBroadcast(intent);		
	}

	/**
	 * Sends the whole map as a parcel, so cache must be an AudioCacheMap here. savingFile is set
	 * before the service starts, so the saver receiver can match the result. For example, while
	 * "a.dat" is saving, another startSave("a.dat") does nothing until SAVED, CANCELLED or ERROR
	 * clears savingFile.
	 */
	private void startSave(String filename) {
		if (filename != null && filename.length() > 0 && this.cache != null) {
			if (!filename.equals(this.savingFile)) {	    		
				Intent intent = new Intent(this, AudioCacheSaver.class);
	    		
				intent.putExtra("com.mivorio.dev640283.app691518.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);			
				intent.putExtra("com.mivorio.dev640283.app691518.extra.FILENAME", filename);
	    			    						
				this.saving = true;
	    		this.savingFile = filename;
	    		
	    		startService(intent);
	    	}
		}		
	}
	
	/**
	 * Works like startSave, but only the file name goes to the loader, and the map arrives later
	 * in the LOADED broadcast. It clears pendingFile when that file is the one starting, so the
	 * saver receiver does not load it a second time.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && this.cache != null) {
			if (!filename.equals(this.loadingFile)) {	    		
				Intent intent = new Intent(this, AudioCacheLoader.class);
	    		
				intent.putExtra("com.mivorio.dev640283.app691518.extra.FILENAME", filename);
	    			    						
				this.loading = true;
	    		this.loadingFile = filename;
	    		
	    		startService(intent);
	    		
	    		if (filename.equals(this.pendingFile)) {
	    			this.pendingFile = "";
	    		}
	    	}
		}
	}
	
	/**
	 * FILE is empty, so listeners cannot link this error to an item. It covers save and load
	 * failures and downloader errors that carry no message.
	 */
	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app691518.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev640283.app691518.extra.FILE", "");
		
		sendBroadcast(intent);	
	}
	
	/**
	 * Shared by the saver and loader receivers, and it names the cache file, not an item URI.
	 */
	final void sendCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app691518.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev640283.app691518.extra.FILENAME", filename);
		
		sendBroadcast(intent);	
	}
    
    /*
     *************************************************************************
     ************************** ViewCacheHolder Methods **********************
     *************************************************************************
     */

	public final void queueCacheFile(String filename) {
		// filename must not be null. With nothing loaded, it loads at once. For a different file,
		// it records that file as pending and saves the current one first. For the same file, it
		// only drops any pending switch. Example: loadedFile "a.dat", queue "b.dat", pendingFile
		// becomes "b.dat", a.dat is saved, and its SAVED result runs loadCache("b.dat").
		if (filename.length() > 0) {
			if (this.loadedFile == null || this.loadedFile.length() == 0) {
				loadCache(filename);
			}
			else {
				if (!filename.equals(this.loadedFile)) {
		    		this.pendingFile = filename;
		    		
		    		// If a save of loadedFile is already in flight, this call does nothing, and
		    		// the pending file is still loaded when that save ends.
		    		startSave(this.loadedFile);
		    	}
		    	else {
		    		this.pendingFile = "";		    		
		    	}
			}
    	}
	}
	
	@Override
	public final CacheItem getItem(String uri) {
		// These delegates return empty or false defaults, or do nothing, once onDestroy has set
		// cache to null.
		return (this.cache != null) ? this.cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCachePath() {
		return (this.cache != null) ? this.cache.getCachePath() : "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (this.cache != null)
			this.cache.setProgress(uri, progress);		
	}

	@Override
	public final void updateItem(String uri, int progress, Status status) {
		if (this.cache != null)
			this.cache.updateItem(uri, progress, status);		
	}
	
	@Override
	public final void setStatus(String uri, Status status) {
		if (this.cache != null)
			this.cache.setStatus(uri, status);		
	}

	@Override
	public final void setLocalPath(String uri, String path) {
		if (this.cache != null)
			this.cache.setLocalPath(uri, path);
	}

	@Override
	public final void setCached(String uri, boolean cached) {
		if (this.cache != null)
			this.cache.setCached(uri, cached);		
	}

	@Override
	public final boolean contains(String uri) {		
		return (this.cache != null) ? this.cache.contains(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return (this.cache != null) ? this.cache.isCached(uri) : false;
	}

	@Override
	public final Status getStatus(String uri) {
		return (this.cache != null) ? this.cache.getStatus(uri) : Status.NONE;
	}

	@Override
	public final String getLocalPath(String uri) {
		return (this.cache != null) ? this.cache.getLocalPath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return (this.cache != null) ? this.cache.getFileName(uri) : "";
	}

	@Override
	public final String generatePath(String uri) {
		return (this.cache != null) ? this.cache.generatePath(uri) : "";
	}
	
	/**
	 * Returns true when an existing cached file is reported through ALREADY_IN_CACHE or a download
	 * was started. It returns false for a null or empty URI, after onDestroy, or when storage is
	 * unavailable.
	 */
	public final boolean download(final String uri, boolean forceOverwrite, boolean autoplay) {
		boolean success = false;
		
		if (this.cache != null && uri != null && uri.length() > 0) {
			// forceOverwrite skips this check, so a cached item is downloaded again.
			if (!forceOverwrite && this.cache.isCached(uri)) {
				String toPath = this.cache.getLocalPath(uri);
				
				File cachedFile = new File(toPath);
				if (cachedFile.exists()) {
					// Status becomes READY even though nothing is downloaded, and the status
					// change is broadcast through the relay before ALREADY_IN_CACHE.
					this.cache.setStatus(uri, Status.READY);
					
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev640283.app691518.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev640283.app691518.extra.TO_PATH", toPath);
					intent.putExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY", autoplay);
					
					sendBroadcast(intent);
					
					return true;
				}
			}

			// A missing cached file falls through to a fresh download
			if (CachePolicy.isStorageAvailable()) {
				// Set the status as queued
				this.cache.setStatus(uri, Status.QUEUED);
			
				// Set up the location of the cached file					
				new File(this.cache.getCachePath()).mkdirs();
				// The cache directory is created first, so the generated path has a parent. The
				// path is stored on the item, and TO_PATH reads it back from the map.
				String toPath = this.cache.generatePath(uri);
				
				this.cache.setLocalPath(uri, toPath);
				
				Intent intent = new Intent(this, FileDownloader.class);	    			    			    			    						

				intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev640283.app691518.extra.TO_PATH", this.cache.getLocalPath(uri));
				intent.putExtra("com.mivorio.dev640283.app691518.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.mivorio.dev640283.app691518.extra.OVERWRITE", false);
				
				// The downloader is told to accept any audio type, and text/html is listed as a
				// type it must reject.
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev640283.app691518.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
    			
				startService(intent);
				
				success = true;
			}
		}
		
		return success;
	}
		
	/**
	 * Returns true once a cached item with storage available is handled, even though the file is
	 * deleted later on another task. A failure then comes back only as an ERROR broadcast.
	 */
	public final boolean delete(final String uri) {
		boolean success = false;
		
		if (this.cache != null && uri != null && uri.length() > 0) {
			if (CachePolicy.isStorageAvailable()) {
				if (this.cache.isCached(uri)) {
					final String localPath = this.cache.getLocalPath(uri);
					
					if (localPath != null && localPath.length() > 0) {
						if (new File(localPath).exists()) {			
							// The callback runs after the task ends and uses this service's own
							// setters, which check cache for null again in case the service was
							// destroyed meanwhile.
							FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {			
								@Override
								public void onDeleted(boolean success) {
									if (success) {
										setCached(uri, false);
										setStatus(uri, Status.READY);
										
										broadcastDeleted(uri, localPath);
									}
									else {
										String errorMessage = getString(R.string.unable_to_delete_file, localPath);
										
										broadcastError(errorMessage, uri);
									}
								}
							});
							
							deleter.execute(localPath);
						}
						else {
							// A cached entry whose file is already gone is just marked not cached
							// and READY, and no DELETED broadcast is sent.
							this.cache.setCached(uri, false);
							this.cache.setStatus(uri, Status.READY);							
						}
					}
					
					success = true;
				}
			}
		}
		
		return success;
	}	

	/**
	 * Uses the same ERROR action as sendError, but adds the message and names the item URI.
	 */
	private void broadcastError(String errorMessage, String uri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app691518.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev640283.app691518.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev640283.app691518.extra.FILE", uri);
		
		sendBroadcast(intent);
	}
	
	private void broadcastDeleted(String uri, String localPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app691518.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev640283.app691518.extra.TO_PATH", localPath);
		
		sendBroadcast(intent);		
	}

	/*
     *************************************************************************
     **************************** Broadcast Receivers ************************
     *************************************************************************
     */
    
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
	    @Override
	    public void onReceive (Context context, Intent intent)
	    {	    		
	        // Every outcome is applied only to a URI the map already holds, so downloads started
	        // elsewhere leave the cache unchanged.
	        String action = intent.getAction();	        

	        if ("com.mivorio.dev640283.app691518.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	        	String uri = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FROM_URI");			
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.TO_PATH");
					
					cache.setStatus(uri, Status.DOWNLOADING);
					
					broadcastDownloading(uri, toPath);
				}
	        }
	        
	        if ("com.mivorio.dev640283.app691518.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	        	String uri = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FROM_URI");			
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.TO_PATH");
				
					// cached is set before status, so a listener reacting to DOWNLOADED already
					// sees the item as cached. The relay's STATUS_CHANGE goes out before the
					// DOWNLOADED broadcast.
					cache.setCached(uri, true);
					cache.setStatus(uri, Status.DOWNLOADED);
					
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY", false);
					
					broadcastDownloaded(uri, toPath, autoplay);
				}
	        }
	        else if ("com.mivorio.dev640283.app691518.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String uri = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FROM_URI");			
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setStatus(uri, Status.CANCELLED);
				}
	        }
	        else if ("com.mivorio.dev640283.app691518.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String uri = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FROM_URI");			
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setStatus(uri, Status.ERROR);
					
					String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.ERROR_MESSAGE");
					// A message from the downloader is passed on with the item URI. Without one, a
					// generic error with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(errorMessage, uri);
					}
					else {
						sendError();
					}
				}
	        }
	    }	    
	}
    
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
	    @Override
	    public void onReceive (Context context, Intent intent)
	    {	    		
	        // All three outcomes end the save named by savingFile and then load any pending file,
	        // so a file switch still goes ahead after a failed or cancelled save. Results for
	        // other names are ignored.
	        String action = intent.getAction();

	        if ("com.mivorio.dev640283.app691518.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FILENAME");
				
	        	if (filename != null && filename.equals(savingFile)) {
					broadcastSaved(filename);
					
					saving = false;
	        		savingFile = "";
	        		
	        		if (pendingFile != null && pendingFile.length() > 0) {
	        			loadCache(pendingFile);
	        			
	        			pendingFile = "";
	        		}
				}
	        }
	        else if ("com.mivorio.dev640283.app691518.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFile)) {
					sendCancelled(filename);
					
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
	        			loadCache(pendingFile);
	        			
	        			pendingFile = "";
	        		}
				}
	        }
	        else if ("com.mivorio.dev640283.app691518.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFile)) {
					sendError();
					
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
	        			loadCache(pendingFile);
	        			
	        			pendingFile = "";
	        		}
				}
	        }
	    }	    
	}
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
	    @Override
	    public void onReceive (Context context, Intent intent)
	    {	    		
	        // Only a result for loadingFile counts. CANCELLED and ERROR leave loadedFile and the
	        // current map as they were.
	        String action = intent.getAction();

	        if ("com.mivorio.dev640283.app691518.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FILENAME");
				
	        	if (filename != null && filename.equals(loadingFile)) {
	        		loadedFile = filename;		    		
		    		// The LOADED broadcast must carry the map, because setListener is called on it
		    		// right away. The old map is replaced whole.
		    		cache = intent.getParcelableExtra("com.mivorio.dev640283.app691518.extra.AUDIO_CACHE");
		    		
		    		if (filename.equals(pendingFile)) {
		    			pendingFile = "";
		    		}
		    		
		    		// The loaded map is a different object from the one set up in onCreate, so the
		    		// relay is attached again. Without it, status changes would stop being
		    		// broadcast.
		    		cache.setListener(new CacheListener() {
						
						@Override
						public void onStatusChanged(String uri, Status status) {				
							broadcastStatus(uri, status);
							
							if (listener != null)
								listener.onStatusChanged(uri, status);
						}
					});
		    		
		    		broadcastLoaded(filename);				    			
		    		
		    		// Load tracking is cleared only after LOADED has gone out, so a new loadCache
		    		// for the same name cannot start while this result is being handled.
		    		loading = false;
		    		loadingFile = "";
				}
	        }
	        else if ("com.mivorio.dev640283.app691518.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FILENAME");
				
				if (filename != null && filename.equals(loadingFile)) {
					sendCancelled(filename);
					
					loading = false;
					loadingFile = "";
				}
	        }
	        else if ("com.mivorio.dev640283.app691518.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FILENAME");
				
				if (filename != null && filename.equals(loadingFile)) {
					sendError();
					
					loading = false;
					loadingFile = "";
				}
	        }
	    }	    
	}
    
    /**
     * Tells clients that FileDownloader has begun the transfer for this URI, and gives the
     * destination path.
     */
    private void broadcastDownloading(String uri, String toPath) {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app691518.AudioCache.broadcast.DOWNLOADING");		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev640283.app691518.extra.TO_PATH", toPath);
		
		sendBroadcast(intent);
	}
    
    /**
     * Passes on the autoplay flag from the original DOWNLOAD request, which the downloader echoed
     * back.
     */
    private void broadcastDownloaded(String uri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app691518.AudioCache.broadcast.DOWNLOADED");		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev640283.app691518.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY", autoplay);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Sent only after the new map and its relay listener are in place.
	 */
	private void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app691518.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev640283.app691518.extra.FILENAME", filename);
		
		sendBroadcast(intent);		
	}
	
	/**
	 * Sent before pendingFile is loaded, so clients see SAVED for the old file before LOADED for
	 * the new one.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app691518.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev640283.app691518.extra.FILENAME", filename);		
		
		sendBroadcast(intent);		
	}	
}
