package com.dalneren.audio.audioconverter;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034185;
        public static int purple_200 = 2131034208;
        public static int purple_500 = 2131034209;
        public static int purple_700 = 2131034210;
        public static int teal_200 = 2131034223;
        public static int teal_700 = 2131034224;
        public static int white = 2131034229;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_adremoval = 2131165295;
        public static int ic_audio_converter = 2131165296;
        public static int ic_folder = 2131165303;
        public static int ic_launcher_background = 2131165304;
        public static int ic_launcher_foreground = 2131165305;
        public static int ic_my_converted_audios = 2131165306;
        public static int ic_playstore = 2131165307;
        public static int ic_round_whatsapp_24 = 2131165308;
        public static int ic_song_note = 2131165309;
        public static int ic_telegram = 2131165310;
        public static int round_delete_24 = 2131165324;
        public static int round_edit_24 = 2131165325;
        public static int round_notifications_active_24 = 2131165326;
        public static int round_pause_24 = 2131165327;
        public static int round_play_arrow_24 = 2131165328;
        public static int round_share_24 = 2131165329;
        public static int shape_ad_attribution = 2131165330;
    }

    public static final class font {
        private font() {
        }

        public static int outfit_black = 2131230720;
        public static int outfit_bold = 2131230721;
        public static int outfit_extra_bold = 2131230722;
        public static int outfit_light = 2131230723;
        public static int outfit_medium = 2131230724;
        public static int outfit_regular = 2131230725;
        public static int outfit_semi_bold = 2131230726;
    }

    public static final class id {
        private id() {
        }

        public static int ad_flag = 2131296314;
    }

    public static final class layout {
        private layout() {
        }

        public static int view_button = 2131492908;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static int ad_banner_converted = 2131689499;
        public static int ad_banner_convertion = 2131689500;
        public static int ad_interticial = 2131689501;
        public static int ad_native_main = 2131689502;
        public static int ad_native_save = 2131689503;
        public static int ad_unit_id_start_app = 2131689504;
        public static int album = 2131689505;
        public static int all_audios = 2131689506;
        public static int an_error_occurred_while_converting = 2131689507;
        public static int an_error_occurred_while_trying_to_play_the_audio = 2131689508;
        public static int app_name = 2131689510;
        public static int app_not_installed = 2131689511;
        public static int app_not_installed_message = 2131689512;
        public static int audio_conversion = 2131689513;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689528;
        public static int complete_operation = 2131689547;
        public static int confirm = 2131689548;
        public static int congratulations = 2131689549;
        public static int convert_audio = 2131689550;
        public static int converting_audio = 2131689551;
        public static int converting_audio_this_may_take_a_while_please_wait = 2131689552;
        public static int delete = 2131689587;
        public static int delete_audio = 2131689588;
        public static int description_audio_aac = 2131689589;
        public static int description_audio_ac3 = 2131689590;
        public static int description_audio_flac = 2131689591;
        public static int description_audio_m4a = 2131689592;
        public static int description_audio_mp3 = 2131689593;
        public static int description_audio_ogg = 2131689594;
        public static int description_audio_opus = 2131689595;
        public static int description_audio_wav = 2131689596;
        public static int do_you_really_want_to_delete = 2131689598;
        public static int enter_the_output_file_name = 2131689600;
        public static int explanation_how_to_grant_permission_audio = 2131689611;
        public static int explanation_how_to_grant_permission_files = 2131689612;
        public static int formats = 2131689616;
        public static int free_apps = 2131689617;
        public static int gcm_defaultSenderId = 2131689618;
        public static int google_api_key = 2131689619;
        public static int google_app_id = 2131689620;
        public static int google_crash_reporting_api_key = 2131689621;
        public static int google_storage_bucket = 2131689622;
        public static int grant = 2131689623;
        public static int incompatible_error_message = 2131689625;
        public static int incompatible_format = 2131689626;
        public static int instagram = 2131689628;
        public static int more_options = 2131689630;
        public static int my_converted_audios = 2131689631;
        public static int name = 2131689632;
        public static int no_audio_found = 2131689637;
        public static int open_settings = 2131689651;
        public static int operation_canceled = 2131689652;
        public static int others = 2131689653;
        public static int output_file_name = 2131689654;
        public static int path = 2131689655;
        public static int permission_is_required = 2131689656;
        public static int project_id = 2131689657;
        public static int remaining_time = 2131689660;
        public static int remove_ads = 2131689661;
        public static int rename = 2131689662;
        public static int rename_audio = 2131689663;
        public static int ringtone_set_successfully = 2131689664;
        public static int search_audio = 2131689672;
        public static int select_audio = 2131689675;
        public static int select_the_audio = 2131689676;
        public static int set_as_ringtone = 2131689678;
        public static int setting_ringtone_permission = 2131689679;
        public static int share = 2131689680;
        public static int share_with = 2131689681;
        public static int share_with_other = 2131689682;
        public static int share_with_others = 2131689683;
        public static int share_with_telegram = 2131689684;
        public static int share_with_whatsapp = 2131689685;
        public static int telegram = 2131689691;
        public static int title_open_settings = 2131689705;
        public static int unable_to_delete_audio = 2131689708;
        public static int unable_to_play_audio = 2131689709;
        public static int unable_to_play_audios_with_this_file_format = 2131689710;
        public static int unknown = 2131689711;
        public static int what_would_you_like_to_do = 2131689713;
        public static int whatsapp = 2131689714;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_AudioConverter = 2131755281;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886082;
        public static int provider_paths = 2131886086;
    }
}
