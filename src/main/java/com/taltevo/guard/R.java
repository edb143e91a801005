package com.taltevo.guard;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05005f;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070092;
        public static int ic_launcher_foreground = 0x7f070093;
        public static int taltevo_logo = 0x7f0700e6;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001e;
        private string() {}
    }

    public static final class style {
        public static int Theme_Taltevo = 0x7f1002bc;
        public static int Theme_TaltevoGuard = 0x7f1002bd;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        private xml() {}
    }
}
