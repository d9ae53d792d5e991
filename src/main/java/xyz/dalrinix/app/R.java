package xyz.dalrinix.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int legit_background = 2130837508;
        public static int legit_purple = 2130837509;
        public static int legit_purple_dark = 2130837510;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968582;
        public static int logo_legit = 2130968583;
        public static int splash_background = 2130968597;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296259;
        public static int notification_channel_downloads = 2131296342;
        public static int notification_channel_session = 2131296343;
        public static int notification_channel_session_description = 2131296344;
        public static int session_notification_text = 2131296348;
        public static int session_notification_title = 2131296349;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Legit = 2131361801;
        public static int Theme_Legit_Splash = 2131361802;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        public static int network_security_config = 2131492865;

        private xml() {
        }
    }
}
