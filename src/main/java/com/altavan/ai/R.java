package com.altavan.ai;

public final class R {
  private R() {}
  public static final class color { public static int ic_launcher_background = 0x7f04000f; private color() {} }
  public static final class drawable { public static int ic_launcher_foreground = 0x7f06001b; private drawable() {} }
  public static final class mipmap { public static int ic_launcher = 0x7f0a0000; private mipmap() {} }
  public static final class string { public static int app_name = 0x7f0b0001; private string() {} }
  public static final class style { public static int Theme_AltavanAI = 0x7f0c0005; public static int Theme_AltavanAI_Base = 0x7f0c0006; private style() {} }
  public static final class xml { public static int capture_file_paths = 0x7f0e0000; public static int data_extraction_rules = 0x7f0e0001; public static int native_update_file_paths = 0x7f0e0002; public static int network_security_config = 0x7f0e0003; private xml() {} }
}
