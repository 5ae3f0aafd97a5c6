package org.cydarel.paicalculator;

public final class R {
    private R() {}

    public static final class color {
        public static int average_yellow = 2131034141;
        public static int background_color = 2131034142;
        public static int black = 2131034147;
        public static int card_background = 2131034156;
        public static int colorAccent = 2131034161;
        public static int excellent_green = 2131034206;
        public static int fab_important = 2131034207;
        public static int fab_important_dark = 2131034208;
        public static int fab_label_bg = 2131034209;
        public static int fab_label_text = 2131034210;
        public static int good_blue = 2131034213;
        public static int high_red = 2131034214;
        public static int ic_launcher_background = 2131034217;
        public static int primaryColor = 2131034844;
        public static int primaryDarkColor = 2131034845;
        public static int white = 2131034868;

        private color() {}
    }

    public static final class drawable {
        public static int baseline_heart_24 = 2131165305;
        public static int baseline_monitor_heart_24 = 2131165306;
        public static int baseline_settings_24 = 2131165307;
        public static int card_background = 2131165316;
        public static int fab_label_background = 2131165322;
        public static int ic_activity = 2131165323;
        public static int ic_baseline_expand_more_24 = 2131165325;
        public static int ic_info_outline_24 = 2131165328;
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int progress_pai = 2131165412;

        private drawable() {}
    }

    public static final class id {
        public static int action_heart_info = 2131230781;
        public static int btnResetDefault = 2131230819;
        public static int btnSaveSleepTime = 2131230820;
        public static int fab_choose_db = 2131230904;
        public static int fab_label = 2131230905;
        public static int fab_save = 2131230906;
        public static int icon_pai_expand = 2131230940;
        public static int icon_rhr_expand = 2131230941;
        public static int input_age = 2131230950;
        public static int input_max_hr = 2131230951;
        public static int input_rhr = 2131230952;
        public static int intensity_table = 2131230953;
        public static int main = 2131230971;
        public static int manual_max_hr_checkbox = 2131230972;
        public static int menu_delete = 2131230998;
        public static int menu_delete_all = 2131230999;
        public static int menu_export = 2131231000;
        public static int menu_heart_zones = 2131231001;
        public static int menu_help = 2131231002;
        public static int menu_import_heart_rates = 2131231003;
        public static int menu_reload_database = 2131231004;
        public static int menu_select_database = 2131231005;
        public static int menu_select_device = 2131231006;
        public static int menu_sleep_time = 2131231007;
        public static int pai_charts_container = 2131231081;
        public static int pai_summary_card = 2131231082;
        public static int progress_calculation = 2131231097;
        public static int progress_indicator = 2131231100;
        public static int progress_pai = 2131231101;
        public static int radio_group_formula = 2131231103;
        public static int radio_gulati = 2131231104;
        public static int radio_standard = 2131231105;
        public static int radio_tanaka = 2131231106;
        public static int radio_trained = 2131231107;
        public static int rhr_charts_container = 2131231112;
        public static int rhr_summary_card = 2131231113;
        public static int scroll_view_charts = 2131231129;
        public static int settings_title = 2131231144;
        public static int spinner_gender = 2131231162;
        public static int subtitle_alltime_date_range = 2131231183;
        public static int svg_alltime_chart_pai = 2131231185;
        public static int svg_alltime_chart_rhr = 2131231186;
        public static int svg_month_chart_pai = 2131231187;
        public static int svg_month_chart_rhr = 2131231188;
        public static int svg_week_chart_pai = 2131231189;
        public static int svg_week_chart_rhr = 2131231190;
        public static int text_explanation_heart_reserve = 2131231212;
        public static int text_intensity_explanation = 2131231216;
        public static int text_pai_progress_status = 2131231217;
        public static int text_progress_status = 2131231218;
        public static int text_progress_title = 2131231219;
        public static int text_rhr_trend = 2131231220;
        public static int timePickerSleepEnd = 2131231228;
        public static int timePickerSleepStart = 2131231229;
        public static int title_alltime_pai_chart = 2131231232;
        public static int title_alltime_rhr_chart = 2131231233;
        public static int title_month_pai_chart = 2131231234;
        public static int title_month_rhr_chart = 2131231235;
        public static int title_week_pai_chart = 2131231237;
        public static int title_week_rhr_chart = 2131231238;
        public static int value_7day_pai = 2131231256;
        public static int value_current_baseline_rhr = 2131231257;
        public static int value_last_month_rhr = 2131231258;
        public static int value_last_week_rhr = 2131231259;
        public static int value_today_pai = 2131231260;
        public static int webview_help = 2131231270;
        public static int webview_import = 2131231271;

        private id() {}
    }

    public static final class layout {
        public static int activity_help = 2131427356;
        public static int activity_import = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_settings = 2131427359;
        public static int activity_sleep_settings = 2131427360;

        private layout() {}
    }

    public static final class menu {
        public static int main_menu = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gadgetbridge_database = 2131755053;
        public static int heart_rate_explanation_body = 2131755054;
        public static int intensity_table_explanation = 2131755057;
        public static int title_help = 2131755171;
        public static int title_year_chart = 2131755172;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Paicalculator = 2131820664;
        public static int Theme_PAICalculator = 2131821170;
        public static int Theme_Paicalculator = 2131821171;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
