package com.peldatro.timer;

/** Resource IDs used by the app. */
public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 0x7f05_0001;
        public static int api_base_url = 0x7f05_0000;
        private string() {}
    }
    public static final class color {
        public static int qisu_carbon = 0x7f01_0001;
        public static int qisu_bone = 0x7f01_0000;
        public static int qisu_machine = 0x7f01_0003;
        public static int qisu_signal = 0x7f01_0004;
        public static int qisu_telemetry = 0x7f01_0005;
        public static int qisu_icon_bg = 0x7f01_0002;
        private color() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f04_0000;
        public static int ic_launcher_round = 0x7f04_0001;
        private mipmap() {}
    }
    public static final class drawable {
        public static int ic_qisu_foreground = 0x7f02_0001;
        public static int qisu_icon_master = 0x7f02_0005;
        public static int donate_wechat = 0x7f02_0000;
        public static int poster_bg_s = 0x7f02_0004;
        public static int poster_bg_b = 0x7f02_0003;
        public static int poster_bg_a = 0x7f02_0002;
        private drawable() {}
    }
    public static final class font {
        public static int barlow_condensed_semibold = 0x7f03_0000;
        public static int noto_sans_sc = 0x7f03_0001;
        private font() {}
    }
}
