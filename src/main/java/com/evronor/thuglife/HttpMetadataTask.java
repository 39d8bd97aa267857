package com.evronor.thuglife;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track file on a web server (not a live stream: StreamInfoTask asks those). */
public class HttpMetadataTask extends MetadataLoader<String> {

	public HttpMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (Exception e) {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
			return null;
		}
	}
}
