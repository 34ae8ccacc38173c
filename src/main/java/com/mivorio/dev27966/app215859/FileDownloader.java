/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Each
 * broadcast copies the request intent's extras, then sets the source URI and, where known, the
 * absolute target path. A CANCEL intent is acted on in onStartCommand on the main thread, before
 * it is queued. There it sets the cancelled flags that the worker thread and the progress listener
 * read. onCreate must run first, because every broadcast goes through broadcastManager.
 */
package com.mivorio.dev27966.app215859;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Only ACTION_CANCEL is sent to the service; the other actions are broadcasts the service
	 * sends out.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev27966.app215859.FileDownloader.action.CANCEL";
	public static final String ACTION_CANCELLED = "com.mivorio.dev27966.app215859.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_DOWNLOADED = "com.mivorio.dev27966.app215859.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOADING = "com.mivorio.dev27966.app215859.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_ERROR = "com.mivorio.dev27966.app215859.FileDownloader.broadcast.ERROR";
	public static final String ACTION_PROGRESS = "com.mivorio.dev27966.app215859.FileDownloader.broadcast.PROGRESS";

	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev27966.app215859.extra.ACCEPT_HEADER";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev27966.app215859.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev27966.app215859.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev27966.app215859.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev27966.app215859.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev27966.app215859.extra.TOTAL_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev27966.app215859.extra.TIMESTAMP";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev27966.app215859.extra.ERROR_MESSAGE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev27966.app215859.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Replaced for each download and left set afterwards; onStartCommand and onDestroy flag it to
	 * stop the transfer.
	 */
	DownloadProgressListener progressListener;

	/**
	 * Written on the main thread and read on the worker thread, hence volatile; fromUri and
	 * timestamp identify the running request so that a cancel can be matched to it.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;

	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the written or already existing file. Returns null when a parameter is missing, and
	 * null after broadcasting ERROR on an IOException. The filename exception is not caught here.
	 */
	private File downloadToFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}
		// The existing file counts as a result, so onHandleIntent still broadcasts DOWNLOADED for
		// it.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference-counted, so the single release below frees the lock. An
				// unsupported acquire is only logged, and the download goes ahead without the
				// lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			try {
				String toPathCanonical = toFile.getAbsolutePath();
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_DOWNLOADING);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) broadcast.putExtras(requestIntent.getExtras());
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_TO_PATH, toPathCanonical);
				broadcastManager.sendBroadcast(broadcast);
				// Stored in the field before the transfer starts, so a cancel arriving meanwhile
				// can reach it.
				progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
				DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), requestIntent);
				return null;
			}
		} finally {
			// Runs on every exit from the try, including exceptions other than IOException.
			if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the listener, so a running transfer learns it should stop
		// through onProgress.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String requestFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Zero on either side counts as a match. With a running timestamp of 200, a cancel
				// stamped 150 is ignored, while 200, 300 or no stamp pass.
				boolean requestIsMostRecent = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;
				// A null URI cancels whatever is running. An empty URI never matches. Any other
				// URI must equal the running one and pass the timestamp test.
				if (requestFromUri == null || (requestFromUri.length() > 0 && requestFromUri.equals(fromUri) &&
						requestIsMostRecent)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// Sent at once; onHandleIntent sends another CANCELLED when the transfer
					// returns with the flag still set.
					broadcastCancelled(fromUri, intent);
				}
			}
		}
		// The superclass queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL has done its work in onStartCommand; the requests queued behind it still run.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// A cancel stops only the download that was running when it came.
		cancelled = false;
		// Set before the download starts, so that cancels arriving on the main thread compare
		// against this request.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File result = downloadToFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result, so a cancelled transfer never reports DOWNLOADED. An
		// IOException during a cancel yields both ERROR and CANCELLED.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// Null here means an IOException already broadcast ERROR, since missing parameters were
		// handled above.
		if (result != null) {
			String toPathCanonical = result.getAbsolutePath();
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_DOWNLOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) broadcast.putExtras(intent.getExtras());
			broadcast.putExtra(EXTRA_FROM_URI, fromUri);
			broadcast.putExtra(EXTRA_TO_PATH, toPathCanonical);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(FileDownloader.ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go in first, so the FROM_URI put next overrides any copied value.
		if (requestIntent != null) broadcast.putExtras(requestIntent.getExtras());
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(FileDownloader.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) broadcast.putExtras(requestIntent.getExtras());
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * DownloadHelper gives it the total size, asks how often to report, and gets the cancelled
	 * flag back from each onProgress call.
	 */
	private final class DownloadProgressListener implements DownloadHelper.ProgressListener {
		private String fromUri;
		private long totalBytes;
		private Intent requestIntent;
		boolean cancelled;

		DownloadProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		// Report progress every 5% of the total, but at least every 2 MiB
		@Override
		public final int getChunkSize() {
			// With 100 MiB in total, 5% is 5 MiB, which is returned; with 10 MiB or an unknown
			// total of 0, the 2 MiB floor wins.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long receivedBytes) {
			// Once cancelled it sends no broadcast. TOTAL_BYTES stays 0 if setTotalBytes was never
			// called.
			if (!cancelled) {
				Intent broadcast = new Intent();
				broadcast.setAction(FileDownloader.ACTION_PROGRESS);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) broadcast.putExtras(requestIntent.getExtras());
				broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, receivedBytes);
				broadcast.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(broadcast);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
