/*
 * Turns an XML list of publications into RSSEntity objects as a SAX parser streams it. Each
 * PublicationList start tag creates a fresh entity, and boolean flags mark which child element is
 * open. characters writes the text gathered so far into the field whose flag is set, and
 * endElement clears the flags. A record joins the list returned by getParsedCategoryData when its
 * PublicationURL element closes.
 */
package com.lorrarix;

import com.entity.RSSEntity;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler extends DefaultHandler {
    private RSSEntity mRSSEntity;
    private ArrayList<RSSEntity> mRSSEntityList = new ArrayList<RSSEntity>();
    /**
     * There is one flag per element name; a field is written only while PublicationList and its
     * own flag are both true, so same-named elements outside a record are ignored.
     */
    private boolean PublicationList = false;
    private boolean ID = false;
    private boolean CountryName = false;
    private boolean PublicationName = false;
    private boolean RSSLink = false;
    private boolean PublicationThumb = false;
    private boolean CountryFlagThumb = false;
    private boolean PublicationURL = false;

    private ArrayList<String> tempList = new ArrayList<String>();
    private StringBuilder text = new StringBuilder();

    public ArrayList<RSSEntity> getParsedCategoryData() {
        return mRSSEntityList;
    }

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // Cleared at every start tag so each element's value starts empty; text arriving after an
        // end tag is still buffered but finds no flag set.
        text.setLength(0);
        if (localName.equals("PublicationList")) {
            this.PublicationList = true;
            // Each record gets a new object; the previous one stays in the list only if its
            // PublicationURL closed.
            mRSSEntity = new RSSEntity();
        } else if (localName.equals("ID")) {
            this.ID = true;
        } else if (localName.equals("CountryName")) {
            this.CountryName = true;
        } else if (localName.equals("PublicationName")) {
            this.PublicationName = true;
        } else if (localName.equals("RSSLink")) {
            this.RSSLink = true;
        } else if (localName.equals("PublicationThumb")) {
            this.PublicationThumb = true;
        } else if (localName.equals("CountryFlagThumb")) {
            this.CountryFlagThumb = true;
        } else if (localName.equals("PublicationURL")) {
            this.PublicationURL = true;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // SAX may deliver one element's text in several calls; each call sets the field to the
        // text gathered since the element started.
        text.append(ch, start, length);
        String value = text.toString();
        if (PublicationList) {
            if (ID) {
                // Text that is not a valid integer, such as a whitespace-padded ID, throws
                // NumberFormatException out of the parse.
                mRSSEntity.setID(Integer.parseInt(value));
            }
            if (CountryName) {
                mRSSEntity.setCountryName(value);
            }
            if (PublicationName) {
                mRSSEntity.setPublicationName(value);
            }
            if (RSSLink) {
                mRSSEntity.setRSSLink(value);
            }
            if (PublicationThumb) {
                mRSSEntity.setPublicationThumb(value);
            }
            if (CountryFlagThumb) {
                mRSSEntity.setCountryFlagThumb(value);
            }
            if (PublicationURL) {
                mRSSEntity.setPublicationURL(value);
            }
        }

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("PublicationList")) {
            PublicationList = false;
        } else if (localName.equals("ID")) {
            ID = false;
        } else if (localName.equals("CountryName")) {
            CountryName = false;
        } else if (localName.equals("PublicationName")) {
            PublicationName = false;
        } else if (localName.equals("RSSLink")) {
            RSSLink = false;
        } else if (localName.equals("PublicationThumb")) {
            PublicationThumb = false;
        } else if (localName.equals("CountryFlagThumb")) {
            CountryFlagThumb = false;
        } else if (localName.equals("PublicationURL")) {
            PublicationURL = false;
            // Adding here rather than at PublicationList's end means a record without
            // PublicationURL is never listed and one with two is listed twice. The list holds a
            // reference, so fields that follow PublicationURL in the same record still reach the
            // listed object.
            mRSSEntityList.add(mRSSEntity);
        }
    }
}
