/*
 * A Robolectric host that opens one launcher screen of the app and drives it until its list is
 * filled. launch sets up mounted storage, the stub server's stream URL, MediaPlayer media info and
 * a bound AudioService, then builds the activity whose class name ends in the screen name. waitFor
 * repeatedly calls settle, which runs the main looper and hands each service intent the app
 * started to a service instance, until the screen's RecyclerView has rows. The static started list
 * and services map are shared by these calls and cleared at each launch, so launch must come
 * before settle or waitFor. start then prints what describe reads off the screen and draws the
 * decor view into a PNG.
 */
package com.solleno.mggtp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubs.StubServer;

/**
 * Starts the app in its host as a user would: with the stub server up, it launches the launcher
 * entry of one screen, lets it load, prints what the screen shows and saves target/SCREEN.png.
 *
 *     mvn -B -q test -Dtest=Start -Dscreen=Audio444952
 *
 * Its static part is the host the screen tests run in: it starts the services the app starts, as
 * the system would, and binds AudioService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	/** The intents of the services the app started, in the order the host ran them. */
	static final List<Intent> started = new ArrayList<>();
	/**
	 * One controller per service class, so every start command for a class reaches the same
	 * instance, including the AudioService whose binder launch registers.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	@Test
	public void start() throws Exception {
		// Without -Dscreen the test opens Audio444952.
		String screen = System.getProperty("screen", "Audio444952");
		Activity activity = launch(screen).get();
		System.out.println(describe(activity));
		View decor = activity.getWindow().getDecorView();
		// The decor has its size from setup's layout pass; a width or height of zero makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			// PNG is lossless, so Android ignores the quality of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/" + screen + ".png");
	}

	/**
	 * Launches the screen's launcher entry on a device with its storage mounted, the stub server
	 * running and MediaPlayer knowing its media (a live stream has no end), and waits until the
	 * screen's rows are listed.
	 */
	static ActivityController<? extends Activity> launch(String screen) throws Exception {
		// ensureRunning starts the server once per process, so every launch builds the same URL;
		// the provider below matches sources to it with equals.
		DataSource stream = DataSource.toDataSource("http://localhost:" + StubServer.ensureRunning().port() + "/stream");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Any other source is reported as 30000 ms long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> stream.equals(source) ? liveStream() : new ShadowMediaPlayer.MediaInfo(30000, 0));
		started.clear();
		services.clear();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<? extends Service> audio = service(AudioService.class);
		// The service is only created, not started; bindService calls for AudioService then get
		// the binder from this instance's onBind.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent(app, AudioService.class)));

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(intent, 0)) {
			// Matching on "." plus the name lets screen be a simple class name; the first matching
			// entry wins.
			if (entry.activityInfo.name.endsWith("." + screen)) {
				intent.setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// setup takes the activity through create, start, resume and visible before the
				// list is checked.
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup();
				RecyclerView recycler = controller.get().findViewById(R.id.recycler);
				// waitFor settles once before the first check, so services started during onCreate
				// run before the row count is read.
				waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
				return controller;
			}
		}
		throw new AssertionError("No launcher entry for " + screen);
	}

	/** As a device reports a live stream: no duration, and an event out of reach, so it never completes. */
	private static ShadowMediaPlayer.MediaInfo liveStream() {
		ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
		live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		return live;
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> service(Class<?> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			// create runs onCreate once; later intents reach the same instance through
			// startCommand in settle.
			controller = Robolectric.buildService(type.asSubclass(Service.class)).create();
			services.put(type, controller);
		}
		return controller;
	}

	/**
	 * Runs the services the app started and the main thread's due work, until nothing is left.
	 * Robolectric lists a bound service's intent as started too; AudioService ignores the START
	 * action it is bound with.
	 */
	static void settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		do {
			// Idling first runs work posted by the previous start command, which may start further
			// services; the loop ends only after a pass finds no pending intent.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				started.add(intent);
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				// An IntentService gets a new instance per intent that handles it and is
				// destroyed. Other services reuse their controller and get startId equal to the
				// number of intents so far, so the third intent gets 3.
				if (IntentService.class.isAssignableFrom(type))
					Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
				else
					service(type).withIntent(intent).startCommand(0, started.size());
			}
		} while (intent != null);
	}

	/** Settles until the condition holds; background tasks get up to ten seconds. */
	static void waitFor(BooleanSupplier condition) throws Exception {
		// The deadline is fixed before the first settle, so time spent settling counts toward the
		// ten seconds.
		long end = System.currentTimeMillis() + 10000;
		settle();
		while (!condition.getAsBoolean()) {
			// The condition is tested before this check, so a condition that holds just after the
			// deadline still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			settle();
		}
	}

	/** The title, each row (the current one marked), and the music controls. */
	@SuppressWarnings("unchecked")
	static String describe(Activity activity) {
		StringBuilder text = new StringBuilder();
		text.append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// The raw adapter is cast so createViewHolder and bindViewHolder accept its own holder
		// type.
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) recycler.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Each row as the list binds it, also those scrolled out of sight.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
			// These holders are never attached to the recycler or recycled; binding runs the
			// adapter's own code, so the row's activated state is what the adapter sets.
			adapter.bindViewHolder(holder, i);
			View row = holder.itemView;
			// The current row is marked " > " and others get three spaces, so titles line up.
			text.append(row.isActivated() ? " > " : "   ").append(((TextView) row.findViewById(R.id.row_title)).getText())
					.append(" - ").append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
		}
		ImageView play = activity.findViewById(R.id.play);
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		// An indicator counts as on when its color filter equals the play button's.
		boolean repeatOn = repeat.getColorFilter().equals(play.getColorFilter());
		// A visible play button means playback is stopped or paused, shown as [play]. Repeat reads
		// "off" unless on, then "one" or "all" as repeatOne decides.
		text.append(play.getVisibility() == View.VISIBLE ? "[play]" : "[pause]")
				.append(" \"").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append("\" ")
				.append(((TextView) activity.findViewById(R.id.time_current)).getText()).append(" / ")
				.append(((TextView) activity.findViewById(R.id.time_total)).getText())
				.append("  shuffle ").append(((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter().equals(play.getColorFilter()) ? "on" : "off")
				.append(", repeat ").append(!repeatOn ? "off" : repeatOne(repeat) ? "one" : "all");
		return text.toString();
	}

	private static boolean repeatOne(ImageView repeat) {
		// Drawables loaded separately are different objects, so the icons are compared by their
		// pixels with sameAs; both must be BitmapDrawables or the cast throws.
		Bitmap one = ((android.graphics.drawable.BitmapDrawable) repeat.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)).getBitmap();
		return ((android.graphics.drawable.BitmapDrawable) repeat.getDrawable()).getBitmap().sameAs(one);
	}
}
