package com.calladex;

public final class R {

    public static final class id {

        public static final int btn_clear = 0x7f080002;

        public static final int btn_copy = 0x7f080010;

        public static final int btn_download = 0x7f080011;

        public static final int btn_parse = 0x7f080003;

        public static final int btn_paste = 0x7f080001;

        public static final int btn_preview = 0x7f080012;

        public static final int empty_state = 0x7f080007;

        public static final int input = 0x7f080000;

        public static final int progress_bar = 0x7f080005;

        public static final int result_card = 0x7f080008;

        public static final int result_platform = 0x7f080009;

        public static final int result_url = 0x7f08000f;

        public static final int status = 0x7f080006;

        public static final int status_row = 0x7f080004;

        public static final int video_container = 0x7f08000a;

        public static final int video_error = 0x7f08000e;

        public static final int video_loading = 0x7f08000d;

        public static final int video_placeholder = 0x7f08000c;

        public static final int video_view = 0x7f08000b;
    }

    public static final class drawable {

        public static final int bg_page = 0x7f020004;

        public static final int empty_state = 0x7f020006;

        public static final int bg_card = 0x7f020002;

        public static final int bg_video_frame = 0x7f020005;

        public static final int video_placeholder = 0x7f020009;

        public static final int hero_banner = 0x7f020007;

        public static final int bg_input = 0x7f020003;

        public static final int bg_button_ghost = 0x7f020000;

        public static final int bg_button_primary = 0x7f020001;

        public static final int paper_texture = 0x7f020008;
    }

    public static final class string {

        public static final int hint_input = 0x7f060001;

        public static final int app_name = 0x7f060000;
    }

    public static final class mipmap {

        public static final int ic_launcher = 0x7f030000;
    }

    public static final class layout {

        public static final int activity_main = 0x7f040000;
    }

    public static final class color {

        public static final int hint = 0x7f050003;

        public static final int sub = 0x7f050002;

        public static final int line = 0x7f050004;

        public static final int card = 0x7f050005;

        public static final int white = 0x7f050000;

        public static final int primary_pressed = 0x7f050007;

        public static final int text = 0x7f050001;

        public static final int primary = 0x7f050006;

        public static final int accent = 0x7f050009;

        public static final int ghost_pressed = 0x7f050008;
    }

    public static final class style {

        public static final int AppTheme = 0x7f070000;
    }

    public static final class attr {
    }
}
