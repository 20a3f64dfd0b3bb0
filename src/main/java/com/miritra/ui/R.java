package com.miritra.ui;

public final class R {
    private R() {}

    public static final class drawable {
        public static int miritra_icon = 2131165306;
        public static int miritra_icon_background = 2131165307;
        public static int miritra_icon_foreground = 2131165308;
        public static int miritra_icon_monochrome = 2131165309;

        private drawable() {}
    }

    public static final class mipmap {
        public static int miritra_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class string {
        public static int play_billing_public_key = 2131623986;

        private string() {}
    }

    public static final class xml {
        public static int miritra_backup_rules = 2131820546;
        public static int miritra_data_extraction_rules = 2131820547;

        private xml() {}
    }
}
