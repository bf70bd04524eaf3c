/*
 * Turns a publication-date string in any of many layouts into epoch milliseconds, returning 0 when
 * the text cannot be parsed. getSeconds first pads one-digit day numbers to two digits so the
 * string reaches the length its pattern expects. It then hands the string to returnTimeinLong,
 * which picks a SimpleDateFormat pattern mainly from the string's total length and, within some
 * lengths, from its count of space-separated parts. A new formatter is built on every call, and no
 * static state is kept between calls.
 */
package com.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeCheck {

    public static Long getSeconds(String timevalue) {
        Long pubDate = 0l;
        String string = timevalue;
        String[] parts = string.split(" ");
        // A one-digit leading token gets a zero: "5 Jan 2015 10:00:00 +0000" (25 characters)
        // becomes 26 characters and parses with the dd MMM yyyy HH:mm:ss Z layout.
        if (parts[0].length() == 1) {
            string = "0" + string;
        }
        // The checks use lengths after the leading-zero step but split parts from the original
        // text, and apply only to six space-separated parts.
        if (string.length() == 28 && parts.length == 6) {
            // With a three-letter zone, "Mon, 5 Jan 2015 10:00:00 GMT" is 28 characters; padding
            // the day makes it 29, the length of the case with a ZZZ zone.
            string = parts[0] + " 0" + parts[1] + " " + parts[2] + " "
                    + parts[3] + " " + parts[4] + " " + parts[5];
        }
        // Pads a one-digit day after the weekday: "Mon, 5 Jan 2015 10:00:00 +0000" is 30
        // characters and becomes the 31-character form that the EEE, dd MMM yyyy HH:mm:ss Z case
        // reads.
        if (string.length() == 30 && parts.length == 6 && parts[1].length() == 1) {
            string = parts[0] + " 0" + parts[1] + " " + parts[2] + " "
                    + parts[3] + " " + parts[4] + " " + parts[5];
        }
        // Only ParseException is turned into 0; other runtime exceptions from parsing reach the
        // caller. The result is Date.getTime(), milliseconds since the epoch.
        try {
            pubDate = returnTimeinLong(string);
        } catch (ParseException e) {
            pubDate = 0l;
        }
        return pubDate;
    }

    /**
     * Picks a SimpleDateFormat by string length. Month and day names and AM/PM are read in English
     * whatever the device's locale; zone-less layouts are read in the device's time zone.
     */
    private static Long returnTimeinLong(String timevalue) throws ParseException {
        SimpleDateFormat formatter = null;
        Date datenow = null;
        Long time = 0l;
        if (timevalue.contains("AM") || timevalue.contains("PM")) {
            // For example "Mon,05 Jan 2015 10:00:00 AM" is 27 characters with no space after the
            // comma; every other AM/PM string is read as month/day/year.
            if (timevalue.length() == 27) {
                formatter = new SimpleDateFormat("EEE,dd MMM yyyy hh:mm:ss a", Locale.ENGLISH);
                datenow = formatter.parse(timevalue);
            } else {
                formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                datenow = formatter.parse(timevalue);
            }
            time = datenow.getTime();

        } else {
            // The date layout is picked by the length of the string
            switch (timevalue.length()) {
                case 10:
                    formatter = new SimpleDateFormat("yyyy-MM-dd");
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 19:
                    String[] parts = timevalue.split(" ");
                    // Length 19 covers both "2015-01-05T10:00:00" (one part) and "2015-01-05
                    // 10:00:00" (two parts).
                    if (parts.length == 1) {
                        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        datenow = formatter.parse(timevalue);
                    } else if (parts.length == 2) {
                        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        datenow = formatter.parse(timevalue);
                    }
                    time = datenow.getTime();

                    break;
                case 20:
                    formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 21:
                    formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 22:
                    formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 23:
                    String[] parts1 = timevalue.split(" ");
                    // Three parts means date, time and zone, as in "2015-01-05 10:00:00 IST"; IST
                    // is removed and the time is read in the device's zone. Other 23-character
                    // strings, such as "05 Jan 2015 10:00 +0000", take the day-first layout
                    // without seconds.
                    if (parts1.length == 3) {
                        if (timevalue.contains("IST")) {
                            timevalue = timevalue.replace(" IST", "");
                            formatter = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss");
                        } else {
                            formatter = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss ZZZ");
                        }

                    } else {
                        formatter = new SimpleDateFormat("dd MMM yyyy HH:mm Z", Locale.ENGLISH);
                    }
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 24:
                    formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 25:
                    String[] parts2 = timevalue.split(" ");
                    // A single token such as "2015-01-05T10:00:00+05:30" loses its colons to
                    // become "2015-01-05T100000+0530", which the colon-free pattern reads; a
                    // spaced 25-character string like "Mon, 05 Jan 2015 10:00:00" has no zone and
                    // is read in the device's zone.
                    if (parts2.length == 1) {
                        timevalue = timevalue.replace(":", "");
                        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ");
                    } else {
                        formatter = new SimpleDateFormat(
                                "EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
                    }
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 26:
                    formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 27:
                    String[] parts3 = timevalue.split(" ");
                    if (parts3.length == 1) {
                        // Seven fraction digits: the first three are the milliseconds.
                        timevalue = timevalue.substring(0, 23);
                        formatter = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSS");
                    } else if (parts3.length == 6) {
                        // A one-letter zone, such as "Mon, 05 Jan 2015 10:00:00 Z".
                        formatter = new SimpleDateFormat(
                                "EEE, dd MMM yyyy HH:mm:ss X", Locale.ENGLISH);
                    }
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 28:
                    String[] parts4 = timevalue.split(" ");
                    if (parts4.length == 1) {
                        formatter = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.ZZZZZZZ");
                    }
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 29:
                    formatter = new SimpleDateFormat(
                            "EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 30:
                    formatter = new SimpleDateFormat(
                            "EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.ENGLISH);
                    time = formatter.parse(timevalue).getTime();

                    break;
                case 31:
                    formatter = new SimpleDateFormat(
                            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                    time = formatter.parse(timevalue).getTime();
                    break;

                case 32:
                    String[] timevalue32length = timevalue.split(" ");
                    if (timevalue32length.length == 6) {
                        // For "Mon, 05 Jan 2015 10:00:00 +00:00" the first five parts are joined
                        // without spaces and the zone loses its colon, giving
                        // "Mon,05Jan201510:00:00+0000" for the matching compact pattern.
                        timevalue = timevalue32length[0] + timevalue32length[1]
                                + timevalue32length[2] + timevalue32length[3]
                                + timevalue32length[4];
                        timevalue = timevalue
                                + timevalue32length[5].replace(":", "");
                        formatter = new SimpleDateFormat("EEE,ddMMMyyyyHH:mm:ssZ", Locale.ENGLISH);
                    } else if (timevalue32length.length == 5) {
                        time = 0l;
                        break;
                    }
                    time = formatter.parse(timevalue).getTime();
                    break;
                case 42:
                    // The spelled-out zone is shortened to BST before parsing; "Mon, 05 Jan 2015,
                    // 10:00:00 Bangladesh Time" is the 42-character form, with a comma after the
                    // year.
                    timevalue = timevalue
                            .replace("Bangladesh Time", "BST");
                    formatter = new SimpleDateFormat(
                            "EEE, dd MMM yyyy, HH:mm:ss ZZZ", Locale.ENGLISH);
                    time = formatter.parse(timevalue).getTime();
                    break;
            }
        }

        // A string whose length matches no case, or a 32-character one with five parts, returns 0
        // without any parse.
        return time;
    }

}
