/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the extras, and
 * setSound builds the media-store values, stores the file by the path for this SDK level using
 * open and copy, and then sets the default. An IOException, a RuntimeException or a null insert
 * all end as ERROR. The result is sent through LocalBroadcastManager, so only receivers inside
 * this app get it.
 */
package com.evronor.thuglife;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies the track's file
 * (an asset under the playlist's folder, a file on this device, or a file on a web server) into
 * the shared ringtones, notifications or alarms folder, adds it to the media store and sets it
 * as the default of its kind. Then broadcasts RINGTONE_SET, or ERROR when any step failed.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String EXTRA_RINGTONE_TYPE = "com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = "com.evronor.thuglife.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.evronor.thuglife.SetRingtoneService.ERROR";

	/**
	 * Applied separately to the connect and the read of a web download.
	 */
	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// When the type extra is missing, the request is treated as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set;
		try {
			// A missing item gives ERROR without touching storage.
			set = item != null && setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			set = false;
		}
		Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// For example, "music/song.mp3" gives "song.mp3"; this becomes both the display name and,
		// on older SDKs, the file name.
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		// An unknown extension yields null, and the MIME type then falls back to audio/mpeg.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// Each of the three known types sets exactly one of these flags; any other type value
		// leaves all three false but is still stored under ringtones.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri sound;
		// From SDK 29, the row is inserted first with a RELATIVE_PATH and the bytes are written
		// through the resolver. Below that, the file is written into the public folder first and
		// then inserted with its DATA path.
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
			sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (sound == null) {
				return false;
			}
			try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(sound)) {
				copy(in, out);
			} catch (IOException | RuntimeException e) {
				// The inserted row is deleted so a failed copy leaves no empty entry, then the
				// exception is rethrown so onHandleIntent reports ERROR.
				resolver.delete(sound, null, null);
				throw e;
			}
		} else {
			File directory = Environment.getExternalStoragePublicDirectory(directory(type));
			// The mkdirs result is ignored; if the folder is missing, FileOutputStream throws and
			// the request ends as ERROR.
			directory.mkdirs();
			File file = new File(directory, fileName);
			try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
				copy(in, out);
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (sound == null) {
				return false;
			}
		}
		// Reached only once the media-store entry exists and the bytes are copied.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		return true;
	}

	private static String directory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			// Every type other than notification and alarm, including unknown values, maps to the
			// ringtones folder.
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/** The track's bytes: an asset is opened under the playlist's folder, as the screens open it for its info. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// For example, folder "music" and uri "x.mp3" open "music/x.mp3"; a null or empty
			// folder opens the uri as it is.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		if (item.uri.startsWith("/") || item.uri.startsWith("file:")) {
			return new FileInputStream(item.uri.startsWith("/") ? item.uri : Uri.parse(item.uri).getPath());
		}
		// Any other uri is treated as a URL; a malformed one throws an IOException and ends as
		// ERROR.
		URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// openOutputStream can return null; throwing here sends the SDK 29 branch through its
		// delete-and-rethrow path.
		if (out == null) {
			throw new IOException("No output stream");
		}
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at end of stream, and only the n bytes read each time are written.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
