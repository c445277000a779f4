package al.migjeni.zesheshit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "al.migjeni.zesheshit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "apk";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.0-apk";
  public static final String MIGJENI_SERVER_BASE_URL = "https://api.voting-server.example";
  public static final String MIGJENI_ANDROID_DISTRIBUTION_MODE = "apk";
  public static final boolean MIGJENI_ANDROID_PROOF_V2_REGISTRATION_ENABLED = true;
  public static final long MIGJENI_PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER = 0L;
  public static final String MIGJENI_CONFIG_SIGNING_KEY_ID = "config-key-2026-06-20";
  public static final String MIGJENI_CONFIG_SIGNING_PUBLIC_KEY_BASE64URL = "7Xt9sxARi-XK-pmBiiFxujOpBML-P5L_kGRhuh1SIhk";
}
