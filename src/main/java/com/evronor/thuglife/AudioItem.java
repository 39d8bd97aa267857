package com.evronor.thuglife;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's uri is a path under the playlist's folder; the other
 * types' uri is an http(s) URL. artist, album and year come from the track's tags when known.
 */
public class AudioItem implements Parcelable {
	public String title;
	public String artist;
	public String album;
	public String description;
	public String year;
	public String uri;
	public PlayerType type;

	public AudioItem(PlayerType type, String uri, String title, String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/** An item that is no track: the same track as no other item. */
	public static AudioItem empty() {
		return new AudioItem(PlayerType.STREAM, "", "", "");
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || a != null && a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && !TextUtils.isEmpty(uri) && type == other.type && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title);
	}

	public boolean isAsset() {
		return type == PlayerType.ASSET;
	}

	/** A file or stream on a web server, which the cache can download. */
	public boolean isCacheable() {
		return !isAsset() && hasShareableUri();
	}

	/** The uri is a web address that means something to the person it is shared with. */
	public boolean hasShareableUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(PlayerType.valueOf(in.readString()), in.readString(), in.readString(),
					in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
