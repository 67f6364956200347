package com.zalvodor.launcher;

/**
 * Build-time resource ID table.
 *
 * Holds five families of IDs:
 *
 *  - strings (app_name, service description, service name)
 *  - xml (the accessibility service config)
 *  - mipmap (the launcher icon)
 *  - color (the launcher icon background)
 *  - drawable (the launcher icon foreground)
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001d;
        public static int accessibility_description = 0x7f0d001b;
        public static int screen_lock_service_name = 0x7f0d0075;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_config = 0x7f100000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class color {
        private color() {}

        public static int launcher_icon_background = 0x7f050036;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f070066;
        public static int ic_launcher_ml = 0x7f070067;
    }
}
