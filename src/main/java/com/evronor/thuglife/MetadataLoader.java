package com.evronor.thuglife;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks the screens start for the track-info dialog and cancel when it is
 * dismissed. The task hands its result to the callback on the main thread; a cancelled task hands
 * on nothing.
 */
public abstract class MetadataLoader<Params> extends AsyncTask<Params, Void, StreamInfo> {

	public interface Callback {
		/** The info found, or null when the lookup failed. */
		void onMetadataLoaded(StreamInfo info);
	}

	private final Callback callback;

	protected MetadataLoader(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (callback != null) {
			callback.onMetadataLoaded(info);
		}
	}

	/** The title, artist, album and year tags of the file the retriever was set to, then releases it. */
	static StreamInfo readTags(MediaMetadataRetriever retriever) throws java.io.IOException {
		try {
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return new StreamInfo(0, 0, 0, 0, 0, 0,
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					year != null ? year : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
		} finally {
			retriever.release();
		}
	}
}
