package app.ralrevel.preview;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.ralrevel.assistant";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.2.30";
  public static final String API_BASE = "https://api.journal-app.example/";
  public static final int VERSION_CODE = 131;
}
