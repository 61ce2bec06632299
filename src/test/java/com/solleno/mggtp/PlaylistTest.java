/*
 * Tests for the list model: stepping through the rows, shuffling, its saved file and its loading
 * service, and cancelling a list fetch, all run under Robolectric with the application context.
 * Most tests build the same three-row list (asset, file, stream) through the builder and then
 * check the index that each step returns. The load test writes a real file into the app's private
 * files directory, backdates it, and hands LOAD intents straight to the manager's onHandleIntent.
 * The fetch test needs the stub server on localhost, and it calls cancel from the test thread
 * while a worker thread is inside expand.
 */
package com.solleno.mggtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * JUnit makes a new instance for every test, so each test gets its own playlists and shares
	 * only the application.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Audio444898's three tracks (asset, file, stream), built as that screen builds them. */
	private Playlist playlist(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = "Audio444898/playlist_869848_739462_444898";
		// The four arrays are read in parallel, one entry per row, and give rows 0 to 2 that the
		// tests below index.
		builder.addTracks(context, R.array.Audio444898_track_files, R.array.Audio444898_track_titles, R.array.Audio444898_track_descriptions, R.array.Audio444898_track_types);
		builder.repeatMode = repeatMode;
		return builder.build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist off = playlist(Playlist.RepeatMode.OFF);
		// In OFF mode a manual next on a fresh list gives row 0, and previous from row 0 stays at
		// 0 because nothing wraps below the first row.
		assertEquals(0, off.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, off.moveToPrevious());
		off.setCurrentIndex(2);
		assertEquals(2, off.moveToNext(Playlist.AdvanceReason.MANUAL));
		// On the last row, a manual next stays at 2, while a track that ended returns -1, which
		// marks the end of playback.
		assertEquals(-1, off.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));

		Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats the row only when its track ended, so 1 stays 1, but a manual next
		// still moves 1 to 2.
		assertEquals(1, one.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, one.moveToNext(Playlist.AdvanceReason.MANUAL));

		Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: an end at 2 gives 0, previous from 0 gives 2, and a manual
		// next from 2 gives 0 again.
		assertEquals(0, all.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, all.moveToPrevious());
		assertEquals(0, all.moveToNext(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shufflePermutesThePlayOrderNotTheRows() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		// A second list, built the same way and never shuffled, to compare with after the shuffle.
		Playlist copy = playlist(Playlist.RepeatMode.OFF);
		AudioItem first = playlist.getItem(0);
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();

		// Shuffling leaves the rows in place, so row 0 is still the very same object.
		assertSame(first, playlist.getItem(0));
		assertTrue(playlist.hasSameOrder(playlist));
		// The current track plays first, then each other track once.
		Set<Integer> played = new HashSet<>();
		// The current row is 1, so the next two track ends must visit 0 and 2 in some order. A set
		// keeps the check free of the random order.
		played.add(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		played.add(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(Set.of(0, 2), played);
		assertEquals(-1, playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		// isSamePlaylist still matches after the shuffle, while isEqualTo does not hold once the
		// order and the current row differ from the copy.
		assertTrue(copy.isSamePlaylist(playlist));
		assertFalse(copy.isEqualTo(playlist));
	}

	@Test
	public void loadTellsStaleAndUnreadableFilesApart() throws Exception {
		String filename = "Audio444898_playlist.json";
		new Playlist.PlaylistFile(playlist(Playlist.RepeatMode.OFF)).save(context, filename);
		// Backdates the saved file by two days (172,800,000 ms), twice the limit passed below.
		context.getFileStreamPath(filename).setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
		Audio444898_PlaylistManager manager = Robolectric.buildIntentService(Audio444898_PlaylistManager.class).create().get();

		Intent load = new Intent("com.solleno.mggtp.Audio444898.PlaylistManager.action.LOAD", null, context, Audio444898_PlaylistManager.class);
		load.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
		// A one-day limit (86,400,000 ms) against a two-day-old file must give STALE, not FRESH.
		load.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
		manager.onHandleIntent(load);
		assertEquals(PlaylistStatus.STALE, Audio444898_PlaylistManager.getStatus(manager));

		// createLoadIntent's max age of 0 takes any age.
		manager.onHandleIntent(Audio444898_PlaylistManager.createLoadIntent(context, filename));
		assertEquals(PlaylistStatus.FRESH, Audio444898_PlaylistManager.getStatus(manager));

		try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			// An array that is never closed, so the file exists but cannot be parsed, and load
			// must report a failure rather than a stale or fresh list.
			out.write("{\"items\": [".getBytes("UTF-8"));
		}
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, filename);
		assertTrue(file.hasFailed());
	}

	@Test
	public void cancelBreaksOffAListFetch() throws Exception {
		// The fetch below reads from the stub server on port 8765, so the server has to be up
		// first.
		StubServer.ensureRunning();
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("Audio444952/playlist_869848_739462_444952", "playlist_869848_739462_444952");
		// The endless live stream stands in for a list that never ends.
		Thread worker = new Thread(() -> expander.expand(new String[] { "http://localhost:8765/stream" }, new String[] { "Radio" }, new String[] { "" }, new String[] { "list" }));
		worker.start();
		// Gives the worker 300 ms to get into the endless read before the cancel arrives.
		Thread.sleep(300);
		expander.cancel();
		// Waits at most five seconds. If cancel did not break the read, the worker is still alive
		// and the next assertion fails.
		worker.join(5000);

		assertFalse(worker.isAlive());
		assertTrue(expander.isCancelled());
		// A cancelled builder builds nothing.
		assertNull(expander.build());
	}
}
