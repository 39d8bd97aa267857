/*
 * Each download runs alone on the IntentService worker thread, while onStartCommand records cancel
 * times on the main thread in a static map that the read loop polls. Data goes to TO_PATH.part, is
 * checked against Content-Length and only then renamed over TO_PATH. After DOWNLOADING a run ends
 * with CANCELLED, DOWNLOADED or ERROR, and any failure deletes the part file.
 */
package com.evronor.thuglife;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP (extras FROM_URI, TO_PATH, ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES)
 * and tells AudioCacheService how it goes through the local broadcasts
 * com.evronor.thuglife.FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
 * ERROR, which carry the start intent's extras. The action CANCEL (FROM_URI, TIMESTAMP) stops the
 * downloads of the URI started before it.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.evronor.thuglife.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.evronor.thuglife.FileDownloader.broadcast.";
	private static final String EXTRA = "com.evronor.thuglife.extra.";
	private static final long PROGRESS_INTERVAL_MS = 250;
	/** URI -> time of the last cancel request for it */
	private static final Map<String, Long> cancelled = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is noted at once: the download it stops is running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
			// A cancel without TIMESTAMP uses the time it arrives; the cancel intent still goes to
			// the queue, where onHandleIntent drops it.
			cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		String to = intent.getStringExtra(EXTRA + "TO_PATH");
		if (from == null || to == null) return;
		// A cancel stops this download only if its time is at least this one: a download stamped
		// 1000 stops on a cancel stamped 1200, but one stamped 1500 does not. Without TIMESTAMP
		// the time is taken only when the worker reaches the intent, so an earlier cancel does not
		// stop it.
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
		// Writing to a side file keeps a partial download from ever sitting at TO_PATH.
		File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			broadcast("DOWNLOADING", intent, null);
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (intent.hasExtra(EXTRA + "ACCEPT_HEADER")) {
				connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcast("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE",
						"HTTP " + code + " " + connection.getResponseMessage() + ": " + from));
				return;
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				for (String mimeType : unacceptable) {
					// A prefix match on the lower-cased type, so an entry "text/" rejects
					// "text/html; charset=utf-8".
					if (type.toLowerCase().startsWith(mimeType)) {
						broadcast("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", type + ": " + from));
						return;
					}
				}
			}
			// -1 when the server sends no length; progress then reports TOTAL_BYTES 0 and the
			// length check is skipped.
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			part.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					Long cancelTime = cancelled.get(from);
					// Checked before each write, so at most one 16 KiB buffer is read after a
					// cancel.
					if (cancelTime != null && cancelTime >= timestamp) {
						// Closes the stream before deleting, so the part file is not still open
						// when it is removed.
						out.close();
						part.delete();
						broadcast("CANCELLED", intent, null);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always reports and later ones
					// at most every 250 ms.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						broadcast("PROGRESS", intent, new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)));
					}
				}
			}
			// For example, 800 bytes received of 1000 announced throws, which deletes the part
			// file and broadcasts ERROR.
			if (total >= 0 && done != total) {
				throw new IOException("Got " + done + " of " + total + " bytes: " + from);
			}
			File file = new File(to);
			// If the rename fails because TO_PATH exists, the old file is deleted and the rename
			// tried once more.
			if (!(part.renameTo(file) || (file.delete() && part.renameTo(file)))) {
				throw new IOException("Can't write " + to);
			}
			broadcast("DOWNLOADED", intent, null);
		} catch (IOException | RuntimeException e) {
			part.delete();
			broadcast("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		} finally {
			if (connection != null) connection.disconnect();
			Long cancelTime = cancelled.get(from);
			// remove(key, value) drops only the cancel entry that applied here; a different cancel
			// time recorded meanwhile stays for later downloads.
			if (cancelTime != null && cancelTime >= timestamp) cancelled.remove(from, cancelTime);
		}
	}

	/**
	 * Sends a FileDownloader broadcast with the extras of the start intent and of more
	 */
	private void broadcast(String name, Intent start, Intent more) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the start extras lets receivers tell which download, by FROM_URI and TO_PATH, a
		// broadcast is about.
		intent.putExtras(start);
		if (more != null) intent.putExtras(more);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
