package app.orbital.messenger;

public final class R {
    public static final class color {
        public static int orbital_bg = 2130837525;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_orbital = 2130968603;
        public static int logo_b = 2130968607;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361795;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Orbital = 2131427334;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131558400;

        private xml() {
        }
    }

    private R() {
    }
}
