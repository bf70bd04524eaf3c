/*
 * Carries one RSS item's fields as strings: title, link, description, category, author and
 * publication date, plus a publication name and extra path, link and date values. RSSFeedHandler
 * creates one per item element and sets each field as that field's end tag arrives. It implements
 * Serializable with a fixed serialVersionUID of 1L.
 */
package com.entity;

import java.io.Serializable;

public class RSSFeedEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Fields are package-private, so other classes in com.entity can read them directly and bypass
     * the getters' null handling.
     */
    String title, link, description, category, author, pubDate, pubtitle, pubName;
    String invisiblePath;
    String invisibleLink;

    public String getPubName() {
        return pubName;
    }

    public void setPubName(String pubName) {
        this.pubName = pubName;
    }

    String invisibleDate;

    public RSSFeedEntity() {

    }

    public void setinvisiblePath(String path) {
        this.invisiblePath = path;
    }

    public void setinvisibleLink(String link) {
        this.invisibleLink = link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setinvisibleDate(String date) {
        this.invisibleDate = date;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPubdate(String pubdate) {
        this.pubDate = pubdate;
    }

    /**
     * Most getters turn an unset field into an empty string, so callers can use the result without
     * a null check.
     */
    public String getTitle() {
        return (this.title == null) ? "" : title;
    }

    public String getinvisibleLink() {
        return (this.invisibleLink == null) ? "" : invisibleLink;
    }

    public String getinvisibleDate() {
        return (this.invisibleDate == null) ? "" : invisibleDate;
    }

    public String getAuthor() {
        return (this.author == null) ? "" : author;
    }

    public String getCategory() {
        return (this.category == null) ? "" : category;
    }

    public String getLink() {
        return (this.link == null) ? "" : link;
    }

    public String getdescription() {
        return (this.description == null) ? "" : description;
    }

    /**
     * Unlike most getters here, this one returns null when no date was set; getPubName behaves the
     * same way.
     */
    public String getpubdate() {
        return pubDate;
    }


    public String getinvisiblePath() {
        return (this.invisiblePath == null) ? "" : invisiblePath;
    }

}
