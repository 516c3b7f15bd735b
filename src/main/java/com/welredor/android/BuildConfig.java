package com.welredor.android;

/** Build settings that the library reads (Android's build would generate this class). */
public final class BuildConfig {
    /** Whether published metrics carry their date and time. */
    public static final boolean ENABLE_METRIC_DATETIME = true;
}
