package com.quavetia.yolo_mnn;

@SuppressWarnings({"unused", "UnnecessaryInterfaceModifier"})
public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;
    public static int ic_launcher_background = 2131034166;
    public static int purple_200 = 2131034189;
    public static int purple_500 = 2131034190;
    public static int purple_700 = 2131034191;
    public static int teal_200 = 2131034204;
    public static int teal_700 = 2131034205;
    public static int white = 2131034210;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165278;
    public static int ic_launcher_foreground = 2131165279;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558428;
    private string() {}
  }

  public static final class style {
    public static int Theme_Yolomnn = 2131624206;
    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131755008;
    public static int data_extraction_rules = 2131755009;
    public static int file_paths = 2131755010;
    public static int network_security_config = 2131755011;
    private xml() {}
  }
}
