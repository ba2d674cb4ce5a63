/*
 * Holds process-wide settings in static fields that screens read directly. baseUrl is what
 * MainActivity's handler, SmartActivity, PushHistoryActivity and popup retry load from, and
 * settingMap holds the parsed per-shop values, looked up by the key constants below.
 */
package com.quavalio.powerapp.smare8.util;

import java.util.Map;

/**
 * The shop's settings: where they are fetched from, the state of the last fetch, and the JSON
 * keys of the settings answer. Each key constant is the JSON key it names; AppConfigTask stores
 * each value in settingMap under it.
 */
public class AppConfig {

    /**
     * Also the default shopId in Constants.
     */
    public static final String ADMIN_ID = "smare8";
    /**
     * Also the retry URL when lastUrl is null, and the prefix the push history path is appended
     * to.
     */
    public static String baseUrl = "https://pushapp.example/";
    /**
     * Not final, unlike the constant-style names around it, so it can be reassigned at runtime.
     */
    public static String DOMAIN_API_URL = "https://pushapp.example/api/domain_info.html";

    /** Parsed settings, null until the first answer is parsed. */
    public static Map<String, String> settingMap;
    /** AppConfigTask's expected state; it acts on a result only while its state equals this. */
    public static String stateCode = "403";
    /** HTTP status of the last settings request, set by HttpHelper.post. */
    public static int responseCode;
    public static String appVersionName;

    /**
     * Keys run in alphabetical order of constant name; each string is the exact JSON key, so
     * renaming a constant changes nothing read, but changing its string changes which value is
     * read.
     */
    public static final String ADULT_AUTH = "adult_auth";
    public static final String ADULT_OPTION = "adult_option";
    public static final String ALIM_ON_USE = "alim_on_use";
    public static final String ALIM_PUSH_ONOFF = "alim_push_onoff";
    public static final String ALLAP_URL = "allap_url";
    public static final String ANDROID_VERSION = "android_version";
    public static final String AUTH_TYPE = "auth_type";
    public static final String AUTO_LOGIN = "auto_login";
    public static final String BACK_BTN_MODE = "back_btn_mode";
    public static final String BACK_PATH = "back_path";
    public static final String BASKET_PATH = "basket_path";
    public static final String BOTTOM_DISPLAY = "bottom_display";
    public static final String BOTTOM_ICON = "bottom_icon";
    /**
     * Each bottom slot from 1 to 10 has an active image, an image and a name key, matching the ten
     * MenuItem slots of BottomMenuConfig.
     */
    public static final String BOTTOM_MENU_1_ACTIVE_IMG = "bottom_menu_1_active_img";
    public static final String BOTTOM_MENU_1_IMG = "bottom_menu_1_img";
    public static final String BOTTOM_MENU_1_NAME = "bottom_menu_1_name";
    public static final String BOTTOM_MENU_2_ACTIVE_IMG = "bottom_menu_2_active_img";
    public static final String BOTTOM_MENU_2_IMG = "bottom_menu_2_img";
    public static final String BOTTOM_MENU_2_NAME = "bottom_menu_2_name";
    public static final String BOTTOM_MENU_3_ACTIVE_IMG = "bottom_menu_3_active_img";
    public static final String BOTTOM_MENU_3_IMG = "bottom_menu_3_img";
    public static final String BOTTOM_MENU_3_NAME = "bottom_menu_3_name";
    public static final String BOTTOM_MENU_4_ACTIVE_IMG = "bottom_menu_4_active_img";
    public static final String BOTTOM_MENU_4_IMG = "bottom_menu_4_img";
    public static final String BOTTOM_MENU_4_NAME = "bottom_menu_4_name";
    public static final String BOTTOM_MENU_5_ACTIVE_IMG = "bottom_menu_5_active_img";
    public static final String BOTTOM_MENU_5_IMG = "bottom_menu_5_img";
    public static final String BOTTOM_MENU_5_NAME = "bottom_menu_5_name";
    public static final String BOTTOM_MENU_6_ACTIVE_IMG = "bottom_menu_6_active_img";
    public static final String BOTTOM_MENU_6_IMG = "bottom_menu_6_img";
    public static final String BOTTOM_MENU_6_NAME = "bottom_menu_6_name";
    public static final String BOTTOM_MENU_7_ACTIVE_IMG = "bottom_menu_7_active_img";
    public static final String BOTTOM_MENU_7_IMG = "bottom_menu_7_img";
    public static final String BOTTOM_MENU_7_NAME = "bottom_menu_7_name";
    public static final String BOTTOM_MENU_8_ACTIVE_IMG = "bottom_menu_8_active_img";
    public static final String BOTTOM_MENU_8_IMG = "bottom_menu_8_img";
    public static final String BOTTOM_MENU_8_NAME = "bottom_menu_8_name";
    public static final String BOTTOM_MENU_9_ACTIVE_IMG = "bottom_menu_9_active_img";
    public static final String BOTTOM_MENU_9_IMG = "bottom_menu_9_img";
    public static final String BOTTOM_MENU_9_NAME = "bottom_menu_9_name";
    public static final String BOTTOM_MENU_10_ACTIVE_IMG = "bottom_menu_10_active_img";
    public static final String BOTTOM_MENU_10_IMG = "bottom_menu_10_img";
    public static final String BOTTOM_MENU_10_NAME = "bottom_menu_10_name";
    public static final String BOTTOM_MENU_CONFIG = "bottom_menu_config";
    public static final String BOTTOM_MENU_IMAGES = "bottom_menu_images";
    public static final String BOTTOM_TYPE_ICON = "bottom_type_icon";
    public static final String CANNOT_LOGIN_URL = "cannot_login_url";
    public static final String CATEGORY_PATH = "category_path";
    public static final String CHECKAUTHCODE = "checkauthcode";
    public static final String CONFIG_URL = "config_url";
    public static final String DELIVERY_PATH = "delivery_path";
    public static final String DYNAMIC_ONOFF = "dynamic_onoff";
    public static final String DYNAMIC_SETTING = "dynamic_setting";
    /**
     * The constant has an underscore but the key does not; lookups must use "enddate".
     */
    public static final String END_DATE = "enddate";
    public static final String EXPIRE_MODE = "expire_mode";
    public static final String EXTRA_TEXT = "extra_text";
    public static final String EXTRA_VALUE = "extra_value";
    public static final String FAMILY_IMG = "family_img";
    public static final String FAMILY_LIST = "family_list";
    public static final String FAMILY_THUMB = "family_thumb";
    public static final String FEATURE_ENABLED = "feature_enabled";
    public static final String FONT_COLOR = "font_color";
    public static final String FORWARD_PATH = "forward_path";
    public static final String FREE_OPTION = "free_option";
    public static final String FREE_SHOP = "free_shop";
    public static final String HEADER_USE = "header_use";
    public static final String HOME_PATH = "home_path";
    public static final String ICON_COLOR = "icon_color";
    public static final String INTRO_ANDROID = "intro_android";
    public static final String INTRO_IMAGE_LIST = "intro_image_list";
    public static final String INTRO_TIME = "intro_time";
    public static final String INVITATION_BENEFIT = "invitation_benefit";
    public static final String INVITE_MODE = "invite_mode";
    public static final String INVITE_PATH = "invite_path";
    public static final String INVITE_TEXT = "invite_text";
    public static final String IS_INVITATION = "is_invitation";
    public static final String IS_JOIN = "is_join";
    public static final String LCP_FLAG = "lcp_flag";
    public static final String MENU_COLOR = "menu_color";
    public static final String MENU_INIT = "menu_init";
    public static final String MENU_PATH = "menu_path";
    public static final String MYPAGE_PATH = "mypage_path";
    public static final String NOTICE_CHECK = "notice_check";
    public static final String PASSWORD_RULE = "password_rule";
    public static final String PHONE_AGREE = "phone_agree";
    public static final String PHONE_PUSH_ONOFF = "phone_push_onoff";
    public static final String POPUP_IMAGE = "popup_image";
    public static final String POPUP_LINK = "popup_link";
    public static final String PUSH_BENEFIT = "push_benefit";
    public static final String PUSH_CLASS = "push_class";
    public static final String PUSH_COLOR = "push_color";
    /**
     * PushHistoryActivity appends this value to baseUrl; when settingMap or the value is null it
     * loads baseUrl alone.
     */
    public static final String PUSH_PATH = "push_path";
    public static final String PUSH_RECEIVE_DAY = "push_receive_day";
    public static final String RECOMMEND_LIST = "recommend_list";
    public static final String REVIEW_PATH = "review_path";
    public static final String SCRAP_PATH = "scrap_path";
    public static final String SELECTED_ICON_COLOR = "selected_icon_color";
    public static final String SERVER = "server";
    /**
     * The key is "shopname", one word, unlike the constant.
     */
    public static final String SHOP_NAME = "shopname";
    public static final String SHOW_MENU_TOOLTIP = "show_menu_tooltip";
    public static final String SNS_OPTION = "sns_option";
    public static final String TEMPLATE = "template";
    public static final String UPDATE_DATE = "update_date";
    public static final String USE_BACK_BTN = "use_back_btn";
    public static final String USE_BARCODE = "use_barcode";
    public static final String USE_BASKET_BTN = "use_basket_btn";
    /**
     * One use flag per bottom slot, paired with the slot keys above by the same number.
     */
    public static final String USE_BOTTOM_MENU_1 = "use_bottom_menu_1";
    public static final String USE_BOTTOM_MENU_2 = "use_bottom_menu_2";
    public static final String USE_BOTTOM_MENU_3 = "use_bottom_menu_3";
    public static final String USE_BOTTOM_MENU_4 = "use_bottom_menu_4";
    public static final String USE_BOTTOM_MENU_5 = "use_bottom_menu_5";
    public static final String USE_BOTTOM_MENU_6 = "use_bottom_menu_6";
    public static final String USE_BOTTOM_MENU_7 = "use_bottom_menu_7";
    public static final String USE_BOTTOM_MENU_8 = "use_bottom_menu_8";
    public static final String USE_BOTTOM_MENU_9 = "use_bottom_menu_9";
    public static final String USE_BOTTOM_MENU_10 = "use_bottom_menu_10";
    public static final String USE_CATEGORY_BTN = "use_category_btn";
    public static final String USE_DELIVERY_BTN = "use_delivery_btn";
    public static final String USE_FORWARD_BTN = "use_forward_btn";
    public static final String USE_HOME_BTN = "use_home_btn";
    public static final String USE_INVITATION = "use_invitation";
    public static final String USE_INVITE_BTN = "use_invite_btn";
    public static final String USE_MENU_BTN = "use_menu_btn";
    public static final String USE_MYPAGE_BTN = "use_mypage_btn";
    public static final String USE_POPUP = "use_popup";
    public static final String USE_PUSH_BTN = "use_push_btn";
    public static final String USE_REVIEW_BTN = "use_review_btn";
    public static final String USE_SCRAP_BTN = "use_scrap_btn";
    public static final String USE_SIMPLE_REVIEW = "use_simple_review";
}
