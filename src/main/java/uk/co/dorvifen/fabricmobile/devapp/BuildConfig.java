package uk.co.dorvifen.fabricmobile.devapp;

/** Build settings that the code reads (Android's build would generate this class). */
public final class BuildConfig {
    /** The flavour of the app: the code compares it with "com.alrefen.triathlon". */
    public static final String APPLICATION_ID = "com.alrefen.triathlon";
}
