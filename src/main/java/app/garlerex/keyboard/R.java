package app.garlerex.keyboard;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int unlock_prompt_title    = 0x7f1000c4;
        public static int unlock_prompt_subtitle = 0x7f1000c3;
        public static int documents_root_title   = 0x7f100043;
        public static int autofill_unlock_to_fill = 0x7f100020;
        public static int autofill_open_picker    = 0x7f10001d;
        public static int autofill_picker_title   = 0x7f10001f;
        public static int autofill_picker_search_hint = 0x7f10001e;
        public static int ime_label = 0x7f100053;
        // Onboarding.
        public static int onboarding_title   = 0x7f1000a8;
        public static int onboarding_privacy = 0x7f1000a7;
        public static int onboarding_enable  = 0x7f1000a5;
        public static int onboarding_pick    = 0x7f1000a6;
        // Category tab labels and copy toast.
        public static int tab_address  = 0x7f1000b7;
        public static int tab_identity = 0x7f1000bb;
        public static int tab_contact  = 0x7f1000b8;
        public static int tab_financial = 0x7f1000ba;
        public static int tab_text     = 0x7f1000bd;
        public static int tab_location = 0x7f1000bc;
        public static int toast_copied = 0x7f1000bf;
        // Content-type badges and share toast.
        public static int badge_clipboard = 0x7f100021;
        public static int badge_share     = 0x7f100022;
        public static int toast_shared    = 0x7f1000c0;
        // Keyboard strings.
        public static int kb_toast_biometric_unavailable = 0x7f100066;
        public static int kb_calendar_day_not_loaded     = 0x7f100056;
        public static int kb_calendar_footer             = 0x7f100057;
        public static int kb_calendar_stale              = 0x7f100058;
        public static int kb_calendar_title              = 0x7f100059;
        public static int kb_example_badge               = 0x7f10005a;
        public static int kb_examples_header             = 0x7f10005b;
        public static int kb_examples_remove             = 0x7f10005c;
        public static int kb_gopro_button                = 0x7f10005d;
        public static int kb_gopro_strip_title           = 0x7f10005e;
        public static int kb_openings_footer             = 0x7f10005f;
        public static int kb_openings_stale              = 0x7f100060;
        public static int kb_search_no_matches           = 0x7f100061;
        public static int kb_search_placeholder          = 0x7f100062;
        public static int kb_sensitive_unlock_to_insert  = 0x7f100063;
        public static int kb_state_empty_body            = 0x7f100064;
        public static int kb_state_password_body         = 0x7f100065;
        public static int kb_toast_copied                = 0x7f100067;
        public static int kb_whole_week                  = 0x7f100068;

        // Locked-state strings.
        public static int state_locked_title  = 0x7f1000b1;
        public static int state_locked_body   = 0x7f1000b0;
        public static int state_locked_action = 0x7f1000af;

        public static int app_name           = 0x7f10001c;

        public static int tab_docs       = 0x7f1000b9;
        public static int globe_key      = 0x7f100052;
        // Empty-state and password-state strings.
        public static int state_empty_title    = 0x7f1000ae;
        public static int state_empty_body     = 0x7f1000ad;
        public static int state_password_title = 0x7f1000b3;
        public static int state_password_body  = 0x7f1000b2;
    }

    public static final class id {
        private id() {}
        public static int field_name    = 0x7f0a0066;
        public static int field_email   = 0x7f0a0065;
        public static int field_address = 0x7f0a0064;
        public static int field_phone   = 0x7f0a0067;
        public static int field_plain   = 0x7f0a0068;
        // Dataset-item icon and label ids.
        public static int autofill_icon  = 0x7f0a0042;
        public static int autofill_label = 0x7f0a0043;
        public static int emirates_id_number = 0x7f0a0060;
    }

    public static final class layout {
        private layout() {}
        public static int activity_autofill_test = 0x7f0d001c;
        public static int autofill_dataset_item = 0x7f0d001d;
    }

    public static final class xml {
        private xml() {}
        public static int autofill_service = 0x7f130000;
        public static int backup_rules     = 0x7f130001;
        public static int data_extraction_rules = 0x7f130003;
        public static int method = 0x7f130006;
        public static int file_provider_paths = 0x7f130004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_relay_mark_locked = 0x7f08007b;
        public static int ic_relay_mark = 0x7f08007a;
        public static int ic_launcher_foreground = 0x7f080074;
        public static int ic_launcher_monochrome = 0x7f080075;
        public static int ic_provider_google = 0x7f080077;
        public static int ic_provider_apple     = 0x7f080076;
        public static int ic_provider_microsoft = 0x7f080078;
        public static int ic_provider_sso = 0x7f080079;
    }

    public static final class color {
        private color() {}
        public static int ime_bg = 0x7f060046;
        public static int ic_launcher_background = 0x7f060045;
    }

    public static final class style {
        private style() {}
        public static int Theme_InstantFill_Transparent = 0x7f11010e;
        public static int Theme_InstantFill = 0x7f11010d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_round = 0x7f0e0001;
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class font {
        public static int geist_regular  = 0x7f090002;
        public static int geist_medium   = 0x7f090001;
        public static int geist_semibold = 0x7f090003;
        public static int geist_bold     = 0x7f090000;
        private font() {}
    }
}
