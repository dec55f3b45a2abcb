package com.pridador.vylety;

/**
 * Wrapper for all of the generated resource IDs in this project
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050002;

    public static int purple_200 = 0x7f05003a;

    public static int purple_500 = 0x7f05003b;

    public static int purple_700 = 0x7f05003c;

    public static int teal_200 = 0x7f05003d;

    public static int teal_700 = 0x7f05003e;

    public static int white = 0x7f050041;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f07003c;

    public static int ic_launcher_foreground = 0x7f07003d;

    public static int ic_notification = 0x7f07003e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_background = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e0005;

    public static int gcm_defaultSenderId = 0x7f0e0025;

    public static int google_api_key = 0x7f0e0029;

    public static int google_app_id = 0x7f0e002a;

    public static int google_crash_reporting_api_key = 0x7f0e002b;

    public static int google_storage_bucket = 0x7f0e002c;

    public static int project_id = 0x7f0e0073;
  }

  public static final class style {
    private style() {}

    public static int Theme_Vylety = 0x7f0f002a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;

    public static int data_extraction_rules = 0x7f110001;

    public static int file_paths = 0x7f110002;

    public static int widget_billing_info = 0x7f110003;

    public static int widget_itinerary_info = 0x7f110004;
  }
}
