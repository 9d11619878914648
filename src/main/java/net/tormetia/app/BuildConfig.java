package net.tormetia.app;

public final class BuildConfig {

    /** The site the shell loads. */
    public static final String SITE_URL = "https://app-site.example/";

    /** Comma-separated list of allowed hosts. */
    public static final String ALLOWED_HOSTS = "app-site.example,partner-site.example";

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "net.tormetia.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
