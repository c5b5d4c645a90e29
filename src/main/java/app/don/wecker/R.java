package app.don.wecker;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int type_sentences = 0x7f010000;
  }

  public static final class color {
    private color() {}

    public static int bg = 0x7f020000;
    public static int bg2 = 0x7f020001;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_add = 0x7f030000;
    public static int ic_alarm = 0x7f030001;
    public static int ic_globe = 0x7f030002;
    public static int ic_launcher_bg = 0x7f030003;
    public static int ic_launcher_fg = 0x7f030004;
    public static int ic_moon = 0x7f030005;
    public static int ic_notif = 0x7f030006;
    public static int ic_settings = 0x7f030007;
    public static int ic_stopwatch = 0x7f030008;
    public static int ic_timer = 0x7f030009;
    public static int tgl_off = 0x7f03000a;
    public static int tgl_off_dark = 0x7f03000b;
    public static int tgl_on = 0x7f03000c;
    public static int wbg_dark = 0x7f03000d;
    public static int wbg_light = 0x7f03000e;
  }

  public static final class font {
    private font() {}

    public static int inter_bold = 0x7f040000;
    public static int inter_display_light = 0x7f040001;
    public static int inter_regular = 0x7f040002;
    public static int inter_semibold = 0x7f040003;
  }

  public static final class id {
    private id() {}

    public static int bg = 0x7f050000;
    public static int cap = 0x7f050001;
    public static int content = 0x7f050002;
    public static int next2 = 0x7f050003;
    public static int root = 0x7f050004;
    public static int time = 0x7f050005;
    public static int toggle = 0x7f050006;
    public static int until = 0x7f050007;
    public static int when = 0x7f050008;
  }

  public static final class layout {
    private layout() {}

    public static int widget_small = 0x7f060000;
    public static int widget_small_sd = 0x7f060001;
    public static int widget_small_sl = 0x7f060002;
    public static int widget_wide = 0x7f060003;
    public static int widget_wide_sd = 0x7f060004;
    public static int widget_wide_sl = 0x7f060005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f070000;
  }

  public static final class plurals {
    private plurals() {}

    public static int br_events = 0x7f080000;
    public static int setup_warn_sub = 0x7f080001;
    public static int snoozed_n = 0x7f080002;
    public static int snoozes_left = 0x7f080003;
    public static int wc_count = 0x7f080004;
  }

  public static final class raw {
    private raw() {}

    public static int energie = 0x7f090000;
    public static int glocke = 0x7f090001;
    public static int morgenlicht = 0x7f090002;
    public static int sanft = 0x7f090003;
    public static int vogelchor = 0x7f090004;
    public static int wecker_klassik = 0x7f090005;
  }

  public static final class string {
    private string() {}

    public static int about = 0x7f0a0000;
    public static int about_text = 0x7f0a0001;
    public static int add_city = 0x7f0a0002;
    public static int after_n_min = 0x7f0a0003;
    public static int alarm = 0x7f0a0004;
    public static int alarm_at = 0x7f0a0005;
    public static int alarm_set_for = 0x7f0a0006;
    public static int all_ok = 0x7f0a0007;
    public static int allowed = 0x7f0a0008;
    public static int anticheat_note = 0x7f0a0009;
    public static int app_name = 0x7f0a000a;
    public static int avg_sleep = 0x7f0a000b;
    public static int avg_snooze = 0x7f0a000c;
    public static int avg_wake = 0x7f0a000d;
    public static int back = 0x7f0a000e;
    public static int badge_brief = 0x7f0a000f;
    public static int badge_check = 0x7f0a0010;
    public static int badge_smart = 0x7f0a0011;
    public static int badge_sun = 0x7f0a0012;
    public static int bed_next = 0x7f0a0013;
    public static int bed_reminder = 0x7f0a0014;
    public static int bed_reminder_sub = 0x7f0a0015;
    public static int bed_text = 0x7f0a0016;
    public static int bed_title = 0x7f0a0017;
    public static int br_bye = 0x7f0a0018;
    public static int br_hello = 0x7f0a0019;
    public static int br_hilo = 0x7f0a001a;
    public static int br_holiday = 0x7f0a001b;
    public static int br_no_events = 0x7f0a001c;
    public static int br_no_wx = 0x7f0a001d;
    public static int br_wx = 0x7f0a001e;
    public static int br_wx_day = 0x7f0a001f;
    public static int br_wx_noplace = 0x7f0a0020;
    public static int brief_cal_hint = 0x7f0a0021;
    public static int briefing = 0x7f0a0022;
    public static int briefing_sub = 0x7f0a0023;
    public static int cal_access = 0x7f0a0024;
    public static int calc_make_alarm = 0x7f0a0025;
    public static int calc_note = 0x7f0a0026;
    public static int calc_now = 0x7f0a0027;
    public static int calc_title = 0x7f0a0028;
    public static int calc_wake = 0x7f0a0029;
    public static int cam_needed = 0x7f0a002a;
    public static int cancel = 0x7f0a002b;
    public static int ch_bg = 0x7f0a002c;
    public static int ch_info = 0x7f0a002d;
    public static int ch_ring = 0x7f0a002e;
    public static int ch_sun = 0x7f0a002f;
    public static int ch_timer = 0x7f0a0030;
    public static int chart_legend = 0x7f0a0031;
    public static int check = 0x7f0a0032;
    public static int check_count = 0x7f0a0033;
    public static int check_sub = 0x7f0a0034;
    public static int check_title = 0x7f0a0035;
    public static int check_yes = 0x7f0a0036;
    public static int confirm_alarm = 0x7f0a0037;
    public static int cycles = 0x7f0a0038;
    public static int daily = 0x7f0a0039;
    public static int day_minus = 0x7f0a003a;
    public static int day_plus = 0x7f0a003b;
    public static int days_off = 0x7f0a003c;
    public static int delete = 0x7f0a003d;
    public static int delete_q = 0x7f0a003e;
    public static int difficulty = 0x7f0a003f;
    public static int dismiss = 0x7f0a0040;
    public static int dismiss_mission = 0x7f0a0041;
    public static int dismiss_now = 0x7f0a0042;
    public static int duplicate = 0x7f0a0043;
    public static int dur_hm = 0x7f0a0044;
    public static int easy = 0x7f0a0045;
    public static int edit_alarm = 0x7f0a0046;
    public static int edit_shift_plan = 0x7f0a0047;
    public static int fix_now = 0x7f0a0048;
    public static int general = 0x7f0a0049;
    public static int going_to_bed = 0x7f0a004a;
    public static int good_morning = 0x7f0a004b;
    public static int good_night_sub = 0x7f0a004c;
    public static int good_night_title = 0x7f0a004d;
    public static int h_short = 0x7f0a004e;
    public static int hard = 0x7f0a004f;
    public static int hol_source_api = 0x7f0a0050;
    public static int hol_source_offline = 0x7f0a0051;
    public static int holidays = 0x7f0a0052;
    public static int hours_diff = 0x7f0a0053;
    public static int in_dh = 0x7f0a0054;
    public static int in_hm = 0x7f0a0055;
    public static int in_m = 0x7f0a0056;
    public static int label = 0x7f0a0057;
    public static int label_hint = 0x7f0a0058;
    public static int language = 0x7f0a0059;
    public static int lap = 0x7f0a005a;
    public static int lap_n = 0x7f0a005b;
    public static int loading_brief = 0x7f0a005c;
    public static int m_math = 0x7f0a005d;
    public static int m_math_long = 0x7f0a005e;
    public static int m_none = 0x7f0a005f;
    public static int m_none_long = 0x7f0a0060;
    public static int m_scan = 0x7f0a0061;
    public static int m_scan_long = 0x7f0a0062;
    public static int m_shake = 0x7f0a0063;
    public static int m_shake_long = 0x7f0a0064;
    public static int m_short = 0x7f0a0065;
    public static int m_steps = 0x7f0a0066;
    public static int m_steps_long = 0x7f0a0067;
    public static int m_type = 0x7f0a0068;
    public static int m_type_long = 0x7f0a0069;
    public static int make_shift_alarm = 0x7f0a006a;
    public static int math_title = 0x7f0a006b;
    public static int medium = 0x7f0a006c;
    public static int missed_text = 0x7f0a006d;
    public static int missed_title = 0x7f0a006e;
    public static int mission = 0x7f0a006f;
    public static int mission_fallback = 0x7f0a0070;
    public static int mission_secs = 0x7f0a0071;
    public static int mission_section = 0x7f0a0072;
    public static int mission_snooze = 0x7f0a0073;
    public static int mission_snooze_sub = 0x7f0a0074;
    public static int my_alarms = 0x7f0a0075;
    public static int n_hours = 0x7f0a0076;
    public static int n_min = 0x7f0a0077;
    public static int n_sec = 0x7f0a0078;
    public static int nap_label = 0x7f0a0079;
    public static int never = 0x7f0a007a;
    public static int new_alarm = 0x7f0a007b;
    public static int next_14 = 0x7f0a007c;
    public static int next_alarm = 0x7f0a007d;
    public static int next_holidays = 0x7f0a007e;
    public static int no_alarm = 0x7f0a007f;
    public static int no_alarm_sub = 0x7f0a0080;
    public static int no_snooze = 0x7f0a0081;
    public static int no_snooze_left = 0x7f0a0082;
    public static int not_allowed = 0x7f0a0083;
    public static int not_yet = 0x7f0a0084;
    public static int off = 0x7f0a0085;
    public static int ok = 0x7f0a0086;
    public static int once = 0x7f0a0087;
    public static int optional = 0x7f0a0088;
    public static int other = 0x7f0a0089;
    public static int pause = 0x7f0a008a;
    public static int plus_minute = 0x7f0a008b;
    public static int presets = 0x7f0a008c;
    public static int ramp = 0x7f0a008d;
    public static int read_again = 0x7f0a008e;
    public static int reliability = 0x7f0a008f;
    public static int remind_before = 0x7f0a0090;
    public static int remove_city = 0x7f0a0091;
    public static int repeat = 0x7f0a0092;
    public static int reset = 0x7f0a0093;
    public static int resume = 0x7f0a0094;
    public static int rings_in = 0x7f0a0095;
    public static int ringtone = 0x7f0a0096;
    public static int s_energie = 0x7f0a0097;
    public static int s_glocke = 0x7f0a0098;
    public static int s_klassik = 0x7f0a0099;
    public static int s_morgenlicht = 0x7f0a009a;
    public static int s_sanft = 0x7f0a009b;
    public static int s_silent = 0x7f0a009c;
    public static int s_system = 0x7f0a009d;
    public static int s_system_pick = 0x7f0a009e;
    public static int s_vogel = 0x7f0a009f;
    public static int same_time = 0x7f0a00a0;
    public static int sample_label = 0x7f0a00a1;
    public static int save = 0x7f0a00a2;
    public static int saved = 0x7f0a00a3;
    public static int scan_any = 0x7f0a00a4;
    public static int scan_hint = 0x7f0a00a5;
    public static int scan_none = 0x7f0a00a6;
    public static int scan_register = 0x7f0a00a7;
    public static int scan_register_sub = 0x7f0a00a8;
    public static int scan_saved = 0x7f0a00a9;
    public static int scan_title = 0x7f0a00aa;
    public static int scan_wrong = 0x7f0a00ab;
    public static int settings = 0x7f0a00ac;
    public static int setup_intro = 0x7f0a00ad;
    public static int setup_title = 0x7f0a00ae;
    public static int setup_warn_title = 0x7f0a00af;
    public static int sh_early = 0x7f0a00b0;
    public static int sh_late = 0x7f0a00b1;
    public static int sh_night = 0x7f0a00b2;
    public static int sh_off = 0x7f0a00b3;
    public static int shake_hint = 0x7f0a00b4;
    public static int shake_title = 0x7f0a00b5;
    public static int shift_alarm = 0x7f0a00b6;
    public static int shift_alarm_made = 0x7f0a00b7;
    public static int shift_alarm_sub = 0x7f0a00b8;
    public static int shift_intro = 0x7f0a00b9;
    public static int shift_plan = 0x7f0a00ba;
    public static int shift_plan_sub = 0x7f0a00bb;
    public static int shift_rhythm = 0x7f0a00bc;
    public static int shift_short = 0x7f0a00bd;
    public static int shift_start = 0x7f0a00be;
    public static int shift_start_sub = 0x7f0a00bf;
    public static int shift_tap_hint = 0x7f0a00c0;
    public static int shift_times = 0x7f0a00c1;
    public static int shift_toggle_sub = 0x7f0a00c2;
    public static int skip_holidays = 0x7f0a00c3;
    public static int skip_holidays_sub = 0x7f0a00c4;
    public static int skip_next = 0x7f0a00c5;
    public static int skip_next_on = 0x7f0a00c6;
    public static int skip_undo = 0x7f0a00c7;
    public static int skipped_info = 0x7f0a00c8;
    public static int sleep_goal = 0x7f0a00c9;
    public static int sleep_label = 0x7f0a00ca;
    public static int sleeping_since = 0x7f0a00cb;
    public static int slept = 0x7f0a00cc;
    public static int smart_note = 0x7f0a00cd;
    public static int smart_running = 0x7f0a00ce;
    public static int smart_running_sub = 0x7f0a00cf;
    public static int smart_section = 0x7f0a00d0;
    public static int smart_wake = 0x7f0a00d1;
    public static int snooze = 0x7f0a00d2;
    public static int snooze_len = 0x7f0a00d3;
    public static int snooze_max = 0x7f0a00d4;
    public static int snooze_n = 0x7f0a00d5;
    public static int snooze_shrink = 0x7f0a00d6;
    public static int snooze_shrink_sub = 0x7f0a00d7;
    public static int snoozing_until = 0x7f0a00d8;
    public static int sound_section = 0x7f0a00d9;
    public static int st_battery = 0x7f0a00da;
    public static int st_battery_sub = 0x7f0a00db;
    public static int st_cal = 0x7f0a00dc;
    public static int st_cal_sub = 0x7f0a00dd;
    public static int st_exact = 0x7f0a00de;
    public static int st_exact_sub = 0x7f0a00df;
    public static int st_full = 0x7f0a00e0;
    public static int st_full_sub = 0x7f0a00e1;
    public static int st_loc = 0x7f0a00e2;
    public static int st_loc_sub = 0x7f0a00e3;
    public static int st_notif = 0x7f0a00e4;
    public static int st_notif_sub = 0x7f0a00e5;
    public static int st_samsung = 0x7f0a00e6;
    public static int st_samsung_done = 0x7f0a00e7;
    public static int st_samsung_sub = 0x7f0a00e8;
    public static int st_samsung_undo = 0x7f0a00e9;
    public static int start = 0x7f0a00ea;
    public static int state = 0x7f0a00eb;
    public static int stats_empty = 0x7f0a00ec;
    public static int stats_title = 0x7f0a00ed;
    public static int steps_hint = 0x7f0a00ee;
    public static int steps_title = 0x7f0a00ef;
    public static int stop = 0x7f0a00f0;
    public static int sunrise = 0x7f0a00f1;
    public static int sunrise_info = 0x7f0a00f2;
    public static int sunrise_note = 0x7f0a00f3;
    public static int sunrise_sub = 0x7f0a00f4;
    public static int sunrise_title = 0x7f0a00f5;
    public static int tab_alarm = 0x7f0a00f6;
    public static int tab_sleep = 0x7f0a00f7;
    public static int tab_stop = 0x7f0a00f8;
    public static int tab_timer = 0x7f0a00f9;
    public static int tab_world = 0x7f0a00fa;
    public static int tap_to_change = 0x7f0a00fb;
    public static int tap_to_stop = 0x7f0a00fc;
    public static int test_in_1 = 0x7f0a00fd;
    public static int test_label = 0x7f0a00fe;
    public static int test_now = 0x7f0a00ff;
    public static int test_section = 0x7f0a0100;
    public static int test_set = 0x7f0a0101;
    public static int test_sub = 0x7f0a0102;
    public static int thanks = 0x7f0a0103;
    public static int timer_done = 0x7f0a0104;
    public static int timer_note = 0x7f0a0105;
    public static int timer_running = 0x7f0a0106;
    public static int tip_cold = 0x7f0a0107;
    public static int tip_cool = 0x7f0a0108;
    public static int tip_freezing = 0x7f0a0109;
    public static int tip_mild = 0x7f0a010a;
    public static int tip_umbrella = 0x7f0a010b;
    public static int tip_warm = 0x7f0a010c;
    public static int today = 0x7f0a010d;
    public static int today_at = 0x7f0a010e;
    public static int tomorrow = 0x7f0a010f;
    public static int tomorrow_at = 0x7f0a0110;
    public static int torch = 0x7f0a0111;
    public static int type_hint = 0x7f0a0112;
    public static int type_title = 0x7f0a0113;
    public static int vac_banner = 0x7f0a0114;
    public static int vac_from = 0x7f0a0115;
    public static int vac_to = 0x7f0a0116;
    public static int vacation = 0x7f0a0117;
    public static int vacation_mode = 0x7f0a0118;
    public static int vacation_sub = 0x7f0a0119;
    public static int vibration = 0x7f0a011a;
    public static int volume = 0x7f0a011b;
    public static int w_alarm = 0x7f0a011c;
    public static int w_next = 0x7f0a011d;
    public static int w_off = 0x7f0a011e;
    public static int w_tap_to_add = 0x7f0a011f;
    public static int w_tap_toggle = 0x7f0a0120;
    public static int w_then = 0x7f0a0121;
    public static int wake_check = 0x7f0a0122;
    public static int wake_check_note = 0x7f0a0123;
    public static int wake_me_in = 0x7f0a0124;
    public static int wc_add = 0x7f0a0125;
    public static int wc_all = 0x7f0a0126;
    public static int wc_color = 0x7f0a0127;
    public static int wc_countdown = 0x7f0a0128;
    public static int wc_dark = 0x7f0a0129;
    public static int wc_darktext = 0x7f0a012a;
    public static int wc_full = 0x7f0a012b;
    public static int wc_glass = 0x7f0a012c;
    public static int wc_green = 0x7f0a012d;
    public static int wc_half = 0x7f0a012e;
    public static int wc_hint = 0x7f0a012f;
    public static int wc_light = 0x7f0a0130;
    public static int wc_none = 0x7f0a0131;
    public static int wc_opacity = 0x7f0a0132;
    public static int wc_preview = 0x7f0a0133;
    public static int wc_shadow = 0x7f0a0134;
    public static int wc_textcolor = 0x7f0a0135;
    public static int wc_this = 0x7f0a0136;
    public static int wc_transparent = 0x7f0a0137;
    public static int wc_wall = 0x7f0a0138;
    public static int wc_white = 0x7f0a0139;
    public static int weekdays = 0x7f0a013a;
    public static int weekend = 0x7f0a013b;
    public static int widget_desc = 0x7f0a013c;
    public static int widget_look = 0x7f0a013d;
    public static int widget_look_sub = 0x7f0a013e;
    public static int woke_at = 0x7f0a013f;
    public static int world_hint = 0x7f0a0140;
    public static int wrong = 0x7f0a0141;
    public static int wx_clear = 0x7f0a0142;
    public static int wx_cloudy = 0x7f0a0143;
    public static int wx_drizzle = 0x7f0a0144;
    public static int wx_fog = 0x7f0a0145;
    public static int wx_location = 0x7f0a0146;
    public static int wx_location_sub = 0x7f0a0147;
    public static int wx_mostly = 0x7f0a0148;
    public static int wx_rain = 0x7f0a0149;
    public static int wx_snow = 0x7f0a014a;
    public static int wx_thunder = 0x7f0a014b;
    public static int yes = 0x7f0a014c;
    public static int yesterday = 0x7f0a014d;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0b0000;
    public static int Dialog = 0x7f0b0001;
    public static int RingTheme = 0x7f0b0002;
    public static int SpinnerTime = 0x7f0b0003;
  }

  public static final class xml {
    private xml() {}

    public static int next_widget_info = 0x7f0c0000;
  }
}
