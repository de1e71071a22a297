package app.garlerex.keyboard;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.relaykeyboard.app";
    public static final String BUILD_TYPE     = "release";
    public static final int    VERSION_CODE   = 109;
    public static final String VERSION_NAME   = "1.0.9";
    public static final boolean DEBUG         = false;
}
