/*
 * Holds one playlist track as a plain mutable record and passes it between components as a
 * Parcelable. writeToParcel and CREATOR write and read the same seven strings in the same order,
 * with the track type stored by its enum name, so a new field must go in at the same place in
 * both. Tracks count as the same by uri alone, through isSameTrackAs and areSame. isSameTrackAs
 * never matches the shared empty item, though areSame still equals it to itself by reference.
 */
package com.solleno.mggtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track, parsed from the lower-case tokens of R.array.AudioNNN_track_types.
	 */
	public enum TrackType {
		// A file in the APK's assets, under the playlist's folder.
		ASSET,
		// A remote file, which can be downloaded to the cache.
		FILE,
		// A live stream.
		STREAM,
		// A remote extended M3U list, which expanding replaces by its entries.
		LIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * Shared by every caller of emptyItem(). isSameTrackAs compares against this very instance, so
	 * it must stay one object and not be rebuilt.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public TrackType trackType;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * Stands for no track; it is the same track as none.
	 */
	public static AudioItem emptyItem() {
		return EMPTY;
	}

	/**
	 * Null-safe: two nulls are the same, a null and a track are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameTrackAs(b));
	}

	public boolean isSameTrackAs(AudioItem other) {
		// Only the uri decides, not the title or type. Two items with equal uris and different
		// titles are the same track, and an item with a null uri matches nothing.
		return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
	}

	public boolean isLocalAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isCacheable() {
		return trackType == TrackType.FILE;
	}

	public boolean hasShareableUrl() {
		return trackType != TrackType.ASSET && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(trackType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads in exactly the order writeToParcel wrote. valueOf throws if the stored name is
			// not a TrackType constant.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
