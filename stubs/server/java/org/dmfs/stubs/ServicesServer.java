/*
 * Stand-in for the app's remote services (catalog, analytics, sales statistics and push tokens), which can't be had here.
 *
 * It serves HTTPS on 127.0.0.1:443 for the fixed hosts the app names; a run maps those names to 127.0.0.1 with the JVM's jdk.net.hosts.file and
 * trusts the certificate that the build makes with keytool (javax.net.ssl.trustStore, the same key store serves here). The catalog pages come from
 * stubs/catalog/catalog.json; {api} in it stands for this server, {feeds} for the feed server, {locale} and {location} for the request's values.
 * /pages?top=N lists the pages fetched most often. It records what analytics, sales_stats and the push-token POST receive.
 */
package org.dmfs.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;


public final class ServicesServer
{
	public static final String API = "https://api.teldavo.com";
	public static final String TOKEN = "Token token=\"stand-in-api-token\"";

	/** The bodies that were posted to the analytics, sales_stats and push-token endpoints. */
	public static final List<String> analytics = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> sales = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> pushTokens = Collections.synchronizedList(new ArrayList<String>());

	private static ServicesServer instance;

	private volatile File catalogDir;
	private final Map<String, Integer> fetchCounts = new HashMap<String, Integer>();
	private volatile String feedsUrl;


	private ServicesServer(File catalogDir) throws Exception
	{
		this.catalogDir = catalogDir;
		KeyStore keyStore = KeyStore.getInstance("JKS");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}


	/**
	 * Starts the server once for this JVM; calendar items point at the feeds below the given URL.
	 */
	public static synchronized ServicesServer start(File catalogDir, String feedsUrl) throws Exception
	{
		if (instance == null)
		{
			instance = new ServicesServer(catalogDir);
		}
		instance.catalogDir = catalogDir;
		instance.feedsUrl = feedsUrl;
		return instance;
	}


	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		if (exchange.getRequestURI().getRawQuery() != null)
		{
			for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
			{
				String[] parts = pair.split("=", 2);
				query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		if ("POST".equals(exchange.getRequestMethod()))
		{
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			List<String> target = path.startsWith("/collect") ? analytics : path.startsWith("/sales_stats") ? sales
				: path.startsWith("/register-push-token") ? pushTokens : null;
			if (target == null || !TOKEN.equals(exchange.getRequestHeaders().getFirst("Authorization")))
			{
				StandInServer.send(exchange, target == null ? 404 : 401, "text/plain", "refused".getBytes());
				return;
			}
			target.add(body);
			StandInServer.send(exchange, 200, "application/json", "{}".getBytes());
			return;
		}
		if (path.startsWith("/icons/"))
		{
			serve(exchange, Files.readAllBytes(new File(catalogDir, path.substring(1)).toPath()), "image/png");
			return;
		}
		if (!path.startsWith("/pages") || !TOKEN.equals(exchange.getRequestHeaders().getFirst("Authorization")))
		{
			StandInServer.send(exchange, path.startsWith("/pages") ? 401 : 404, "text/plain", "refused".getBytes());
			return;
		}
		try
		{
			JSONObject catalog = new JSONObject(new String(Files.readAllBytes(new File(catalogDir, "catalog.json").toPath()), StandardCharsets.UTF_8)
				.replace("{api}", API).replace("{feeds}", feedsUrl).replace("{locale}", query.getOrDefault("locale", ""))
				.replace("{location}", query.getOrDefault("location", "")));
			JSONObject page;
			if (path.equals("/pages"))
			{
				page = mostPopular(catalog, Integer.parseInt(query.get("top")));
			}
			else
			{
				String id = path.substring("/pages/".length());
				page = catalog.optJSONObject(id);
				if (page == null)
				{
					StandInServer.send(exchange, 404, "text/plain", "no such page".getBytes());
					return;
				}
				synchronized (fetchCounts)
				{
					fetchCounts.merge(id, 1, Integer::sum);
				}
			}
			serve(exchange, page.toString().getBytes(StandardCharsets.UTF_8), "application/json");
		}
		catch (Exception e)
		{
			StandInServer.send(exchange, 500, "text/plain", e.toString().getBytes());
		}
	}


	/**
	 * One section with the page items of the catalog, the pages fetched most often first.
	 */
	private JSONObject mostPopular(JSONObject catalog, int top) throws Exception
	{
		List<JSONObject> items = new ArrayList<JSONObject>();
		List<String> seen = new ArrayList<String>();
		for (Iterator<String> keys = catalog.keys(); keys.hasNext();)
		{
			JSONArray sections = catalog.getJSONObject(keys.next()).getJSONArray("page_sections");
			for (int i = 0; i < sections.length(); ++i)
			{
				JSONArray sectionItems = sections.getJSONObject(i).getJSONArray("items");
				for (int j = 0; j < sectionItems.length(); ++j)
				{
					JSONObject item = sectionItems.getJSONObject(j);
					String id = item.getJSONObject("item").getString("item_id");
					if ("page".equals(item.getString("item_class")) && !seen.contains(id))
					{
						seen.add(id);
						items.add(item);
					}
				}
			}
		}
		synchronized (fetchCounts)
		{
			items.sort((a, b) -> fetchCounts.getOrDefault(b.optJSONObject("item").optString("item_id"), 0)
				- fetchCounts.getOrDefault(a.optJSONObject("item").optString("item_id"), 0));
		}
		JSONArray list = new JSONArray();
		for (int i = 0; i < Math.min(top, items.size()); ++i)
		{
			list.put(items.get(i));
		}
		return new JSONObject().put("item_id", 0).put("name", "Most popular")
			.put("page_sections", new JSONArray().put(new JSONObject().put("name", "Most popular").put("items", list)));
	}


	private static void serve(HttpExchange exchange, byte[] content, String contentType) throws IOException
	{
		String etag = '"' + StandInServer.digest(content) + '"';
		exchange.getResponseHeaders().set("ETag", etag);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
		{
			StandInServer.send(exchange, 304, null, null);
			return;
		}
		StandInServer.send(exchange, 200, contentType, content);
	}
}
