package com.gt.popumusic;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int sharp_popupwindow = 2131165371;

        private drawable() {
        }
    }

    public static final class id {
        public static int tips = 2131230963;

        private id() {
        }
    }

    public static final class layout {
        public static int popupwindows = 2131427394;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131623985;
        public static int com_facebook_image_download_unknown_error = 2131623987;
        public static int com_facebook_internet_permission_error_message = 2131623988;
        public static int com_facebook_internet_permission_error_title = 2131623989;
        public static int com_facebook_like_button_liked = 2131623990;
        public static int com_facebook_like_button_not_liked = 2131623991;
        public static int com_facebook_loading = 2131623992;
        public static int com_facebook_loginview_cancel_action = 2131623993;
        public static int com_facebook_loginview_log_in_button = 2131623994;
        public static int com_facebook_loginview_log_in_button_long = 2131623996;
        public static int com_facebook_loginview_log_out_action = 2131623997;
        public static int com_facebook_loginview_log_out_button = 2131623998;
        public static int com_facebook_loginview_logged_in_as = 2131623999;
        public static int com_facebook_loginview_logged_in_using_facebook = 2131624000;
        public static int com_facebook_send_button_text = 2131624001;
        public static int com_facebook_share_button_text = 2131624002;
        public static int com_facebook_tooltip_default = 2131624008;
        public static int messenger_send_button_text = 2131624067;
        public static int permission_audio = 2131624068;
        public static int permission_ble = 2131624069;
        public static int permission_camera = 2131624070;
        public static int permission_camera_file = 2131624071;
        public static int permission_file = 2131624072;
        public static int permission_location = 2131624073;
        public static int permission_wifi_location = 2131624074;

        private string() {
        }
    }

    public static final class xml {
        /**
         * file path
         */
        public static int file_paths = 2131820546;

        private xml() {
        }
    }
}
