/*
 * Stand-in for the outside web servers the app and its push SDK talk to: one small HTTP server on
 * loopback that answers each host name with its own service (news web service, link shortener,
 * Twitter, push server). Started by the tests and the start launcher.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServer
{
	private static StubServer running;

	private final HttpServer server;
	private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();

	private StubServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException
			{
				HttpHandler handler = hosts.get(host(ex));
				try {
					if (handler == null)
						send(ex, 404, "text/plain", "unknown host " + host(ex));
					else
						handler.handle(ex);
				} catch (RuntimeException e) {
					send(ex, 500, "text/plain", String.valueOf(e));
				}
			}
		});
	}

	/**
	 * Starts the server once per JVM, registers every service and points the settings at it.
	 */
	public static synchronized StubServer start() throws IOException
	{
		if (running == null)
		{
			StubServer s = new StubServer();
			NewsService.register(s);
			PushService.register(s);
			TwitterService.register(s);
			ShortenerService.register(s);
			s.server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(s.port()));
			System.setProperty("melrerel.url", "http://127.0.0.1:" + s.port() + "/api/");
			running = s;
		}
		return running;
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void route(String host, HttpHandler handler)
	{
		hosts.put(host, handler);
	}

	static String host(HttpExchange ex)
	{
		String host = ex.getRequestURI().getHost();
		if (host == null)
			host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			return "";
		int colon = host.lastIndexOf(':');
		return colon > 0 ? host.substring(0, colon) : host;
	}

	public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		send(ex, status, contentType, bytes);
	}

	public static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static String body(HttpExchange ex) throws IOException
	{
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	/**
	 * The URL query and, for a form POST, the form fields.
	 */
	public static Map<String, String> query(HttpExchange ex) throws IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), map);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(ex.getRequestMethod()) && type != null && type.startsWith("application/x-www-form-urlencoded"))
			parse(body(ex), map);
		return map;
	}

	private static void parse(String text, Map<String, String> map) throws IOException
	{
		if (text == null || text.length() == 0)
			return;
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}
}
