/*
 * Builds a list of RSSFeedEntity objects from an RSS document as a SAX parser streams its events.
 * startElement clears the shared text buffer and opens a new list at channel and a new entity at
 * each item. characters collects text while an element is open, and endElement copies the buffered
 * text into the matching field of the current entity, appending the entity to the list when its
 * item closes. Callers read the result through getItemArray once parsing ends.
 */
package com.lorrarix;

import android.util.Log;

import com.entity.RSSFeedEntity;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSFeedHandler extends DefaultHandler {
    public RSSFeedEntity mRSSFeedEntity;
    private final StringBuilder content = new StringBuilder();
    boolean elementOn = false;
    String currentValue = null;
    public ArrayList<RSSFeedEntity> ContentObjects = null;
    private boolean inneritem = false;

    public RSSFeedHandler() {

    }

    /**
     * Returns one less than the item count, so three parsed items give 2, and both an empty list
     * and a missing list give 0.
     */
    public int getSize() {
        return ((ContentObjects == null) ? 0 : (ContentObjects
                .size() - 1));
    }

    public ArrayList<RSSFeedEntity> getItemArray() {
        return ContentObjects;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        this.elementOn = true;
        // Whitespace after a parent's start tag, such as item's, is not part of this element.
        content.setLength(0);

        if (localName.equals("channel")) {
            ContentObjects = new ArrayList<RSSFeedEntity>();
        } else if (localName.equals("item")) {
            mRSSFeedEntity = new RSSFeedEntity();
            // inneritem is set at the first item and not cleared afterwards, so it only screens
            // out title, link and similar tags that come before the first item.
            inneritem = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        this.elementOn = false;

        if (localName.equals("rss") || localName.equals("channel")) {
//end doc		
        } else if (localName.equals("title")) {

            if (inneritem) {
                mRSSFeedEntity.setTitle(content.toString());
                content.setLength(0);
            }

        } else if (localName.equals("link")) {

            if (inneritem) {
                mRSSFeedEntity.setLink(content.toString());
                content.setLength(0);
            }

        } else if (localName.equals("description")) {
            Log.e("into if ", "");

            if (inneritem) {
                mRSSFeedEntity.setDescription(content.toString());
                content.setLength(0);

            }

        } else if (localName.equals("author")) {

            if (inneritem) {
                mRSSFeedEntity.setAuthor(content.toString());
                content.setLength(0);
            }
        } else if (localName.equals("category")) {

            if (inneritem) {
                mRSSFeedEntity.setCategory(content.toString());
                content.setLength(0);

            }
        } else if (localName.equals("pubDate")) {

            if (inneritem) {
                mRSSFeedEntity.setPubdate(content.toString());
                content.setLength(0);

            }
        } else if (localName.equals("item")) {
            // The entity is added at its end tag, after its child fields have been set.
            ContentObjects.add(mRSSFeedEntity);
        }
        content.setLength(0);
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // elementOn turns false at each end tag, so text between a child's end tag and the next
        // start tag is not collected.
        if (this.elementOn && content != null)
            for (int i = start; i < start + length; i++) content.append(ch[i]);
    }

}
