/*
 * Stand-in for Twitter's OAuth 1.0a and REST API 1 endpoints on http://api.twitter.com/ as twitter4j
 * 2.1.11 calls them: request token, the authorization page (sign in and approve), access token,
 * account settings and status update. Every call is checked against its HMAC-SHA1 signature; a token
 * works only for the app it was issued to (stubs/data/twitter.properties lists the registered apps
 * and the accounts).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterService implements HttpHandler
{
	public static final String HOST = "api.twitter.com";
	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** A token: request tokens carry a callback and, once approved, a verifier and an account. */
	static class Token
	{
		String secret, consumer, callback, verifier, account;
		boolean access;
	}

	private final Properties data = new Properties();
	/**
	 * Tokens are kept only in memory, so every issued token is lost when the server restarts,
	 * access tokens included; Twitter's access tokens stay valid.
	 */
	private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
	private final Map<String, String> lastStatus = new ConcurrentHashMap<String, String>();
	private long statusId = 1000;

	static void register(StubServer server) throws IOException
	{
		server.route(HOST, new TwitterService());
	}

	TwitterService() throws IOException
	{
		InputStream in = new FileInputStream("stubs/data/twitter.properties");
		data.load(in);
		in.close();
	}

	public void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = StubServer.query(ex);
		if (path.equals("/oauth/authorize"))
		{
			authorize(ex, params);
			return;
		}
		Map<String, String> oauth = new HashMap<String, String>();
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth "))
			for (Matcher m = HEADER_PARAM.matcher(header); m.find();)
				oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		Token token = tokens.get(String.valueOf(oauth.get("oauth_token")));
		if (!signed(ex, path, params, oauth, token))
		{
			StubServer.send(ex, 401, "application/json", "{\"request\":\"" + path + "\",\"error\":\"Could not authenticate you.\"}");
			return;
		}
		String consumer = oauth.get("oauth_consumer_key");
		// twitter4j sends the callback and the verifier as request parameters, others in the header.
		params.putAll(oauth);
		if (path.equals("/oauth/request_token") && token == null)
		{
			Token t = new Token();
			t.secret = UUID.randomUUID().toString();
			t.consumer = consumer;
			t.callback = params.get("oauth_callback");
			String key = issue(t);
			StubServer.send(ex, 200, "text/plain", "oauth_token=" + key + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
		}
		else if (path.equals("/oauth/access_token") && token != null && !token.access && token.verifier != null
				&& token.verifier.equals(params.get("oauth_verifier")))
		{
			tokens.remove(oauth.get("oauth_token"));
			Token t = new Token();
			t.secret = UUID.randomUUID().toString();
			t.consumer = consumer;
			t.account = token.account;
			t.access = true;
			String key = issue(t);
			StubServer.send(ex, 200, "text/plain", "oauth_token=" + key + "&oauth_token_secret=" + t.secret + "&user_id=" + userId(t.account)
					+ "&screen_name=" + t.account);
		}
		else if (token == null || !token.access)
			StubServer.send(ex, 401, "application/json", "{\"request\":\"" + path + "\",\"error\":\"Invalid / expired Token\"}");
		else if (path.equals("/1/account/settings.json"))
			StubServer.send(ex, 200, "application/json", "{\"screen_name\":\"" + token.account + "\",\"sleep_time\":{\"enabled\":false,"
					+ "\"start_time\":null,\"end_time\":null},\"trend_location\":[],\"geo_enabled\":false,\"language\":\"en\"}");
		else if (path.equals("/1/statuses/update.json") && "POST".equals(ex.getRequestMethod()))
			update(ex, token.account, params.get("status"));
		else
			StubServer.send(ex, 404, "application/json", "{\"request\":\"" + path + "\",\"error\":\"Not found\"}");
	}

	/**
	 * GET shows the sign-in form for a request token; POST signs in, approves the app and sends the
	 * browser to the app's callback link with the verifier.
	 */
	private void authorize(HttpExchange ex, Map<String, String> params) throws IOException
	{
		String key = params.get("oauth_token");
		Token t = key == null ? null : tokens.get(key);
		if (t == null || t.access)
		{
			StubServer.send(ex, 403, "text/html", "<html><body>This page is no longer valid.</body></html>");
			return;
		}
		String account = params.get("session[username_or_email]");
		String password = data.getProperty("account." + account);
		if (!"POST".equals(ex.getRequestMethod()) || password == null || !password.equals(params.get("session[password]")))
		{
			StubServer.send(ex, 200, "text/html", "<html><body><form method=\"post\" action=\"/oauth/authorize\">"
					+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + key + "\"/>"
					+ "<input name=\"session[username_or_email]\"/><input type=\"password\" name=\"session[password]\"/>"
					+ "<input type=\"submit\" value=\"Authorize app\"/></form></body></html>");
			return;
		}
		t.account = account;
		t.verifier = UUID.randomUUID().toString().substring(0, 8);
		if (t.callback == null || t.callback.equals("oob"))
		{
			StubServer.send(ex, 200, "text/html", "<html><body>Enter this PIN in the app: <code>" + t.verifier + "</code></body></html>");
			return;
		}
		String location = t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + key + "&oauth_verifier=" + t.verifier;
		ex.getResponseHeaders().set("Location", location);
		StubServer.send(ex, 302, "text/html", "<html><body>Redirecting to <a href=\"" + location + "\">the app</a></body></html>");
	}

	/**
	 * Refuses a status over 140 characters or equal to the account's last one, as Twitter does.
	 */
	private void update(HttpExchange ex, String account, String status) throws IOException
	{
		if (status == null || status.length() == 0 || status.length() > 140 || status.equals(lastStatus.get(account)))
		{
			StubServer.send(ex, 403, "application/json", "{\"request\":\"/1/statuses/update.json\",\"error\":\"Status is a duplicate or over 140 characters.\"}");
			return;
		}
		lastStatus.put(account, status);
		long id;
		synchronized (this)
		{
			id = ++statusId;
		}
		// The same current time also serves as the user's created_at, where Twitter gives the date
		// the account was created.
		String date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
		StubServer.send(ex, 200, "application/json", "{\"id\":" + id + ",\"text\":\"" + json(status) + "\",\"source\":\"web\",\"created_at\":\"" + date
				+ "\",\"truncated\":false,\"favorited\":false,\"user\":{\"id\":" + userId(account) + ",\"name\":\"" + account
				+ "\",\"screen_name\":\"" + account + "\",\"created_at\":\"" + date + "\"}}");
	}

	private String issue(Token t)
	{
		String key = UUID.randomUUID().toString().replace("-", "");
		tokens.put(key, t);
		return key;
	}

	private int userId(String account)
	{
		// The user id comes from the screen name's hash, so a name always maps to the same id
		// here, whereas Twitter assigns ids that do not depend on the name.
		return Math.abs(account.hashCode());
	}

	/**
	 * Checks the request's HMAC-SHA1 signature with the registered app's secret and the token's secret.
	 */
	private boolean signed(HttpExchange ex, String path, Map<String, String> params, Map<String, String> oauth, Token token) throws IOException
	{
		String consumer = oauth.get("oauth_consumer_key");
		String consumerSecret = consumer == null ? null : data.getProperty("consumer." + consumer);
		if (consumerSecret == null || oauth.get("oauth_signature") == null)
			return false;
		if (oauth.get("oauth_token") != null && (token == null || !token.consumer.equals(consumer)))
			return false;
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> e : params.entrySet())
			pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
		for (Map.Entry<String, String> e : oauth.entrySet())
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm"))
				pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
		Collections.sort(pairs);
		StringBuilder normalized = new StringBuilder();
		for (String pair : pairs)
			normalized.append(normalized.length() == 0 ? "" : "&").append(pair);
		// The base string always uses http and the fixed host, so a request signed for an https
		// address fails here, while OAuth signs the scheme the request actually uses.
		String base = ex.getRequestMethod() + "&" + encode("http://" + HOST + path) + "&" + encode(normalized.toString());
		String key = encode(consumerSecret) + "&" + (token == null ? "" : encode(token.secret));
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
			return signature.equals(oauth.get("oauth_signature"));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	private static String encode(String value) throws IOException
	{
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String json(String value)
	{
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
