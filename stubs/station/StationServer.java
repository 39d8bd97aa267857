/*
 * Stand-in for the radio station servers (Shoutcast v1) that the radio screens stream from, ask status of and
 * download from; they can't be had here. Listens on this machine only (loopback) and serves, per stations.properties:
 *   /<station>/stream      live silent MPEG-1 Layer III stream at the station's bitrate, paced in real time
 *   /<station>/7.html      Shoutcast v1 status computed from the streams it serves now
 *   /<station>/listen.m3u  playlist naming the station's stream URL
 *   /files/<file>.mp3      downloadable track file: ID3v2.3 tag (TIT2, TPE1, TALB, TYER) and silent MPEG frames
 * Run: java stubs/station/StationServer.java [port]   (else -Dstation.port, else 8015)
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {
	private static final int SAMPLE_RATE = 44100;
	private static final int SAMPLES_PER_FRAME = 1152;
	private static final long FRAME_NANOS = SAMPLES_PER_FRAME * 1_000_000_000L / SAMPLE_RATE;
	/** MPEG-1 Layer III bitrates (kbps) by header index. */
	private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int FILE_BITRATE = 128;

	private final int port;
	private final Map<String, Station> stations = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean running;
	private long startNanos;

	public StationServer(int port) {
		this.port = port;
	}

	public StationServer start() throws IOException {
		Properties config = loadConfig();
		for (String id : config.getProperty("stations", "").split(",")) {
			stations.put(id.trim(), new Station(config, id.trim()));
		}
		for (String id : config.getProperty("files", "").split(",")) {
			files.put(id.trim(), trackFile(config, id.trim()));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "station-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		startNanos = System.nanoTime();
		running = true;
		server.start();
		return this;
	}

	public void stop() {
		running = false;
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
		}
	}

	public int getPort() {
		return server != null ? server.getAddress().getPort() : port;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("station.port", 8015);
		StationServer s = new StationServer(port).start();
		System.out.println("Station server listening on http://localhost:" + s.getPort() + "/ (stations "
				+ String.join(", ", s.stations.keySet()) + "; files " + String.join(", ", s.files.keySet()) + ")");
	}

	private static Properties loadConfig() throws IOException {
		Properties config = new Properties();
		try (InputStream in = StationServer.class.getResourceAsStream("/station/stations.properties")) {
			if (in != null) {
				config.load(in);
				return config;
			}
		}
		try (InputStream in = Files.newInputStream(Path.of("stubs/station/stations.properties"))) {
			config.load(in);
		}
		return config;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			if (!method.equals("GET") && !method.equals("HEAD")) {
				ex.getResponseHeaders().set("Allow", "GET, HEAD");
				send(ex, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			String[] parts = ex.getRequestURI().getPath().split("/");
			if (parts.length == 3 && parts[0].isEmpty()) {
				if (parts[1].equals("files") && parts[2].endsWith(".mp3")) {
					byte[] file = files.get(parts[2].substring(0, parts[2].length() - 4));
					if (file != null) {
						send(ex, 200, "audio/mpeg", file);
						return;
					}
				}
				Station station = stations.get(parts[1]);
				if (station != null) {
					switch (parts[2]) {
						case "stream":
							stream(ex, station);
							return;
						case "7.html":
							send(ex, 200, "text/html", status(station).getBytes(StandardCharsets.UTF_8));
							return;
						case "listen.m3u":
							send(ex, 200, "audio/x-mpegurl", playlist(ex, station).getBytes(StandardCharsets.UTF_8));
							return;
						default:
							break;
					}
				}
			}
			send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.US_ASCII));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** Shoutcast v1: currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
	private String status(Station s) {
		// The stream status field is always 1 here, while a Shoutcast v1 server reports 0 when no
		// source feeds it; the song title also rotates on a clock instead of following a source.
		return "<html><body>" + s.current.get() + ",1," + s.peak.get() + "," + s.maxListeners + "," + s.clients.size()
				+ "," + s.bitrate + "," + nowStreaming(s) + "</body></html>";
	}

	private String nowStreaming(Station s) {
		long seconds = (System.nanoTime() - startNanos) / 1_000_000_000L;
		return s.titles[(int) (seconds / s.titleSeconds % s.titles.length)];
	}

	private String playlist(HttpExchange ex, Station s) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty()) {
			host = "localhost:" + getPort();
		}
		return "#EXTM3U\n#EXTINF:-1," + s.name + "\nhttp://" + host + "/" + s.id + "/stream\n";
	}

	/** Sends frames as a live stream does, as long as the client listens; the connection counts as a listener. */
	private void stream(HttpExchange ex, Station s) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(200, -1);
			return;
		}
		s.clients.add(ex.getRemoteAddress().getAddress().getHostAddress() + " " + ex.getRequestHeaders().getFirst("User-Agent"));
		// Listeners are never turned away once maxlisteners is reached, unlike Shoutcast, which
		// refuses listeners beyond its limit.
		s.peak.accumulateAndGet(s.current.incrementAndGet(), Math::max);
		try {
			// The reply is a plain HTTP 200 with no icy-* headers, and an Icy-MetaData request
			// header is ignored, so no in-stream title metadata is sent as Shoutcast does for
			// clients that ask for it.
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			long begin = System.nanoTime();
			long sent = 0;
			while (running) {
				long due = (System.nanoTime() - begin) / FRAME_NANOS + 1;
				writeFrames(out, s.bitrate, sent, due - sent);
				out.flush();
				sent = due;
				Thread.sleep(Math.max(1, (begin + sent * FRAME_NANOS - System.nanoTime()) / 1_000_000));
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away, or the server stops
		} finally {
			s.current.decrementAndGet();
		}
	}

	/** Writes silent mono MPEG-1 Layer III frames number from..from+count-1, padded where the bitrate needs it. */
	private static void writeFrames(OutputStream out, int bitrate, long from, long count) throws IOException {
		long scaledSize = 144_000L * bitrate;
		int size = (int) (scaledSize / SAMPLE_RATE);
		byte[] plain = silentFrame(bitrate, size, false);
		byte[] padded = silentFrame(bitrate, size + 1, true);
		for (long n = from; n < from + count; n++) {
			boolean pad = (n + 1) * scaledSize / SAMPLE_RATE - n * scaledSize / SAMPLE_RATE > size;
			out.write(pad ? padded : plain);
		}
	}

	/** Header 0xFFFB (MPEG-1, Layer III, no CRC), 44.1 kHz, mono; all-zero side info and main data decode to silence. */
	private static byte[] silentFrame(int bitrate, int size, boolean pad) {
		byte[] frame = new byte[size];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) (bitrateIndex(bitrate) << 4 | (pad ? 2 : 0));
		frame[3] = (byte) 0xC0;
		return frame;
	}

	private static int bitrateIndex(int bitrate) {
		for (int i = 1; i < BITRATES.length; i++) {
			if (BITRATES[i] == bitrate) {
				return i;
			}
		}
		throw new IllegalArgumentException("Not an MPEG-1 Layer III bitrate: " + bitrate);
	}

	private static byte[] trackFile(Properties config, String id) throws IOException {
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		textFrame(tags, "TIT2", config.getProperty(id + ".title"));
		textFrame(tags, "TPE1", config.getProperty(id + ".artist"));
		textFrame(tags, "TALB", config.getProperty(id + ".album"));
		textFrame(tags, "TYER", config.getProperty(id + ".year"));
		int size = tags.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[]{'I', 'D', '3', 3, 0, 0,
				(byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
		tags.writeTo(file);
		long seconds = Long.parseLong(config.getProperty(id + ".seconds").trim());
		writeFrames(file, FILE_BITRATE, 0, (seconds * SAMPLE_RATE + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME);
		return file.toByteArray();
	}

	/** ID3v2.3 text frame, ISO-8859-1 encoded; a missing value is left out. */
	private static void textFrame(ByteArrayOutputStream out, String frameId, String text) throws IOException {
		if (text == null) {
			return;
		}
		byte[] value = text.trim().getBytes(StandardCharsets.ISO_8859_1);
		int size = value.length + 1;
		out.write(frameId.getBytes(StandardCharsets.US_ASCII));
		out.write(new byte[]{(byte) (size >>> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
		out.write(value);
	}

	private static final class Station {
		final String id;
		final String name;
		final int bitrate;
		final int maxListeners;
		final String[] titles;
		final long titleSeconds;
		final AtomicInteger current = new AtomicInteger();
		final AtomicInteger peak = new AtomicInteger();
		final Set<String> clients = ConcurrentHashMap.newKeySet();

		Station(Properties config, String id) {
			this.id = id;
			name = config.getProperty(id + ".name", id).trim();
			bitrate = Integer.parseInt(config.getProperty(id + ".bitrate", "128").trim());
			bitrateIndex(bitrate);
			maxListeners = Integer.parseInt(config.getProperty(id + ".maxlisteners", "100").trim());
			titles = config.getProperty(id + ".titles", name).split("\\|");
			titleSeconds = Math.max(1, Long.parseLong(config.getProperty(id + ".titleseconds", "30").trim()));
		}
	}
}
