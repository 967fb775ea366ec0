package site.fendetro;

/**
 * Build-time constants for the Android client.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "site.fendetro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.20";
  public static final int VERSION_CODE = 32;

  /** API base URL (no trailing slash). */
  public static final String API_BASE_URL = "https://dl.tunnelapp.example:8443";

  /** CDN base URL. */
  public static final String CDN_BASE_URL = "https://dl.tunnelapp.example:8443";

  /** Telegram bot URL. */
  public static final String TELEGRAM_BOT_URL = "https://t.me/SampleTunnelBot";

  /** Web account URL. */
  public static final String WEB_ACCOUNT_URL = "https://tunnelapp.example";
}
