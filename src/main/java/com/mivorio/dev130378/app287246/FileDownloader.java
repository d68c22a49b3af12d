package com.mivorio.dev130378.app287246;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService subclass for handling file downloads in the background and
 * broadcasting start, progress, completion, cancellation and errors.
 * 
 * To start a file download, send an intent to this service with the FROM_URI and TO_PATH extras set.
 * Optionally, you can also set an ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES, OVERWRITE and/or a TIMESTAMP.
 * 
 * To cancel downloads, send an intent to this service with the action set to
 * ("com.mivorio.dev130378.app287246.FileDownloader.action.CANCEL"), the FROM_URI extra set to the URI you would like
 * to cancel (leave it out to cancel the current download), and the TIMESTAMP extra set to the timestamp of the most
 * recent version to cancel (if you want all versions, set this to 0). This will result in a CANCELLED broadcast
 * being sent.
 * 
 * Every broadcast carries the extras of the intent that started the download, plus:
 * ("com.mivorio.dev130378.app287246.FileDownloader.broadcast.DOWNLOADING"): FROM_URI and TO_PATH.
 * ("com.mivorio.dev130378.app287246.FileDownloader.broadcast.PROGRESS"): FROM_URI, PROGRESS_BYTES and TOTAL_BYTES.
 * ("com.mivorio.dev130378.app287246.FileDownloader.broadcast.DOWNLOADED"): FROM_URI and TO_PATH. Only sent in the
 * case of success.
 * ("com.mivorio.dev130378.app287246.FileDownloader.broadcast.CANCELLED"): FROM_URI.
 * <br>
 * ("com.mivorio.dev130378.app287246.FileDownloader.broadcast.ERROR"): FROM_URI and ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {
	/** Identifiers for data to be sent to the service */
	private static final String PACKAGE_NAME =
			"com.mivorio.dev130378.app287246.FileDownloader";
	private static final String ACTION_CANCEL =
			PACKAGE_NAME + ".action.CANCEL";
	private static final String EXTRA_FROM_URI =
			"com.mivorio.dev130378.app287246.extra.FROM_URI";
	private static final String EXTRA_TO_PATH =
			"com.mivorio.dev130378.app287246.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER =
			"com.mivorio.dev130378.app287246.extra.ACCEPT_HEADER";
	/** A <code>ArrayList&lt;String&gt;</code> of mime-types to reject. If the response's content type matches
	 * one of them, the download fails and an error broadcast is sent. If not set, no content type is rejected.
	 */
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
			"com.mivorio.dev130378.app287246.extra.UNACCEPTABLE_MIME_TYPES";
	/** The timestamp of the download, compared when a cancel request arrives */
	private static final String EXTRA_TIMESTAMP =
			"com.mivorio.dev130378.app287246.extra.TIMESTAMP";
	/** Overwrite the file if it exists? */
	private static final String EXTRA_OVERWRITE =
			"com.mivorio.dev130378.app287246.extra.OVERWRITE";
	
	// Identifiers for data sent from FileDownloader
	
	// Broadcast the download progress
	private static final String BROADCAST_PROGRESS = PACKAGE_NAME + ".broadcast.PROGRESS";
	/** Broadcast an "on download completed" event */
	private static final String BROADCAST_DOWNLOADED = PACKAGE_NAME + ".broadcast.DOWNLOADED";
	/** Broadcast an "on download error" event */
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	/** Broadcast that the download is beginning */
	private static final String BROADCAST_DOWNLOADING = PACKAGE_NAME + ".broadcast.DOWNLOADING";
	// Broadcast that the current download was cancelled
	private static final String BROADCAST_CANCELLED = PACKAGE_NAME + ".broadcast.CANCELLED";
	
	/** The amount of bytes downloaded for this download */
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev130378.app287246.extra.PROGRESS_BYTES";
	/** The total amount of bytes for this download */
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev130378.app287246.extra.TOTAL_BYTES";
	/** The error message */
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app287246.extra.ERROR_MESSAGE";
	
	/** Reports the progress of the current download and carries its cancel flag */
	volatile ProgressReporter tracker;
	/**
	 * These three are written by onStartCommand and onDestroy on the main thread and read on the
	 * IntentService worker thread, so they must be volatile.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	/** Cancel requests by URI (their timestamps), so queued downloads can be cancelled too */
	private final java.util.Map<String, Long> cancelRequests = new java.util.concurrent.ConcurrentHashMap<>();
	
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates the service with a worker thread named "FileDownloader".
	 */
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * One reporter is made per download. Its cancelled flag is set from the main thread while the
	 * worker thread reads it through onProgress.
	 */
	private final class ProgressReporter implements HttpUtils.ProgressListener {
		
		private String fromUri;
		private Intent sourceIntent;
		/**
		 * True if the download was flagged as cancelled, false otherwise.
		 */
		volatile boolean cancelled;
		private long totalBytes;
		/**
		 * Constructs a new ProgressReporter with the specified information.
		 * @param fromUri The URI being downloaded.
		 * @param sourceIntent The Intent that started the download.
		 */
		ProgressReporter(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		// Report every 5% of the total size, but at least every 2 MiB
		@Override
		public final int getProgressInterval() {
			// For 100 MiB, 5% is 5,242,880 bytes, which is above the 2 MiB floor. For 10 MiB, 5%
			// is 524,288 bytes, so the 2,097,152 floor applies. A total of 0 (unknown or not yet
			// set) also gives 2 MiB.
			return Math.max((int) (0.05 * totalBytes), 2097152);
		}

		@Override
		public final boolean onProgress(long progress) {
			// No PROGRESS broadcast is sent once cancelled. The returned value is the cancel flag
			// itself.
			if (!cancelled) {
				updateProgress(progress, totalBytes, fromUri, sourceIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long size) {
			totalBytes = size;
		}

	}
	
	/** Downloads a file and reports the download progress to any listeners.
	 * @param uri The location of the resource to download.
	 * @param toPath The destination path. If it is a directory, a filename is
	 * guessed from the URI and the file is saved to the specified directory.
	 * @param requestedContentType The Accept header to send, may be null.
	 * @param unacceptableMimeTypes Content types to reject, may be null.
	 * @param overwrite If true, clobbers the file if it exists. If false, does nothing
	 * if the file exists.
	 * @param theIntent The intent that initiated this download
	 * @return The file on which the download was performed if successful, null
	 * otherwise. 
	 */
	private File downloadToFile(String uri, String toPath, String requestedContentType, Collection<String> unacceptableMimeTypes,
			boolean overwrite, Intent theIntent) {
		// A null URI or path returns null without any broadcast.
		if (uri != null && toPath != null) {
			File file = new File(toPath);
			// Check if we're saving to a directory or real filename
			if (file.isDirectory()) {
				// we need a filename, so derive one from the source URI
				String fileName = URLUtil.guessFileName(uri, null, null);
				if (fileName == null) {
					// This is thrown before the try block, so unlike the IOExceptions below it
					// sends no ERROR broadcast.
					throw new IllegalArgumentException
							(getString(R.string.unable_to_determine_filename));
				}
				file = new File(file, fileName);
			}
			// Keep an existing file unless overwriting was requested
			if (!overwrite && file.exists()) {
				// An existing file counts as success. No DOWNLOADING broadcast is sent, but
				// onHandleIntent still sends DOWNLOADED.
				return file;
			}
			// Configure network
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(
		            Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"Mivorio-FileDownloader");
			try {
				// Hold a non-reference-counted Wi-Fi lock during the download
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally frees the lock
					// however acquire went.
					wifiLock.setReferenceCounted(false);
					// acquire() may throw an UnsupportedOperationException
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				// Send the "downloading" broadcast

	        	String path = file.getAbsolutePath();
	        	Intent downloading = new Intent();
				downloading.setAction(BROADCAST_DOWNLOADING);
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				if (theIntent != null) {
					// The starting intent's extras are copied first so receivers can match the
					// broadcast to their request. FROM_URI and TO_PATH are put afterwards, so they
					// win over any copied values.
					downloading.putExtras(theIntent.getExtras());
				}
				downloading.putExtra(EXTRA_FROM_URI, uri);
				downloading.putExtra(EXTRA_TO_PATH, path);
				broadcastManager.sendBroadcast(downloading);
				// Initialize downloading progress
				tracker = new ProgressReporter(uri, new Intent(theIntent));
				// Download progress is updated from the tracker.
				if (uri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = HttpUtils.openConnection(uri,
						requestedContentType, null, 
						30000, 60000);
				if (connection != null) {
					if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
						// FileNotFoundException is an IOException, so a rejected content type ends
						// in the ERROR broadcast below and a null result.
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpUtils.download(connection, file, tracker);
				}
				// The file is returned even if the download was cancelled, so onHandleIntent must
				// check cancelled before treating the result as success.
				return file;
			} catch (IOException e) {
				e.printStackTrace();
				// Send the "error" broadcast
				sendErrorBroadcast(uri, e.getMessage(), theIntent);
			} finally {
			    // Runs on every exit path, including exceptions that are not caught here, so the
			    // Wi-Fi lock is never left held.
			    if(wifiLock != null && wifiLock.isHeld()) {
			      wifiLock.release();
			    }
			}
	
		}
		return null;
	}
	
	/**
     * Sends a cancelled broadcast to registered BroadcastReceivers.
     * @param fromUri The URI being cancelled.
     * @param theIntent The Intent last used to start the download.
     * @see com.mivorio.dev130378.app287246.FileDownloader#BROADCAST_CANCELLED
	 */
	private void sendCancelledBroadcast(String fromUri, Intent theIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (theIntent != null) {
			intent.putExtras(theIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends an error broadcast to registered BroadcastReceivers.
	 * @param fromUri The URI being downloaded.
	 * @param errorMessage The error message.
	 * @param theIntent The Intent last used to start the download.
	 * @see com.mivorio.dev130378.app287246.FileDownloader#BROADCAST_ERROR 
	 */
	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent theIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (theIntent != null) {
			intent.putExtras(theIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a progress message.
	 * @param progressBytes The number of bytes downloaded so far.
	 * @param totalBytes The total number of bytes of the download.
	 * @param fromUri The URI being downloaded.
	 * @param theIntent The Intent last used to start the download.
	 * @see com.mivorio.dev130378.app287246.FileDownloader#BROADCAST_PROGRESS 
	 */
	private void updateProgress(long progressBytes, long totalBytes, String fromUri,
			Intent theIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (theIntent != null) {
			intent.putExtras(theIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/** Cancels any downloads in progress and destroys this Service. */
	@Override
	public void onDestroy() {
		// Both flags are set so a running download sees the cancel through the tracker, and
		// onHandleIntent then reports CANCELLED instead of DOWNLOADED.
		cancelled = true;
		if (tracker != null) {
			tracker.cancelled = true;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel requests are handled in onStartCommand only
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		cancelled = false;
    	// Get the URI, destination path and download options
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// Remember the timestamp so that older cancel requests can be ignored
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		Long cancelTime = fromUri != null ? cancelRequests.get(fromUri) : null;
		if (cancelTime != null && covers(cancelTime, timestamp)) {
			// Cancelled while it was queued
			sendCancelledBroadcast(fromUri, intent);
			return;
		}
    	String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    	String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra
				(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra
				(EXTRA_OVERWRITE, true);
		// Check whether the intent was valid or not
		if (fromUri == null || toPath == null) {
			// intent invalid
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File result = downloadToFile(fromUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result, so a cancelled download sends only CANCELLED, even when a
		// file was returned.
		if (cancelled) {
			sendCancelledBroadcast(fromUri, intent);
			return;
		}
		if (result != null) {
        	String path = result.getAbsolutePath();
        	Intent downloaded = new Intent();
        	downloaded.setAction(BROADCAST_DOWNLOADED);
        	downloaded.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				downloaded.putExtras(intent.getExtras());
			}
        	downloaded.putExtra(EXTRA_FROM_URI, fromUri);
    		downloaded.putExtra(EXTRA_TO_PATH, path);
        	broadcastManager.sendBroadcast(downloaded);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		// Cancel when no URI is given, or when the URI matches the current download
		// and the request is not older than it (timestamps of 0 always match)
		if (intent != null && (action = intent.getAction()) != null) {
			if (action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean cancel = covers(timestamp, this.timestamp);
				if (fromUri != null && fromUri.length() > 0) {
					cancelRequests.put(fromUri, timestamp);
				}
				// A null URI cancels whatever is current, regardless of timestamp. An empty URI
				// never cancels.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancel)) {
					this.cancelled = true;
					if (tracker != null) {
						tracker.cancelled = true;
					}
					// onHandleIntent sends the CANCELLED broadcast once the download has stopped
				}
			}
		}
		// Every intent, including cancel requests, is still handed to the superclass, so the
		// service stops once its queue is empty; onHandleIntent skips cancel requests.
		return super.onStartCommand(intent, flags, startId);
	}

	// If the download has timestamp 7, a cancel with 5 is ignored, while 7 or 9 cancels it. A 0 on
	// either side always passes.
	private static boolean covers(long cancelTime, long downloadTime) {
		return cancelTime == 0 || downloadTime == 0 || cancelTime >= downloadTime;
	}
}
