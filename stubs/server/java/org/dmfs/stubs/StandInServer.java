/*
 * Stand-in server for the remote services the app talks to; it runs on this machine for tests and the start.
 *
 * It serves the files below its root folder as a web server does: Content-Type by file name, ETag and Last-Modified, 304 for a matching If-None-Match,
 * HEAD, and gzip when the client accepts it. Paths below /private/ answer 401 unless the request carries Basic credentials user:secret.
 * /redirect/N/<path> redirects N times before it serves <path>.
 */
package org.dmfs.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


public class StandInServer
{
	private static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());

	protected final File root;
	protected final HttpServer server;


	/**
	 * Serves the given folder on 127.0.0.1 at a free port.
	 */
	public StandInServer(File root) throws IOException
	{
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serveFile);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}


	public int port()
	{
		return server.getAddress().getPort();
	}


	public String url(String path)
	{
		return "http://127.0.0.1:" + port() + path;
	}


	public void stop()
	{
		server.stop(0);
	}


	private void serveFile(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/redirect/"))
		{
			int slash = path.indexOf('/', 10);
			int count = Integer.parseInt(path.substring(10, slash));
			exchange.getResponseHeaders().set("Location", count > 1 ? "/redirect/" + (count - 1) + path.substring(slash) : path.substring(slash));
			send(exchange, 302, null, null);
			return;
		}
		if (path.startsWith("/private/") && !CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Authorization")))
		{
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
			send(exchange, 401, "text/plain", "authentication required".getBytes());
			return;
		}
		File file = new File(root, path);
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath()))
		{
			send(exchange, 404, "text/plain", "not found".getBytes());
			return;
		}
		byte[] content = Files.readAllBytes(file.toPath());
		String etag = '"' + digest(content) + '"';
		SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("ETag", etag);
		exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
		{
			send(exchange, 304, null, null);
			return;
		}
		send(exchange, 200, contentType(file.getName()), content);
	}


	protected static String contentType(String name)
	{
		return name.endsWith(".ics") ? "text/calendar; charset=utf-8" : name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png"
			: "text/html; charset=utf-8";
	}


	/**
	 * Sends a response, gzipped when the client accepts it; a HEAD request gets the headers alone.
	 */
	protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		if (contentType != null)
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (body != null && accept != null && accept.contains("gzip"))
		{
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped))
			{
				gzip.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, body == null || status == 304 ? -1 : head ? -1 : body.length);
		if (body != null && !head && status != 304)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
		exchange.close();
	}


	protected static String digest(byte[] content)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content))
			{
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
