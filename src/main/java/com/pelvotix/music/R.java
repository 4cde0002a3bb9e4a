package com.pelvotix.music;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int white = 2131100442;

        private color() {
        }
    }

    public static final class drawable {
        public static int align_logo_background = 2131230840;
        public static int align_music_logo = 2131230841;
        public static int ic_launcher_background = 2131230981;
        public static int ic_launcher_foreground = 2131230982;
        public static int ic_lock = 2131230983;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnRetry = 2131296368;
        public static int lockButton = 2131296547;
        public static int lockOverlay = 2131296548;
        public static int logo = 2131296549;
        public static int main = 2131296551;
        public static int noInternetLayout = 2131296684;
        public static int progressBar = 2131296728;
        public static int unlockButton = 2131296868;
        public static int webView = 2131296883;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_splash = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int align_logo = 2131623936;
        public static int align_logo_foreground = 2131623937;
        public static int align_logo_round = 2131623938;
        public static int align_music = 2131623939;
        public static int align_music_round = 2131623940;
        public static int align_school = 2131623941;
        public static int align_school_round = 2131623942;
        public static int ic_launcher = 2131623943;
        public static int ic_launcher_foreground = 2131623944;
        public static int ic_launcher_round = 2131623945;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_AlignSchool = 2131886155;
        public static int Theme_AlignSchool = 2131886628;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {
        }
    }
}
