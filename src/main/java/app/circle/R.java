package app.circle;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background;
        static {
            ic_launcher_background = 2130837515;
        }
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground;
        public static int ic_launcher_monochrome;
        public static int logo_ring;
        static {
            ic_launcher_foreground = 2130968599;
            ic_launcher_monochrome = 2130968600;
            logo_ring = 2130968601;
        }
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher;
        public static int ic_launcher_round;
        static {
            ic_launcher = 2131230720;
            ic_launcher_round = 2131230721;
        }
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId;
        public static int google_api_key;
        public static int google_app_id;
        public static int google_crash_reporting_api_key;
        public static int google_storage_bucket;
        public static int project_id;
        static {
            gcm_defaultSenderId = 2131361811;
            google_api_key = 2131361812;
            google_app_id = 2131361813;
            google_crash_reporting_api_key = 2131361814;
            google_storage_bucket = 2131361815;
            project_id = 2131361816;
        }
    }

    public static final class style {
        private style() {}
        public static int AppTheme;
        static {
            AppTheme = 2131427328;
        }
    }
}
