package com.symevia;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034221;

        private color() {
        }
    }

    public static final class drawable {
        public static int images_pos = 2131165366;
        public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_arrowdown = 2131165427;
        public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_arrowup = 2131165428;
        public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_close = 2131165429;
        public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_tick = 2131165430;
        public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_arrowdown = 2131165431;
        public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_arrowup = 2131165432;
        public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_close = 2131165433;
        public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_tick = 2131165434;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165435;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165436;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165437;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165438;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165439;
        public static int rn_edit_text_material = 2131165457;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296326;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131689474;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755037;
        public static int react_native_dev_server_ip = 2131755253;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820557;

        private style() {
        }
    }
}
