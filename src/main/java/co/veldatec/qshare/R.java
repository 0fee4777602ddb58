package co.veldatec.qshare;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int qs_accent = 2131034200;

        public static int qs_bg = 2131034201;

        public static int qs_surface = 2131034202;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_icon_qshare512 = 2131165263;

        public static int assets_icon_qshare512dark = 2131165264;

        public static int ic_launcher_background = 2131165301;

        public static int ic_launcher_foreground = 2131165302;

        public static int ic_launcher_monochrome = 2131165303;

        public static int ic_stat_share = 2131165306;

        public static int rn_edit_text_material = 2131165324;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131296261;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_round = 2131492865;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623965;

        public static int react_native_dev_server_ip = 2131624039;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131820544;
    }
}
