package com.evronor.thuglife;

/**
 * What a track-info task found: for a live stream its Shoutcast status (StreamInfoTask), for a
 * file its tags (HttpMetadataTask, AssetInfoTask). The screens put the counts and the bitrate
 * into the metadata_* strings (%d) and compare a result with empty() by identity.
 */
public class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "", "", "", "");

	/** Shoutcast status: 1 while the source is on the air, 0 when it is not. */
	public final int status;
	public final int currentListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	public final String artist;
	public final String album;
	public final String year;
	private final String title;

	StreamInfo(int status, int currentListeners, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String title, String artist, String album, String year) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title != null ? title : "";
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	/** The one instance that stands for "no info". */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The song now on the air, or the file's title tag; "" when there is none. */
	public String getTitle() {
		return title;
	}
}
