package com.calnetra.android;

public final class R {

    private R() {}

    public static final class drawable {

        public static int ic_launcher_background = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005e;

        private drawable() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class style {

        public static int Theme_MsaeLauncher = 0x7f0e0110;
        public static int Theme_MsaeGame = 0x7f0e010f;

        private style() {}
    }

    public static final class string {

        public static int app_name = 0x7f0d001c;

        private string() {}
    }
}
