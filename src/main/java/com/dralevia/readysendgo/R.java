package com.dralevia.readysendgo;

public final class R {
    private R() { }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f0a0001;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_background = 0x7f050007;
        public static int ic_launcher_foreground = 0x7f050008;
        public static int ic_launcher_monochrome = 0x7f050009;
        public static int ic_stat_send = 0x7f05000a;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class color {
        private color() { }
        public static int teal = 0x7f030008;
        public static int teal_dark = 0x7f030009;
        public static int orange = 0x7f030006;
        public static int raspberry = 0x7f030007;
        public static int window_bg = 0x7f03000c;
    }

    public static final class style {
        private style() { }
        public static int Theme_ReadySendGo = 0x7f0b000a;
    }
}
