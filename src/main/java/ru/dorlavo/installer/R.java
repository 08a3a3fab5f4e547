package ru.dorlavo.installer;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class id {
        public static int check_tv = 2131230787;
        public static int copy_ip = 2131230794;
        public static int install = 2131230817;
        public static int ip_note = 2131230818;
        public static int ip_value = 2131230819;
        public static int log = 2131230825;
        public static int manual_ip = 2131230826;
        public static int scan = 2131230845;
        public static int scan_status = 2131230846;
        public static int tv_list = 2131230898;
        public static int uninstall_tv = 2131230901;
        public static int use_manual = 2131230904;
        private id() {}
    }

    public static final class drawable {
        public static int card = 2131165271;
        public static int field = 2131165272;
        public static int logo = 2131165279;
        private drawable() {}
    }

    public static final class color {
        public static int bg = 2131034145;
        public static int card = 2131034156;
        public static int danger = 2131034157;
        public static int gold = 2131034166;
        public static int ink = 2131034169;
        public static int line = 2131034170;
        public static int muted = 2131034183;
        public static int text = 2131034206;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131492892;
        private string() {}
    }

    public static final class style {
        public static int GhostButton = 2131558561;
        public static int GoldButton = 2131558562;
        public static int Theme_DorlaVo = 2131558668;
        private style() {}
    }
}
