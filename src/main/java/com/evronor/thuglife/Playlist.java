package com.evronor.thuglife;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A radio screen's playlist: its tracks, the current track, shuffle and repeat, and the track arrays
 * it was built from. PlaylistExpander builds it from a screen's four track arrays (files, titles,
 * descriptions, types), PlaylistLoader keeps it as a JSON file in the app's files dir.
 */
public class Playlist {
	/** Track types of the R.array.RadioNNNNNN_track_types arrays; any other ("file") is a file on a web server. */
	static final String TYPE_LIVE = "live";
	static final String TYPE_ASSET = "asset";
	/** An .m3u URL: expanding replaces the entry by the streams it lists. */
	static final String TYPE_PLAYLIST = "playlist";

	private static final String TAG = "Playlist";
	private static final int TIMEOUT_MILLIS = 15000;
	private static Random random;

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** How the playlist came about: AUTOMATIC is built from a screen's track arrays. */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/** Why the playlist moves on: the user asked for the next track, or the current one ended. */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	public String id;
	public String name;
	/** Asset folder: an asset track's uri is a path under it. */
	public String folder;
	/** Class name of the screen that built the playlist, which shows it again. */
	public String ownerClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player's state as the screen last had it from AudioService; not saved. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/** Details that the playlist managers carry over to the expanded playlist. */
	public String description;
	public String author;
	public String genre;
	public String image;
	public String info;
	public String location;
	public String cacheDir;
	public String prefix;
	public String extension;
	public String mode;
	public String options;
	public String flags;
	public String extras;

	/** The track arrays the playlist was built from; "playlist" entries not yet expanded. */
	public String[] files;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;

	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;
	/** Shuffle round: the track indexes in playing order, and the place of the current one in it. */
	private int[] order;
	private int position = -1;

	/** Sets up what all playlists share: the random source of shuffle rounds. */
	static synchronized void ensureLoaded() {
		if (random == null) {
			random = new Random();
		}
	}

	/** True when the screen's track arrays hold a "playlist" entry, which a manager must expand. */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equals(types[i]) && !files[i].isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist (the same id), perhaps loaded or expanded again since. */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * Makes the track at index current. While shuffling, a track not yet played in this round is
	 * played next in the round; a played one takes the round back to it.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
		if (order != null) {
			if (order.length != items.size() || !isValidIndex(index)) {
				order = null;
				return;
			}
			int at = indexIn(order, index);
			if (at > position) {
				swap(order, at, ++position);
			} else {
				position = at;
			}
		}
	}

	/**
	 * Moves to the next track. A track that ends with ONE_TRACK repeat is played again; at the end,
	 * ALL_TRACKS (or a manual move under ONE_TRACK) starts over, with a new order when shuffling,
	 * and OFF stops: no track is current (-1). Shuffle plays every track once per round.
	 */
	public void next(AdvanceMode advanceMode) {
		int n = items.size();
		if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && n > 0) {
			syncOrder();
			if (position + 1 < n) {
				currentIndex = order[++position];
			} else if (repeatMode == RepeatMode.OFF) {
				order = null;
				currentIndex = -1;
			} else {
				int last = order[position];
				order = permutation(n);
				if (n > 1 && order[0] == last) {
					swap(order, 0, 1 + random.nextInt(n - 1));
				}
				position = 0;
				currentIndex = order[0];
			}
		} else {
			order = null;
			if (currentIndex + 1 < n) {
				currentIndex++;
			} else {
				currentIndex = repeatMode == RepeatMode.OFF || n == 0 ? -1 : 0;
			}
		}
	}

	/**
	 * Moves to the track before, in the shuffle round when shuffling. At the start, OFF stays on
	 * the first track and the other repeat modes go to the last one.
	 */
	public void previous() {
		int n = items.size();
		if (n == 0) {
			currentIndex = -1;
		} else if (shuffleMode == ShuffleMode.SHUFFLE) {
			syncOrder();
			position = position > 0 ? position - 1 : repeatMode == RepeatMode.OFF ? 0 : n - 1;
			currentIndex = order[position];
		} else {
			order = null;
			if (currentIndex > 0) {
				currentIndex = Math.min(currentIndex, n) - 1;
			} else {
				currentIndex = repeatMode == RepeatMode.OFF ? 0 : n - 1;
			}
		}
	}

	/** Starts a shuffle round, from the current track, unless one for these tracks is under way. */
	private void syncOrder() {
		if (order == null || order.length != items.size()) {
			order = permutation(items.size());
			position = -1;
			if (isValidIndex(currentIndex)) {
				swap(order, indexIn(order, currentIndex), 0);
				position = 0;
			}
		}
	}

	private static int[] permutation(int n) {
		ensureLoaded();
		int[] p = new int[n];
		for (int i = 0; i < n; i++) {
			p[i] = i;
		}
		for (int i = n - 1; i > 0; i--) {
			swap(p, i, random.nextInt(i + 1));
		}
		return p;
	}

	private static void swap(int[] a, int i, int j) {
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	private static int indexIn(int[] a, int value) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == value) {
				return i;
			}
		}
		return -1;
	}

	private static String at(String[] values, int i) {
		return values != null && i < values.length ? values[i] : "";
	}

	private static PlayerType playerType(String trackType) {
		if (TYPE_LIVE.equals(trackType)) {
			return PlayerType.LIVE_STREAM;
		}
		return TYPE_ASSET.equals(trackType) ? PlayerType.ASSET : PlayerType.STREAM;
	}

	private static JSONObject toJson(Playlist p) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", p.id);
		json.put("name", p.name);
		json.put("folder", p.folder);
		json.put("ownerClassName", p.ownerClassName);
		json.put("source", p.source != null ? p.source.name() : null);
		json.put("shuffleMode", p.shuffleMode.name());
		json.put("repeatMode", p.repeatMode.name());
		json.put("currentIndex", p.currentIndex);
		json.put("description", p.description);
		json.put("author", p.author);
		json.put("genre", p.genre);
		json.put("image", p.image);
		json.put("info", p.info);
		json.put("location", p.location);
		json.put("cacheDir", p.cacheDir);
		json.put("prefix", p.prefix);
		json.put("extension", p.extension);
		json.put("mode", p.mode);
		json.put("options", p.options);
		json.put("flags", p.flags);
		json.put("extras", p.extras);
		json.put("files", toJson(p.files));
		json.put("titles", toJson(p.titles));
		json.put("descriptions", toJson(p.descriptions));
		json.put("trackTypes", toJson(p.trackTypes));
		JSONArray items = new JSONArray();
		for (AudioItem item : p.items) {
			JSONObject track = new JSONObject();
			track.put("type", item.type.name());
			track.put("uri", item.uri);
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("artist", item.artist);
			track.put("album", item.album);
			track.put("year", item.year);
			items.put(track);
		}
		json.put("items", items);
		return json;
	}

	private static JSONArray toJson(String[] values) {
		if (values == null) {
			return null;
		}
		JSONArray array = new JSONArray();
		for (String value : values) {
			array.put(value);
		}
		return array;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist p = new Playlist();
		p.id = json.optString("id", null);
		p.name = json.optString("name", null);
		p.folder = json.optString("folder", null);
		p.ownerClassName = json.optString("ownerClassName", null);
		p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
		p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		p.description = json.optString("description", null);
		p.author = json.optString("author", null);
		p.genre = json.optString("genre", null);
		p.image = json.optString("image", null);
		p.info = json.optString("info", null);
		p.location = json.optString("location", null);
		p.cacheDir = json.optString("cacheDir", null);
		p.prefix = json.optString("prefix", null);
		p.extension = json.optString("extension", null);
		p.mode = json.optString("mode", null);
		p.options = json.optString("options", null);
		p.flags = json.optString("flags", null);
		p.extras = json.optString("extras", null);
		p.files = fromJson(json.optJSONArray("files"));
		p.titles = fromJson(json.optJSONArray("titles"));
		p.descriptions = fromJson(json.optJSONArray("descriptions"));
		p.trackTypes = fromJson(json.optJSONArray("trackTypes"));
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject track = items.getJSONObject(i);
			AudioItem item = new AudioItem(PlayerType.valueOf(track.getString("type")), track.getString("uri"),
					track.optString("title", null), track.optString("description", null));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			p.items.add(item);
		}
		p.currentIndex = json.optInt("currentIndex", -1);
		return p;
	}

	private static String[] fromJson(JSONArray array) throws JSONException {
		if (array == null) {
			return null;
		}
		String[] values = new String[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = array.getString(i);
		}
		return values;
	}

	/**
	 * Opens, reads and saves a playlist's JSON file in the app's files dir. A manager keeps it in a
	 * field and sets state to CANCELLED to stop it: a load then reads nothing, a save leaves the
	 * file as it was.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved (its last-modified time), known after load or save. */
		public long timestamp;
		private Playlist playlist;
		private String filename;

		public PlaylistLoader() {
		}

		/** For saving the playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		/**
		 * Opens the file and takes its timestamp; getPlaylist reads it.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file.
		 */
		public void load(Context context, String filename) throws IOException {
			moveTo(LoadState.RUNNING);
			if (isCancelled()) {
				return;
			}
			InputStream in;
			try {
				in = context.openFileInput(filename);
			} catch (IOException e) {
				moveTo(LoadState.FAILED);
				throw e;
			}
			in.close();
			this.filename = filename;
			timestamp = context.getFileStreamPath(filename).lastModified();
		}

		/** The playlist the file holds, read by the first call after load. */
		public Playlist getPlaylist(Context context) throws IOException {
			if (playlist == null && filename != null) {
				try {
					InputStream in = context.openFileInput(filename);
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					try {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1; ) {
							text.write(buffer, 0, n);
						}
					} finally {
						in.close();
					}
					playlist = fromJson(new JSONObject(text.toString("UTF-8")));
				} catch (IOException e) {
					moveTo(LoadState.FAILED);
					throw e;
				} catch (JSONException | IllegalArgumentException e) {
					moveTo(LoadState.FAILED);
					throw new IOException(filename + " holds no playlist", e);
				}
				moveTo(LoadState.FINISHED);
			}
			return playlist;
		}

		/** Writes the playlist to the file, replacing it only once it is all written. */
		public void save(Context context, String filename) throws IOException {
			moveTo(LoadState.RUNNING);
			File file = context.getFileStreamPath(filename);
			File part = new File(file.getPath() + ".part");
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					out.write(toJson(playlist).toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				if (isCancelled()) {
					throw new InterruptedIOException("Saving " + filename + " cancelled");
				}
				if (!part.renameTo(file)) {
					throw new IOException("Cannot replace " + file);
				}
			} catch (IOException e) {
				part.delete();
				moveTo(LoadState.FAILED);
				throw e;
			} catch (JSONException e) {
				part.delete();
				moveTo(LoadState.FAILED);
				throw new IOException("Cannot write " + filename, e);
			}
			timestamp = file.lastModified();
			moveTo(LoadState.FINISHED);
		}

		/** A cancelled loader stays cancelled. */
		private void moveTo(LoadState next) {
			if (state != LoadState.CANCELLED) {
				state = next;
			}
		}
	}

	/**
	 * Builds a playlist from track arrays. Building fetches each "playlist" entry's .m3u over HTTP
	 * and puts the streams it lists in the entry's place, so it runs off the main thread wherever
	 * the arrays hold such an entry (see isExpandable). cancel() stops it from another thread.
	 */
	public static class PlaylistExpander {
		private enum State {
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		/** The name when null. */
		public String id;
		public String name;
		/** The name when null. */
		public String folder;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String genre;
		public String image;
		public String info;
		public String location;
		public String cacheDir;
		public String prefix;
		public String extension;
		public String mode;
		public String options;
		public String flags;
		public String extras;
		/** The tracks of the playlist being expanded, which expand() merges the new arrays into. */
		public String[] files;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;

		/** Rows of file, title, description, track type. */
		private final List<String[]> tracks = new ArrayList<>();
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection connection;

		/** For the screen that builds its playlist: it owns the playlist. */
		public PlaylistExpander(Context context) {
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void cancel() {
			state = State.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		/** Adds the tracks of the four string-array resources. */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			for (int i = 0; i < files.length; i++) {
				tracks.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)});
			}
			return this;
		}

		/** Merges the arrays into the tracks in files, titles, descriptions and trackTypes. */
		public MapBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			MapBuilder map = new MapBuilder(this);
			map.put(this.files, this.titles, this.descriptions, this.trackTypes);
			map.put(files, titles, descriptions, trackTypes);
			return map;
		}

		/** The playlist; null when cancelled or when a "playlist" entry can't be fetched. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = State.RUNNING;
			Playlist p = new Playlist();
			p.id = id != null ? id : name;
			p.name = name;
			p.folder = folder != null ? folder : name;
			p.ownerClassName = ownerClassName;
			p.source = source;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.description = description;
			p.author = author;
			p.genre = genre;
			p.image = image;
			p.info = info;
			p.location = location;
			p.cacheDir = cacheDir;
			p.prefix = prefix;
			p.extension = extension;
			p.mode = mode;
			p.options = options;
			p.flags = flags;
			p.extras = extras;
			int n = tracks.size();
			p.files = new String[n];
			p.titles = new String[n];
			p.descriptions = new String[n];
			p.trackTypes = new String[n];
			for (int i = 0; i < n && !isCancelled(); i++) {
				String[] track = tracks.get(i);
				p.files[i] = track[0];
				p.titles[i] = track[1];
				p.descriptions[i] = track[2];
				p.trackTypes[i] = track[3];
				if (!TYPE_PLAYLIST.equals(track[3])) {
					p.items.add(new AudioItem(playerType(track[3]), track[0], track[1], track[2]));
					continue;
				}
				try {
					p.items.addAll(fetch(track[0], track[1], track[2]));
				} catch (IOException | RuntimeException e) {
					// a cancel that disconnects while connecting can fail inside HttpURLConnection
					if (!isCancelled()) {
						Log.w(TAG, "Cannot expand " + track[0], e);
						state = State.FINISHED;
					}
					return null;
				}
			}
			if (isCancelled()) {
				return null;
			}
			state = State.FINISHED;
			return p;
		}

		/** The streams an .m3u lists; #EXTINF -1 (or none) marks a live stream. */
		private List<AudioItem> fetch(String url, String title, String description) throws IOException {
			List<AudioItem> streams = new ArrayList<>();
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			connection = c;
			try {
				c.setConnectTimeout(TIMEOUT_MILLIS);
				c.setReadTimeout(TIMEOUT_MILLIS);
				c.connect();
				// a cancel while connecting may have found nothing to disconnect yet
				if (isCancelled()) {
					throw new InterruptedIOException();
				}
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(url + ": HTTP " + c.getResponseCode());
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				boolean live = true;
				String listedTitle = null;
				for (String line; (line = in.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						String duration = line.substring(8, comma < 0 ? line.length() : comma).trim().split(" ")[0];
						live = duration.startsWith("-") || duration.isEmpty();
						listedTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						streams.add(new AudioItem(live ? PlayerType.LIVE_STREAM : PlayerType.STREAM,
								new URL(new URL(url), line).toString(), TextUtils.isEmpty(title) ? listedTitle : title,
								description));
						live = true;
						listedTitle = null;
					}
				}
			} finally {
				connection = null;
				c.disconnect();
			}
			if (streams.isEmpty()) {
				throw new IOException(url + " lists no streams");
			}
			return streams;
		}
	}

	/**
	 * Tracks by file, in order: a file put again keeps its place and takes the new title,
	 * description and type. build() builds them with the expander that made the map.
	 */
	public static class MapBuilder {
		private final PlaylistExpander expander;
		private final Map<String, String[]> tracks = new LinkedHashMap<>();

		MapBuilder(PlaylistExpander expander) {
			this.expander = expander;
		}

		void put(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			for (int i = 0; files != null && i < files.length; i++) {
				tracks.put(files[i], new String[] {at(titles, i), at(descriptions, i), at(trackTypes, i)});
			}
		}

		public Playlist build() {
			int n = tracks.size();
			String[] files = tracks.keySet().toArray(new String[n]);
			String[] titles = new String[n];
			String[] descriptions = new String[n];
			String[] trackTypes = new String[n];
			for (int i = 0; i < n; i++) {
				String[] track = tracks.get(files[i]);
				titles[i] = track[0];
				descriptions[i] = track[1];
				trackTypes[i] = track[2];
			}
			return expander.addTracks(files, titles, descriptions, trackTypes).build();
		}
	}
}
