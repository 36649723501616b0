package com.alrilia.simon;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int pop_icon_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}
        public static int cromivio_icon = 0x7f020000;
        public static int icon = 0x7f020001;
        public static int pop_social_logo = 0x7f020002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int pop_launcher = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int WearTheme = 0x7f040000;
    }
}
