package com.aldetor.zeliard.port;

public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f010000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f020000;
        public static int picker_first = 0x7f020003;
        public static int picker_folder = 0x7f020004;
        public static int picker_zip = 0x7f020008;
        public static int picker_copying = 0x7f020001;
        public static int picker_invalid = 0x7f020005;
        public static int picker_failed = 0x7f020002;
        public static int picker_repick = 0x7f020007;
        public static int picker_play = 0x7f020006;
        public static int shortcut_pick_short = 0x7f02000a;
        public static int shortcut_pick_long = 0x7f020009;
    }

    public static final class xml {
        private xml() {}

        public static int shortcuts = 0x7f040000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f030000;
    }
}
