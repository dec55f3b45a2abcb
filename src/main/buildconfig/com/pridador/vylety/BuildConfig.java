package com.pridador.vylety;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.pridador.vylety";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 5;

  public static final String VERSION_NAME = "1.4";

  public static final String API_BASE_URL = "${api.base.url}";

  public static final String GOOGLE_WEB_CLIENT_ID = "${google.web.client.id}";
}
