package com.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Downloads an XML document and runs it through a SAX handler. Every failure is thrown to the
 * caller.
 */
public class ReadXML {

	private byte[] mData;

	public void readXmlFile(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Ten seconds to connect and ten for each read. Either timeout is thrown to the caller.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		// Any status but 200 throws, including other 2xx codes and redirects the connection does
		// not follow.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + connection.getResponseCode() + " from " + url);
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read gives -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		// Until a read succeeds, mData is null and parseXML fails. The body is held in memory, so
		// it can be parsed more than once.
		mData = out.toByteArray();
	}

	/**
	 * The parser is namespace aware, so the handler gets element names as localName.
	 */
	public void parseXML(DefaultHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		// No encoding is given, so the parser takes it from the XML declaration.
		parser.parse(new InputSource(new ByteArrayInputStream(mData)), handler);
	}
}
