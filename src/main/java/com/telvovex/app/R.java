package com.telvovex.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class style {
        public static int Theme_TelvoVex = 2131689743;
        private style() {}
    }

    public static final class raw {
        public static int comprehensive_meeting = 2131558400;
        public static int discussion = 2131558401;
        public static int interview = 2131558402;
        public static int meeting = 2131558403;
        private raw() {}
    }

    public static final class drawable {
        public static int acr1 = 2131165263;
        public static int ic_launcher = 2131165279;
        public static int ic_launcher_foreground = 2131165280;
        public static int ic_launcher_round = 2131165281;
        public static int ic_notification = 2131165282;
        public static int ic_wechat = 2131165283;
        public static int logio = 2131165293;
        public static int logo = 2131165294;
        public static int logoname = 2131165295;
        public static int onboarding_hero = 2131165309;
        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;
        public static int locales_config = 2131820545;
        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034165;
        private color() {}
    }
}
