package android.enlude.enlu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings("ALL")
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "android.enlude.enlu";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 122;
    public static final String VERSION_NAME = "1.2.2";
}
