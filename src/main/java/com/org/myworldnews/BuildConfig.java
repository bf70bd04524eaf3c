package com.org.myworldnews;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
