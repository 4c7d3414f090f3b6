package se.fennotra.app;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int is_light = 0x7f040002;
    }

    public static final class color {
        private color() {}

        public static int accent = 0x7f050019;
        public static int accent_container = 0x7f05001a;
        public static int action = 0x7f05001d;
        public static int badge = 0x7f050024;
        public static int bg = 0x7f050025;
        public static int bg_black = 0x7f050026;
        public static int card = 0x7f050035;
        public static int card_black = 0x7f050036;
        public static int chip = 0x7f05003b;
        public static int control_border = 0x7f05003c;
        public static int danger = 0x7f05003d;
        public static int danger_container = 0x7f05003e;
        public static int field_edge = 0x7f05006b;
        public static int floating = 0x7f05006c;
        public static int hairline = 0x7f05006f;
        public static int ic_launcher_background = 0x7f050072;
        public static int ink = 0x7f050073;
        public static int ink2 = 0x7f050074;
        public static int line = 0x7f050075;
        public static int menu_ring = 0x7f0502cd;
        public static int muted = 0x7f050305;
        public static int nav_item = 0x7f050306;
        public static int on_accent = 0x7f050309;
        public static int on_danger = 0x7f05030a;
        public static int on_danger_container = 0x7f05030b;
        public static int pill = 0x7f05030c;
        public static int radio = 0x7f050315;
        public static int raised = 0x7f050316;
        public static int ripple = 0x7f050317;
        public static int segment_text = 0x7f05031e;
        public static int selection = 0x7f05031f;
        public static int surface_dim = 0x7f050320;
        public static int surface_highest = 0x7f050321;
        public static int surface_lowest = 0x7f050322;
        public static int switch_knob = 0x7f050323;
        public static int switch_on = 0x7f050324;
        public static int text_primary = 0x7f05032b;
        public static int text_secondary = 0x7f05032c;
        public static int thumb = 0x7f05032d;
        public static int toast = 0x7f05032e;
        public static int toast_ink = 0x7f05032f;
        public static int web_canvas = 0x7f050332;
    }

    public static final class dimen {
        private dimen() {}

        public static int bottom_bar_height = 0x7f060052;
    }

    public static final class drawable {
        private drawable() {}

        public static int address_bg = 0x7f070077;
        public static int ic_add = 0x7f070087;
        public static int ic_arrow_back = 0x7f070088;
        public static int ic_books = 0x7f07008a;
        public static int ic_browser = 0x7f07008b;
        public static int ic_check = 0x7f070092;
        public static int ic_expand_more = 0x7f070095;
        public static int ic_home = 0x7f070096;
        public static int ic_launcher_foreground = 0x7f070098;
        public static int ic_launcher_monochrome = 0x7f070099;
        public static int ic_media_next = 0x7f07009d;
        public static int ic_media_pause = 0x7f07009e;
        public static int ic_media_play = 0x7f07009f;
        public static int ic_media_prev = 0x7f0700a0;
        public static int ic_more_vert = 0x7f0700a1;
        public static int ic_music = 0x7f0700a6;
        public static int ic_scoreboard = 0x7f0700a7;
        public static int ic_settings = 0x7f0700a9;
        public static int ic_stats = 0x7f0700aa;
        public static int ic_tracking = 0x7f0700ab;
        public static int ic_tracking_counting = 0x7f0700ac;
        public static int ic_video = 0x7f0700ad;
        public static int ic_video_files = 0x7f0700ae;
        public static int ic_watch = 0x7f0700af;
        public static int ic_whats_new = 0x7f0700b0;
        public static int ic_word_next = 0x7f0700b1;
        public static int ic_word_prev = 0x7f0700b2;
        public static int ic_words = 0x7f0700b3;
        public static int level_strip_bg = 0x7f0700b5;
        public static int menu_bg = 0x7f0700cb;
        public static int nav_bar_bg = 0x7f0700f1;
        public static int segment_bg = 0x7f070100;
        public static int segments_bg = 0x7f070101;
        public static int source_chip_bg = 0x7f070102;
        public static int word_bar_bg = 0x7f070106;
        public static int word_bar_level_bg = 0x7f070107;
    }

    public static final class id {
        private id() {}

        public static int address = 0x7f080044;
        public static int backButton = 0x7f080052;
        public static int bottomArea = 0x7f080059;
        public static int languageAdd = 0x7f0800d4;
        public static int languageBadge = 0x7f0800d5;
        public static int languageButton = 0x7f0800d6;
        public static int languageCheck = 0x7f0800d7;
        public static int languageName = 0x7f0800d8;
        public static int languageRows = 0x7f0800d9;
        public static int languagesTitle = 0x7f0800da;
        public static int levelStrip = 0x7f0800df;
        public static int moreButton = 0x7f080107;
        public static int nav = 0x7f080121;
        public static int nav_home = 0x7f080122;
        public static int nav_progress = 0x7f080123;
        public static int nav_read = 0x7f080124;
        public static int nav_watch = 0x7f080125;
        public static int nav_words = 0x7f080126;
        public static int rowSite = 0x7f080162;
        public static int rowSource = 0x7f080163;
        public static int rowTitle = 0x7f080164;
        public static int scoreboardButton = 0x7f08016a;
        public static int segmentBooks = 0x7f08017b;
        public static int segmentWeb = 0x7f08017c;
        public static int segments = 0x7f08017d;
        public static int settingsButton = 0x7f080181;
        public static int sheetNote = 0x7f080182;
        public static int sheetRows = 0x7f080183;
        public static int sheetTitle = 0x7f080184;
        public static int sourceArrow = 0x7f080190;
        public static int sourceButton = 0x7f080191;
        public static int sourceName = 0x7f080192;
        public static int startKept = 0x7f0801a0;
        public static int startRows = 0x7f0801a1;
        public static int startSearch = 0x7f0801a2;
        public static int title = 0x7f0801ca;
        public static int topbar = 0x7f0801d0;
        public static int web = 0x7f0801e9;
        public static int webHost = 0x7f0801ea;
        public static int webStart = 0x7f0801eb;
        public static int whatsNewButton = 0x7f0801ec;
        public static int wordIgnore = 0x7f0801f0;
        public static int wordKnown = 0x7f0801f1;
        public static int wordLevel1 = 0x7f0801f2;
        public static int wordLevel2 = 0x7f0801f3;
        public static int wordLevel3 = 0x7f0801f4;
        public static int wordLevel4 = 0x7f0801f5;
        public static int wordNext = 0x7f0801f6;
        public static int wordPrev = 0x7f0801f7;
        public static int wordbar = 0x7f0801f8;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int page_web_start = 0x7f0b006a;
        public static int row_bookmark = 0x7f0b006b;
        public static int row_language = 0x7f0b006c;
        public static int sheet_bookmarks = 0x7f0b0070;
        public static int sheet_languages = 0x7f0b0071;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class plurals {
        private plurals() {}

        public static int notify_synced = 0x7f0f0001;
    }

    public static final class string {
        private string() {}

        public static int address_hint = 0x7f10001b;
        public static int app_name = 0x7f10001d;
        public static int back = 0x7f10001f;
        public static int back_to = 0x7f100020;
        public static int back_to_site = 0x7f100021;
        public static int backup_file_not_created = 0x7f100022;
        public static int backup_file_not_opened = 0x7f100023;
        public static int backup_folder_unopened = 0x7f100024;
        public static int backup_no_folder = 0x7f100025;
        public static int backup_not_written = 0x7f100026;
        public static int bookmark_add = 0x7f100027;
        public static int bookmark_remove = 0x7f100028;
        public static int bookmark_remove_yes = 0x7f100029;
        public static int bookmark_removed = 0x7f10002a;
        public static int bookmarked = 0x7f10002b;
        public static int bookmarks_empty = 0x7f10002c;
        public static int bookmarks_hint = 0x7f10002d;
        public static int bookmarks_open = 0x7f10002e;
        public static int bookmarks_title = 0x7f10002f;
        public static int definitions_unreachable = 0x7f100042;
        public static int force_on_here = 0x7f10004b;
        public static int highlights_on = 0x7f10004d;
        public static int lang_name_ar = 0x7f100050;
        public static int lang_name_da = 0x7f100051;
        public static int lang_name_de = 0x7f100052;
        public static int lang_name_el = 0x7f100053;
        public static int lang_name_en = 0x7f100054;
        public static int lang_name_es = 0x7f100055;
        public static int lang_name_fi = 0x7f100056;
        public static int lang_name_fr = 0x7f100057;
        public static int lang_name_id = 0x7f100058;
        public static int lang_name_it = 0x7f100059;
        public static int lang_name_ja = 0x7f10005a;
        public static int lang_name_ko = 0x7f10005b;
        public static int lang_name_nb = 0x7f10005c;
        public static int lang_name_nl = 0x7f10005d;
        public static int lang_name_pl = 0x7f10005e;
        public static int lang_name_pt = 0x7f10005f;
        public static int lang_name_ru = 0x7f100060;
        public static int lang_name_sv = 0x7f100061;
        public static int lang_name_th = 0x7f100062;
        public static int lang_name_tr = 0x7f100063;
        public static int lang_name_uk = 0x7f100064;
        public static int lang_name_vi = 0x7f100065;
        public static int lang_name_yue = 0x7f100066;
        public static int lang_name_zh = 0x7f100067;
        public static int language_add = 0x7f100068;
        public static int language_button = 0x7f100069;
        public static int language_pick = 0x7f10006a;
        public static int language_yours = 0x7f10006b;
        public static int listener_ask_body = 0x7f10006c;
        public static int listener_ask_later = 0x7f10006d;
        public static int listener_ask_open = 0x7f10006e;
        public static int listener_ask_title = 0x7f10006f;
        public static int listener_granted = 0x7f100070;
        public static int media_next = 0x7f100097;
        public static int media_pause = 0x7f100098;
        public static int media_play = 0x7f100099;
        public static int media_previous = 0x7f10009a;
        public static int more_open = 0x7f10009b;
        public static int nav_home = 0x7f1000da;
        public static int nav_progress = 0x7f1000db;
        public static int nav_read = 0x7f1000dc;
        public static int nav_watch = 0x7f1000dd;
        public static int nav_words = 0x7f1000de;
        public static int never_run_on = 0x7f1000df;
        public static int notify_counting = 0x7f1000e0;
        public static int notify_counting_and_sync = 0x7f1000e1;
        public static int notify_listening_and_sync = 0x7f1000e2;
        public static int notify_listening_idle = 0x7f1000e3;
        public static int notify_sync_ready = 0x7f1000e4;
        public static int now_playing = 0x7f1000e5;
        public static int read_aloud = 0x7f1000eb;
        public static int read_aloud_stop = 0x7f1000ec;
        public static int read_in_fennotra = 0x7f1000ed;
        public static int readings_all = 0x7f1000ee;
        public static int readings_heading = 0x7f1000ef;
        public static int readings_on = 0x7f1000f0;
        public static int readings_scope = 0x7f1000f1;
        public static int readings_scope_all = 0x7f1000f2;
        public static int readings_scope_learning = 0x7f1000f3;
        public static int readings_scope_new = 0x7f1000f4;
        public static int restricted_body = 0x7f1000f5;
        public static int restricted_dismiss = 0x7f1000f6;
        public static int restricted_open = 0x7f1000f7;
        public static int restricted_title = 0x7f1000f8;
        public static int run_on = 0x7f1000f9;
        public static int scoreboard_open = 0x7f1000fa;
        public static int settings_open = 0x7f1000ff;
        public static int fennotra_off_on = 0x7f100102;
        public static int smart_tracking = 0x7f100103;
        public static int smart_tracking_summary = 0x7f100104;
        public static int source_books = 0x7f100105;
        public static int source_spotify = 0x7f100106;
        public static int source_switch = 0x7f100107;
        public static int source_switch_three = 0x7f100108;
        public static int source_videos = 0x7f100109;
        public static int source_web = 0x7f10010a;
        public static int source_youtube = 0x7f10010b;
        public static int start_recent = 0x7f10010c;
        public static int start_sites = 0x7f10010d;
        public static int sync = 0x7f10010f;
        public static int sync_code_characters = 0x7f100110;
        public static int sync_code_long = 0x7f100111;
        public static int sync_code_refused = 0x7f100112;
        public static int sync_code_short = 0x7f100113;
        public static int sync_code_weak = 0x7f100114;
        public static int title_scoreboard = 0x7f100115;
        public static int title_settings = 0x7f100116;
        public static int title_whats_new = 0x7f100117;
        public static int tracking_counting = 0x7f100118;
        public static int tracking_idle = 0x7f100119;
        public static int tracking_off = 0x7f10011a;
        public static int tracking_unsure = 0x7f10011b;
        public static int undo = 0x7f10011c;
        public static int whats_new_open = 0x7f10011d;
        public static int word_ignore = 0x7f10011e;
        public static int word_ignore_label = 0x7f10011f;
        public static int word_known = 0x7f100120;
        public static int word_known_label = 0x7f100121;
        public static int word_level_1 = 0x7f100122;
        public static int word_level_2 = 0x7f100123;
        public static int word_level_3 = 0x7f100124;
        public static int word_level_4 = 0x7f100125;
        public static int word_next = 0x7f100126;
        public static int word_prev = 0x7f100127;
        public static int youtube_shorts = 0x7f100128;
        public static int youtube_subscriptions = 0x7f100129;
        public static int youtube_you = 0x7f10012a;
    }

    public static final class style {
        private style() {}

        public static int TextAppearance_Fennotra_NavLabel = 0x7f110208;
        public static int TextAppearance_Fennotra_NavLabel_Small = 0x7f110209;
        public static int TextAppearance_Fennotra_NavLabel_Smaller = 0x7f11020a;
        public static int ThemeOverlay_Fennotra_BottomSheetDialog = 0x7f1102ea;
        public static int Theme_Fennotra = 0x7f110277;
        public static int Widget_Fennotra_BottomSheet = 0x7f11046a;
        public static int Widget_Fennotra_NavBar = 0x7f11046b;
        public static int Widget_Fennotra_NavBar_Indicator = 0x7f11046c;
        public static int Widget_Fennotra_RadioButton = 0x7f11046d;
        public static int Widget_Fennotra_Segment = 0x7f11046e;
        public static int Widget_Fennotra_TopBarIcon = 0x7f11046f;
        public static int Widget_Fennotra_WordBarKey = 0x7f110470;
        public static int Widget_Fennotra_WordBarLevel = 0x7f110471;
    }

    public static final class xml {
        private xml() {}

        public static int anki_media_paths = 0x7f130000;
        public static int backup_rules = 0x7f130001;
        public static int data_extraction_rules = 0x7f130002;
        public static int network_security_config = 0x7f130004;
    }
}
