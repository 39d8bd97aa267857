package com.evronor.thuglife;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache index file (extra FILENAME, in the app's files) into a new AudioCacheMap, puts it
 * in AudioCacheService's registry under that name and broadcasts
 * com.evronor.thuglife.AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR with the start
 * intent's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.evronor.thuglife.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = read(this, filename);
			if (map != null) AudioCacheService.putCacheMap(filename, map);
			result = map != null ? "LOADED" : "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.evronor.thuglife.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * @return the map held in the index file, or null when there is no such file
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new AtomicFile(context.getFileStreamPath(filename)).openRead(), StandardCharsets.UTF_8))) {
			map.readFrom(reader);
		} catch (FileNotFoundException e) {
			return null;
		}
		return map;
	}
}
