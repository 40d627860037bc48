/*
 * Holds public static final int values under fixed names. The first five are assigned in a static
 * initializer and the rest by constant initializers. That difference decides whether other classes
 * copy a value when they are compiled or read it from this class at run time.
 */
package com.pridatra.common;

public final class CommonResources{

    // assigned in the static initializer, so they are not compile-time constants
    public final static int app_code_name;
    public final static int error;
    public final static int error_network_unavailable;
    public final static int error_unable_to_connect_to_server;
    public final static int airbrake_api_key;

    static {
        // Because these fields are not constant variables, referencing classes read them when the
        // code runs, after this class is initialized on first access. A change here therefore
        // reaches them without recompiling those classes.
        app_code_name = 2131296351;
        error = 2131296352;
        error_network_unavailable = 2131296353;
        error_unable_to_connect_to_server = 2131296354;
        airbrake_api_key = 2131296355;
    }



    /**
     * Each initializer from here on is a constant expression, so javac copies its value into every
     * class that references it. Changing one of these values takes effect there only after those
     * classes are recompiled.
     */
    public static final int common_android_wear_notification_needs_update_text = 2131296325;
    public static final int common_android_wear_update_text = 2131296338;
    public static final int common_android_wear_update_title = 2131296336;
    public static final int common_google_play_services_enable_button = 2131296334;
    public static final int common_google_play_services_enable_text = 2131296333;
    public static final int common_google_play_services_enable_title = 2131296332;
    public static final int common_google_play_services_error_notification_requested_by_msg = 2131296327;
    public static final int common_google_play_services_install_button = 2131296331;
    public static final int common_google_play_services_install_text_phone = 2131296329;
    public static final int common_google_play_services_install_text_tablet = 2131296330;
    public static final int common_google_play_services_install_title = 2131296328;
    public static final int common_google_play_services_invalid_account_text = 2131296342;
    public static final int common_google_play_services_invalid_account_title = 2131296341;
    public static final int common_google_play_services_needs_enabling_title = 2131296326;
    public static final int common_google_play_services_network_error_text = 2131296340;
    public static final int common_google_play_services_network_error_title = 2131296339;
    public static final int common_google_play_services_notification_needs_installation_title = 2131296323;
    public static final int common_google_play_services_notification_needs_update_title = 2131296324;
    public static final int common_google_play_services_notification_ticker = 2131296322;
    public static final int common_google_play_services_unknown_issue = 2131296343;
    public static final int common_google_play_services_unsupported_text = 2131296345;
    public static final int common_google_play_services_unsupported_title = 2131296344;
    public static final int common_google_play_services_update_button = 2131296346;
    public static final int common_google_play_services_update_text = 2131296337;
    public static final int common_google_play_services_update_title = 2131296335;
    public static final int common_open_on_phone = 2131296349;
    public static final int common_signin_button_text = 2131296347;
    public static final int common_signin_button_text_long = 2131296348;
    public static final int wallet_buy_button_place_holder = 2131296350;

    /**
     * The same compile-time copying applies to this group and the ones below; the blank-line
     * grouping and the order of declaration do not affect any value.
     */
    public static final int accept = 2131296318;
    public static final int decline = 2131296319;

    public static final int store_picture_title = 2131296316;
    public static final int store_picture_message = 2131296317;
    public static final int create_calendar_title = 2131296320;
    public static final int create_calendar_message = 2131296321;



}
