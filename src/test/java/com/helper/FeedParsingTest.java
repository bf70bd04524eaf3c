package com.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.entity.RSSFeedEntity;
import com.lorrarix.RSSFeedHandler;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import stubserver.StubServer;

/**
 * The rules My News rests on to read a feed: the item handler and the date layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Test
	public void handlerKeepsOnlyItemFieldsAndJoinsSplitText() throws Exception {
		// The channel's own title, link and description lie outside any item and must not become
		// items. The &amp; splits the title's text into pieces the handler joins.
		String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
				+ "<title>Paper</title><link>http://p.example/</link><description>About</description>"
				+ "<item>\n  <title>Rates &amp; prices</title><link>http://p.example/1</link>"
				+ "<description>&lt;p&gt;Body&lt;/p&gt;</description><author>desk</author>"
				+ "<category>Money</category><pubDate>Mon, 05 Jan 2015 10:00:00 +0000</pubDate></item>"
				+ "<item><title>Second</title></item></channel></rss>";
		// The parser as My News builds it.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		RSSFeedHandler handler = new RSSFeedHandler();
		xr.setContentHandler(handler);
		xr.parse(new InputSource(new StringReader(feed)));

		ArrayList<RSSFeedEntity> items = handler.getItemArray();
		assertEquals(2, items.size());
		RSSFeedEntity first = items.get(0);
		assertEquals("Rates & prices", first.getTitle());
		assertEquals("http://p.example/1", first.getLink());
		// Escaped markup is decoded once and comes back as HTML text.
		assertEquals("<p>Body</p>", first.getdescription());
		assertEquals("desk", first.getAuthor());
		assertEquals("Money", first.getCategory());
		assertEquals("Mon, 05 Jan 2015 10:00:00 +0000", first.getpubdate());
		// Missing fields read back empty, except the date.
		assertEquals("Second", items.get(1).getTitle());
		assertEquals("", items.get(1).getLink());
		// A missing pubDate gives null, while other missing fields give "".
		assertNull(items.get(1).getpubdate());
	}

	@Test
	public void dateLayoutsAreReadByLength() throws Exception {
		// The reference instant, 10:00 UTC on 5 Jan 2015. Results are compared with Date.getTime,
		// so they are milliseconds.
		long utc = at("yyyy-MM-dd HH:mm:ss Z", "2015-01-05 10:00:00 +0000");
		// RFC 822 as feeds send it, with a numeric zone, a zone name, and a one-digit day.
		assertEquals(utc, (long) TimeCheck.getSeconds("Mon, 05 Jan 2015 10:00:00 +0000"));
		// 15:30 at +0530 is 10:00 UTC.
		assertEquals(utc, (long) TimeCheck.getSeconds("Mon, 05 Jan 2015 15:30:00 +0530"));
		assertEquals(utc, (long) TimeCheck.getSeconds("Mon, 5 Jan 2015 10:00:00 +0000"));
		assertEquals(utc, (long) TimeCheck.getSeconds("Mon, 05 Jan 2015 10:00:00 GMT"));
		// ISO 8601 with a colon in the zone offset.
		assertEquals(utc, (long) TimeCheck.getSeconds("2015-01-05T15:30:00+05:30"));
		// Hours are read on the 24-hour clock: noon stays noon, not midnight.
		assertEquals(utc + 2 * 3600000L + 1800000L, (long) TimeCheck.getSeconds("Mon, 05 Jan 2015 12:30:00 +0000"));
		assertEquals(utc + 7 * 3600000L, (long) TimeCheck.getSeconds("Mon, 05 Jan 2015 17:00:00 +0000"));
		// Layouts without a zone are read in the device zone.
		assertEquals(at("yyyy-MM-dd", "2015-01-05"), (long) TimeCheck.getSeconds("2015-01-05"));
		// hh with a is the 12-hour clock with an AM/PM marker.
		assertEquals(at("MM/dd/yyyy hh:mm:ss a", "01/05/2015 03:00:00 PM"),
				(long) TimeCheck.getSeconds("01/05/2015 03:00:00 PM"));
		// Named months and days are read in English on a device set to another language.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.FRANCE);
			assertEquals(utc, (long) TimeCheck.getSeconds("Mon, 05 Jan 2015 10:00:00 +0000"));
		} finally {
			// Restored in finally so a failure here leaves other tests in the usual locale.
			Locale.setDefault(locale);
		}
		// Of a seven-digit fraction, the first three digits are the milliseconds.
		assertEquals(at("yyyy-MM-dd'T'HH:mm:ss.SSS", "2015-01-05T10:00:00.123"),
				(long) TimeCheck.getSeconds("2015-01-05T10:00:00.1234567"));
		// A known length that does not parse, with six parts or one, and an unknown length, give 0.
		assertEquals(0L, (long) TimeCheck.getSeconds("2015-01-05T10:00:00.1234567Z"));
		assertEquals(0L, (long) TimeCheck.getSeconds("Xyz, 05 Foo 2015 10:00:00 +0000"));
		assertEquals(0L, (long) TimeCheck.getSeconds("yesterday"));
	}

	/**
	 * Locale.US reads English month and day names.
	 */
	private static long at(String layout, String text) throws Exception {
		return new SimpleDateFormat(layout, Locale.US).parse(text).getTime();
	}
}
