package app.garlara;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int ic_bg = 0x7f010000, ic_fg = 0x7f010001; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f020000; }
    public static final class xml { private xml() {} public static int network_security = 0x7f030000; }
}
