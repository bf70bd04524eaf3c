package com.helper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Short links from the link shortener's web API (v3 shorten call, JSON answer).
 */
public class BitlyAndroid {

	public enum BitlyService {
		BITLY("bit.ly");

		private final String domain;

		BitlyService(String domain) {
			this.domain = domain;
		}
	}

	/**
	 * This field is static, so changing it switches the domain for every instance at once.
	 */
	public static BitlyService service = BitlyService.BITLY;

	private final String login;
	private final String apiKey;

	public BitlyAndroid(String login, String apiKey) {
		this.login = login;
		this.apiKey = apiKey;
	}

	/**
	 * Returns the short link for url; a refusal by the service is thrown with its status text.
	 */
	public String getShortUrl(String url) throws Exception {
		// Login, key and long link are URL-encoded so that characters such as & or = in them
		// cannot split the query string.
		URL api = new URL("http://api." + service.domain + "/v3/shorten?format=json&login="
				+ URLEncoder.encode(login, "UTF-8") + "&apiKey=" + URLEncoder.encode(apiKey, "UTF-8")
				+ "&longUrl=" + URLEncoder.encode(url, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) api.openConnection();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Reads until the stream ends (read returns -1); the whole body is collected before
		// parsing.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		JSONObject answer = new JSONObject(out.toString("UTF-8"));
		// The service can answer with a normal JSON body and still refuse; only status_code 200
		// counts as success.
		if (answer.getInt("status_code") != 200)
			throw new Exception(answer.getString("status_txt"));
		return answer.getJSONObject("data").getString("url");
	}
}
