package to.zalretra.launcher;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "to.zalretra.launcher";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "universal";
    public static final int VERSION_CODE = 100200299;

    public static final String VERSION_NAME = "1.2.2";
}
