package ru.velsania.forpostplayer;

public final class R {
  public static final class drawable {
    public static final int ic_launcher = 0x7f02007f;
  }

  public static final class string {
    public static final int app_name = 0x7f0c0013;
  }

  public static final class style {
    public static final int AppBaseTheme = 0x7f0d013d;
    public static final int AppTheme = 0x7f0d013e;
  }
}
