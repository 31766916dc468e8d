package app.bratavik.pos;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int assets_banks_aib=0x7f080077;
    public static int assets_banks_amex=0x7f080078;
    public static int assets_banks_bankofireland=0x7f080079;
    public static int assets_banks_bankofscotland=0x7f08007a;
    public static int assets_banks_barclays=0x7f08007b;
    public static int assets_banks_chase=0x7f08007c;
    public static int assets_banks_clydesdale=0x7f08007d;
    public static int assets_banks_cooperative=0x7f08007e;
    public static int assets_banks_danske=0x7f08007f;
    public static int assets_banks_firstdirect=0x7f080080;
    public static int assets_banks_halifax=0x7f080081;
    public static int assets_banks_hsbc=0x7f080082;
    public static int assets_banks_jpmorgan=0x7f080083;
    public static int assets_banks_lloyds=0x7f080084;
    public static int assets_banks_mbna=0x7f080085;
    public static int assets_banks_metro=0x7f080086;
    public static int assets_banks_monzo=0x7f080087;
    public static int assets_banks_nationwide=0x7f080088;
    public static int assets_banks_natwest=0x7f080089;
    public static int assets_banks_paypal=0x7f08008a;
    public static int assets_banks_revolut=0x7f08008b;
    public static int assets_banks_santander=0x7f08008c;
    public static int assets_banks_starling=0x7f08008d;
    public static int assets_banks_tide=0x7f08008e;
    public static int assets_banks_tsb=0x7f08008f;
    public static int assets_banks_ulster=0x7f080090;
    public static int assets_banks_vanquis=0x7f080091;
    public static int assets_banks_virginmoney=0x7f080092;
    public static int assets_banks_viva=0x7f080093;
    public static int assets_banks_wise=0x7f080094;
    public static int assets_marks_amex=0x7f080095;
    public static int assets_marks_applepay=0x7f080096;
    public static int assets_marks_googlepay=0x7f080097;
    public static int assets_marks_maestro=0x7f080098;
    public static int assets_marks_mastercard=0x7f080099;
    public static int assets_marks_visa=0x7f08009a;
    public static int ic_launcher_background=0x7f080121;
    public static int rn_edit_text_material=0x7f0801c7;
    public static int splashscreen_logo=0x7f0801ce;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_atkinsonhyperlegiblenext_400regular=0x7f110000;
    public static int assets_fonts_atkinsonhyperlegiblenext_700bold=0x7f110001;
    public static int assets_fonts_bricolagegrotesque_600semibold=0x7f110002;
    public static int assets_fonts_bricolagegrotesque_700bold=0x7f110003;
    public static int assets_fonts_bricolagegrotesque_800extrabold=0x7f110004;
    public static int keep=0x7f110005;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f12001d;
    public static int expo_runtime_version=0x7f1200b1;
    public static int expo_splash_screen_resize_mode=0x7f1200b2;
    public static int react_native_dev_server_ip=0x7f120142;
  }

  public static final class color {
    private color() {}

    public static int activityBackground=0x7f06001b;
    public static int colorPrimary=0x7f060033;
    public static int iconBackground=0x7f060076;
    public static int splashscreen_background=0x7f0603c1;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f13000d;
    public static int Theme_App_SplashScreen=0x7f130287;
    public static int YeyaNoActivityAnimation=0x7f130519;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0f0000;
    public static int ic_launcher_foreground=0x7f0f0001;
    public static int ic_launcher_round=0x7f0f0002;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0b0049;
  }
}
