package com.jaltetra.app;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_splash_logo = 0x7f04000c;
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int ic_launcher_monochrome = 0x7f04000b;
        public static int ic_launcher = 0x7f040008;

        private drawable() {
        }
    }

    public static final class color {
        public static int jaltetra_ink = 0x7f020004;
        public static int jaltetra_mist = 0x7f020005;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_JalteTra = 0x7f0a0011;
        public static int Theme_JalteTra_Starting = 0x7f0a0012;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;
        public static int usb_device_filter = 0x7f0c0003;
        public static int backup_rules = 0x7f0c0000;

        private xml() {
        }
    }
}
