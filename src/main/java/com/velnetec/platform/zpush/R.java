package com.velnetec.platform.zpush;

public final class R {
    public static final class string {
        public static final int app_name = 2131492907;

        // 华为
        public static final int hms_abort = 2131492952;
        public static final int hms_abort_message = 2131492953;
        public static final int hms_bindfaildlg_message = 2131492954;
        public static final int hms_bindfaildlg_title = 2131492955;
        public static final int hms_cancel = 2131492956;
        public static final int hms_check_failure = 2131492957;
        public static final int hms_check_no_update = 2131492958;
        public static final int hms_checking = 2131492959;
        public static final int hms_confirm = 2131492960;
        public static final int hms_download_failure = 2131492961;
        public static final int hms_download_no_space = 2131492962;
        public static final int hms_download_retry = 2131492963;
        public static final int hms_downloading = 2131492964;
        public static final int hms_downloading_loading = 2131492965;
        public static final int hms_downloading_new = 2131492966;
        public static final int hms_gamebox_name = 2131492967;
        public static final int hms_install = 2131492968;
        public static final int hms_install_message = 2131492969;
        public static final int hms_push_channel = 2131492970;
        public static final int hms_retry = 2131492971;
        public static final int hms_update = 2131492972;
        public static final int hms_update_message = 2131492973;
        public static final int hms_update_message_new = 2131492974;
        public static final int hms_update_title = 2131492975;

        public static final int upsdk_app_dl_installing = 2131493044;
        public static final int upsdk_app_download_info_new = 2131493045;
        public static final int upsdk_app_size = 2131493046;
        public static final int upsdk_app_version = 2131493047;
        public static final int upsdk_cancel = 2131493048;
        public static final int upsdk_checking_update_prompt = 2131493049;
        public static final int upsdk_choice_update = 2131493050;
        public static final int upsdk_connect_server_fail_prompt_toast = 2131493051;
        public static final int upsdk_detail = 2131493052;
        public static final int upsdk_getting_message_fail_prompt_toast = 2131493053;
        public static final int upsdk_install = 2131493054;
        public static final int upsdk_no_available_network_prompt_toast = 2131493055;
        public static final int upsdk_ota_app_name = 2131493056;
        public static final int upsdk_ota_cancel = 2131493057;
        public static final int upsdk_ota_force_cancel_new = 2131493058;
        public static final int upsdk_ota_notify_updatebtn = 2131493059;
        public static final int upsdk_ota_title = 2131493060;
        public static final int upsdk_storage_utils = 2131493061;
        public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 2131493062;


        public static final int upsdk_third_app_dl_install_failed = 2131493063;
        public static final int upsdk_third_app_dl_sure_cancel_download = 2131493064;
        public static final int upsdk_update_check_no_new_version = 2131493065;
        public static final int upsdk_updating = 2131493066;

        private string() {
        }
    }

    public static final class layout {
        public static final int hms_download_progress = 2131361862;
        public static final int hwpush_buttons_layout = 2131361863;
        public static final int hwpush_icons_layout = 2131361864;
        public static final int hwpush_layout2 = 2131361865;
        public static final int hwpush_layout4 = 2131361866;
        public static final int hwpush_layout7 = 2131361867;
        public static final int hwpush_layout8 = 2131361868;
        public static final int upsdk_app_dl_progress_dialog = 2131361901;
        public static final int upsdk_ota_update_view = 2131361902;

        private layout() {
        }
    }

    public static final class color {
        public static final int emui_color_gray_1 = 2131034184;
        public static final int emui_color_gray_10 = 2131034185;
        public static final int emui_color_gray_7 = 2131034186;

        public static final int upsdk_blue_text_007dff = 2131034237;
        public static final int upsdk_category_button_select_pressed = 2131034238;
        public static final int upsdk_white = 2131034239;

        private color() {
        }
    }

    public static final class dimen {
        public static final int emui_master_body_2 = 2131099773;
        public static final int emui_master_subtitle = 2131099774;

        public static final int margin_l = 2131099818;
        public static final int margin_m = 2131099819;
        public static final int margin_xs = 2131099820;

        private dimen() {
        }
    }

    public static final class drawable {

        public static final int upsdk_btn_emphasis_normal_layer = 2131165312;
        public static final int upsdk_cancel_bg = 2131165313;
        public static final int upsdk_cancel_normal = 2131165314;
        public static final int upsdk_cancel_pressed_bg = 2131165315;
        public static final int upsdk_third_download_bg = 2131165316;
        public static final int upsdk_update_all_button = 2131165317;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action = 2131230727;
        public static final int allsize_textview = 2131230752;
        public static final int appsize_textview = 2131230760;
        public static final int big_pic = 2131230766;
        public static final int cancel_bg = 2131230778;
        public static final int cancel_imageview = 2131230779;
        public static final int content_layout = 2131230795;
        public static final int content_textview = 2131230796;
        public static final int divider = 2131230819;
        public static final int download_info_progress = 2131230821;

        public static final int hms_message_text = 2131230853;
        public static final int hms_progress_bar = 2131230854;
        public static final int hms_progress_text = 2131230855;
        public static final int icon = 2131230859;
        public static final int line1 = 2131230870;
        public static final int line3 = 2131230871;
        public static final int linear_buttons = 2131230872;
        public static final int linear_icons = 2131230873;
        public static final int name_layout = 2131230891;
        public static final int name_textview = 2131230892;
        public static final int right_btn = 2131230945;
        public static final int scroll_layout = 2131230959;
        public static final int size_layout = 2131230982;
        public static final int small_btn = 2131230984;
        public static final int smallicon = 2131230985;
        public static final int status_bar_latest_event_content = 2131230998;
        public static final int text = 2131231009;
        public static final int third_app_dl_progress_text = 2131231019;
        public static final int third_app_dl_progressbar = 2131231020;
        public static final int third_app_warn_text = 2131231021;
        public static final int title = 2131231026;
        public static final int version_layout = 2131231060;
        public static final int version_textview = 2131231061;

        private id() {
        }
    }

    public static final class style {
        public static final int upsdkDlDialog = 2131558798;

        private style() {
        }
    }
}
