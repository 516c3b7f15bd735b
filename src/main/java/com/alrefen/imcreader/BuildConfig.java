package com.alrefen.imcreader;

/** Build settings that the reader reads (Android's build would generate this class). */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
