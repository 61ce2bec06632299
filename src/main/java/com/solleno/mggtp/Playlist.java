/*
 * Holds a fixed row list plus a mutable cursor (currentIndex) and a permutation (playOrder).
 * moveToNext and moveToPrevious walk the permutation in SHUFFLE; in SEQUENTIAL, positions equal
 * row indexes and playOrder is ignored. PlaylistBuilder collects rows from resource arrays or
 * fetched M3U lists and gives each Playlist its own copy. PlaylistFile writes and reads the whole
 * state as JSON, cursor and order included. Playlist is not synchronized: the screens and
 * AudioService share one object and change its index and modes directly.
 */
package com.solleno.mggtp;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with the current track, the play order and the shuffle and repeat
 * modes. Rows never move: shuffling permutes only the play order, so getItem(i) stays row i.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum LoadMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		// The user asked for the next track.
		MANUAL,
		// The track played to its end.
		TRACK_ENDED
	}

	// The path the playlist was built from, e.g. "Audio444952/playlist_869848_739462_444952".
	public String playlistId;
	// The last part of the path.
	public String name;
	// The directory part of the path; asset tracks live under it.
	public String folder;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String ownerClassName;
	/**
	 * AudioService's setState writes this, and setPlaylist sets it to Stopped when the service
	 * moves to another playlist.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Never changed after construction; builders pass a fresh copy of their list.
	 */
	private final List<AudioItem> items;
	// Row indexes in the order they play in SHUFFLE mode.
	private final List<Integer> playOrder = new ArrayList<>();
	/**
	 * -1 or a row index. setCurrentIndex stores any value without checking the range.
	 */
	private int currentIndex = -1;

	private Playlist(String playlistId, String name, List<AudioItem> items) {
		this.playlistId = playlistId;
		this.name = name;
		// The folder is everything before the last slash, so
		// "Audio444952/playlist_869848_739462_444952" gives "Audio444952". No slash, or a slash at
		// position 0, leaves the folder null.
		int slash = (playlistId != null) ? playlistId.lastIndexOf('/') : -1;
		this.folder = (slash > 0) ? playlistId.substring(0, slash) : null;
		this.items = items;
		// playOrder starts as 0..n-1, so SHUFFLE before any shuffle() still plays in row order.
		for (int i = 0; i < items.size(); i++)
			playOrder.add(i);
	}

	private static AudioItem.TrackType trackType(String token) {
		// Locale.ROOT makes the upper-casing the same in every locale, so "list" gives LIST. An
		// unknown token throws IllegalArgumentException.
		return AudioItem.TrackType.valueOf(token.toUpperCase(Locale.ROOT));
	}

	/**
	 * True when a track of the arrays is a list that only expanding turns into tracks.
	 */
	public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (trackType(type) == AudioItem.TrackType.LIST)
				return true;
		}
		return false;
	}

	/**
	 * Comparisons read only the playlists' own fields, so there is nothing to prepare.
	 */
	public static void prepareComparison() {
	}

	public boolean isSamePlaylist(Playlist other) {
		// Same playlist means the same id, not the same object or tracks; a null id matches
		// nothing.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	public boolean isEqualTo(Playlist other) {
		// Reference identity, so two loads of the same file are never equal.
		return other == this;
	}

	/**
	 * True when both play the same tracks in the same play order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size())
			return false;
		for (int position = 0; position < size(); position++) {
			// Uses playOrder whatever the shuffle mode, and compares tracks by uri through
			// AudioItem.areSame.
			if (!AudioItem.areSame(items.get(playOrder.get(position)), other.items.get(other.playOrder.get(position))))
				return false;
		}
		return true;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * -1 means no current track.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/**
	 * Null when there is no row at that index.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int indexOfItem(AudioItem item) {
		// AudioItem does not override equals, so only the same object is found; indexOfUri finds a
		// row by value.
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// When rows share a uri the first one wins; a null uri argument never matches.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * Permutes the play order. The current track comes first, so the others all play after it.
	 */
	public void shuffle() {
		// For rows 0..4 with current row 2, a shuffle to [3,2,0,4,1] becomes [2,3,0,4,1]. With no
		// current track the order stays as shuffled.
		Collections.shuffle(playOrder);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes remove take out the value; remove(int) would remove the entry
			// at that position.
			playOrder.remove(Integer.valueOf(currentIndex));
			playOrder.add(0, currentIndex);
		}
	}

	private int positionOf(int index) {
		// indexOf scans the order, so each step costs O(n) in SHUFFLE. A current index of -1 gives
		// -1 in both modes, which makes the next position 0.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder.get(position) : position;
	}

	/**
	 * Moves to the next track in play order and returns its index. ONE_TRACK repeats a track that
	 * ended; a user skip moves on. Past the last track ALL_TRACKS starts again, an ended track
	 * leaves no current track (-1) and a user skip stays on the last track.
	 */
	public int moveToNext(AdvanceReason reason) {
		if (items.isEmpty())
			return currentIndex = -1;
		// Only a track that ended repeats, and only when there is a current track.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return currentIndex;
		// Example in SHUFFLE with playOrder [2,0,1] and current row 0: position 1+1=2 and
		// indexAt(2) gives row 1. From row 1, position 3 reaches the size, and ALL_TRACKS wraps it
		// to 0, which is row 2.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode == RepeatMode.ALL_TRACKS)
				position = 0;
			else if (reason == AdvanceReason.TRACK_ENDED)
				return currentIndex = -1;
			else
				return currentIndex;
		}
		return currentIndex = indexAt(position);
	}

	/**
	 * Moves to the previous track in play order and returns its index. Before the first track
	 * ALL_TRACKS goes to the last one; otherwise it stays on the first.
	 */
	public int moveToPrevious() {
		if (items.isEmpty())
			return currentIndex = -1;
		// Example in SEQUENTIAL with 4 rows and current row 0: position -1 gives row 3 with
		// ALL_TRACKS and row 0 otherwise. From -1 (no current track) the position is -2, which
		// takes the same branch.
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
			position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
		return currentIndex = indexAt(position);
	}

	/**
	 * Builds a playlist. A screen builds it with (Context) from its path and either its resource
	 * arrays or no tracks (the shell it gives its manager). A manager builds it with the shell's id
	 * and name and expands the arrays on its worker thread, where another thread may cancel it.
	 */
	public static class PlaylistBuilder {
		public String path;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		private final String playlistId;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * pending stays true until expand() starts, and running is true only while it loops. They
		 * are volatile because another thread polls them and sets cancelled.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		// The list fetch in progress, so that cancel() can break it off.
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
			// Id and name stay null, so build() needs path set to give the playlist an id and
			// name.
			this(null, null);
		}

		public PlaylistBuilder(String playlistId, String name) {
			this.playlistId = playlistId;
			this.name = name;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// The four arrays run in parallel by index; a shorter titles, descriptions or types
			// array throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(types[i])));
			return this;
		}

		/**
		 * Adds the tracks of the arrays, each list track replaced by the entries of the list it
		 * names. A list that can't be fetched fails the build.
		 */
		public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Cleared before any fetch, so a watcher sees the build as started even if it is
			// cancelled straight away.
			pending = false;
			running = true;
			// A cancel stops before the next entry. The tracks already added stay, but build()
			// then returns null.
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.TrackType type = trackType(trackTypes[i]);
				// The list's own title is dropped; its entries take their titles from the list and
				// share the list's description.
				if (type == AudioItem.TrackType.LIST)
					addListEntries(files[i], descriptions[i]);
				else
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
			}
			running = false;
			return this;
		}

		/**
		 * Reads an extended M3U list: "#EXTINF:<seconds>,<title>" before each entry, -1 seconds
		 * for a live stream. Entries are resolved against the list's URL.
		 */
		private void addListEntries(String listUrl, String description) {
			try {
				URL url = new URL(listUrl);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				// Published before the connection is opened so that cancel() can disconnect it.
				// The check below catches a cancel that came before this assignment.
				connection = c;
				try {
					if (cancelled)
						return;
					BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
					String seconds = null;
					String title = null;
					String line;
					while (!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							// "#EXTINF:-1,Radio One" gives seconds "-1" and title "Radio One".
							// Without a comma, the rest of the line is the seconds and the title
							// is null.
							seconds = (comma < 0) ? line.substring(8) : line.substring(8, comma);
							title = (comma < 0) ? null : line.substring(comma + 1);
						} else if (line.length() > 0 && !line.startsWith("#")) {
							// Only exactly -1 seconds, spaces trimmed, makes a live stream; an
							// entry without #EXTINF is a file. Other # lines are skipped, and so
							// are empty lines, without clearing a pending #EXTINF.
							AudioItem.TrackType type = "-1".equals(seconds != null ? seconds.trim() : null) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
							// A relative line resolves against the list URL's directory, and an
							// absolute one stands as written. An entry without a title uses the
							// line itself as its title.
							items.add(new AudioItem(new URL(url, line).toString(), (title != null) ? title : line, description, type));
							// Cleared after each entry, so one #EXTINF applies only to the entry
							// that follows it.
							seconds = null;
							title = null;
						}
					}
				} finally {
					connection = null;
					c.disconnect();
				}
			} catch (IOException e) {
				// A disconnect from cancel() also lands here as an IOException. The remaining
				// array entries are still expanded, but build() then returns null.
				e.printStackTrace();
				failed = true;
			}
		}

		/**
		 * Null after a cancel or a list that couldn't be fetched.
		 */
		public Playlist build() {
			if (cancelled || failed)
				return null;
			Playlist playlist;
			// A path set by a screen takes priority over the id:
			// "Audio444952/playlist_869848_739462_444952" gets the name
			// "playlist_869848_739462_444952", and a path without a slash is its own name.
			if (path != null)
				playlist = new Playlist(path, path.substring(path.lastIndexOf('/') + 1), new ArrayList<>(items));
			else
				playlist = new Playlist(playlistId, name, new ArrayList<>(items));
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			// Shuffled while currentIndex is still -1, so the whole order is random.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			// The flag is set first, so the fetch loop stops at its next line; the disconnect
			// breaks off a read that is blocked.
			cancelled = true;
			// Read once into a local because the worker may null the field between the check and
			// the use.
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * A playlist saved as JSON in the app's private files. The file's age is the time since it
	 * was last written.
	 */
	public static class PlaylistFile {
		public enum CancelState {
			NOT_CANCELLED,
			CANCELLED
		}

		// Written from the main thread while the worker thread loads.
		public volatile CancelState cancelState = CancelState.NOT_CANCELLED;
		/**
		 * Milliseconds since the epoch, from File.lastModified, which gives 0 when the time cannot
		 * be read.
		 */
		public long timestampMillis;

		private Playlist playlist;
		private boolean failed;
		private volatile boolean pending = true;
		private volatile boolean running;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException for a missing file. A file that does not parse is not an
		 * exception: hasFailed() tells.
		 */
		public void load(Context context, String filename) throws IOException {
			pending = false;
			running = true;
			try {
				InputStream in = context.openFileInput(filename);
				// Taken only after the open succeeds, so a missing file throws before any time is
				// read.
				timestampMillis = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1)
						bytes.write(buffer, 0, count);
				} finally {
					in.close();
				}
				// A cancel during the read leaves playlist null and failed false; isCancelled()
				// tells this case apart.
				if (isCancelled())
					return;
				try {
					playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				} catch (JSONException | IllegalArgumentException e) {
					// IllegalArgumentException comes from valueOf on an enum name the file holds
					// but the code does not know.
					failed = true;
				}
			} finally {
				// Cleared even when openFileInput throws.
				running = false;
			}
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			pending = false;
			running = true;
			try {
				String text;
				try {
					// The JSON is built before the file is opened, so a JSONException leaves any
					// existing file untouched.
					text = toJson(playlist).toString();
				} catch (JSONException e) {
					throw new IOException(e);
				}
				// MODE_PRIVATE replaces any existing file, which also resets its age.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(text.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} finally {
				running = false;
			}
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isCancelled() {
			return cancelState == CancelState.CANCELLED;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject o = new JSONObject();
				o.put("uri", item.uri);
				o.put("title", item.title);
				o.put("description", item.description);
				o.put("trackType", item.trackType.name());
				o.put("artist", item.artist);
				o.put("album", item.album);
				o.put("year", item.year);
				items.put(o);
			}
			JSONObject o = new JSONObject();
			o.put("playlistId", playlist.playlistId);
			o.put("name", playlist.name);
			o.put("loadMode", playlist.loadMode.name());
			o.put("shuffleMode", playlist.shuffleMode.name());
			o.put("repeatMode", playlist.repeatMode.name());
			o.put("ownerClassName", playlist.ownerClassName);
			// The cursor and the play order are stored as they stand, so a reload resumes the same
			// track in the same shuffle.
			o.put("currentIndex", playlist.currentIndex);
			o.put("playOrder", new JSONArray(playlist.playOrder));
			o.put("items", items);
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			JSONArray array = o.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject itemObject = array.getJSONObject(i);
				// uri and trackType are required and throw JSONException when absent; the other
				// item fields become null when missing.
				AudioItem item = new AudioItem(itemObject.getString("uri"), itemObject.optString("title", null), itemObject.optString("description", null), AudioItem.TrackType.valueOf(itemObject.getString("trackType")));
				item.artist = itemObject.optString("artist", null);
				item.album = itemObject.optString("album", null);
				item.year = itemObject.optString("year", null);
				items.add(item);
			}
			// The constructor derives the folder from the id and an identity play order, which the
			// saved order then overwrites.
			Playlist playlist = new Playlist(o.getString("playlistId"), o.optString("name", null), items);
			playlist.loadMode = LoadMode.valueOf(o.getString("loadMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			playlist.ownerClassName = o.optString("ownerClassName", null);
			playlist.currentIndex = o.getInt("currentIndex");
			JSONArray order = o.getJSONArray("playOrder");
			// A saved order whose length differs from the item count is ignored, which leaves the
			// rows in sequence.
			if (order.length() == items.size()) {
				for (int i = 0; i < order.length(); i++)
					playlist.playOrder.set(i, order.getInt(i));
			}
			return playlist;
		}
	}
}
