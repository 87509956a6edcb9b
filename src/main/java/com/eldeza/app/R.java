package com.eldeza.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int icon = 2131165342;
        public static int icon2 = 2131165343;
        public static int weixin = 2131165479;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ComposeEmptyActivity = 2131755691;
        public static int Theme_ComposeEmptyActivity_Dark = 2131755692;
        public static int Theme_ComposeEmptyActivity_Light = 2131755693;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886088;

        private xml() {
        }
    }
}
