/*
 * Drives AudioService through the intents a screen sends, with Robolectric's shadow MediaPlayer
 * giving every source a 1000 ms duration unless a test changes it. bind registers for the
 * service's broadcasts, creates the service, binds it with START to reach the instance, and builds
 * Audio444898's playlist from its resource arrays. play mirrors a screen's playTrack. send
 * delivers an intent through startCommand and then idles the main looper, so state changes and
 * broadcasts settle before the test checks them. The tests cover play, pause, resume and stop;
 * next and previous under each repeat mode; moving on at a track's end; errors and stream retries;
 * and a play intent that must load its playlist first.
 */
package com.solleno.mggtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService bound and started with the intents the screens build (Audio444898's tracks). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EXTRA = "com.solleno.mggtp.extra.";
	private static final String REMOTE = "http://localhost:8765/audio/audio444898.wav";
	private static final String STREAM = "http://localhost:8765/stream";
	private final Application app = RuntimeEnvironment.getApplication();
	/** Each broadcast's name, STATE_CHANGED by its state. */
	private final List<String> events = new ArrayList<>();
	private final List<Intent> intents = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			// STATE_CHANGED is recorded as its STATE extra, so a run reads like TRACK_CHANGED,
			// NOW_PLAYING_TEXT_CHANGED, Preparing, Playing.
			events.add(name.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE") : name);
			intents.add(intent);
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bind() {
		// Every source lasts 1000 ms with no preparation delay, so one idle takes a track from
		// Preparing to Playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction("com.solleno.mggtp.broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		Intent start = new Intent("com.solleno.mggtp.audio.action.START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0);
		// The START intent is handed to onBind, and the binder's serviceReference gives the
		// instance that the tests call directly.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio444898/playlist_869848_739462_444898";
		builder.ownerClassName = "com.solleno.mggtp.Audio444898";
		// As the tests below use it, the list holds chime.wav at index 0, the remote file at 1 and
		// the live stream at 2.
		playlist = builder.addTracks(app, R.array.Audio444898_track_files, R.array.Audio444898_track_titles,
				R.array.Audio444898_track_descriptions, R.array.Audio444898_track_types).build();
	}

	@After
	public void unbind() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As a screen's playTrack: the list with its index to the service, then PLAY. */
	private void play(int index) {
		playlist.setCurrentIndex(index);
		service.setPlaylist(playlist);
		// retryCount and resume-on-load are reset, so retries or a pending resume from an earlier
		// step do not carry over into this play.
		service.retryCount = 0;
		service.setResumeOnLoad(false);
		send(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", index));
	}

	private void send(Intent intent) {
		// withIntent replaces the controller's intent, so every send starts the service again with
		// startId 1.
		controller.withIntent(intent).startCommand(0, 1);
		idle();
	}

	private void send(String action) {
		send(new Intent(action, null, app, service.getClass()));
	}

	@Test
	public void playsAnAssetTrackPausesAndResumes() {
		play(0);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing"), events);
		assertEquals("Chime", service.getNowPlayingText());
		assertTrue(service.isTrackLoaded() && service.isPlaying() && !service.isStreaming());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		// The notification opens the screen that owns the playlist.
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals("com.solleno.mggtp.Audio444898", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction());
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		events.clear();
		// Playing the paused track again resumes it: only Playing is broadcast, with no new
		// TRACK_CHANGED or Preparing.
		play(0);
		assertEquals(Arrays.asList("Playing"), events);
		send(service.getStopAction());
		assertTrue(service.isStopped() && !service.isTrackLoaded());
		// Stop unloads the track but keeps the playlist.
		assertSame(playlist, service.getPlaylist());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			// Only ALL_TRACKS wraps around the three tracks. In the other modes, next from the
			// last track and previous from the first stay where they are.
			boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
			playlist.repeatMode = mode;
			play(2);
			send(service.getNextAction());
			assertEquals(mode.name(), wraps ? "chime.wav" : STREAM, service.getCurrentItem().uri);
			play(0);
			send(service.getPreviousAction());
			assertEquals(mode.name(), wraps ? STREAM : "chime.wav", service.getCurrentItem().uri);
			// Example: without wrapping, previous from 0 stays at 0 and next goes to 1, the remote
			// file. With ALL_TRACKS, previous goes to 2, the stream, and next wraps back to 0.
			send(service.getNextAction());
			assertEquals(mode.name(), wraps ? "chime.wav" : REMOTE, service.getCurrentItem().uri);
			assertTrue(service.isPlaying());
		}
	}

	@Test
	public void theEndOfATrackMovesOn() {
		// The expected track after index 0 ends, indexed by the mode's ordinal: the mode at
		// ordinal 1 stays on chime.wav, and the others go on to the remote file.
		String[] after = { REMOTE, "chime.wav", REMOTE };
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			playlist.repeatMode = mode;
			play(0);
			// Idling 1000 ms reaches the end of the 1000 ms track, whose completion picks the next
			// one.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertEquals(mode.name(), after[mode.ordinal()], service.getCurrentItem().uri);
		}
		// At the end of the list, only ALL_TRACKS goes on.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		play(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.isStopped());
		// Stopping at the end of the list leaves the playlist with no current index, -1.
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void aFailingSourceSendsError() {
		// The shadow player throws an IOException when given the remote URL, so preparing that
		// track fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
		play(1);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Stopped", "ERROR"), events);
		// The fifth broadcast is the ERROR, and its message names the track's title.
		assertEquals("Unable to play Remote tone", intents.get(4).getStringExtra(EXTRA + "ERROR_MESSAGE"));

		// A live stream that breaks off is tried again three times.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(100000, 0);
			// Each stream now lasts 100 s but reports an error 100 ms in. Within one second it
			// fails, is retried and fails again until three retries have been used.
			info.scheduleErrorAtOffset(100, 1, -1004);
			return info;
		});
		events.clear();
		play(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, service.retryCount);
		assertEquals(Arrays.asList("Stopped", "ERROR"), events.subList(events.size() - 2, events.size()));
	}

	@Test
	public void aColdPlayLoadsItsPlaylistFirst() throws Exception {
		// The playlist is saved under the file name that the load intent below names, so the
		// manager can read it back.
		new Playlist.PlaylistFile(playlist).save(app, "Audio444898_playlist.json");
		// The download's play intent, as Audio444898 builds it.
		Intent playIntent = new Intent("com.solleno.mggtp.audio.action.PLAY", null, app, AudioService.class);
		playIntent.putExtra(EXTRA + "TRACK_INDEX", 1);
		playIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		playIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.playlistId);
		playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio444898_PlaylistManager.getActionPrefix());
		playIntent.putExtra(EXTRA + "TITLE", "Remote tone");
		Intent load = Audio444898_PlaylistManager.createLoadIntent(app, "Audio444898_playlist.json");
		// The load travels as a PendingIntent. The service cannot play yet, so it stays stopped
		// and fires the intent to have the manager load the list.
		playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodeGenerator.next(), load, 0));
		send(playIntent);
		assertTrue(service.isStopped());

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), started.getAction());
		Audio444898_PlaylistManager manager = Robolectric.buildIntentService(Audio444898_PlaylistManager.class).create().get();
		// Running the manager by hand loads the file. Once its broadcast is delivered, the service
		// takes the playlist and plays track 1, the remote file.
		manager.onHandleIntent(started);
		idle();
		assertEquals(playlist.playlistId, service.getPlaylist().playlistId);
		assertEquals(REMOTE, service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}
}
