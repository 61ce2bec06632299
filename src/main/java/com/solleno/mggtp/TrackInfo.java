/*
 * Copies four MediaMetadataRetriever tags into an object that cannot change. read is the only way
 * to build one, so every TrackInfo has at least one tag set.
 */
package com.solleno.mggtp;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset. A tag that the file lacks is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;
	private final String title;

	private TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags from a retriever that has its data source; null when there are none. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// When all four tags are absent, the file has no tags, and callers get null instead of an
		// empty object, so one null check tells the two cases apart.
		if (title == null && artist == null && album == null && year == null)
			return null;
		return new TrackInfo(title, artist, album, year);
	}

	String getTitle() {
		return title;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
