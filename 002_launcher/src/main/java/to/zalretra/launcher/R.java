package to.zalretra.launcher;

public final class R {
    private R() {}

    public static final class color {
        public static int black                = 0x7f050021;
        public static int ic_launcher_background = 0x7f050064;
        public static int purple_500           = 0x7f0503a9;
        public static int purple_700           = 0x7f0503aa;
        public static int purple_200           = 0x7f0503a8;
        public static int system_bars          = 0x7f0503b7;
        public static int teal_200             = 0x7f0503b8;
        public static int teal_700             = 0x7f0503b9;
        public static int white                = 0x7f0503bc;

        private color() {}
    }

    public static final class string {
        public static int app_name           = 0x7f0f001c;
        public static int main_activity_title = 0x7f0f004b;

        private string() {}
    }

    public static final class drawable {
        public static int zalretra_think     = 0x7f070086;
        public static int ic_stat_launcher = 0x7f07009c;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_monochrome = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_launcher      = 0x7f1002b8;
        public static int Theme_launcher_Game = 0x7f1002b9;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f120000;
        public static int file_paths            = 0x7f120001;
        public static int network_security_config = 0x7f120007;

        private xml() {}
    }
}
