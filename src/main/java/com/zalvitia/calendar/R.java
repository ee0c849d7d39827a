package com.zalvitia.calendar;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_fg = 0x7f0a0001;
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class color {
        private color() {}
        public static int bar_dark = 0x7f040002;
        public static int bar_light = 0x7f040003;
        public static int launcher_bg = 0x7f04000f;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0c0000;
    }
}
