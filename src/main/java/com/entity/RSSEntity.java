/*
 * Holds one publication record: its country name and flag image link, publication name, thumbnail
 * and site address, RSS feed link, a numeric ID and a subscription value. RSSHandler fills one
 * instance per PublicationList element from the XML text it reads. The getters and setters store
 * and return values as given, with no checks.
 */
package com.entity;

public class RSSEntity {
    private String CountryName;
    private String PublicationName;
    private String RSSLink;
    private String PublicationThumb;
    private String CountryFlagThumb;
    private String PublicationURL;

    /**
     * Subscription is a boxed Integer, so it stays null until set, and unboxing it while unset
     * throws NullPointerException.
     */
    private Integer Subscription;

    public Integer getSubscription() {
        return Subscription;
    }

    public void setSubscription(Integer subscription) {
        Subscription = subscription;
    }

    /**
     * ID is a primitive int, so an entity whose ID was never set reads back as 0.
     */
    private int ID;

    public int getID() {
        return ID;
    }
    public void setID(int iD) {
        ID = iD;
    }
    public String getCountryName() {
        return CountryName;
    }
    public void setCountryName(String countryName) {
        CountryName = countryName;
    }
    public String getPublicationName() {
        return PublicationName;
    }
    public void setPublicationName(String publicationName) {
        PublicationName = publicationName;
    }
    public String getRSSLink() {
        return RSSLink;
    }
    public void setRSSLink(String rSSLink) {
        RSSLink = rSSLink;
    }
    public String getPublicationThumb() {
        return PublicationThumb;
    }
    public void setPublicationThumb(String publicationThumb) {
        PublicationThumb = publicationThumb;
    }
    public String getCountryFlagThumb() {
        return CountryFlagThumb;
    }
    public void setCountryFlagThumb(String countryFlagThumb) {
        CountryFlagThumb = countryFlagThumb;
    }
    public String getPublicationURL() {
        return PublicationURL;
    }
    public void setPublicationURL(String publicationURL) {
        PublicationURL = publicationURL;
    }

}
