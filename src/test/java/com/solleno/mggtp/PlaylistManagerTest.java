/*
 * Runs every screen's playlist manager, one test run per screen, through LOAD, EXPAND, SAVE and
 * CANCEL. The manager class, the action and broadcast names, the resource arrays, the playlist
 * file name and the preferences are all derived from the screen name. The manager's static
 * playlist and its onHandleIntent are reached by reflection, so the same tests fit each
 * Audio<n>_PlaylistManager. Each test checks the status the manager leaves in its preferences, the
 * broadcasts it sends, and the playlist or file it leaves behind. EXPAND fetches its lists from
 * the stub HTTP server.
 */
package com.solleno.mggtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServer;

/** Each manager's LOAD, EXPAND, SAVE and CANCEL, started with the intents its screen builds. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String EXTRA = "com.solleno.mggtp.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (String n : new String[] { "444869", "444898", "444922", "444929", "444935", "444952", "444962", "445513", "449886" })
			screens.add(new Object[] { "Audio" + n });
		return screens;
	}

	private final String screen;
	private final String path;
	private final String filename;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private final List<Intent> intents = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			intents.add(intent);
		}
	};

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
		// Example: Audio444898 gives the path Audio444898/playlist_869848_739462_444898 and the
		// file Audio444898_playlist.json; substring(5) drops the leading Audio.
		this.path = screen + "/playlist_869848_739462_" + screen.substring(5);
		this.filename = screen + "_playlist.json";
	}

	// Not in a @BeforeClass: the parameterized runner would run that outside the sandbox as well.
	@Before
	public void listen() throws Exception {
		// Expansion fetches its lists from the stub server, so the server must be up before any
		// test runs.
		StubServer.ensureRunning();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(prefix() + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void stopListening() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	private String prefix() {
		return "com.solleno.mggtp." + screen + ".PlaylistManager.";
	}

	private Class<?> manager() throws ClassNotFoundException {
		return Class.forName("com.solleno.mggtp." + screen + "_PlaylistManager");
	}

	private int array(String kind) {
		// Looks up the array named screen_track_kind; an array that does not exist gives id 0.
		return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
	}

	private Intent intent(String action) throws Exception {
		return new Intent(prefix() + "action." + action, null, context, manager());
	}

	private IntentService start() throws Exception {
		// The service is only created, never started, so no intent runs until handle calls
		// onHandleIntent itself.
		return (IntentService) Robolectric.buildIntentService((Class<? extends IntentService>) manager()).create().get();
	}

	private void handle(IntentService service, Intent intent) throws Exception {
		// onHandleIntent is protected, so it is looked up on the manager class and opened by
		// reflection. Idling afterwards delivers the broadcasts it sent.
		Method onHandleIntent = manager().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The manager's static playlist (get/setCurrentPlaylist, get/setLoadedPlaylist, ...). */
	private Playlist managerPlaylist(Playlist set) throws Exception {
		// With a playlist, every one-argument setter taking a Playlist is called with it. Without
		// one, the first no-argument method returning a Playlist gives the result. If neither kind
		// is found, the method returns null.
		for (Method m : manager().getDeclaredMethods()) {
			m.setAccessible(true);
			if (set != null && m.getName().startsWith("set") && Arrays.equals(m.getParameterTypes(), new Class<?>[] { Playlist.class }))
				m.invoke(null, set);
			else if (set == null && m.getReturnType() == Playlist.class && m.getParameterCount() == 0)
				return (Playlist) m.invoke(null);
		}
		return null;
	}

	private String status() {
		// The manager keeps its last STATUS in shared preferences named after its prefix, without
		// the trailing dot.
		return context.getSharedPreferences("com.solleno.mggtp." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private Playlist.PlaylistBuilder screenBuilder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = path;
		// The tests check ONE_TRACK and the owner class after loading and expanding, to show that
		// these settings come through.
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		builder.ownerClassName = "com.solleno.mggtp." + screen;
		return builder;
	}

	private Intent expandIntent() throws Exception {
		Intent expand = intent("EXPAND");
		expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
		expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
		expand.putExtra(EXTRA + "FILENAME", filename);
		// Asks the manager to save once the list is expanded, which shows up as PLAYLIST_SAVED and
		// status SAVED.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return expand;
	}

	private Intent loadIntent() throws Exception {
		Intent load = intent("LOAD");
		load.putExtra(EXTRA + "FILENAME", filename);
		// A maximum age of one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, so a file saved just
		// before counts as FRESH.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
		return load;
	}

	@Test
	public void loadReadsASavedFile() throws Exception {
		// The saved playlist holds the screen's tracks unexpanded; loading must bring back the
		// same count, folder and repeat mode.
		Playlist saved = screenBuilder().addTracks(context, array("files"), array("titles"), array("descriptions"), array("types")).build();
		new Playlist.PlaylistFile(saved).save(context, filename);

		handle(start(), loadIntent());

		assertEquals("FRESH", status());
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
		assertEquals(path, intents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = managerPlaylist(null);
		assertEquals(saved.size(), loaded.size());
		// The loaded folder must equal the screen name, which is the part of path before the
		// slash.
		assertEquals(screen, loaded.folder);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertTrue(loaded.getItem(0).isLocalAsset());
	}

	@Test
	public void loadWithoutAFileIsNotFoundAndOfAFileThatDoesNotParseAnError() throws Exception {
		handle(start(), loadIntent());

		assertEquals("NOT_FOUND", status());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts);
		assertEquals("NOT_FOUND", intents.get(0).getStringExtra(EXTRA + "STATUS"));

		// A lone brace is not valid JSON, so the second load fails to parse.
		Files.write(context.getFileStreamPath(filename).toPath(), "{".getBytes("UTF-8"));
		handle(start(), loadIntent());

		assertEquals("ERROR_LOADING", status());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts);
		assertEquals("ERROR_LOADING", intents.get(1).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandPutsTheListsEntriesInItsPlaceAndSaves() throws Exception {
		// The manager starts from an empty playlist with the screen's settings, and EXPAND fills
		// it from the arrays.
		managerPlaylist(screenBuilder().build());

		handle(start(), expandIntent());

		assertEquals("SAVED", status());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(path, intents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = managerPlaylist(null);
		assertEquals("com.solleno.mggtp." + screen, expanded.ownerClassName);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
		boolean hasList = Playlist.hasExpandableTracks(context, array("types"), array("files"));
		// A screen with a list track gets the list's three entries after its own three tracks, six
		// in all; the other screens keep three.
		assertEquals(hasList ? 6 : 3, expanded.size());
		if (hasList) {
			// The list's three entries, resolved against its URL: two files and the live stream.
			assertEquals("http://localhost:8765/audio/audio" + screen.substring(5) + "_episode1.wav", expanded.getItemUri(3));
			assertEquals("Episode two", expanded.getItem(4).title);
			assertTrue(expanded.getItem(4).isCacheable());
			assertTrue(expanded.getItem(5).trackType.isLiveStream());
		}
		// The file saved after expanding must read back to the same number of tracks.
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, filename);
		assertEquals(expanded.size(), file.toPlaylist(context).size());
	}

	@Test
	public void aListThatCantBeFetchedFailsTheExpansionAndKeepsTheSavedFile() throws Exception {
		new Playlist.PlaylistFile(screenBuilder().addTracks(context, array("files"), array("titles"), array("descriptions"), array("types")).build()).save(context, filename);
		byte[] good = Files.readAllBytes(context.getFileStreamPath(filename).toPath());
		managerPlaylist(screenBuilder().build());
		// The two screens without a list track expand another screen's arrays.
		String arrays = Playlist.hasExpandableTracks(context, array("types"), array("files")) ? screen : "Audio444952";
		Intent expand = expandIntent();
		// The four resource ids are replaced by those of the chosen screen: TRACK_TYPES maps to
		// the types array, and the others to their lower-case names.
		for (String kind : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" })
			expand.putExtra(EXTRA + kind + "_RES_ID", context.getResources().getIdentifier(arrays + "_track_" + kind.replace("TRACK_", "").toLowerCase(), "array", context.getPackageName()));
		// The server's lists answer 404 while it serves from a folder that isn't there.
		StubServer server = StubServer.ensureRunning();
		// The stub is restarted on the same port, so the list URLs in the arrays still reach it,
		// now with stub.lists set. The finally block stops that server and clears the property,
		// even when handle throws.
		int port = server.port();
		server.stop();
		System.setProperty("stub.lists", "target/no-lists");
		StubServer noLists = StubServer.start(port);
		try {
			handle(start(), expand);
		} finally {
			noLists.stop();
			System.clearProperty("stub.lists");
		}

		assertEquals("ERROR_EXPANDING", status());
		assertEquals(Arrays.asList("ERROR"), broadcasts);
		assertEquals("ERROR_EXPANDING", intents.get(0).getStringExtra(EXTRA + "STATUS"));
		// The saved file is unchanged byte for byte: a failed expansion writes nothing.
		assertArrayEquals(good, Files.readAllBytes(context.getFileStreamPath(filename).toPath()));
	}

	@Test
	public void cancelStopsTheLoadOrExpandThatFollows() throws Exception {
		new Playlist.PlaylistFile(screenBuilder().build()).save(context, filename);
		IntentService service = start();

		// A CANCEL through onStartCommand, sent before the LOAD is handled, makes that next job
		// end as cancelled with an ERROR broadcast.
		service.onStartCommand(intent("CANCEL"), 0, 1);
		handle(service, loadIntent());

		assertEquals("CANCELLED_LOADING", status());
		assertEquals(Arrays.asList("ERROR"), broadcasts);
		assertEquals("CANCELLED_LOADING", intents.get(0).getStringExtra(EXTRA + "STATUS"));

		managerPlaylist(screenBuilder().build());
		// A new instance is used for the expand case and cancelled in the same way.
		service = start();
		service.onStartCommand(intent("CANCEL"), 0, 1);
		handle(service, expandIntent());

		assertEquals("CANCELLED_EXPANDING", status());
		assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts);
		assertEquals("CANCELLED_EXPANDING", intents.get(1).getStringExtra(EXTRA + "STATUS"));
	}
}
