package d.v;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorSurface = 2131099693;
        public static int colorText = 2131099694;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230895;
        public static int ic_launcher_foreground = 2131230896;
        public static int rn_edit_text_material = 2131230916;
        public static int tv_banner = 2131230920;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427334;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        public static int tv_banner = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755037;
        public static int react_native_dev_server_ip = 2131755155;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820551;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;

        private xml() {
        }
    }
}
