package com.garlerio.app;

public final class R {

    private R() {}

    public static final class raw {
        private raw() {}
        public static int notification_bn = 0x7f0e0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int launch_background = 0x7f080077;
        public static int ic_launcher_foreground = 0x7f080076;
        public static int splash = 0x7f080086;
        public static int background = 0x7f08004f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId    = 0x7f0f0045;
        public static int google_api_key         = 0x7f0f0049;
        public static int google_app_id          = 0x7f0f004a;
        public static int google_crash_reporting_api_key = 0x7f0f004b;
        public static int google_storage_bucket  = 0x7f0f004c;
        public static int project_id             = 0x7f0f004f;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f060047;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f1000a3;
        public static int NormalTheme = 0x7f1000a4;
    }
}
