package com.cyritro.live;

/** Resource IDs. */
public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int main_full_system = 0x7f090009;
        public static int printer_advice_bluetooth_disabled = 0x7f09000a;
        public static int printer_advice_bluetooth_unavailable = 0x7f09000b;
        public static int printer_advice_channel_busy = 0x7f09000c;
        public static int printer_advice_companion = 0x7f09000d;
        public static int printer_advice_discovery = 0x7f09000e;
        public static int printer_advice_generic = 0x7f09000f;
        public static int printer_advice_not_paired = 0x7f090010;
        public static int printer_advice_permission = 0x7f090011;
        public static int printer_advice_timeout = 0x7f090012;
        public static int printer_advice_write = 0x7f090013;
        public static int printer_device_bind_section = 0x7f090014;
        public static int printer_device_intro = 0x7f090015;
        public static int printer_device_last_result = 0x7f090016;
        public static int printer_device_no_paper_note = 0x7f090017;
        public static int printer_device_not_selected = 0x7f090018;
        public static int printer_device_pair_button = 0x7f090019;
        public static int printer_device_pair_code_hint = 0x7f09001a;
        public static int printer_device_pair_code_required = 0x7f09001b;
        public static int printer_device_pair_failed = 0x7f09001c;
        public static int printer_device_pair_state_paired = 0x7f09001d;
        public static int printer_device_pair_state_unpaired = 0x7f09001e;
        public static int printer_device_pair_success = 0x7f09001f;
        public static int printer_device_pairing = 0x7f090020;
        public static int printer_device_printer_failed = 0x7f090021;
        public static int printer_device_printer_help = 0x7f090022;
        public static int printer_device_printer_section = 0x7f090023;
        public static int printer_device_selected = 0x7f090024;
        public static int printer_device_selected_address = 0x7f090025;
        public static int printer_device_start_blocked = 0x7f090026;
        public static int printer_device_start_needs_pairing = 0x7f090027;
        public static int printer_device_start_needs_printer = 0x7f090028;
        public static int printer_device_state = 0x7f090029;
        public static int printer_device_store_failed = 0x7f09002a;
        public static int printer_device_title = 0x7f09002b;
        public static int printer_device_token_expires = 0x7f09002c;
        public static int printer_device_unpair_button = 0x7f09002d;
        public static int printer_device_unpaired = 0x7f09002e;
        public static int printer_device_worker_section = 0x7f09002f;
        public static int printer_device_worker_start = 0x7f090030;
        public static int printer_device_worker_stop = 0x7f090031;
        public static int printer_permission_required = 0x7f090032;
        public static int printer_result_check_failed = 0x7f090033;
        public static int printer_result_error = 0x7f090034;
        public static int printer_result_failed = 0x7f090035;
        public static int printer_result_none = 0x7f090036;
        public static int printer_result_sent = 0x7f090037;
        public static int printer_result_unknown = 0x7f090038;
        public static int printer_self_test_address = 0x7f090039;
        public static int printer_self_test_advice = 0x7f09003a;
        public static int printer_self_test_attempt_line = 0x7f09003b;
        public static int printer_self_test_attempts_title = 0x7f09003c;
        public static int printer_self_test_channel_classic = 0x7f09003d;
        public static int printer_self_test_channels = 0x7f09003e;
        public static int printer_self_test_connecting = 0x7f09003f;
        public static int printer_self_test_diagnostics = 0x7f090040;
        public static int printer_self_test_draining = 0x7f090041;
        public static int printer_self_test_failed = 0x7f090042;
        public static int printer_self_test_intro = 0x7f090043;
        public static int printer_self_test_label_caption = 0x7f090044;
        public static int printer_self_test_no_devices = 0x7f090045;
        public static int printer_self_test_no_paper_hint = 0x7f090046;
        public static int printer_self_test_ok = 0x7f090047;
        public static int printer_self_test_payload_head = 0x7f090048;
        public static int printer_self_test_payload_tail = 0x7f090049;
        public static int printer_self_test_print = 0x7f09004a;
        public static int printer_self_test_retrying = 0x7f09004b;
        public static int printer_self_test_scan = 0x7f09004c;
        public static int printer_self_test_selected = 0x7f09004d;
        public static int printer_self_test_sending = 0x7f09004e;
        public static int printer_self_test_sent = 0x7f09004f;
        public static int printer_self_test_title = 0x7f090050;
        public static int printer_state_check_failed = 0x7f090051;
        public static int printer_state_error = 0x7f090052;
        public static int printer_state_failed = 0x7f090053;
        public static int printer_state_no_printer = 0x7f090054;
        public static int printer_state_printing = 0x7f090055;
        public static int printer_state_sent = 0x7f090056;
        public static int printer_state_stopped = 0x7f090057;
        public static int printer_state_unknown = 0x7f090058;
        public static int printer_state_unpaired = 0x7f090059;
        public static int printer_state_waiting = 0x7f09005a;
        public static int printer_warning_association = 0x7f09005b;
        public static int printer_warning_vendor_app = 0x7f09005c;
        public static int printer_worker_channel = 0x7f09005d;
        public static int printer_worker_failed = 0x7f09005e;
        public static int printer_worker_no_printer = 0x7f09005f;
        public static int printer_worker_printing = 0x7f090060;
        public static int printer_worker_sent = 0x7f090061;
        public static int printer_worker_title = 0x7f090062;
        public static int printer_worker_unknown = 0x7f090063;
        public static int printer_worker_unpaired = 0x7f090064;
        public static int printer_worker_waiting = 0x7f090065;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CyritroLive = 0x7f0a0005;

        private style() {
        }
    }
}
