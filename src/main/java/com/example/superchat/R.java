package com.example.superchat;

public final class R {
    private R() {}

    public static final class color {
        public static int sc_emerald_400 = 0x7f020006;
        public static int sc_emerald_500 = 0x7f020007;
        public static int sc_emerald_950 = 0x7f020008;
        public static int sc_slate_800 = 0x7f020009;
        public static int sc_slate_900 = 0x7f02000a;
        public static int sc_slate_950 = 0x7f02000b;

        private color() {}
    }

    public static final class drawable {
        public static int logo_superchat = 0x7f040006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_fg = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {}
    }

    public static final class style {
        public static int Theme_SuperChat = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {}
    }
}
