/*
 * Stand-in for the news web service (http://worldnews.example/): the publication list, each
 * publication's RSS feed, its page, its articles and the country flag images, all built from the
 * data files under stubs/data. Feed dates are rendered relative to the time of each request.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsService implements HttpHandler
{
	public static final String HOST = "worldnews.example";
	static final String PUBLICATIONS = "/WorldNewsApp/webservices/svcgetpublications.asmx/GetPublications";
	private static final File DATA = new File("stubs/data");
	private static final Pattern HOURS_AGO = Pattern.compile("<pubDate>(\\d+) hours ago</pubDate>");

	static void register(StubServer server)
	{
		server.route(HOST, new NewsService());
	}

	public void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		if (path.equals(PUBLICATIONS))
			StubServer.send(ex, 200, "text/xml; charset=utf-8", read("publications.xml"));
		else if (path.startsWith("/feeds/") && file(path).isFile())
			StubServer.send(ex, 200, "application/rss+xml; charset=utf-8", feed(read(path)));
		else if (path.startsWith("/flags/") && file(path).isFile())
			StubServer.send(ex, 200, "image/png", Files.readAllBytes(file(path).toPath()));
		else if (path.startsWith("/papers/"))
			page(ex, path, "<PublicationURL>http://" + HOST + path + "</PublicationURL>", "publications.xml", "PublicationName", "RSSLink");
		else if (path.startsWith("/news/"))
			page(ex, path, "<link>http://" + HOST + path + "</link>", "feeds/" + path.split("/")[2] + ".xml", "title", "description");
		else
			StubServer.send(ex, 404, "text/plain", "not found: " + path);
	}

	/**
	 * Each "N hours ago" date becomes that moment, in the RFC 822 layout RSS feeds use.
	 */
	static String feed(String template)
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		long now = System.currentTimeMillis();
		Matcher m = HOURS_AGO.matcher(template);
		StringBuffer out = new StringBuffer();
		while (m.find())
		{
			long hours = Long.parseLong(m.group(1));
			m.appendReplacement(out, "<pubDate>" + format.format(new Date(now - hours * 3600000L)) + "</pubDate>");
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * A page for the record of the data file that holds the given line: its title and text.
	 */
	private void page(HttpExchange ex, String path, String key, String dataFile, String titleTag, String textTag) throws IOException
	{
		if (!file(dataFile).isFile())
		{
			StubServer.send(ex, 404, "text/plain", "not found: " + path);
			return;
		}
		String data = read(dataFile);
		int at = data.indexOf(key);
		if (at < 0)
		{
			StubServer.send(ex, 404, "text/plain", "not found: " + path);
			return;
		}
		int start = Math.max(data.lastIndexOf("<item>", at), data.lastIndexOf("<PublicationList>", at));
		int end = data.indexOf(start >= 0 && data.startsWith("<item>", start) ? "</item>" : "</PublicationList>", at);
		String record = data.substring(start, end);
		StubServer.send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + tag(record, titleTag) + "</title></head><body><h1>"
				+ tag(record, titleTag) + "</h1><p>" + tag(record, textTag) + "</p></body></html>");
	}

	private static String tag(String record, String name)
	{
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(record);
		return m.find() ? m.group(1) : "";
	}

	private static File file(String path)
	{
		return new File(DATA, path.startsWith("/") ? path.substring(1) : path);
	}

	private static String read(String path) throws IOException
	{
		return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
	}
}
