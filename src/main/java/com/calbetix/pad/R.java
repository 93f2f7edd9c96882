package com.calbetix.pad;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f020000;
        public static int bg = 0x7f020003;
        public static int ic_launcher_background = 0x7f020006;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f040006;
        public static int ic_launcher_monochrome = 0x7f040007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_RemoteControl = 0x7f0a0009;
        private style() {}
    }
}
