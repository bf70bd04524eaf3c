/*
 * Checks, under Robolectric with the stub server started once for the class, how the publication
 * list is downloaded and parsed, and how DBManager stores countries, subscriptions and news items.
 * The first two tests go through ReadXML and RSSHandler. The last two call DBManager.createDB
 * before writing, then read everything back through DBManager's query methods. The entity helper
 * gives each publication the name Paper plus its id, and the items helper builds feed items that
 * share one date.
 */
package com.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.entity.RSSEntity;
import com.entity.RSSFeedEntity;
import com.entity.tempEntity;
import com.lorrarix.RSSHandler;
import com.parser.ReadXML;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The rules the country list rests on: reading the publication list and storing it.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryDataTest {

	/**
	 * StubServer serves five publications at this address, as the first test expects, and
	 * readXmlFile fetches it like any other URL.
	 */
	private static final String LIST = "http://worldnews.example/WorldNewsApp/webservices/svcgetpublications.asmx/GetPublications";

	@BeforeClass
	public static void servers() throws Exception {
		// Started once before any test, since the download test needs it for the list address.
		StubServer.start();
	}

	@Test
	public void publicationListIsDownloadedAndParsed() throws Exception {
		ReadXML reader = new ReadXML();
		reader.readXmlFile(LIST);
		RSSHandler handler = new RSSHandler();
		reader.parseXML(handler);
		ArrayList<RSSEntity> list = handler.getParsedCategoryData();
		// Five entries in all, and the first one carries every field checked below.
		assertEquals(5, list.size());
		RSSEntity first = list.get(0);
		assertEquals(1, first.getID());
		assertEquals("India", first.getCountryName());
		assertEquals("The Daily Courier", first.getPublicationName());
		assertEquals("http://worldnews.example/feeds/1.xml", first.getRSSLink());
		assertEquals("http://worldnews.example/papers/1.html", first.getPublicationURL());

		// readXmlFile throws on any response other than HTTP 200, so a missing path fails before
		// any parsing.
		try {
			new ReadXML().readXmlFile("http://worldnews.example/missing");
			fail("a missing document must throw");
		} catch (Exception expected) {
		}
	}

	@Test
	public void anEntryIsListedOnlyWhenItsPublicationUrlEnds() throws Exception {
		// The first entry has no PublicationURL, so it is dropped and the second, which closes
		// with one, is the only entry kept. The &amp; arrives as its own text event, and the name
		// must still come back whole as News & Views.
		String xml = "<List><PublicationList><ID>4</ID><CountryName>Peru</CountryName></PublicationList>"
				+ "<PublicationList><ID>5</ID><CountryName>Chile</CountryName><PublicationName>News &amp; Views</PublicationName>"
				+ "<PublicationURL>u</PublicationURL></PublicationList></List>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace aware like ReadXML.parseXML, so the handler sees the same localName values.
		factory.setNamespaceAware(true);
		RSSHandler handler = new RSSHandler();
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		assertEquals(1, handler.getParsedCategoryData().size());
		assertEquals(5, handler.getParsedCategoryData().get(0).getID());
		assertEquals("News & Views", handler.getParsedCategoryData().get(0).getPublicationName());
	}

	@Test
	public void storedCountriesAreCapitalisedDistinctSortedAndSearchedByPrefix() {
		Context context = RuntimeEnvironment.getApplication();
		DBManager.createDB(context);
		ArrayList<RSSEntity> list = new ArrayList<RSSEntity>();
		// The spaces around the flag name are trimmed on storage, as the j.png check below shows.
		list.add(entity(1, "japan", " j.png "));
		list.add(entity(2, "india", "i1.png"));
		list.add(entity(3, "India", "i2.png"));
		list.add(entity(4, "brazil", "b.png"));
		DBManager.setData(context, list);
		// Storing the same list twice still yields three countries and two Indian papers, so
		// repeated rows are not added again.
		DBManager.setData(context, list);

		// An empty search matches every country, keyed from 0 in alphabetical order; india and
		// India merge into one capitalised entry.
		HashMap<Integer, tempEntity> all = DBManager.getCountryandFlag(context, "");
		assertEquals(3, all.size());
		assertEquals("Brazil", all.get(0).getCountryName());
		assertEquals("India", all.get(1).getCountryName());
		assertEquals("Japan", all.get(2).getCountryName());
		assertEquals("j.png", all.get(2).getCountryFlag());

		// The lower-case in finds the stored India, so the match ignores case, while x matches
		// nothing.
		HashMap<Integer, tempEntity> found = DBManager.getCountryandFlag(context, "in");
		assertEquals(1, found.size());
		assertEquals("India", found.get(0).getCountryName());
		assertEquals(0, DBManager.getCountryandFlag(context, "x").size());
		// Two papers, not four, even though both were stored twice and under different
		// capitalisation.
		assertEquals(2, DBManager.getPublicationData(context, "INDIA").size());
	}

	@Test
	public void subscriptionsSelectPublicationsAndDeletingNewsKeepsOtherPapers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBManager.createDB(context);
		ArrayList<RSSEntity> list = new ArrayList<RSSEntity>();
		list.add(entity(1, "india", "i.png"));
		list.add(entity(2, "india", "i.png"));
		DBManager.setData(context, list);
		DBManager.setSubscription(context, 1, 1);
		DBManager.setSubscription(context, 2, 1);
		// Setting 1 then 0 for publication 2 leaves only publication 1 subscribed, so the latest
		// value wins.
		DBManager.setSubscription(context, 2, 0);
		ArrayList<RSSEntity> subscribed = DBManager.getSubscribedRSS(context);
		assertEquals(1, subscribed.size());
		assertEquals("Paper 1", subscribed.get(0).getPublicationName());
		assertEquals(Integer.valueOf(1), subscribed.get(0).getSubscription());

		// English names in Locale.US, so the date text is the same on any device language.
		String now = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
		DBManager.sendPubData(context, items(now, "a"), "Paper 1");
		DBManager.sendPubData(context, items(now, "b"), "Paper 2");
		// A link already stored is skipped; the items after it are still saved.
		DBManager.sendPubData(context, items(now, "a", "c"), "Paper 1");
		// Only Paper 2's item b goes, while Paper 1 keeps a and c, which makes two.
		DBManager.deletePubData(context, "Paper 2");
		assertEquals(2, DBManager.getPubData(context).size());
		assertEquals("Paper 1", DBManager.getPubData(context).get(0).getPubName());
	}

	private static ArrayList<RSSFeedEntity> items(String date, String... links) {
		ArrayList<RSSFeedEntity> items = new ArrayList<RSSFeedEntity>();
		for (String link : links) {
			RSSFeedEntity item = new RSSFeedEntity();
			item.setLink(link);
			item.setPubdate(date);
			items.add(item);
		}
		return items;
	}

	/**
	 * Every entity gets a publication name of Paper and its id, which the assertions above rely
	 * on.
	 */
	private static RSSEntity entity(int id, String country, String flag) {
		RSSEntity entity = new RSSEntity();
		entity.setID(id);
		entity.setCountryName(country);
		entity.setPublicationName("Paper " + id);
		entity.setCountryFlagThumb(flag);
		return entity;
	}
}
