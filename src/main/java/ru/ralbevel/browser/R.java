package ru.ralbevel.browser;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080003;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_background = 0x7f080001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Vector = 0x7f0a0009;

        private style() {}
    }

    public static final class color {
        public static int bg = 0x7f020002;

        private color() {}
    }
}
