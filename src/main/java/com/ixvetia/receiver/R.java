package com.ixvetia.receiver;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_connected_keyboard = 0x7f040003;
        public static int ic_connected_gamepad = 0x7f040002;
        public static int ic_connected_mouse = 0x7f040004;
        public static int ic_tvgame = 0x7f040007;
        public static int ic_play_arrow = 0x7f040005;
        public static int ic_chevron_right = 0x7f040001;
        public static int ic_check_circle_outline = 0x7f040000;
        public static int ic_swap_horiz = 0x7f040006;
        public static int tvgame_banner = 0x7f040014;
        public static int xunyou_tv_casting_mark = 0x7f040017;
        public static int xunyou_tv_casting_banner = 0x7f040015;
        public static int xunyou_tv_casting_launcher_foreground = 0x7f040016;
        private drawable() {}
    }

    public static final class color {
        public static int tvgame_launcher_background = 0x7f020004;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }
}
