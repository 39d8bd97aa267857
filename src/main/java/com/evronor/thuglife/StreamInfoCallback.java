/*
 * Each screen-specific constructor captures the screen twice: a supplier that reads which item the
 * screen now waits for, and a writer that copies the six result strings into that screen's own
 * fields. onMetadataLoaded first checks the awaited item by identity. It then builds the strings
 * from the lookup's result or from the item alone, closes dialog 3, runs the writer, and only then
 * asks for dialog 2, so the fields are filled before that dialog is requested.
 */
package com.evronor.thuglife;

import android.app.Activity;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Takes a track-info lookup's result to an older screen's track-info dialog (2), closing the
 * "getting track info" dialog (3). A live stream shows its song on the air and its Shoutcast
 * status; a file shows its tags. Without a result the track's own title and description are
 * shown. A result for a lookup the screen no longer waits for is dropped.
 */
final class StreamInfoCallback implements MetadataLoader.Callback {

	private final Activity activity;
	private final AudioItem item;
	/**
	 * Read when the result arrives, not at construction, so a newer request by the screen changes
	 * what it returns.
	 */
	private final Supplier<AudioItem> pending;
	/** Takes title, artist, album, year, Shoutcast status and description, and shows dialog 2. */
	private final Consumer<String[]> show;

	/**
	 * The writer, in the same order on every screen, drops the finished task and the awaited item,
	 * stores the strings by index (0 title to 5 description), scrolls the dialog back to the top
	 * and marks it as shown. Clearing the awaited item makes a second result for the same item
	 * fail the identity check.
	 */
	StreamInfoCallback(final Radio75831 a, AudioItem item) {
		this(a, item, () -> a.pendingInfoItem, info -> {
			a.infoTask = null;
			a.pendingInfoItem = null;
			a.trackTitle = info[0];
			a.trackArtist = info[1];
			a.trackAlbum = info[2];
			a.trackYear = info[3];
			a.trackShoutcast = info[4];
			a.trackDescription = info[5];
			a.trackInfoScrollY = 0;
			a.showingTrackInfo = true;
		});
	}

	StreamInfoCallback(final Radio75833 a, AudioItem item) {
		this(a, item, () -> a.pendingInfoItem, info -> {
			a.infoLoadTask = null;
			a.pendingInfoItem = null;
			a.trackInfoTitle = info[0];
			a.trackInfoArtist = info[1];
			a.trackInfoAlbum = info[2];
			a.trackInfoYear = info[3];
			a.trackInfoShoutcast = info[4];
			a.trackInfoDescription = info[5];
			a.trackInfoScrollY = 0;
			a.showingTrackInfo = true;
		});
	}

	StreamInfoCallback(final Radio75834 a, AudioItem item) {
		this(a, item, () -> a.pendingTrackItem, info -> {
			a.trackInfoLoader = null;
			a.pendingTrackItem = null;
			a.trackInfoTitle = info[0];
			a.trackInfoArtist = info[1];
			a.trackInfoAlbum = info[2];
			a.trackInfoYear = info[3];
			a.trackInfoShoutcast = info[4];
			a.trackInfoDescription = info[5];
			a.trackInfoScrollY = 0;
			a.showingTrackInfo = true;
		});
	}

	StreamInfoCallback(final Radio75835 a, AudioItem item) {
		this(a, item, () -> a.mTrackInfoItem, info -> {
			// Radio75835 does the task, item and scroll resets through its own static helpers
			// instead of assigning fields.
			Radio75835.clearLoaderTask(a);
			Radio75835.clearTrackInfoItem(a);
			a.mTrackInfoTitle = info[0];
			a.mTrackInfoArtist = info[1];
			a.mTrackInfoAlbum = info[2];
			a.mTrackInfoYear = info[3];
			a.mTrackInfoShoutcast = info[4];
			a.mTrackInfoDescription = info[5];
			Radio75835.resetTrackInfoScroll(a);
			a.mShowingTrackInfo = true;
		});
	}

	StreamInfoCallback(final Radio75836 a, AudioItem item) {
		this(a, item, () -> a.pendingTrackInfoItem, info -> {
			a.trackInfoTask = null;
			a.pendingTrackInfoItem = null;
			a.trackInfoTitle = info[0];
			a.trackInfoArtist = info[1];
			a.trackInfoAlbum = info[2];
			a.trackInfoYear = info[3];
			a.trackInfoShoutcast = info[4];
			a.trackInfoDescription = info[5];
			a.trackInfoScrollY = 0;
			a.showingTrackInfo = true;
		});
	}

	StreamInfoCallback(final Radio75837 a, AudioItem item) {
		this(a, item, () -> a.pendingTrackInfoItem, info -> {
			a.trackInfoTask = null;
			a.pendingTrackInfoItem = null;
			a.trackInfoTitle = info[0];
			a.trackInfoArtist = info[1];
			a.trackInfoAlbum = info[2];
			a.trackInfoYear = info[3];
			a.trackInfoShoutcast = info[4];
			a.trackInfoDescription = info[5];
			a.trackInfoScrollY = 0;
			a.showingTrackInfo = true;
		});
	}

	StreamInfoCallback(final Radio75838 a, AudioItem item) {
		this(a, item, () -> a.pendingTrackItem, info -> {
			a.currentTrackTask = null;
			a.pendingTrackItem = null;
			a.trackInfoTitle = info[0];
			a.trackInfoArtist = info[1];
			a.trackInfoAlbum = info[2];
			a.trackInfoYear = info[3];
			a.trackInfoShoutcast = info[4];
			a.trackInfoDescription = info[5];
			a.trackInfoScrollY = 0;
			a.showingTrackInfo = true;
		});
	}

	private StreamInfoCallback(Activity activity, AudioItem item, Supplier<AudioItem> pending, Consumer<String[]> show) {
		this.activity = activity;
		this.item = item;
		this.pending = pending;
		this.show = show;
	}

	@Override
	public void onMetadataLoaded(StreamInfo info) {
		// Compared by identity. If the screen has asked about another track meanwhile, or waits
		// for none (null), the result leaves every field and dialog as it is.
		if (pending.get() != item) {
			return;
		}
		String title = item.title;
		String artist = "";
		String album = "";
		String year = "";
		String shoutcast = "";
		// A null result (StreamInfoTask returns one on any failure) and the empty() sentinel both
		// fall through to the item's own title with empty tags and status.
		if (info != null && info != StreamInfo.empty()) {
			String endl = System.getProperty("line.separator");
			if (item.type.isLiveStream()) {
				if (info.getTitle().length() > 0) {
					// For example, a stream titled "Radio X" playing "Song" gets "Radio X", a
					// blank line, then "Song".
					title = item.title + endl + endl + info.getTitle();
				}
				// Five lines: on-air state, current and unique listeners, peak, maximum and
				// bitrate. All five are filled even when the source is off the air.
				shoutcast = activity.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ endl + activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
						+ endl + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
						+ endl + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
						+ endl + activity.getString(R.string.metadata_bitrate, info.bitrate);
			} else {
				// A file keeps the item's title unless its title tag is non-empty. Artist, album
				// and year are copied as given; StreamInfo's constructor already made them
				// non-null.
				if (info.getTitle().length() > 0) {
					title = info.getTitle();
				}
				artist = info.artist;
				album = info.album;
				year = info.year;
			}
		}
		activity.removeDialog(3);
		show.accept(new String[] {title, artist, album, year, shoutcast, item.description});
		activity.showDialog(2);
	}
}
