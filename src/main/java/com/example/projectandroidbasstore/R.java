package com.example.projectandroidbasstore;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int b_one_icon_background = 0x7f05001d;

        public static int basmalah_gold = 0x7f050022;

        public static int basmalah_primary = 0x7f050023;

        public static int basmalah_primary_dark = 0x7f050024;

        public static int nav_icon = 0x7f0502f1;

        public static int nav_label = 0x7f0502f2;

        public static int store_accent = 0x7f050303;

        public static int store_on_primary = 0x7f050304;

        public static int store_on_primary_container = 0x7f050305;

        public static int store_on_surface = 0x7f050306;

        public static int store_on_surface_variant = 0x7f050307;

        public static int store_outline = 0x7f050308;

        public static int store_primary = 0x7f050309;

        public static int store_primary_container = 0x7f05030a;

        public static int store_skeleton = 0x7f05030b;

        public static int store_surface = 0x7f05030c;

        public static int store_surface_container = 0x7f05030d;
    }

    public static final class drawable {
        private drawable() {}

        public static int b_one_logo = 0x7f07007a;

        public static int ic_b_one_foreground = 0x7f07008b;

        public static int ic_back = 0x7f07008c;

        public static int ic_cat_finance = 0x7f070093;

        public static int ic_cat_inventory = 0x7f070094;

        public static int ic_cat_logistics = 0x7f070095;

        public static int ic_cat_operational = 0x7f070096;

        public static int ic_cat_productivity = 0x7f070097;

        public static int ic_cat_system = 0x7f070098;

        public static int ic_check = 0x7f070099;

        public static int ic_chevron_right = 0x7f07009a;

        public static int ic_close = 0x7f07009d;

        public static int ic_grid = 0x7f07009e;

        public static int ic_home = 0x7f07009f;

        public static int ic_launcher_background = 0x7f0700a1;

        public static int ic_launcher_foreground = 0x7f0700a2;

        public static int ic_open = 0x7f0700aa;

        public static int ic_person = 0x7f0700ab;

        public static int ic_refresh = 0x7f0700ac;

        public static int ic_search = 0x7f0700ad;

        public static int ic_security = 0x7f0700af;

        public static int ic_update = 0x7f0700b0;

        public static int ic_verified = 0x7f0700b1;

        public static int splash_blank = 0x7f0700fc;
    }

    public static final class id {
        private id() {}

        public static int header = 0x7f0800d3;

        public static int main = 0x7f0800f7;

        public static int nav = 0x7f080133;

        public static int nav_apps = 0x7f080134;

        public static int nav_home = 0x7f080135;

        public static int nav_profile = 0x7f080136;

        public static int nav_updates = 0x7f080137;

        public static int page = 0x7f08015f;

        public static int refresh = 0x7f080173;

        public static int scroll = 0x7f080181;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;

        public static int view_home_tabs = 0x7f0b006d;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_b_one = 0x7f0e0000;

        public static int ic_launcher = 0x7f0e0001;

        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;

        public static int intro_tagline = 0x7f100036;

        public static int nav_apps = 0x7f10009c;

        public static int nav_home = 0x7f10009d;

        public static int nav_profile = 0x7f10009e;

        public static int nav_updates = 0x7f10009f;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_ProjectAndroidBASStore = 0x7f110078;

        public static int StoreNavIndicator = 0x7f11019b;

        public static int StoreTabText = 0x7f11019c;

        public static int Theme_ProjectAndroidBASStore = 0x7f11027e;

        public static int Theme_ProjectAndroidBASStore_Starting = 0x7f11027f;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;

        public static int data_extraction_rules = 0x7f130001;

        public static int file_paths = 0x7f130002;
    }
}
