package roro.stellar.manager;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG;
    public static final String LIBRARY_PACKAGE_NAME = "roro.stellar.manager";
    public static final int VERSION_CODE = 1234567930;
    public static final String VERSION_NAME = "1.0.1";

    static {
        DEBUG = Boolean.parseBoolean("true");
    }
}
