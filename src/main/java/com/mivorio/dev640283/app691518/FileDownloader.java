/*
 * Downloads one URL per queued intent to a file on a background worker and reports the outcome
 * through broadcasts that carry the source URL: DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR
 * or CANCELLED. onHandleIntent reads the extras and calls downloadFile, which holds a Wi-Fi lock
 * and passes a DownloadProgressListener to HttpDownloader. A matching CANCEL action reaching
 * onStartCommand, or the service being destroyed, sets the cancel flags. The listener returns its
 * flag to HttpDownloader, and onHandleIntent checks the service flag before reporting success.
 */
package com.mivorio.dev640283.app691518;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * URL of the download being handled. onStartCommand runs on the main thread and compares
	 * cancel requests against it while the worker thread writes it, hence volatile.
	 */
	private volatile String currentUri;
	/**
	 * Set from onDestroy or a matching CANCEL request. onHandleIntent reads it after downloadFile
	 * returns to choose CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Listener of the current download, replaced for each download in downloadFile. It is null
	 * until the first download starts, which is why both cancel paths test it before calling
	 * handleCancel.
	 */
	volatile DownloadProgressListener listener;
	
	/**
	 * Turns HttpDownloader callbacks into PROGRESS broadcasts and carries its own cancel flag,
	 * which handleCancel sets from another thread.
	 */
	private final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
		private String sourceUri;
		private long bytesDownloaded;
		volatile boolean cancelled;

		DownloadProgressListener(String uri) {
			sourceUri = uri;
		}
		
		@Override
		public final boolean reportProgress(long progressBytes) {
			// Sends the reported value as PROGRESS_BYTES and the running addBytes sum as
			// TOTAL_BYTES. Returning the flag lets HttpDownloader see a cancel made after the
			// download began.
			if (!cancelled)
				broadcastProgress(sourceUri, progressBytes, bytesDownloaded);
			return cancelled;
		}

		@Override
		public final void addBytes(long progressBytes) {
			// Running sum of every reported chunk, e.g. chunks of 4096 and 1024 bytes leave 5120.
			bytesDownloaded += progressBytes;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onDestroy() {
		// Marks the download cancelled so a still-running worker reports CANCELLED, and flags the
		// listener so its next reportProgress returns true.
		cancelled = true;
		if (listener != null) handleCancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		currentUri = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev640283.app691518.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev640283.app691518.extra.OVERWRITE", true);
		// Both the source URL and the target path are required; if either is missing, an ERROR
		// broadcast is sent and nothing is downloaded.
		if (currentUri == null || toPath == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}
		File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting);
		// Cancellation is checked first, so a stopped download reports CANCELLED even if
		// downloadFile returned a file. A null result sends nothing here because downloadFile has
		// already broadcast the ERROR.
		if (cancelled)
			broadcastCancelled(currentUri);
		else if (downloadedFile != null) {
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY", false);
			broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), autoPlay);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev640283.app691518.FileDownloader.action.CANCEL")) {
					// Only cancel if it's for us.
					String cancelUri = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FROM_URI");
					// A CANCEL without a URL cancels whatever is running. One with a URL cancels
					// only when it equals currentUri, and an empty URL cancels nothing.
					if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri))) {
						cancelled = true;
						if (listener != null) handleCancel();
						broadcastCancelled(currentUri);
						stopSelf();
					}
				}
			}			
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void handleCancel() {
		listener.cancelled = true;
	}

	private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting) {
		if (uri == null || toPath == null ) {
			return null;
		}
		
		File toFile = new File(toPath);

		// If toPath just points to a directory, find a filename.
		if (toFile.isDirectory()) {
			// The name is guessed from the URL alone, with no content disposition or MIME type,
			// e.g. a URL ending in /song.mp3 with directory /sdcard/Music gives
			// /sdcard/Music/song.mp3.
			String filename = URLUtil.guessFileName(uri, null, null);
			// This exception is not caught in this class and propagates out of onHandleIntent.
			if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}

		// If we're not overwriting existing files and one exists, leave it intact.
		if (overwriteExisting || !toFile.exists()) {
			// Hold a Wi-Fi lock while downloading.
			WifiManager.WifiLock lock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
			// The finally block releases the lock on every exit from here, including the early
			// return after an IOException.
			try {
				if (lock != null) {
					// Without reference counting, a single release frees the lock however often
					// acquire ran.
					lock.setReferenceCounted(false);
					try {
						// A failure to acquire is only logged, and the download proceeds without
						// the lock.
						lock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				
				String absolutePath = toFile.getAbsolutePath();
			    Intent intent = new Intent();
		        intent.setAction("com.mivorio.dev640283.app691518.FileDownloader.broadcast.DOWNLOADING");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", uri);
		        intent.putExtra("com.mivorio.dev640283.app691518.extra.TO_PATH", absolutePath);
				// DOWNLOADING announces the resolved absolute target path before any network work
				// starts.
				sendBroadcast(intent);

				// A fresh listener per download resets the byte total and cancel flag. Publishing
				// it in the field lets the cancel paths reach it.
				listener = new DownloadProgressListener(uri);

				try {
					HttpURLConnection connection = HttpDownloader.openConnection(uri, acceptHeader, null, 30000, 60000);
					if (connection != null) {
						// A response whose content type matches the excluded list is turned into
						// an IOException, so it takes the same ERROR path as network failures.
						if (unacceptableMimeTypes != null && HttpDownloader.matchesContentType(connection, unacceptableMimeTypes)) {
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						HttpDownloader.downloadToFile(connection, toFile, listener);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// ERROR carries the exception message, and returning null keeps onHandleIntent
					// from sending DOWNLOADED.
					broadcastError(uri, e.getMessage());
					return null;
				}
			} finally {
				if (lock != null && lock.isHeld()) {
					lock.release();
				}
			}
		}
		// Also reached when an existing file was kept because overwriting was off, so that file is
		// reported as downloaded.
		return toFile;
	}
	
	private void broadcastProgress(String fromUri, long currentProgressBytes, long totalBytes) {
	    Intent intent = new Intent();
         intent.setAction("com.mivorio.dev640283.app691518.FileDownloader.broadcast.PROGRESS");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", fromUri);
         intent.putExtra("com.mivorio.dev640283.app691518.extra.PROGRESS_BYTES", currentProgressBytes);
         intent.putExtra("com.mivorio.dev640283.app691518.extra.TOTAL_BYTES", totalBytes);
         sendBroadcast(intent);
	}

	private void broadcastError(String errorUri, String errorMessage) {
	    Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640283.app691518.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", errorUri);
        intent.putExtra("com.mivorio.dev640283.app691518.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(String fromUrl, String toPath, boolean autoPlay) {
	    Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640283.app691518.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev640283.app691518.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev640283.app691518.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
	}

	private void broadcastCancelled(String originalUri) {
	    Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640283.app691518.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev640283.app691518.extra.FROM_URI", originalUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
	}

}
