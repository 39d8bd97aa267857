package com.evronor.thuglife;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track file among the app's assets (stored uncompressed, so openFd works). */
public class AssetInfoTask extends MetadataLoader<AssetFileDescriptor> {

	public AssetInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... files) {
		try (AssetFileDescriptor file = files[0]) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (Exception e) {
			return null;
		}
	}
}
