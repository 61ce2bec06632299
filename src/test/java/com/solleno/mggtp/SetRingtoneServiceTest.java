/*
 * Tests SetRingtoneService by handing its intent straight to onHandleIntent for the three-row
 * list: row 0 is an asset, row 1 a download from the stub server, and row 2 a live stream. setUp
 * listens on the local broadcast manager for the service's two result actions and records their
 * suffixes in order, and the listener is removed after each test. set() registers in-memory output
 * streams for media ids 1 to 3, runs the service, then returns the bytes written to whichever uri
 * the system now gives for that sound type. The checks read the content resolver's recorded
 * inserts, the default sound uris and the latest toast.
 */
package com.solleno.mggtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** SetRingtoneService started with the intent the screens build, for Audio444898's tracks. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Actions and extras all begin with this prefix, and the receiver strips it, leaving
	 * "RINGTONE_SET" or "ERROR".
	 */
	private static final String PREFIX = "com.solleno.mggtp.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction().substring(PREFIX.length()));
		}
	};
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		// Row 1 is downloaded from the stub server, so it must be running.
		StubServer.ensureRunning();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio444898/playlist_869848_739462_444898";
		playlist = builder.addTracks(app, R.array.Audio444898_track_files, R.array.Audio444898_track_titles,
				R.array.Audio444898_track_descriptions, R.array.Audio444898_track_types).build();
	}

	@After
	public void stopListening() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/** Sets the row as the given type; returns the bytes stored for the sound now set. */
	private byte[] set(int row, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(row));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Map<Uri, ByteArrayOutputStream> stored = new HashMap<>();
		// A test makes at most three inserts, and they get ids 1, 2 and 3 in order, so each
		// possible target has a stream to catch its bytes.
		for (int id = 1; id <= 3; id++) {
			Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
			stored.put(uri, new ByteArrayOutputStream());
			shadowOf(app.getContentResolver()).registerOutputStream(uri, stored.get(uri));
		}
		// The handler runs on the test thread, so all of the service's work is done when it
		// returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Runs what the service posted to the main thread, such as its toast, before the results
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// No default sound of that type, as after a refused stream, gives null.
		return (sound != null) ? stored.get(sound).toByteArray() : null;
	}

	@Test
	public void setsEachTypeFromAnAssetOrADownload() throws Exception {
		byte[] chime;
		try (InputStream in = app.getAssets().open("Audio444898/chime.wav")) {
			chime = in.readAllBytes();
		}
		// The asset is stored byte for byte.
		assertArrayEquals(chime, set(0, RingtoneManager.TYPE_RINGTONE));
		// The download is checked by length only: 44 + 8000 = 8044 bytes, the same for each type
		// it is set as.
		assertEquals(44 + 8000, set(1, RingtoneManager.TYPE_NOTIFICATION).length);
		assertEquals(44 + 8000, set(1, RingtoneManager.TYPE_ALARM).length);
		// The third call set row 1 as the alarm, so the last toast names its title.
		assertEquals("Remote tone is now the alarm sound", ShadowToast.getTextOfLatestToast());

		// One insert per call, in call order: ringtone, then notification, then alarm.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 3; i++) {
			ContentValues values = inserts.get(i).getContentValues();
			assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			for (int f = 0; f < 3; f++)
				assertEquals(f == i, values.getAsBoolean(flags[f]));
			// The i-th insert gets id i + 1, and that uri becomes the default for its type.
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).toString());
		}
		// Three successes and no error.
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void refusesALiveStream() {
		set(2, RingtoneManager.TYPE_RINGTONE);
		assertEquals(List.of("ERROR"), broadcasts);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		// The stream is refused before anything is written: no default is set and no insert is
		// made.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
	}
}
