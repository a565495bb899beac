package com.teltetor.mobile;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_mark = 0x7f040006;
        public static int ic_vpn_status = 0x7f040007;

        private drawable() {
        }
    }

    public static final class id {
        public static int route_safe = 0x7f050042;
        public static int route_smart = 0x7f050043;

        private id() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int update_paths = 0x7f0b0001;

        private xml() {
        }
    }
}
