/*
 * Stand-in for the internet radio and podcast hosts that the playlists name (they can't be had
 * here). It is not their software: one small HTTP server on this machine that serves
 *   /audio/<name>.wav   a WAV tone made from the name (audio/wav); ?seconds=N sets its length and
 *                       ?paced=1 sends it at playing speed
 *   /stream             an endless live WAV stream, sent at playing speed
 *   /7.html             the stream's SHOUTcast v1 status page, computed from what it streams
 *   /lists/<name>.m3u   the extended M3U lists kept in stubs/lists/
 *   /                   a text/html page
 * Port: the first argument, else the system property stub.port, else 8765, the port that the
 * playlists' URLs name. Start it from the project's root with: java stubs/StubServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One loopback HttpServer on a cached pool of daemon threads sends every request through handle.
 * The live stream's listener counters and per-address map feed the status page, and the song it
 * reports follows from the time elapsed since the server started.
 */
public final class StubServer {

	public static final int DEFAULT_PORT = 8765;
	/** 8 kHz, 8-bit, mono: 64 kbit/s. */
	static final int SAMPLE_RATE = 8000;
	static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
	static final int MAX_LISTENERS = 32;
	/** The live stream plays each of its songs for this long. */
	static final int SONG_SECONDS = 20;
	static final String[] SONGS = { "Morning Tone", "Steady Hum", "Evening Chime" };

	private static StubServer running;

	private final HttpServer server;
	private final Path lists;
	private final long startedMillis = System.currentTimeMillis();
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peakListeners = new AtomicInteger();
	/** Open stream connections per client address. */
	private final Map<InetAddress, Integer> clients = new ConcurrentHashMap<>();

	private StubServer(int port, Path lists) throws IOException {
		this.lists = lists;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on the given port (0 picks a free one), serving the lists in stubs/lists/. */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port, Paths.get(System.getProperty("stub.lists", "stubs/lists")));
	}

	/** Starts the server once per process on the configured port and returns it. */
	public static synchronized StubServer ensureRunning() throws IOException {
		if (running == null)
			running = start(Integer.getInteger("stub.port", DEFAULT_PORT));
		return running;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Stops the server; a later ensureRunning() starts a new one. */
	public void stop() {
		server.stop(0);
		synchronized (StubServer.class) {
			if (running == this)
				running = null;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", DEFAULT_PORT);
		StubServer s = start(port);
		System.out.println("Stub server on http://localhost:" + s.port() + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!"GET".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/stream")) {
				stream(ex);
			} else if (path.equals("/7.html")) {
				send(ex, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
				Map<String, String> query = query(ex.getRequestURI().getRawQuery());
				int seconds = Integer.parseInt(query.getOrDefault("seconds", "1"));
				byte[] wav = wav(path.substring(7), seconds * SAMPLE_RATE);
				if ("1".equals(query.get("paced")))
					paced(ex, wav);
				else
					send(ex, 200, "audio/wav", wav);
			} else if (path.startsWith("/lists/") && !path.contains("..")) {
				Path file = lists.resolve(path.substring(7));
				if (Files.isRegularFile(file))
					send(ex, 200, "audio/x-mpegurl", Files.readAllBytes(file));
				else
					send(ex, 404, "text/html", page("Not found", path));
			} else if (path.equals("/")) {
				send(ex, 200, "text/html", page("Stub server", "Audio under /audio/, a live stream at /stream"
						+ " with its status at /7.html, lists under /lists/."));
			} else {
				send(ex, 404, "text/html", page("Not found", path));
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * The seven fields of a SHOUTcast v1 status page: current listeners, stream status, peak
	 * listeners, max listeners, unique listeners, bitrate and song title.
	 */
	String statusPage() {
		// The stream status field is always 1 here, as if a source were always connected; a
		// SHOUTcast v1 server reports 0 there while no source feeds it.
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.get() + ",1,"
				+ peakListeners.get() + "," + MAX_LISTENERS + "," + clients.size() + "," + BITRATE_KBPS + ","
				+ currentSong() + "</body></html>";
	}

	/** The song that the live stream plays now. */
	String currentSong() {
		long seconds = (System.currentTimeMillis() - startedMillis) / 1000;
		return SONGS[(int) (seconds / SONG_SECONDS % SONGS.length)];
	}

	private void stream(HttpExchange ex) throws IOException {
		InetAddress client = ex.getRemoteAddress().getAddress();
		if (listeners.get() >= MAX_LISTENERS) {
			send(ex, 503, "text/html", page("Server full", "No more listeners."));
			return;
		}
		int now = listeners.incrementAndGet();
		peakListeners.accumulateAndGet(now, Math::max);
		clients.merge(client, 1, Integer::sum);
		ex.getResponseHeaders().set("Content-Type", "audio/wav");
		ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(header(0x7fffffff - 36));
			byte[] chunk = new byte[SAMPLE_RATE / 10];
			for (long sample = 0;; sample += chunk.length) {
				tone(currentSong(), chunk, sample);
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException gone) {
			// The listener has left.
		} finally {
			listeners.decrementAndGet();
			clients.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
		}
	}

	private static void paced(HttpExchange ex, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/wav");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			for (int off = 0; off < body.length; off += SAMPLE_RATE / 10) {
				out.write(body, off, Math.min(SAMPLE_RATE / 10, body.length - off));
				out.flush();
				Thread.sleep(100);
			}
		} catch (InterruptedException stop) {
			Thread.currentThread().interrupt();
		}
	}

	/** A WAV file of the given number of samples, its pitch taken from the name. */
	static byte[] wav(String name, int samples) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
		out.writeBytes(header(samples));
		byte[] data = new byte[samples];
		tone(name, data, 0);
		out.writeBytes(data);
		return out.toByteArray();
	}

	/** Fills the buffer with 8-bit unsigned samples of a sine tone, starting at the given sample. */
	private static void tone(String name, byte[] buf, long first) {
		double hz = 220 + Math.floorMod(name.hashCode(), 8) * 55;
		for (int i = 0; i < buf.length; i++)
			buf[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hz * (first + i) / SAMPLE_RATE));
	}

	/** The 44-byte header of a PCM WAV file holding the given number of data bytes. */
	private static byte[] header(int dataBytes) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes);
		b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
		b.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
		return b.array();
	}

	private static byte[] page(String title, String text) {
		return ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text
				+ "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		return map;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
