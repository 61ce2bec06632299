/*
 * Holds a fixed snapshot of a stream's listener counts, bitrate and current title. It is made only
 * by parse or as the shared empty instance.
 */
package com.solleno.mggtp;

/**
 * The seven fields of a live stream's SHOUTcast v1 status page (/7.html), in the page's order.
 */
final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Nonzero when the stream is online. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no stream info" value; the screens compare against it by identity. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads a status page such as "<html>...<body>2,1,3,32,2,64,Song</body></html>"; null when
	 * the text is not one.
	 */
	static ShoutcastInfo parse(String page) {
		// Tags are stripped before splitting, and the limit of 7 keeps commas inside the song
		// title: "2,1,3,32,2,64,A, B" gives the title "A, B" instead of an eighth field.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields, such as a page without commas, means the text is not a status
		// page.
		if (fields.length < 7)
			return null;
		// A count that is not a number also makes the page invalid, giving null instead of an
		// exception.
		try {
			return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	String getSongTitle() {
		return songTitle;
	}
}
