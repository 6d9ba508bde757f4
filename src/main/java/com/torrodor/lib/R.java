package com.torrodor.lib;

public final class R {

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f1002fe;

        private string() {

        }
    }

    public static final class drawable {

        public static final int notification_action_background = 0x7f070789;
        public static final int notification_bg = 0x7f07078a;
        public static final int notification_bg_low = 0x7f07078b;
        public static final int notification_bg_low_normal = 0x7f07078c;
        public static final int notification_bg_low_pressed = 0x7f07078d;
        public static final int notification_bg_normal = 0x7f07078e;
        public static final int notification_bg_normal_pressed = 0x7f07078f;
        public static final int notification_icon_background = 0x7f070790;
        public static final int notification_template_icon_bg = 0x7f070791;
        public static final int notification_template_icon_low_bg = 0x7f070792;
        public static final int notification_tile_bg = 0x7f070793;
        public static final int notify_panel_notification_icon_bg = 0x7f070794;

        private drawable() {

        }
        
    }
}
