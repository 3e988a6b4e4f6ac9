package com.norvevex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int white = 2131034882;
        public static int ic_launcher_bg = 2131034206;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_eye_hide = 2131165321;
        public static int ic_eye_show = 2131165322;
        public static int wechat_qr = 2131165407;
        public static int wechat_pay_qr = 2131165406;
    }

    public static final class id {
        private id() {}
        public static int btn_back = 2131230819;
        public static int btn_register = 2131230841;
        public static int et_login_id = 2131230937;
        public static int et_password = 2131230940;
        public static int et_password_confirm = 2131230941;
        public static int et_nickname = 2131230939;
        public static int et_age = 2131230933;
        public static int rg_gender = 2131231137;
        public static int rb_male = 2131231133;
        public static int rb_female = 2131231132;
        public static int tv_register_city = 2131231287;
        public static int cb_agree = 2131230857;
        public static int tv_open_terms = 2131231281;
        public static int tv_open_privacy = 2131231280;
        public static int et_invite_code = 2131230936;
        public static int et_login_pwd = 2131230938;
        public static int btn_login = 2131230836;
        public static int tv_go_login = 2131231266;
        public static int et_content = 2131230935;
        public static int tv_select_city = 2131231288;
        public static int et_time = 2131230943;
        public static int btn_submit_publish = 2131230846;
        public static int tv_biz_status = 2131231257;
        public static int btn_go_publish = 2131230833;
        public static int tv_keep_alive = 2131231277;
        public static int btn_go_join = 2131230831;
        public static int rv_chat = 2131231144;
        public static int tv_choice_timer = 2131231258;
        public static int layout_choice = 2131231002;
        public static int btn_choice_agree = 2131230823;
        public static int btn_choice_reject = 2131230825;
        public static int layout_wait = 2131231005;
        public static int tv_hint = 2131231267;
        public static int btn_choice_fake = 2131230824;
        public static int layout_pay = 2131231003;
        public static int tv_order_no = 2131231282;
        public static int iv_pay_qr = 2131230995;
        public static int tv_countdown = 2131231260;
        public static int btn_copy_order = 2131230828;
        public static int btn_make_order = 2131230838;
        public static int et_chat_input = 2131230934;
        public static int btn_chat_send = 2131230821;
        public static int surface_preview = 2131231208;
        public static int surface_remote = 2131231209;
        public static int tv_video_status = 2131231292;
        public static int tv_video_timer = 2131231293;
        public static int btn_switch_camera = 2131230849;
        public static int btn_start_video = 2131230845;
        public static int btn_reject_video = 2131230842;
        public static int tv_user_info = 2131231291;
        public static int tv_credit = 2131231261;
        public static int tv_deposit = 2131231263;
        public static int tv_video_tips = 2131231294;
        public static int btn_my_aa = 2131230839;
        public static int btn_settings = 2131230844;
        public static int btn_customer_service = 2131230829;
        public static int btn_check_update = 2131230822;
        public static int btn_logout = 2131230837;
        public static int layout_aa_records = 2131231001;
        public static int btn_agree = 2131230818;
        public static int tv_agreement_brief = 2131231256;
        public static int btn_change_pwd = 2131230820;
        public static int btn_delete_account = 2131230830;
        public static int btn_promote = 2131230840;
        public static int tv_promote_income = 2131231285;
        public static int tv_drain_income = 2131231264;
        public static int btn_withdraw = 2131230850;
        public static int tv_credit_tip = 2131231262;
        public static int view_pager = 2131231304;
        public static int layout_support_msgs = 2131231004;
        public static int scroll_support = 2131231154;
        public static int layout_withdraw_list = 2131231006;
        public static int btn_save_qr = 2131230843;
        public static int tv_copy_hint = 2131231259;
        public static int iv_qr = 2131230996;
        public static int btn_support_back = 2131230847;
        public static int tv_support_tip = 2131231290;
        public static int et_support_input = 2131230942;
        public static int btn_support_send = 2131230848;
        public static int btn_withdraw_submit = 2131230851;
        public static int btn_goto_service = 2131230834;
        public static int tv_join_city = 2131231275;
        public static int tv_join_distance = 2131231276;
        public static int tv_empty = 2131231265;
        public static int tv_item_nickname = 2131231273;
        public static int tv_item_content = 2131231271;
        public static int tv_item_info = 2131231272;
        public static int btn_item_join = 2131230835;
        public static int tv_item_city = 2131231270;
        public static int tv_item_time = 2131231274;
        public static int tv_msg_right = 2131231279;
        public static int tv_msg_left = 2131231278;
        public static int tv_slogan = 2131231289;
        public static int btn_go_mine = 2131230832;
        public static int et_withdraw_amount = 2131230945;
        public static int tv_withdraw_available = 2131231295;
        public static int tv_withdraw_support = 2131231296;
        public static int et_withdraw_name = 2131230946;
        public static int et_withdraw_account = 2131230944;
        public static int sp_account_type = 2131231184;
        public static int tv_pay_note = 2131231284;
        public static int btn_copy_code = 2131230826;
        public static int btn_copy_link = 2131230827;
        public static int tv_invited_count = 2131231269;
        public static int tv_invite_code = 2131231268;
        public static int tv_order_status = 2131231283;
        public static int tv_recharge_for = 2131231286;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427361;
        public static int activity_login = 2131427360;
        public static int activity_register = 2131427367;
        public static int activity_publish = 2131427365;
        public static int activity_home = 2131427358;
        public static int activity_chat = 2131427357;
        public static int activity_video = 2131427370;
        public static int item_card = 2131427388;
        public static int item_chat_msg = 2131427389;
        public static int activity_mine = 2131427362;
        public static int activity_settings = 2131427368;
        public static int activity_my_aa = 2131427363;
        public static int activity_recharge = 2131427366;
        public static int activity_join = 2131427359;
        public static int activity_promote = 2131427364;
        public static int activity_withdraw = 2131427371;
        public static int activity_support = 2131427369;
        public static int activity_agreement = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_fg = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}
        public static int Theme_NorveVex = 2131755554;
        public static int Base_Theme_NorveVex = 2131755097;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
