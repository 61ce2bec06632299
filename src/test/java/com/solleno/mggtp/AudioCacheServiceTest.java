/*
 * Checks AudioCacheService's download, delete, cancel, file switching and saving against a local
 * stub HTTP server, running the service's helper services inline. cacheService builds and starts
 * the service, and action builds its intents. runHelpers plays the system's part: it takes every
 * service the cache service started, hands each intent to one instance per helper class, and idles
 * the main looper so the helpers' broadcasts reach the service. It repeats until nothing new is
 * started. The receiver records the cache broadcasts by their last name segment, and otherStarts
 * collects starts aimed at non-helper services, such as the autoplay PLAY. The server is shared by
 * all tests, while the broadcast registration and cache-map registry are undone after each one.
 */
package com.solleno.mggtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The downloader's cancel action, which runHelpers delivers on arrival instead of queueing it
	 * with the other intents.
	 */
	private static final String CANCEL = "com.solleno.mggtp.FileDownloader.action.CANCEL";
	private static StubServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	/** The cache service's own broadcasts, and the services it started that are not its helpers. */
	private final List<String> broadcasts = new ArrayList<>();
	private final List<Intent> otherStarts = new ArrayList<>();
	/**
	 * Every controller made by cacheService, so that stopServices can destroy them after each
	 * test.
	 */
	private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps only the part after the last dot, so
			// com.solleno.mggtp.AudioCache.broadcast.DOWNLOADED is recorded as DOWNLOADED.
			broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void listen() {
		// Only the four cache broadcasts are listened for; anything else the service sends is not
		// recorded.
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] { "ERROR", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED" })
			filter.addAction("com.solleno.mggtp.AudioCache.broadcast." + event);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** The broadcast manager and the registry of cache maps are static: they outlive a test. */
	@After
	public void stopServices() {
		for (ServiceController<AudioCacheService> controller : cacheServices)
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	/** A cache service, created and, given an intent, started with it. */
	private AudioCacheService cacheService(Intent intent) {
		// Without an intent the service is only created, which the bind-based tests need; with one
		// it is also started, with startId 1.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
		cacheServices.add(intent != null ? controller.startCommand(0, 1) : controller);
		return controller.get();
	}

	private static String url(String path) {
		return "http://localhost:" + server.port() + path;
	}

	private Intent action(String action, String url) {
		Intent intent = new Intent("com.solleno.mggtp.AudioCache.action." + action, null, app, AudioCacheService.class);
		// The URL travels as the FROM_URI extra; an empty one makes the service refuse the
		// download, as the first test checks.
		return intent.putExtra("com.solleno.mggtp.extra.FROM_URI", url);
	}

	/**
	 * Runs the services that the cache service started, one instance per class, as a device would:
	 * a CANCEL takes effect on arrival, the other intents are handled in their order; their
	 * broadcasts are then delivered, which may start more.
	 */
	private void runHelpers() {
		Map<String, Service> services = new HashMap<>();
		// Each pass drains every start queued so far, and the loop ends once a pass starts nothing
		// new, so chains of helper starts run their course.
		for (List<Intent> started = drainStarted(); !started.isEmpty(); started = drainStarted()) {
			// CANCELs go first, through onStartCommand, so they can mark a queued job before any
			// intent of the same pass is handled. A cancel sent after its download in the same
			// pass therefore still stops it.
			for (Intent intent : started)
				if (CANCEL.equals(intent.getAction()))
					service(services, intent).onStartCommand(intent, 0, 1);
			for (Intent intent : started) {
				Service service = service(services, intent);
				// A null service means the intent was for a non-helper class, which service has
				// already recorded in otherStarts.
				if (CANCEL.equals(intent.getAction()) || service == null)
					continue;
				// onHandleIntent is called directly on the test thread, so each job runs to its
				// end before the next one begins.
				if (service instanceof FileDownloader)
					((FileDownloader) service).onHandleIntent(intent);
				else if (service instanceof AudioCacheLoader)
					((AudioCacheLoader) service).onHandleIntent(intent);
				else if (service instanceof AudioCacheSaver)
					((AudioCacheSaver) service).onHandleIntent(intent);
				else
					((AudioCacheUpdater) service).onHandleIntent(intent);
			}
			// Idling delivers the broadcasts the helpers sent, and their handlers may start
			// further services, which the next pass picks up.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<Intent> drainStarted() {
		List<Intent> started = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			started.add(intent);
		return started;
	}

	private Service service(Map<String, Service> services, Intent intent) {
		String name = intent.getComponent().getClassName();
		// A class is built on its first intent only, so later intents reach the same instance, as
		// with a running service. A non-helper is stored as null, so it is added to otherStarts
		// once.
		if (!services.containsKey(name)) {
			Service service = null;
			for (Class<? extends Service> helper : List.of(FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class))
				if (helper.getName().equals(name))
					service = Robolectric.buildService(helper, intent).create().get();
			if (service == null)
				otherStarts.add(intent);
			services.put(name, service);
		}
		return services.get(name);
	}

	/** Lets AsyncTasks finish on their executor and post their results. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds in all, each idling the main looper so
		// that posted results can arrive.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadLandsInTheCacheFolderAndDeleteRemovesIt() throws Exception {
		String url = url("/audio/one.wav");
		Intent play = new Intent("com.solleno.mggtp.audio.action.PLAY").setClassName(app, "com.solleno.mggtp.AudioService");
		// AUTOPLAY comes with a PendingIntent for AudioService's PLAY; once the download ends the
		// service fires it, and runHelpers records it in otherStarts.
		Intent download = action("DOWNLOAD", url).putExtra("com.solleno.mggtp.extra.AUTOPLAY", true)
				.putExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
		AudioCacheService service = cacheService(download);
		runHelpers();
		CacheItem item = service.getCacheItem(url);
		// The cached file's path is derived from the item's fileName, and the file must sit
		// directly in the cache map's folder.
		File file = new File(service.getCacheFilePath(item.fileName));
		assertTrue(item.downloaded);
		assertEquals(44 + 8000, file.length());
		assertEquals(service.cacheMap.getCacheDir(), file.getParent());
		assertEquals(List.of("DOWNLOADED"), broadcasts);
		assertEquals("com.solleno.mggtp.audio.action.PLAY", otherStarts.get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A file already cached, or a download refused, leaves no download notification behind.
		service.onStartCommand(action("DOWNLOAD", url), 0, 2);
		service.onStartCommand(action("DOWNLOAD", ""), 0, 3);
		assertTrue(shadowOf(service).isForegroundStopped());

		// DELETE completes asynchronously, so the test waits for its DELETED broadcast before
		// checking the file and the item.
		service.onStartCommand(action("DELETE", url), 0, 4);
		waitFor(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.getCacheItem(url).downloaded);
		// The re-download of the cached URL gave ALREADY_IN_CACHE, and the refused one sent no
		// broadcast at all.
		assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), broadcasts);
	}

	@Test
	public void htmlAnswerEndsInErrorAndNoFile() {
		// The stub's front page is HTML, not audio. The download must end in ERROR and leave no
		// file at the path the service reserved before it started.
		String url = url("/");
		AudioCacheService service = cacheService(action("DOWNLOAD", url));
		String path = service.getFilePath(url);
		runHelpers();
		assertEquals(List.of("ERROR"), broadcasts);
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void cancelDownloadStopsAQueuedDownload() {
		// The service is bound rather than started: onBind returns a ServiceBinder whose
		// serviceReference holds the instance.
		ServiceBinder<?> binder = (ServiceBinder<?>) cacheService(null).onBind(new Intent(app, AudioCacheService.class));
		AudioCacheService service = (AudioCacheService) binder.serviceReference.get();
		String url = url("/audio/two.wav");
		assertTrue(service.queueDownload(url));
		String path = service.getFilePath(url);
		// The cancel is sent before runHelpers runs anything, so the queued download meets it
		// first and never writes its file.
		service.cancelDownload(url);
		runHelpers();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
		assertFalse(new File(path).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	private void writeCacheFile(String fileName, String url) throws Exception {
		// Makes a cache file holding one STOPPED record for url, written into the app's private
		// files under the given name.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus(url, CacheItem.CacheState.STOPPED);
		try (OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			map.writeTo(out);
		}
	}

	@Test
	public void switchFileThenMergeAndDeleteKeepsTheRecordsOfBothFiles() throws Exception {
		String shared = url("/audio/shared.wav");
		String older = url("/audio/older.wav");
		String early = url("/audio/early.wav");
		writeCacheFile("audio_cache.dat", shared);
		writeCacheFile("Audio444952_cache.dat", older);
		ServiceBinder<?> binder = (ServiceBinder<?>) cacheService(null).onBind(new Intent(app, AudioCacheService.class));
		AudioCacheService service = (AudioCacheService) binder.serviceReference.get();
		// A record made before the first switch is kept too.
		service.setItemStatus(early, CacheItem.CacheState.PAUSED);
		// switchFile loads audio_cache.dat with its shared record, and mergeAndDelete folds in the
		// older file's record and then removes that file. The early record, set before either
		// call, must survive both.
		service.switchFile("audio_cache.dat");
		service.mergeAndDelete("Audio444952_cache.dat");
		runHelpers();
		// The merged file is removed asynchronously, so the test waits for that before checking
		// the records.
		waitFor(() -> !app.getFileStreamPath("Audio444952_cache.dat").exists());
		assertTrue(service.hasItem(shared));
		assertTrue(service.hasItem(older));
		assertTrue(service.hasItem(early));

		// SAVE_CACHE goes through an AudioCacheSaver; reading the file back shows that all three
		// records reached the disk, not only memory.
		service.onStartCommand(new Intent("com.solleno.mggtp.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 2);
		runHelpers();
		AudioCacheMap saved = new AudioCacheMap(null);
		try (FileInputStream in = new FileInputStream(app.getFileStreamPath("audio_cache.dat"))) {
			saved.readFrom(in);
		}
		assertTrue(saved.hasItem(shared));
		assertTrue(saved.hasItem(older));
		assertTrue(saved.hasItem(early));
	}

	@Test
	public void aChangeMadeWhileASaveRunsIsLeftForTheNextSave() throws Exception {
		String later = url("/audio/later.wav");
		ServiceBinder<?> binder = (ServiceBinder<?>) cacheService(null).onBind(new Intent(app, AudioCacheService.class));
		AudioCacheService service = (AudioCacheService) binder.serviceReference.get();
		service.switchFile("audio_cache.dat");
		runHelpers();
		Intent save = new Intent("com.solleno.mggtp.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
		service.onStartCommand(save, 0, 2);
		// Only the saver's start is taken, and running it by hand leaves its reply queued on the
		// main looper while the test makes a change.
		Intent saving = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
		// The saver has written the file; its SAVED waits on the main looper.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		service.setItemStatus(later, CacheItem.CacheState.PAUSED);
		shadowOf(Looper.getMainLooper()).idle();
		// With ONLY_IF_CHANGED this save must still write, because the change made after the first
		// save is still pending.
		service.onStartCommand(save.putExtra("com.solleno.mggtp.extra.ONLY_IF_CHANGED", true), 0, 3);
		runHelpers();
		AudioCacheMap saved = new AudioCacheMap(null);
		try (FileInputStream in = new FileInputStream(app.getFileStreamPath("audio_cache.dat"))) {
			saved.readFrom(in);
		}
		assertTrue(saved.hasItem(later));
	}
}
