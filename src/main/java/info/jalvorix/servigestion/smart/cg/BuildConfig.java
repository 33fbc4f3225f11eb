package info.jalvorix.servigestion.smart.cg;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "info.jalvorix.servigestion.smart.cg";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.60";
    public static final int VERSION_CODE = 160;
}
