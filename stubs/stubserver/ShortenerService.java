/*
 * Stand-in for the link shortener's web API on http://api.bit.ly/ (the v3 shorten call with a JSON
 * answer): checks the login's API key (stubs/data/shortener.properties) and gives each long link its
 * own short link on http://bit.ly/, the same one when asked again.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ShortenerService implements HttpHandler
{
	public static final String HOST = "api.bit.ly";
	private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private final Properties keys = new Properties();
	private final Map<String, String> links = new HashMap<String, String>();

	static void register(StubServer server) throws IOException
	{
		server.route(HOST, new ShortenerService());
	}

	ShortenerService() throws IOException
	{
		InputStream in = new FileInputStream("stubs/data/shortener.properties");
		keys.load(in);
		in.close();
	}

	public void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> params = StubServer.query(ex);
		String login = params.get("login");
		String longUrl = params.get("longUrl");
		if (!ex.getRequestURI().getPath().equals("/v3/shorten"))
			StubServer.send(ex, 404, "application/json", "{\"status_code\":404,\"status_txt\":\"NOT_FOUND\",\"data\":null}");
		else if (login == null || !keys.getProperty(login, "").equals(params.get("apiKey")))
			StubServer.send(ex, 200, "application/json", "{\"status_code\":500,\"status_txt\":\"INVALID_LOGIN\",\"data\":[]}");
		else if (longUrl == null || !longUrl.matches("(?i)https?://\\S+"))
			StubServer.send(ex, 200, "application/json", "{\"status_code\":500,\"status_txt\":\"INVALID_URI\",\"data\":[]}");
		else
		{
			String hash;
			synchronized (links)
			{
				hash = links.get(longUrl);
				if (hash == null)
				{
					hash = "";
					for (int n = links.size() + 100000; n > 0; n /= DIGITS.length())
						hash = DIGITS.charAt(n % DIGITS.length()) + hash;
					links.put(longUrl, hash);
				}
			}
			// The answer carries only url, hash and long_url; the real v3 answer also carries
			// global_hash and new_hash.
			StubServer.send(ex, 200, "application/json", "{\"status_code\":200,\"status_txt\":\"OK\",\"data\":{\"url\":\"http://bit.ly/" + hash
					+ "\",\"hash\":\"" + hash + "\",\"long_url\":\"" + longUrl.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}");
		}
	}
}
