package rikka.parcelablelist;

public final class BuildConfig {
    public static final boolean DEBUG;

    static {
        DEBUG = Boolean.parseBoolean("true");
    }
}
