package app4259754.xqp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "app4259754.xqp";
  
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "9.8";

  public static final String CONTENT_PROVIDER_AUTHORITY = "app4259754.xqp.stickercontentprovider";
}
