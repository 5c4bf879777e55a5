package com.zensanex.dailyprogress;

/** Resource IDs. */
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f080003;
    }
    public static final class style {
        private style() {}
        public static int Theme_DailyProgress = 0x7f090009;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0b0000;
        public static int file_paths = 0x7f0b0001;
    }
}
