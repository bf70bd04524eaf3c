/*
 * Plain stand-in for the banner-ad library's Ad type: no ad service is reached here.
 */
package com.google.ads;

public interface Ad {
}
