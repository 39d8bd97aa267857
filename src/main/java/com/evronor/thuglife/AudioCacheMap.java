package com.evronor.thuglife;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of AudioCacheService: track URI -> CacheItem, at most maxSize entries (the least
 * recently used entry is dropped first, its file deleted). Files live in one cache directory on the
 * app's external storage. The index file holds one line per entry:
 * {@code state<TAB>cached<TAB>fileName<TAB>uri}.
 */
public class AudioCacheMap {

	public interface MapDeleteListener {
		void onDeleted(String uri, String filePath, boolean result);
	}

	/** Stands for "no map yet"; AudioCacheService replaces it with a real map. */
	public static final AudioCacheMap STR_NULL_INSTANCE = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public MapDeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	/**
	 * @param maxSize the most entries kept; 0 or less keeps all
	 * @param deleteListener told of files deleted when entries are dropped
	 */
	public AudioCacheMap(final int maxSize, MapDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (maxSize <= 0 || size() <= maxSize) return false;
				File file = new File(getDirectory(), eldest.getValue().fileName);
				if (eldest.getValue().fileName.length() > 0 && file.exists()) {
					boolean result = file.delete();
					if (AudioCacheMap.this.deleteListener != null)
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), result);
				}
				return true;
			}
		};
	}

	/** @return the directory that holds the cached files */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.evronor.thuglife/files/audio_cache").getPath();
	}

	/**
	 * @param uri the URI of a track
	 * @return a local path for the track's file in the cache directory, named after the URI
	 */
	public String createPath(String uri) {
		String name = AudioCacheService.fileNameOf(uri.replaceFirst("[?#].*$", ""))
				.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/** @return whether the map has an entry for the URI */
	public synchronized boolean hasCache(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * @param uri the URI of an entry, or the name of a file in the cache directory
	 * @return the local path of the entry's file ("" while it has none), or of the named file
	 */
	public synchronized String getCachedPath(String uri) {
		CacheItem item = items.get(uri);
		if (item != null && item.fileName.length() <= 0) return "";
		return new File(getDirectory(), item != null ? item.fileName : AudioCacheService.fileNameOf(uri)).getPath();
	}

	/**
	 * @return the local path the download of the URI is written to; the file need not exist
	 */
	public synchronized String getTempPath(String uri) {
		CacheItem item = items.get(uri);
		return (item != null && item.fileName.length() > 0) ? getCachedPath(uri) : createPath(uri);
	}

	/** Assigns a local file in the cache directory to the URI; only its name is recorded. */
	public void setPath(String uri, String path) {
		String name = new File(path).getName();
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(uri);
			changed = !name.equals(item.fileName);
			item.fileName = name;
		}
		if (changed) onChanged(uri);
	}

	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	public void setCached(String uri, boolean permanent) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(uri);
			changed = item.cached != permanent;
			item.cached = permanent;
		}
		if (changed) onChanged(uri);
	}

	public synchronized void setProgress(String uri, int percent) {
		obtain(uri).progress = percent;
	}

	public void setState(String uri, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(uri);
			changed = item.state != state;
			item.state = state;
		}
		if (changed) onChanged(uri);
	}

	public void setProgressAndState(String uri, int percent, CacheItem.CacheState state) {
		setProgress(uri, percent);
		setState(uri, state);
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** @return a copy of the URI's entry, or an empty entry if there is none */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? copy(item) : CacheItem.empty();
	}

	/**
	 * Takes in the entries of another map. Where both have the URI, the other map's entry wins
	 * unless only this one's is cached.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				if (mine == null || entry.getValue().cached || !mine.cached) {
					items.put(entry.getKey(), copy(entry.getValue()));
				}
			}
		}
	}

	/** Writes the index: one line per entry, state, cached, file name and URI, tab-separated. */
	public synchronized void writeTo(Writer writer) throws IOException {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			writer.write(item.state.name() + "\t" + item.cached + "\t" + item.fileName + "\t" + entry.getKey() + "\n");
		}
	}

	/** Adds the entries of an index written by writeTo; lines it can't read are skipped. */
	public synchronized void readFrom(BufferedReader reader) throws IOException {
		for (String line; (line = reader.readLine()) != null; ) {
			String[] fields = line.split("\t", 4);
			if (fields.length < 4 || fields[3].length() <= 0) continue;
			CacheItem item = new CacheItem();
			try {
				item.state = CacheItem.CacheState.valueOf(fields[0]);
			} catch (IllegalArgumentException e) {
				continue;
			}
			item.cached = Boolean.parseBoolean(fields[1]);
			item.fileName = fields[2];
			items.put(fields[3], item);
		}
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.state = item.state;
		copy.fileName = item.fileName;
		copy.cached = item.cached;
		copy.progress = item.progress;
		return copy;
	}

	private void onChanged(String uri) {
		StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(uri, getState(uri));
	}
}
