/*
 * Checks DownloadTask, which fetches a live stream's status page and reports either its fields as
 * a ShoutcastInfo or an error code to its listener. It runs against the local stub server and a
 * second server set up in the test. fetch runs the task, optionally cancels it at once, and idles
 * the main looper until the listener has been called or ten seconds have passed. Each call is
 * recorded in calls, either as the info or as an error string.
 */
package com.solleno.mggtp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	private StubServer server;
	private String stream;
	/** What the listener was handed, in order: "error <code> <url>" and ShoutcastInfo values. */
	private final List<Object> calls = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		stream = "http://localhost:" + server.port() + "/stream";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private List<Object> fetch(String url, boolean cancel) throws InterruptedException {
		DownloadTask task = new DownloadTask(new DownloadTask.Listener() {
			@Override
			public void onShoutcastInfo(ShoutcastInfo info) {
				calls.add(info);
			}

			@Override
			public void onError(String url, int code) {
				// A cancel's string leaves out the URL, so a cancel is recorded as just error -2.
				calls.add("error " + code + (code == -2 ? "" : " " + url));
			}
		});
		task.execute(url);
		// The cancel comes right after execute, before the background work can report anything.
		if (cancel)
			task.cancel(true);
		for (long end = System.currentTimeMillis() + 10000; calls.isEmpty() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		return calls;
	}

	@Test
	public void liveStreamGivesTheFieldsOfItsStatusPage() throws Exception {
		// One listener stays on the stream while its status page is read.
		InputStream listener = new URL(stream).openStream();
		// Reading one byte makes sure the connection is live, so the status page counts one
		// current listener.
		listener.read();
		List<Object> calls = fetch(stream, false);
		listener.close();
		assertEquals(1, calls.size());
		ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
		// Fields in order: current listeners, status, peak, maximum, unique listeners, bitrate and
		// song title, as the stub serves them.
		assertEquals(Arrays.asList(1, 1, 1, 32, 1, 64, "Morning Tone"), Arrays.asList(info.currentListeners,
				info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate, info.getSongTitle()));
	}

	@Test
	public void failuresAreReportedWithTheStreamUrlThenAnEmptyInfo() throws Exception {
		// A server that answers every path with the stub's front page, which is no status page.
		byte[] page;
		try (InputStream in = new URL("http://localhost:" + server.port() + "/").openStream()) {
			page = in.readAllBytes();
		}
		// Bound to the loopback address on a free port; every path gets the same page with its
		// exact length.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", ex -> {
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		other.start();
		String otherStream = "http://localhost:" + other.getAddress().getPort() + "/";
		List<Object> calls = fetch(otherStream, false);
		other.stop(0);
		// A page that is not a status page gives error -3 with the stream URL, followed by
		// ShoutcastInfo.empty(), the same shared instance each time.
		assertEquals("error -3 " + otherStream, calls.get(0));
		assertSame(ShoutcastInfo.empty(), calls.get(1));

		calls.clear();
		server.stop();
		// With the server stopped the connection fails, giving error -1 and then the empty info.
		assertEquals(Arrays.asList("error -1 " + stream, ShoutcastInfo.empty()), fetch(stream, false));
	}

	@Test
	public void cancelGivesMinusTwoAndNoInfo() throws Exception {
		List<Object> calls = fetch(stream, true);
		// An extra idle lets any late callback arrive, so the assertion shows that no info
		// followed the cancel.
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("error -2"), calls);
	}
}
