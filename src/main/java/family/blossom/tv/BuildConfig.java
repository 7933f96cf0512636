package family.blossom.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "family.blossom.tv";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "1.1.0";

  public static final String CATALOG_URL = "https://tv.vendor.example/videos.json";

  public static final String UPDATE_URL = "https://tv.vendor.example/downloads/update.json";
}
