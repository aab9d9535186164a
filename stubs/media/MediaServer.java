// Stand-in for the media server behind the sample remote tracks (remote audio files, a podcast feed and a
// live SHOUTCAST stream with its /7.html status page). Not part of the app; run it with
// `java stubs/media/MediaServer.java [port]` from the project root, or start it in-process with start(port).
package media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves stubs/media/files/ at /&lt;name&gt; (in podcast.xml, {{BASE_URL}} becomes this server's own address),
 * an endless WAV stream at /stream and the SHOUTCAST v1 status line of that stream at /7.html.
 * Settings (system properties): media.files (folder), media.maxListeners, media.bitrate (kbit/s).
 */
public class MediaServer
{
	static final Path FILES = Paths.get(System.getProperty("media.files", "stubs/media/files"));
	static final String STREAM_FILE = "tone1.wav";
	static final String SONG_TITLE = "Tone 1 (440 Hz)";
	static final int MAX_LISTENERS = Integer.getInteger("media.maxListeners", 32);
	static final int BITRATE = Integer.getInteger("media.bitrate", 64);

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Set<InetAddress> uniqueListeners = ConcurrentHashMap.newKeySet();
	private volatile boolean running;
	private int currentListeners;
	private int peakListeners;

	private MediaServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	public static MediaServer start(int port) throws IOException
	{
		MediaServer media = new MediaServer(port);
		media.server.start();
		media.running = true;
		return media;
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/stream"))
				stream(exchange);
			else if (path.equals("/7.html"))
				send(exchange, 200, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
			else
				file(exchange, path.substring(1));
		}
		finally
		{
			exchange.close();
		}
	}

	private synchronized String statusLine()
	{
		// The fields follow the SHOUTCAST v1 /7.html order. Here the status field is 1 whenever
		// this server runs, while SHOUTCAST reports whether a source is connected.
		return currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ uniqueListeners.size() + "," + BITRATE + "," + SONG_TITLE;
	}

	private void file(HttpExchange exchange, String name) throws IOException
	{
		Path file = FILES.resolve(name).normalize();
		if (name.isEmpty() || !file.getParent().equals(FILES.normalize()) || !Files.isRegularFile(file))
		{
			send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = Files.readAllBytes(file);
		if (name.endsWith(".xml"))
		{
			String base = "http://localhost:" + port();
			send(exchange, 200, "application/rss+xml", new String(body, StandardCharsets.UTF_8).replace("{{BASE_URL}}", base).getBytes(StandardCharsets.UTF_8));
		}
		else
			send(exchange, 200, name.endsWith(".wav") ? "audio/x-wav" : "application/octet-stream", body);
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	// The WAV header once, its sizes set to the largest, then the tone's samples over and over in real time.
	private void stream(HttpExchange exchange) throws IOException
	{
		byte[] wav = Files.readAllBytes(FILES.resolve(STREAM_FILE));
		byte[] header = Arrays.copyOf(wav, 44);
		Arrays.fill(header, 4, 8, (byte) 0xff);
		Arrays.fill(header, 40, 44, (byte) 0xff);
		int bytesPerSecond = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16;
		int chunk = bytesPerSecond / 10;
		synchronized (this)
		{
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			// A SHOUTCAST v1 server answers with an ICY 200 OK status line and puts the station
			// name in icy-name. This sends HTTP 200 and puts the song title in that header
			// instead. Length 0 makes HttpServer use chunked encoding with no set end.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(header);
			for (int pos = 44; running; pos = pos + chunk >= wav.length ? 44 : pos + chunk)
			{
				out.write(wav, pos, Math.min(chunk, wav.length - pos));
				out.flush();
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException gone)
		{
			// the client went away, or the server stops
		}
		finally
		{
			synchronized (this)
			{
				currentListeners--;
			}
		}
	}

	public static void main(String[] args) throws IOException
	{
		MediaServer media = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("Media stand-in listening on http://localhost:" + media.port() + "/ (files from " + FILES.toAbsolutePath() + ")");
	}
}
