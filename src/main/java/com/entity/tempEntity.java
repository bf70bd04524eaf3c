package com.entity;

/**
 * One row of the country list: a country name and the link of its flag image.
 */
public class tempEntity {
    /**
     * CountryFlag holds the link of the flag image, not image data; both fields stay null until
     * set.
     */
    private String CountryName;
    private String CountryFlag;

    public String getCountryName() {
        return CountryName;
    }
    public void setCountryName(String countryName) {
        CountryName = countryName;
    }
    public String getCountryFlag() {
        return CountryFlag;
    }
    public void setCountryFlag(String countryFlag) {
        CountryFlag = countryFlag;
    }
}
