package app.config;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bramelor.newlassov2";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prd";
    public static final Boolean APK = Boolean.FALSE;
    public static final int VERSION_CODE = 2021070601;
    public static final String VERSION_NAME = "1.0.20";
    public static final String CLIENT_TOKEN = "CLIENT_TOKEN_PLACEHOLDER";
    public static final String API_URL_TEST = "https://test-api.example/api/";
    public static final String API_URL_PROD = "https://api.example/api/";
    public static final String API_URL_BG = "https://bg-api.example/api/";
    public static final String API_URL_ASSESSMENT = "https://assessment-bg-api.example/api/";
    public static final String API_URL_AZURE = "https://test-web.example/api/";
    public static final String API_URL_TEST_ALT = "https://test-api.example/api/";
    public static final String API_URL_PRE = "https://pre-api.example/api/";
    public static final String EMPTY = "";
    public static final Boolean DEBUG_FILES_FLAG = Boolean.FALSE;
    public static final Boolean DEBUG_FILES = BuildConfig.DEBUG_FILES_FLAG;
    public static final Boolean DEBUG_FILES_ALT = BuildConfig.DEBUG_FILES;
}
