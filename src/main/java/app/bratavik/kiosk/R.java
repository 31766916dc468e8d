package app.bratavik.kiosk;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int yeya_device_admin=0x7f150008;
  }
}
