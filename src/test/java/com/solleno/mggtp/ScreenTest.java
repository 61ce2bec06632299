/*
 * Parameterized Robolectric tests that open each listed screen through Start.launch and work it as
 * a user does: tapping rows and controls, using the toolbar menu and a row's context menu. Results
 * are read from the text of Start.describe, toasts, dialogs, preferences and the intents Start
 * records. Each parameter row pairs a screen name with the titles its list should show, in order,
 * and resource ids are looked up from that name at run time. Before and After give every test a
 * freshly launched activity and take it down again, so tests that relaunch call close and then
 * open in that order. Background work is waited for through Start.settle, Start.waitFor and the
 * main looper's shadow.
 */
package com.solleno.mggtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.StubServer;

/**
 * Each job of a screen, done through the screen as a user does it, with the app's services run by
 * the host in Start. A screen joins by adding its row to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenTest {

	/**
	 * The name pattern labels each run with its screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				// The screen and its rows once open: its arrays, with a list's entries in the list's place.
				{ "Audio444898", new String[] { "Chime", "Remote tone", "Live radio" } },
				{ "Audio444952", new String[] { "Chime", "Remote tone", "Live radio", "Episode one", "Episode two", "Live radio" } },
				{ "Audio449886", new String[] { "Chime", "Remote tone", "Live radio", "Episode one", "Episode two", "Live radio" } },
				{ "Audio445513", new String[] { "Chime", "Remote tone", "Live radio" } },
				{ "Audio444869", new String[] { "Chime", "Remote tone", "Live radio", "Episode one", "Episode two", "Live radio" } },
				{ "Audio444962", new String[] { "Chime", "Remote tone", "Live radio", "Episode one", "Episode two", "Live radio" } },
				{ "Audio444935", new String[] { "Chime", "Remote tone", "Live radio", "Episode one", "Episode two", "Live radio" } },
				{ "Audio444929", new String[] { "Chime", "Remote tone", "Live radio", "Episode one", "Episode two", "Live radio" } },
				{ "Audio444922", new String[] { "Chime", "Remote tone", "Live radio", "Episode one", "Episode two", "Live radio" } },
		});
	}

	private final String screen;
	private final String[] rows;
	/**
	 * Kept so that close can drive the lifecycle and tests can recreate the activity.
	 */
	private ActivityController<? extends Activity> controller;
	/**
	 * Reassigned after every recreate or relaunch, because the helpers below always read the
	 * current activity.
	 */
	private Activity activity;

	public ScreenTest(String screen, String[] rows) {
		this.screen = screen;
		this.rows = rows;
	}

	@Before
	public void open() throws Exception {
		controller = Start.launch(screen);
		activity = controller.get();
	}

	@After
	public void close() {
		// The same order a device uses on leaving: pause, then stop, then destroy.
		controller.pause().stop().destroy();
	}

	private int array(String kind) {
		// Builds names such as "Audio444952_track_types". getIdentifier returns 0 when no such
		// array exists.
		return activity.getResources().getIdentifier(screen + "_track_" + kind, "array", activity.getPackageName());
	}

	private RecyclerView recycler() {
		return activity.findViewById(R.id.recycler);
	}

	/** The first row whose track matches. */
	private int row(Predicate<AudioItem> track) {
		// The adapter is there only once the list has loaded, so callers must open the screen
		// first.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
			if (track.test(adapter.getItem(i)))
				return i;
		// Throws instead of returning -1, so a screen without a matching track fails with a clear
		// message.
		throw new AssertionError("no such row");
	}

	private AudioItem track(int row) {
		return ((PlaylistAdapter) recycler().getAdapter()).getItem(row);
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		// Settles after every click, so the work it starts is done before the test asserts.
		Start.settle();
	}

	/** Long-presses the row and picks the entry from its context menu. */
	private void contextMenu(int row, int entry) throws Exception {
		assertTrue(recycler().findViewHolderForAdapterPosition(row).itemView.performLongClick());
		// The row's context menu is the platform AlertDialog, not the support one the track-info
		// dialogs use.
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
			if (entries.getItem(i).toString().equals(activity.getString(entry)))
				shadowOf(menu).clickOnItem(i);
		Start.settle();
	}

	private Menu menu() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** The controls' line of Start.describe. */
	private String controls() {
		String[] lines = Start.describe(activity).split("\n");
		// Start.describe puts the title first and the controls last, with one line per row in
		// between.
		return lines[lines.length - 1];
	}

	/** The time label as the clock runs on for a second, each quarter "+" shown or "-" hidden. */
	private String timeOverASecond() {
		View time = activity.findViewById(R.id.time_current);
		StringBuilder seen = new StringBuilder();
		// Four 250 ms steps make one second, so a steady label reads "++++" and a blinking one
		// mixes the two, as in "+-+-".
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			seen.append(time.getVisibility() == View.VISIBLE ? '+' : '-');
		}
		return seen.toString();
	}

	private AlertDialog trackInfo() throws Exception {
		// The dialog appears only after the track's details are read in the background, so the
		// test waits for it.
		Start.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String text(AlertDialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A hidden field counts as absent and gives null, so tests can assertNull the fields a
		// track lacks.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void opensWithItsTitleAndRows() {
		List<String> shown = new ArrayList<>(Arrays.asList(Start.describe(activity).split("\n")));
		// The title string is found by name, as "<screen>_activity_title".
		assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName())), shown.remove(0));
		// Before anything plays, the controls show the play button, "No track", zero times, and
		// both modes off.
		assertEquals("[play] \"No track\" 0:00 / 0:00  shuffle off, repeat off", shown.remove(shown.size() - 1));
		for (int i = 0; i < rows.length; i++)
			assertTrue(shown.get(i), shown.get(i).startsWith("   " + rows[i] + " - "));
		// After the title and controls lines are removed, no rows may be left beyond the expected
		// ones.
		assertEquals(rows.length, shown.size());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsPauseAndSkip() throws Exception {
		int asset = row(AudioItem::isLocalAsset);
		recycler().findViewHolderForAdapterPosition(asset).itemView.performClick();
		// The pause button shows only once the track is playing.
		Start.waitFor(() -> controls().startsWith("[pause]"));
		// The asset's total time is 0:30.
		assertEquals("[pause] \"" + rows[asset] + "\" 0:00 / 0:30  shuffle off, repeat off", controls());
		assertTrue(Start.describe(activity).contains(" > " + rows[asset] + " - "));

		click(R.id.pause);
		assertTrue(controls(), controls().startsWith("[play] \"" + rows[asset] + "\""));
		// A paused track's time blinks; a playing one's stays shown.
		String paused = timeOverASecond();
		assertTrue(paused, paused.contains("+") && paused.contains("-"));

		// Next moves from the asset row to the row after it, which every listed screen has.
		click(R.id.next);
		Start.waitFor(() -> controls().startsWith("[pause]"));
		assertTrue(controls(), controls().startsWith("[pause] \"" + rows[asset + 1] + "\""));
		assertEquals("++++", timeOverASecond());
		assertTrue(Start.describe(activity).contains(" > " + rows[asset + 1] + " - "));
	}

	@Test
	public void aLiveStreamPlaysOnWithoutEnd() throws Exception {
		int stream = row(track -> track.trackType.isLiveStream());
		recycler().findViewHolderForAdapterPosition(stream).itemView.performClick();
		Start.waitFor(() -> controls().startsWith("[pause]"));
		// Runs the clock two minutes ahead. The pattern allows 1:xx or 2:xx for the elapsed time,
		// and 0:00 as the total, which a stream never has.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Start.settle();
		// Still the stream, two minutes in, with no total time.
		assertTrue(controls(), controls().matches("\\[pause\\] .* [12]:\\d\\d / 0:00  shuffle off, repeat off"));
		assertTrue(Start.describe(activity).contains(" > " + rows[stream] + " - "));
	}

	@Test
	public void theOptionsMenuStopsPlayback() throws Exception {
		recycler().findViewHolderForAdapterPosition(row(AudioItem::isLocalAsset)).itemView.performClick();
		Start.waitFor(() -> controls().startsWith("[pause]"));
		menu().performIdentifierAction(R.id.stop, 0);
		Start.waitFor(() -> controls().startsWith("[play]"));
		// A stopped service blanks the title and rewinds the time.
		assertTrue(controls(), controls().startsWith("[play] \"\" 0:00 / "));
		menu().performIdentifierAction(R.id.goto_current_track, 0);
		// With nothing current, going to the current track only shows a toast.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
		// One click turns shuffle on. Two clicks take repeat from off to all.
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		// The modes are stored by enum name in the screen's own preferences file.
		SharedPreferences preferences = activity.getSharedPreferences("com.solleno.mggtp.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

		// Relaunches, so the modes shown now can only come from the preferences.
		close();
		open();
		assertTrue(controls(), controls().endsWith("shuffle on, repeat all"));
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusPage() throws Exception {
		int stream = row(track -> track.trackType.isLiveStream());
		contextMenu(stream, R.string.audio_context_menu_track_info);
		AlertDialog dialog = trackInfo();
		// For a stream, the title is followed by a blank line and further text.
		assertTrue(text(dialog, R.id.title_text).startsWith(rows[stream] + "\n\n"));
		String status = text(dialog, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online) + "\n"));
		// The stub server's status page reports a bitrate of 64.
		assertTrue(status, status.endsWith(activity.getString(R.string.metadata_bitrate, 64)));
		assertEquals(track(stream).description, text(dialog, R.id.description_text));
	}

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		int stream = row(track -> track.trackType.isLiveStream());
		// Stops the server so the status request fails. The finally block starts it again for the
		// tests that follow.
		StubServer.ensureRunning().stop();
		try {
			contextMenu(stream, R.string.audio_context_menu_track_info);
			AlertDialog failed = trackInfo();
			assertNull(text(failed, R.id.shoutcast_text));
			failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The host fills a managed dialog only when it creates it, where a device refills it on
			// every show.
			activity.removeDialog(2);
			Start.settle();
		} finally {
			StubServer.ensureRunning();
		}
		// The server answers again, but the screen remembers the failure and asks nothing.
		contextMenu(stream, R.string.audio_context_menu_track_info);
		// The second time the dialog is showing at once, with no request made.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(text(trackInfo(), R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		int asset = row(AudioItem::isLocalAsset);
		// The host's metadata retriever knows an asset by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Assets live under the screen's folder, as "<screen>/<uri>".
		AssetFileDescriptor file = activity.getAssets().openFd(screen + "/" + track(asset).uri);
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stub Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		contextMenu(asset, R.string.audio_context_menu_track_info);
		AlertDialog dialog = trackInfo();
		assertEquals(rows[asset], text(dialog, R.id.title_text));
		assertEquals("The Stub Band", text(dialog, R.id.artist_text));
		assertEquals("2024", text(dialog, R.id.year_text));
		// No album was registered, so its field stays hidden.
		assertNull(text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aRotationWhileAnAssetsTagsAreReadKeepsTheScreen() throws Exception {
		// Tasks wait here, so the progress dialog is still up when the screen is rotated.
		List<Runnable> tasks = new ArrayList<>();
		// Background tasks are queued here instead of running, so the rotation happens mid-read.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		int asset = row(AudioItem::isLocalAsset);
		contextMenu(asset, R.string.audio_context_menu_track_info);
		// Drops the task queued for the old activity. Only the tasks the rotation and the
		// redisplayed dialog queue are run below.
		tasks.clear();
		activity = controller.recreate().get();
		// The host restores no managed dialog; a device prepares the progress dialog again here,
		// before a list that is loaded by the manager is back.
		activity.showDialog(3);
		tasks.forEach(Runnable::run);
		// The rotated screen must come back with its full list.
		Start.waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows.length);
	}

	@Test
	public void aTrackTheLaunchAskedForIsNotPlayedAgainAfterARotation() throws Exception {
		int asset = row(AudioItem::isLocalAsset);
		close();
		// Relaunches with the asset row's index as the track to play on launch.
		controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent().putExtra("AutoPlayTrack", asset)).setup();
		activity = controller.get();
		Start.waitFor(() -> controls().startsWith("[pause] \"" + rows[asset] + "\""));
		click(R.id.next);
		Start.waitFor(() -> controls().startsWith("[pause] \"" + rows[asset + 1] + "\""));
		// The recreated activity still holds the launch intent and its extra, so this checks that
		// the track asked for is not started again.
		activity = controller.recreate().get();
		Start.settle();
		assertTrue(controls(), controls().startsWith("[pause] \"" + rows[asset + 1] + "\""));
	}

	/** The SetRingtoneService intent the screen started last. */
	private Intent ringtoneRequest() {
		Intent request = null;
		// Start.started records every intent started. The loop keeps the last match, or null when
		// there is none.
		for (Intent intent : Start.started)
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
				request = intent;
		return request;
	}

	private void allowWriteSettings(boolean allowed) {
		AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED refuses WRITE_SETTINGS, and MODE_ALLOWED grants it.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void aTrackIsSetAsRingtoneWhenSettingsMayBeWritten() throws Exception {
		// Storage is granted, so only the write-settings state decides which path is taken.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int asset = row(AudioItem::isLocalAsset);
		contextMenu(asset, R.string.audio_context_menu_ringtone);
		Intent request = ringtoneRequest();
		assertEquals(rows[asset], ((AudioItem) request.getParcelableExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(screen, request.getStringExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_FOLDER"));
		// The default 0 matches none of the RingtoneManager types, so a missing extra fails the
		// check.
		assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra("com.solleno.mggtp.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void settingASoundWithoutWriteSettingsGoesThroughTheSettingsScreen() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Write settings refused, so the screen must first ask through a dialog.
		allowWriteSettings(false);
		contextMenu(row(AudioItem::isLocalAsset), R.string.audio_context_menu_alarm_sound);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.settle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// While the settings screen is open, no ringtone request has been started yet.
		assertNull(ringtoneRequest());

		allowWriteSettings(true);
		// Grants the permission, then delivers the settings result. The screen then starts the
		// alarm request it held back.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Start.settle();
		assertEquals(RingtoneManager.TYPE_ALARM, ringtoneRequest().getIntExtra("com.solleno.mggtp.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void shareSendsTheTracksTitleAndUrl() throws Exception {
		// The first track that is neither a local asset nor a live stream, so it has a URL to
		// share.
		int remote = row(track -> !track.isLocalAsset() && !track.trackType.isLiveStream());
		contextMenu(remote, R.string.audio_context_menu_share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is listening_to, filled with the title, a space and the track's uri.
		assertEquals(activity.getString(R.string.listening_to, rows[remote] + " " + track(remote).uri), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgainWithTheSpinner() throws Exception {
		MenuItem refresh = menu().findItem(R.id.refresh);
		// Only a screen with a list to expand offers to refresh.
		if (!Playlist.hasExpandableTracks(activity, array("types"), array("files"))) {
			assertNull(refresh);
			return;
		}
		menu().performIdentifierAction(R.id.refresh, 0);
		// While expanding, the refresh item shows a spinner as its action view.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		// Notes how many intents were started, so the first one after this point is the one
		// refresh started.
		int before = Start.started.size();
		Start.settle();
		assertTrue(Start.started.get(before).getAction().endsWith(".PlaylistManager.action.EXPAND"));
		// The spinner is gone once the expansion is done.
		assertNull(refresh.getActionView());
		// Expanding again gives the same number of rows, with no entries added twice.
		assertEquals(rows.length, recycler().getAdapter().getItemCount());
	}
}
