package net.tormetia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int tormetia_bg = 0x7f05005a;
        public static int tormetia_icon_bg = 0x7f05005b;

        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_tormetia = 0x7f07005d;
        public static int splash_empty = 0x7f070074;
        public static int tormetia_logo = 0x7f070078;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_Tormetia = 0x7f0e010f;

        private style() {}
    }
}
