package at.melratec.pro;

public final class R {
    public static final class drawable {
        public static int ic_launcher = 0x7f010000;
        public static int symbol_arrow_right = 0x7f010001;
        public static int symbol_arrow_up = 0x7f010002;
        public static int symbol_atom = 0x7f010003;
        public static int symbol_back = 0x7f010004;
        public static int symbol_bolt = 0x7f010005;
        public static int symbol_book = 0x7f010006;
        public static int symbol_briefcase = 0x7f010007;
        public static int symbol_cable = 0x7f010008;
        public static int symbol_calendar = 0x7f010009;
        public static int symbol_camera = 0x7f01000a;
        public static int symbol_cap = 0x7f01000b;
        public static int symbol_capacitor = 0x7f01000c;
        public static int symbol_charge = 0x7f01000d;
        public static int symbol_charge_curve = 0x7f01000e;
        public static int symbol_check = 0x7f01000f;
        public static int symbol_checklist = 0x7f010010;
        public static int symbol_chevron_down = 0x7f010011;
        public static int symbol_chevron_right = 0x7f010012;
        public static int symbol_close = 0x7f010013;
        public static int symbol_coil = 0x7f010014;
        public static int symbol_coil_switch = 0x7f010015;
        public static int symbol_counterclockwise = 0x7f010016;
        public static int symbol_cpu = 0x7f010017;
        public static int symbol_current = 0x7f010018;
        public static int symbol_diode = 0x7f010019;
        public static int symbol_doc_text = 0x7f01001a;
        public static int symbol_earth = 0x7f01001b;
        public static int symbol_efficiency = 0x7f01001c;
        public static int symbol_filter = 0x7f01001d;
        public static int symbol_fit = 0x7f01001e;
        public static int symbol_fuse = 0x7f01001f;
        public static int symbol_gear = 0x7f010020;
        public static int symbol_harmonics = 0x7f010021;
        public static int symbol_home = 0x7f010022;
        public static int symbol_info = 0x7f010023;
        public static int symbol_lamp = 0x7f010024;
        public static int symbol_lightbulb = 0x7f010025;
        public static int symbol_magnet = 0x7f010026;
        public static int symbol_meter = 0x7f010027;
        public static int symbol_motor = 0x7f010028;
        public static int symbol_node = 0x7f010029;
        public static int symbol_path = 0x7f01002a;
        public static int symbol_pause = 0x7f01002b;
        public static int symbol_phase = 0x7f01002c;
        public static int symbol_phasor = 0x7f01002d;
        public static int symbol_photo = 0x7f01002e;
        public static int symbol_play = 0x7f01002f;
        public static int symbol_power = 0x7f010030;
        public static int symbol_practice = 0x7f010031;
        public static int symbol_profile = 0x7f010032;
        public static int symbol_protective_earth = 0x7f010033;
        public static int symbol_reactance = 0x7f010034;
        public static int symbol_resistor = 0x7f010035;
        public static int symbol_resonance = 0x7f010036;
        public static int symbol_restart = 0x7f010037;
        public static int symbol_schematic = 0x7f010038;
        public static int symbol_search = 0x7f010039;
        public static int symbol_search_clear = 0x7f01003a;
        public static int symbol_search_filter = 0x7f01003b;
        public static int symbol_search_formula = 0x7f01003c;
        public static int symbol_search_section = 0x7f01003d;
        public static int symbol_search_term = 0x7f01003e;
        public static int symbol_search_topic = 0x7f01003f;
        public static int symbol_sine = 0x7f010040;
        public static int symbol_source = 0x7f010041;
        public static int symbol_sparkle = 0x7f010042;
        public static int symbol_sun = 0x7f010043;
        public static int symbol_switch_contact = 0x7f010044;
        public static int symbol_target = 0x7f010045;
        public static int symbol_training = 0x7f010046;
        public static int symbol_transformer = 0x7f010047;
        public static int symbol_voltmeter = 0x7f010048;
        public static int symbol_waveform = 0x7f010049;

        private drawable() {
        }
    }

    public static final class id {
        public static int content_list = 0x7f020000;
        public static int edge_base_bottom = 0x7f020001;
        public static int lesson_highlight = 0x7f020002;
        public static int lesson_insets = 0x7f020003;
        public static int lesson_list = 0x7f020004;

        private id() {
        }
    }

    public static final class string {
        public static int load_error = 0x7f030000;
        public static int section_counter = 0x7f030001;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050000;

        private xml() {
        }
    }

    private R() {
    }
}
