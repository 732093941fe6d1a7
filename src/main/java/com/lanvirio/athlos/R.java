package com.lanvirio.athlos;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int athlos_navy = 0x7f020002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
    public static int blob_download_pending = 0x7f090002;
    public static int close_dialog = 0x7f09000a;
    public static int download_failed = 0x7f09000b;
    public static int download_started = 0x7f09000c;
    public static int external_link_blocked = 0x7f09000d;
    public static int offline_details = 0x7f09000e;
    public static int offline_message = 0x7f09000f;
    public static int offline_timeout = 0x7f090010;
    public static int offline_title = 0x7f090011;
    public static int offline_tls_error = 0x7f090012;
    public static int pdf_open = 0x7f090013;
    public static int pdf_open_permission_denied = 0x7f090014;
    public static int pdf_open_unavailable = 0x7f090015;
    public static int pdf_save_failed = 0x7f090016;
    public static int pdf_saved = 0x7f090017;
    public static int pdf_saving = 0x7f090018;
    public static int pdf_share = 0x7f090019;
    public static int retry = 0x7f09001a;
    public static int startup_loading = 0x7f09001b;
    public static int update_failed = 0x7f09001d;
    public static int update_install = 0x7f09001e;
    public static int update_later = 0x7f09001f;
    public static int update_open_settings = 0x7f090020;
    public static int update_permission_message = 0x7f090021;
    public static int update_permission_title = 0x7f090022;
    public static int update_ready_message = 0x7f090023;
    public static int update_ready_title = 0x7f090024;
    public static int upload_choose_file = 0x7f090025;
    public static int upload_choose_gallery = 0x7f090026;
    public static int upload_source_title = 0x7f090027;
    public static int upload_take_photo = 0x7f090028;
    public static int upload_unavailable = 0x7f090029;
  }

  public static final class style {
    private style() {}

    public static int Theme_ATHLOS = 0x7f0a0005;
    public static int Theme_ATHLOS_Launch = 0x7f0a0006;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0c0000;
    public static int file_paths = 0x7f0c0001;
    public static int network_security_config = 0x7f0c0002;
  }

  public static final class drawable {
    private drawable() {}

    public static int athlos_brand_mark = 0x7f040000;
    public static int launch_background = 0x7f040007;
    public static int launcher_foreground = 0x7f040008;
  }
}
