package com.rennozo.android.tracker;

public final class R {
    public static final class attr {
        public static final int adSize=0x7f010004;
        public static final int adSizes=0x7f010005;
        public static final int adUnitId=0x7f010006;
        public static final int cameraBearing=0x7f010014;
        public static final int cameraTargetLat=0x7f010015;
        public static final int cameraTargetLng=0x7f010016;
        public static final int cameraTilt=0x7f010017;
        public static final int cameraZoom=0x7f010018;
        public static final int mapType=0x7f010013;
        public static final int uiCompass=0x7f010019;
        public static final int uiRotateGestures=0x7f01001a;
        public static final int uiScrollGestures=0x7f01001b;
        public static final int uiTiltGestures=0x7f01001c;
        public static final int uiZoomControls=0x7f01001d;
        public static final int uiZoomGestures=0x7f01001e;
        public static final int useViewLifecycle=0x7f01001f;
        public static final int zOrderOnTop=0x7f010020;
        public static final int environment=0x7f010036;
        public static final int fragmentStyle=0x7f010037;
        public static final int fragmentMode=0x7f010038;
        public static final int buyButtonHeight=0x7f010039;
        public static final int buyButtonWidth=0x7f01003a;
        public static final int buyButtonAppearance=0x7f01003c;
        public static final int buyButtonText=0x7f01003b;
        public static final int maskedWalletDetailsBackground=0x7f01003f;
        public static final int maskedWalletDetailsButtonBackground=0x7f010041;
        public static final int maskedWalletDetailsButtonTextAppearance=0x7f010040;
        public static final int maskedWalletDetailsHeaderTextAppearance=0x7f01003e;
        public static final int maskedWalletDetailsLogoImageType=0x7f010043;
        public static final int maskedWalletDetailsLogoTextColor=0x7f010042;
        public static final int maskedWalletDetailsTextAppearance=0x7f01003d;
    }

    public static final class bool {
    }

    public static final class style {
        public static final int Theme_IAPTheme=0x7f0d0006;
        public static final int WalletFragmentDefaultButtonTextAppearance=0x7f0d0007;
        public static final int WalletFragmentDefaultStyle=0x7f0d000a;
        public static final int WalletFragmentDefaultDetailsHeaderTextAppearance=0x7f0d0008;
        public static final int WalletFragmentDefaultDetailsTextAppearance=0x7f0d0009;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button=0x7f070035;
        public static final int common_google_play_services_enable_text=0x7f070036;
        public static final int common_google_play_services_enable_title=0x7f070037;
        public static final int common_google_play_services_error_notification_requested_by_msg=0x7f070038;
        public static final int common_google_play_services_install_button=0x7f070039;
        public static final int common_google_play_services_install_text_phone=0x7f07003a;
        public static final int common_google_play_services_install_text_tablet=0x7f07003b;
        public static final int common_google_play_services_install_title=0x7f07003c;
        public static final int common_google_play_services_invalid_account_text=0x7f07003d;
        public static final int common_google_play_services_invalid_account_title=0x7f07003e;
        public static final int common_google_play_services_needs_enabling_title=0x7f07003f;
        public static final int common_google_play_services_network_error_text=0x7f070040;
        public static final int common_google_play_services_network_error_title=0x7f070041;
        public static final int common_google_play_services_notification_needs_installation_title=0x7f070042;
        public static final int common_google_play_services_notification_needs_update_title=0x7f070043;
        public static final int common_google_play_services_notification_ticker=0x7f070044;
        public static final int common_google_play_services_unknown_issue=0x7f070045;
        public static final int common_google_play_services_unsupported_text=0x7f070047;
        public static final int common_google_play_services_unsupported_title=0x7f070048;
        public static final int common_google_play_services_update_button=0x7f070049;
        public static final int common_google_play_services_update_text=0x7f07004a;
        public static final int common_google_play_services_update_title=0x7f07004b;
        public static final int common_signin_button_text=0x7f07004c;
        public static final int common_signin_button_text_long=0x7f07004d;
        public static final int wallet_buy_button_place_holder=0x7f070124;
    }

    public static final class drawable {
        public static final int common_signin_btn_icon_dark=0x7f02004b;
        public static final int common_signin_btn_icon_disabled_dark=0x7f02004c;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f02004d;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f02004e;
        public static final int common_signin_btn_icon_disabled_light=0x7f02004f;
        public static final int common_signin_btn_icon_focus_dark=0x7f020050;
        public static final int common_signin_btn_icon_focus_light=0x7f020051;
        public static final int common_signin_btn_icon_light=0x7f020052;
        public static final int common_signin_btn_icon_normal_dark=0x7f020053;
        public static final int common_signin_btn_icon_normal_light=0x7f020054;
        public static final int common_signin_btn_icon_pressed_dark=0x7f020055;
        public static final int common_signin_btn_icon_pressed_light=0x7f020056;
        public static final int common_signin_btn_text_dark=0x7f020057;
        public static final int common_signin_btn_text_disabled_dark=0x7f020058;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020059;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f02005a;
        public static final int common_signin_btn_text_disabled_light=0x7f02005b;
        public static final int common_signin_btn_text_focus_dark=0x7f02005c;
        public static final int common_signin_btn_text_focus_light=0x7f02005d;
        public static final int common_signin_btn_text_light=0x7f02005e;
        public static final int common_signin_btn_text_normal_dark=0x7f02005f;
        public static final int common_signin_btn_text_normal_light=0x7f020060;
        public static final int common_signin_btn_text_pressed_dark=0x7f020061;
        public static final int common_signin_btn_text_pressed_light=0x7f020062;
        public static final int ic_plusone_medium_off_client=0x7f0200b9;
        public static final int ic_plusone_small_off_client=0x7f0200ba;
        public static final int ic_plusone_standard_off_client=0x7f0200bb;
        public static final int ic_plusone_tall_off_client=0x7f0200bc;
        public static final int powered_by_google_dark=0x7f0200f8;
        public static final int powered_by_google_light=0x7f0200f9;
    }

    public static final class color {
        public static final int common_action_bar_splitter=0x7f090009;
        public static final int common_signin_btn_dark_text_default=0x7f09000a;
        public static final int common_signin_btn_dark_text_disabled=0x7f09000b;
        public static final int common_signin_btn_dark_text_focused=0x7f09000c;
        public static final int common_signin_btn_dark_text_pressed=0x7f09000d;
        public static final int common_signin_btn_default_background=0x7f09000e;
        public static final int common_signin_btn_light_text_default=0x7f09000f;
        public static final int common_signin_btn_light_text_disabled=0x7f090010;
        public static final int common_signin_btn_light_text_focused=0x7f090011;
        public static final int common_signin_btn_light_text_pressed=0x7f090012;
        public static final int common_signin_btn_text_dark=0x7f09003e;
        public static final int common_signin_btn_text_light=0x7f09003f;
        public static final int wallet_bright_foreground_disabled_holo_light=0x7f090030;
        public static final int wallet_bright_foreground_holo_dark=0x7f090031;
        public static final int wallet_bright_foreground_holo_light=0x7f090032;
        public static final int wallet_dim_foreground_disabled_holo_dark=0x7f090033;
        public static final int wallet_dim_foreground_holo_dark=0x7f090034;
        public static final int wallet_dim_foreground_inverse_disabled_holo_dark=0x7f090035;
        public static final int wallet_dim_foreground_inverse_holo_dark=0x7f090036;
        public static final int wallet_highlighted_text_holo_dark=0x7f090037;
        public static final int wallet_highlighted_text_holo_light=0x7f090038;
        public static final int wallet_hint_foreground_holo_dark=0x7f090039;
        public static final int wallet_hint_foreground_holo_light=0x7f09003a;
        public static final int wallet_holo_blue_light=0x7f09003b;
        public static final int wallet_link_text_light=0x7f09003c;
        public static final int wallet_primary_text_holo_light=0x7f090043;
        public static final int wallet_secondary_text_holo_dark=0x7f090044;
    }

    public static final class dimen {
    }

    public static final class layout {
    }

    public static final class raw {
    }

    public static final class id {
        public static final int book_now=0x7f0a0014;
        public static final int buyButton=0x7f0a000e;
        public static final int buy_now=0x7f0a0013;
        public static final int buy_with_google=0x7f0a0012;
        public static final int classic=0x7f0a0015;
        public static final int grayscale=0x7f0a0016;
        public static final int holo_dark=0x7f0a0009;
        public static final int holo_light=0x7f0a000a;
        public static final int hybrid=0x7f0a0004;
        public static final int match_parent=0x7f0a0010;
        public static final int monochrome=0x7f0a0017;
        public static final int none           =0x7f0a0000;
        public static final int normal           =0x7f0a0001;
        public static final int production=0x7f0a000b;
        public static final int sandbox=0x7f0a000c;
        public static final int satellite=0x7f0a0002;
        public static final int search_bar           =0x7f0a0087;
        public static final int selectionDetails=0x7f0a000f;
        public static final int strict_sandbox=0x7f0a000d;
        public static final int terrain=0x7f0a0003;
        public static final int wrap_content           =0x7f0a0011;
    }

    public static final class integer {
        public static final int google_play_services_version=0x7f0c0004;
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
        public static final int WalletFragmentOptions_environment = 1;
        public static final int WalletFragmentOptions_fragmentMode = 3;
        public static final int WalletFragmentOptions_fragmentStyle = 2;
        public static final int WalletFragmentStyle_buyButtonAppearance = 3;
        public static final int WalletFragmentStyle_buyButtonHeight = 0;
        public static final int WalletFragmentStyle_buyButtonText = 2;
        public static final int WalletFragmentStyle_buyButtonWidth = 1;
        public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
        public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
        public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
        public static final int[] AdsAttrs = {0x7f010004, 0x7f010005, 0x7f010006};
        public static final int[] MapAttrs = {0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018,
                0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020};
        public static final int[] WalletFragmentOptions = {0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038};
        public static final int[] WalletFragmentStyle = {0x7f010039, 0x7f01003a, 0x7f01003b, 0x7f01003c, 0x7f01003d,
                0x7f01003e, 0x7f01003f, 0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043};
    }

    public static final class anim {
    }
          
}
