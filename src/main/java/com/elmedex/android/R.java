package com.elmedex.android;

public final class R {
  private R() {
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2130771968;
  }

  public static final class string {
    private string() {
    }

    public static int crash_report_endpoint = 2130837504;
  }
}
