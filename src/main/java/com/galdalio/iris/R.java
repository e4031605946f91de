package com.galdalio.iris;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int colorEmpty = 0x7f010000;
        public static final int colorFull = 0x7f010001;
        public static final int cornerRadius = 0x7f010002;
        public static final int cropToParent = 0x7f010003;
        public static final int denominator = 0x7f010004;
        public static final int horizontal = 0x7f010005;
        public static final int maxValue = 0x7f010006;
        public static final int minValue = 0x7f010007;
        public static final int numerator = 0x7f010008;
        public static final int shading = 0x7f010009;
        public static final int shadowColor = 0x7f01000a;
        public static final int shadowRadius = 0x7f01000b;
        public static final int textColor = 0x7f01000c;
        public static final int textSize = 0x7f01000d;
        public static final int value = 0x7f01000e;

        private attr() {
        }
    }

    public static final class bool {
        public static final int centerControls = 0x7f020000;
        public static final int leftAlignControls = 0x7f020001;

        private bool() {
        }
    }

    public static final class color {
        public static final int chat_text = 0x7f030000;
        public static final int chat_time = 0x7f030001;
        public static final int icon_blue = 0x7f030002;
        public static final int icon_gray = 0x7f030003;
        public static final int icon_red = 0x7f030004;
        public static final int icon_white = 0x7f030005;
        public static final int iris_accent = 0x7f030006;
        public static final int iris_highlight = 0x7f030007;
        public static final int iris_primary = 0x7f030008;
        public static final int live_red = 0x7f030009;
        public static final int mode_selector_bg = 0x7f03000a;
        public static final int overlay_bg = 0x7f03000b;
        public static final int overlay_text = 0x7f03000c;
        public static final int rotation_overlay_bg = 0x7f03000d;
        public static final int stream_health = 0x7f03000e;
        public static final int theme_dark_bg = 0x7f03000f;

        private color() {
        }
    }

    public static final class dimen {
        public static final int broadcastButtonMargin = 0x7f040000;
        public static final int broadcastButtonSize = 0x7f040001;
        public static final int controlRowButtonSize = 0x7f040002;
        public static final int controlsRowSpacing = 0x7f040003;
        public static final int modeSelectorButtonSize = 0x7f040004;
        public static final int outerMargin = 0x7f040005;
        public static final int secondaryButtonSize = 0x7f040006;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int galdalio_large_logo = 0x7f050000;
        public static final int galdalio_large_logo_landscape = 0x7f050001;
        public static final int galdalio_large_logo_portrait = 0x7f050002;
        public static final int bg_badge_shape = 0x7f050003;
        public static final int bg_shape_login = 0x7f050004;
        public static final int bg_shape_overlay = 0x7f050005;
        public static final int bg_shape_red = 0x7f050006;
        public static final int bg_shape_thumbnail = 0x7f050007;
        public static final int btn_ic_camera_switch = 0x7f050008;
        public static final int btn_ic_chat_blue = 0x7f050009;
        public static final int btn_ic_chat_off = 0x7f05000a;
        public static final int btn_ic_chat_off_translucent = 0x7f05000b;
        public static final int btn_ic_chat_on = 0x7f05000c;
        public static final int btn_ic_chat_on_translucent = 0x7f05000d;
        public static final int btn_ic_chat_white = 0x7f05000e;
        public static final int btn_ic_choose_file = 0x7f05000f;
        public static final int btn_ic_edit_title = 0x7f050010;
        public static final int btn_ic_end_call = 0x7f050011;
        public static final int btn_ic_live = 0x7f050012;
        public static final int btn_ic_photo = 0x7f050013;
        public static final int btn_ic_record = 0x7f050014;
        public static final int btn_ic_setting = 0x7f050015;
        public static final int btn_ic_setting_normal = 0x7f050016;
        public static final int btn_ic_setting_translucent = 0x7f050017;
        public static final int btn_ic_shutter = 0x7f050018;
        public static final int btn_ic_torch_toggle = 0x7f050019;
        public static final int btn_ic_upload = 0x7f05001a;
        public static final int btn_shape_rounded_rectangle = 0x7f05001b;
        public static final int circle_blue = 0x7f05001c;
        public static final int circle_gray = 0x7f05001d;
        public static final int circle_red = 0x7f05001e;
        public static final int circle_white = 0x7f05001f;
        public static final int device_rotation = 0x7f050020;
        public static final int device_rotation_line = 0x7f050021;
        public static final int ic_cloud_upload_white_24dp = 0x7f050022;

        private drawable() {
        }
    }

    public static final class id {
        public static final int BroadcastButton = 0x7f060000;
        public static final int BroadcastTitleEditText = 0x7f060001;
        public static final int CantLoginButton = 0x7f060002;
        public static final int ChatButton = 0x7f060003;
        public static final int ChatListView = 0x7f060004;
        public static final int ChatNoticeTextView = 0x7f060005;
        public static final int ChooseFileButton = 0x7f060006;
        public static final int ConnectingNoticeTextView = 0x7f060007;
        public static final int ControlsWrapper = 0x7f060008;
        public static final int FileUploadCancelButton = 0x7f060009;
        public static final int FileUploadFileName = 0x7f06000a;
        public static final int FileUploadInstance = 0x7f06000b;
        public static final int FileUploadPreviewImage = 0x7f06000c;
        public static final int FileUploadProgressBar = 0x7f06000d;
        public static final int FileUploadRetryButton = 0x7f06000e;
        public static final int FileUploadStatusText = 0x7f06000f;
        public static final int FileUploadUI = 0x7f060010;
        public static final int LiveChronometer = 0x7f060011;
        public static final int LiveIndicatorLayout = 0x7f060012;
        public static final int LiveIndicatorTextView = 0x7f060013;
        public static final int LiveModeButton = 0x7f060014;
        public static final int LoginButton = 0x7f060015;
        public static final int LoginControls = 0x7f060016;
        public static final int LoginSpinner = 0x7f060017;
        public static final int PasswordEditText = 0x7f060018;
        public static final int PhotoButton = 0x7f060019;
        public static final int PhotoModeButton = 0x7f06001a;
        public static final int PhotoView = 0x7f06001b;
        public static final int PreviewSurfaceView = 0x7f06001c;
        public static final int ResetPasswordEditText = 0x7f06001d;
        public static final int RotatingLayout = 0x7f06001e;
        public static final int RotationLine = 0x7f06001f;
        public static final int RotationNoticeOverlay = 0x7f060020;
        public static final int RotationNoticeTextView = 0x7f060021;
        public static final int RotationPhone = 0x7f060022;
        public static final int SettingsButton = 0x7f060023;
        public static final int SignupInfoExistingCustomerTextView = 0x7f060024;
        public static final int SignupInfoLostPasswordTextView = 0x7f060025;
        public static final int SignupInfoNewCustomerTextView = 0x7f060026;
        public static final int SignupInfoResetPasswordButton = 0x7f060027;
        public static final int SignupInfoVisitGaldalioButton = 0x7f060028;
        public static final int StreamHealthTextView = 0x7f060029;
        public static final int StreamHealthView = 0x7f06002a;
        public static final int SwitchCameraButton = 0x7f06002b;
        public static final int TalkbackStopButton = 0x7f06002c;
        public static final int TitleButton = 0x7f06002d;
        public static final int TorchButton = 0x7f06002e;
        public static final int UploadFilenameTextView = 0x7f06002f;
        public static final int UploadModeButton = 0x7f060030;
        public static final int UploadPreviewImage = 0x7f060031;
        public static final int UploadQueue = 0x7f060032;
        public static final int UploadQueueEmpty = 0x7f060033;
        public static final int UploadTitleEditText = 0x7f060034;
        public static final int UsernameEditText = 0x7f060035;
        public static final int Viewfinder = 0x7f060036;
        public static final int WelcomeImage = 0x7f060037;
        public static final int chat_line_textview = 0x7f060038;
        public static final int chat_line_timeview = 0x7f060039;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_login = 0x7f070000;
        public static final int activity_upload_mode = 0x7f070001;
        public static final int activity_viewfinder = 0x7f070002;
        public static final int chatline = 0x7f070003;
        public static final int dialog_broadcast_title = 0x7f070004;
        public static final int dialog_password_reset = 0x7f070005;
        public static final int dialog_signup_info = 0x7f070006;
        public static final int dialog_upload_file = 0x7f070007;
        public static final int file_upload = 0x7f070008;
        public static final int fragment_live_mode = 0x7f070009;
        public static final int fragment_mode_selector = 0x7f07000a;
        public static final int fragment_photo_mode = 0x7f07000b;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int adaptive_icon_background = 0x7f080000;
        public static final int adaptive_icon_foreground = 0x7f080001;
        public static final int ic_launcher = 0x7f080002;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static final int upload_notification_number_of_files = 0x7f090000;

        private plurals() {
        }
    }

    public static final class string {
        public static final int about_preference_summary = 0x7f0a0000;
        public static final int about_preference_title = 0x7f0a0001;
        public static final int about_title = 0x7f0a0002;
        public static final int account_preference_category = 0x7f0a0003;
        public static final int app_name = 0x7f0a0004;
        public static final int audio_preference_summary_off = 0x7f0a0005;
        public static final int audio_preference_summary_on = 0x7f0a0006;
        public static final int audio_preference_switch_off = 0x7f0a0007;
        public static final int audio_preference_switch_on = 0x7f0a0008;
        public static final int audio_preference_title = 0x7f0a0009;
        public static final int bad_credentials_toast = 0x7f0a000a;
        public static final int broadcast_button = 0x7f0a000b;
        public static final int broadcast_title_dialog_cancel = 0x7f0a000c;
        public static final int broadcast_title_dialog_hint = 0x7f0a000d;
        public static final int broadcast_title_dialog_ok = 0x7f0a000e;
        public static final int broadcast_title_dialog_title = 0x7f0a000f;
        public static final int camera_could_not_open_toast = 0x7f0a0010;
        public static final int camera_disabled_toast = 0x7f0a0011;
        public static final int camera_error_code_toast = 0x7f0a0012;
        public static final int cancel_upload_button = 0x7f0a0013;
        public static final int capsound_preference_summary_off = 0x7f0a0014;
        public static final int capsound_preference_summary_on = 0x7f0a0015;
        public static final int capsound_preference_switch_off = 0x7f0a0016;
        public static final int capsound_preference_switch_on = 0x7f0a0017;
        public static final int capsound_preference_title = 0x7f0a0018;
        public static final int chat_button = 0x7f0a0019;
        public static final int choose_file_button = 0x7f0a001a;
        public static final int connect_failed_toast = 0x7f0a001b;
        public static final int connecting_notice = 0x7f0a001c;
        public static final int empty_credentials_toast = 0x7f0a001d;
        public static final int general_preference_category = 0x7f0a001e;
        public static final int generic_connection_error_toast = 0x7f0a001f;
        public static final int geotag_preference_summary_off = 0x7f0a0020;
        public static final int geotag_preference_summary_on = 0x7f0a0021;
        public static final int geotag_preference_switch_off = 0x7f0a0022;
        public static final int geotag_preference_switch_on = 0x7f0a0023;
        public static final int geotag_preference_title = 0x7f0a0024;
        public static final int landscape_live_preference_summary_off = 0x7f0a0025;
        public static final int landscape_live_preference_summary_on = 0x7f0a0026;
        public static final int landscape_live_preference_switch_off = 0x7f0a0027;
        public static final int landscape_live_preference_switch_on = 0x7f0a0028;
        public static final int landscape_live_preference_title = 0x7f0a0029;
        public static final int live_indicator_text = 0x7f0a002a;
        public static final int live_mode_button = 0x7f0a002b;
        public static final int live_preference_category = 0x7f0a002c;
        public static final int local_recording_failed_toast = 0x7f0a002d;
        public static final int login_button = 0x7f0a002e;
        public static final int login_failed_message_toast = 0x7f0a002f;
        public static final int login_title = 0x7f0a0030;
        public static final int logout_preference_title = 0x7f0a0031;
        public static final int no_network_toast = 0x7f0a0032;
        public static final int no_response_toast = 0x7f0a0033;
        public static final int ongoing_notification_channel_description = 0x7f0a0034;
        public static final int ongoing_notification_channel_name = 0x7f0a0035;
        public static final int password_hint = 0x7f0a0036;
        public static final int password_reset_dialog_cancel = 0x7f0a0037;
        public static final int password_reset_dialog_ok = 0x7f0a0038;
        public static final int password_reset_dialog_title = 0x7f0a0039;
        public static final int password_reset_toast_failed_message = 0x7f0a003a;
        public static final int password_reset_toast_ok = 0x7f0a003b;
        public static final int photo_button = 0x7f0a003c;
        public static final int photo_mode_button = 0x7f0a003d;
        public static final int reconnecting_notice = 0x7f0a003e;
        public static final int record_preference_summary_disabled = 0x7f0a003f;
        public static final int record_preference_summary_off = 0x7f0a0040;
        public static final int record_preference_summary_on = 0x7f0a0041;
        public static final int record_preference_switch_off = 0x7f0a0042;
        public static final int record_preference_switch_on = 0x7f0a0043;
        public static final int record_preference_title = 0x7f0a0044;
        public static final int retry_upload_button = 0x7f0a0045;
        public static final int rotation_notice = 0x7f0a0046;
        public static final int server_full_toast = 0x7f0a0047;
        public static final int server_message_toast = 0x7f0a0048;
        public static final int settings_button = 0x7f0a0049;
        public static final int settings_title = 0x7f0a004a;
        public static final int signup_info_button = 0x7f0a004b;
        public static final int signup_info_close_button = 0x7f0a004c;
        public static final int signup_info_dialog_title = 0x7f0a004d;
        public static final int signup_info_existing_customer = 0x7f0a004e;
        public static final int signup_info_lost_password = 0x7f0a004f;
        public static final int signup_info_new_customer = 0x7f0a0050;
        public static final int signup_info_reset_password = 0x7f0a0051;
        public static final int signup_info_visit_galdalio = 0x7f0a0052;
        public static final int stop_button = 0x7f0a0053;
        public static final int stream_health_status = 0x7f0a0054;
        public static final int switch_camera_button = 0x7f0a0055;
        public static final int switch_camera_unavailable_with_current_resolution = 0x7f0a0056;
        public static final int talkback_dialog_accept = 0x7f0a0057;
        public static final int talkback_dialog_message_caller = 0x7f0a0058;
        public static final int talkback_dialog_message_caller_request = 0x7f0a0059;
        public static final int talkback_dialog_message_request = 0x7f0a005a;
        public static final int talkback_dialog_message_simple = 0x7f0a005b;
        public static final int talkback_dialog_reject = 0x7f0a005c;
        public static final int talkback_dialog_title = 0x7f0a005d;
        public static final int talkback_mixin_preference_summary_disabled = 0x7f0a005e;
        public static final int talkback_mixin_preference_summary_off = 0x7f0a005f;
        public static final int talkback_mixin_preference_summary_on = 0x7f0a0060;
        public static final int talkback_mixin_preference_switch_off = 0x7f0a0061;
        public static final int talkback_mixin_preference_switch_on = 0x7f0a0062;
        public static final int talkback_mixin_preference_title = 0x7f0a0063;
        public static final int talkback_stop_button = 0x7f0a0064;
        public static final int title_button = 0x7f0a0065;
        public static final int torch_button = 0x7f0a0066;
        public static final int unexpected_response_code_toast = 0x7f0a0067;
        public static final int upload_dialog_cancel = 0x7f0a0068;
        public static final int upload_dialog_title = 0x7f0a0069;
        public static final int upload_dialog_upload = 0x7f0a006a;
        public static final int upload_duplicate_ignored_toast = 0x7f0a006b;
        public static final int upload_error_could_not_open_uri = 0x7f0a006c;
        public static final int upload_error_file_no_content = 0x7f0a006d;
        public static final int upload_error_login_failed_message = 0x7f0a006e;
        public static final int upload_error_network_failure = 0x7f0a006f;
        public static final int upload_error_no_network = 0x7f0a0070;
        public static final int upload_error_no_response_from_login_server = 0x7f0a0071;
        public static final int upload_error_no_response_from_ticket_server = 0x7f0a0072;
        public static final int upload_error_ticket_server_message = 0x7f0a0073;
        public static final int upload_error_unexpected_login_response_code = 0x7f0a0074;
        public static final int upload_error_unexpected_ticket_server_response = 0x7f0a0075;
        public static final int upload_error_unknown_file_size = 0x7f0a0076;
        public static final int upload_error_unsupported_file_type = 0x7f0a0077;
        public static final int upload_error_upload_server_code = 0x7f0a0078;
        public static final int upload_error_user_not_logged_in = 0x7f0a0079;
        public static final int upload_error_wrong_file_at_uri = 0x7f0a007a;
        public static final int upload_file_upload_complete = 0x7f0a007b;
        public static final int upload_missing_file_chooser_toast = 0x7f0a007c;
        public static final int upload_mode_button = 0x7f0a007d;
        public static final int upload_mode_title = 0x7f0a007e;
        public static final int upload_no_file_chosen_toast = 0x7f0a007f;
        public static final int upload_notification_processing_files = 0x7f0a0080;
        public static final int upload_notification_title = 0x7f0a0081;
        public static final int upload_queue_empty = 0x7f0a0082;
        public static final int upload_status_connecting_as = 0x7f0a0083;
        public static final int upload_status_idle = 0x7f0a0084;
        public static final int upload_status_sizes = 0x7f0a0085;
        public static final int upload_title_hint = 0x7f0a0086;
        public static final int username_hint = 0x7f0a0087;
        public static final int video_preference_summary_off = 0x7f0a0088;
        public static final int video_preference_summary_on = 0x7f0a0089;
        public static final int video_preference_switch_off = 0x7f0a008a;
        public static final int video_preference_switch_on = 0x7f0a008b;
        public static final int video_preference_title = 0x7f0a008c;

        private string() {
        }
    }

    public static final class style {
        public static final int Progressbar_White = 0x7f0b0000;
        public static final int Theme_AlertDialog = 0x7f0b0001;
        public static final int Theme_Default = 0x7f0b0002;
        public static final int Theme_Light_AlertDialog = 0x7f0b0003;
        public static final int Theme_Login = 0x7f0b0004;
        public static final int Theme_Viewfinder = 0x7f0b0005;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] ColoredBarView = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010005,
                0x7f010006, 0x7f010007, 0x7f010009, 0x7f01000a,
                0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e
        };
        public static final int[] SurfaceViewWithAutoAR = {
                0x7f010003, 0x7f010004, 0x7f010008
        };
        public static final int ColoredBarView_colorEmpty = 0;
        public static final int ColoredBarView_colorFull = 1;
        public static final int ColoredBarView_cornerRadius = 2;
        public static final int ColoredBarView_horizontal = 3;
        public static final int ColoredBarView_maxValue = 4;
        public static final int ColoredBarView_minValue = 5;
        public static final int ColoredBarView_shading = 6;
        public static final int ColoredBarView_shadowColor = 7;
        public static final int ColoredBarView_shadowRadius = 8;
        public static final int ColoredBarView_textColor = 9;
        public static final int ColoredBarView_textSize = 10;
        public static final int ColoredBarView_value = 11;
        public static final int SurfaceViewWithAutoAR_cropToParent = 0;
        public static final int SurfaceViewWithAutoAR_denominator = 1;
        public static final int SurfaceViewWithAutoAR_numerator = 2;

        private styleable() {
        }
    }
}
