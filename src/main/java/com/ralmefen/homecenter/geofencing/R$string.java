/*
 * Holds int identifiers for string resources, one public static final field per resource name,
 * with no methods or state. Android code passes a field, such as R$string.ok, to a resource lookup
 * like Context.getString, and the platform returns the text for the current configuration.
 */
package com.ralmefen.homecenter.geofencing;

public final class R$string {
    /**
     * Being static final int primitives, these are compile-time constants, so code that reads them
     * copies the number into its own class; changing a value here without rebuilding that code
     * leaves it holding the old id.
     */
    public static final int channel_name = 2131689534;
    /**
     * Every field holds a different number, so no two names resolve to the same resource entry;
     * keep that true when adding a field.
     */
    public static final int common_google_play_services_enable_button = 2131689542;
    public static final int common_google_play_services_enable_text = 2131689543;
    public static final int common_google_play_services_enable_title = 2131689544;
    public static final int common_google_play_services_install_button = 2131689545;
    public static final int common_google_play_services_install_text = 2131689546;
    public static final int common_google_play_services_install_title = 2131689547;
    public static final int common_google_play_services_notification_channel_name = 2131689548;
    public static final int common_google_play_services_notification_ticker = 2131689549;
    public static final int common_google_play_services_unknown_issue = 2131689550;
    public static final int common_google_play_services_unsupported_text = 2131689551;
    public static final int common_google_play_services_update_button = 2131689552;
    public static final int common_google_play_services_update_text = 2131689553;
    public static final int common_google_play_services_update_title = 2131689554;
    public static final int common_google_play_services_updating_text = 2131689555;
    public static final int common_google_play_services_wear_update_text = 2131689556;
    public static final int common_open_on_phone = 2131689557;
    public static final int common_signin_button_text = 2131689558;
    public static final int common_signin_button_text_long = 2131689559;
    /**
     * A name here only labels an id; the wording a user sees lives in the resource and can change
     * without touching this class.
     */
    public static final int launch_activity = 2131689584;
    public static final int location_service_description = 2131689586;
    public static final int location_unknown = 2131689587;
    public static final int location_updated = 2131689588;
    public static final int location_updates_label = 2131689589;
    public static final int ok = 2131689635;
    public static final int permission_denied_explanation = 2131689642;
    public static final int permission_rationale = 2131689643;
    public static final int remove_location_updates = 2131689647;
    public static final int request_location_updates = 2131689648;
    public static final int settings = 2131689657;
    public static final int status_bar_notification_info_overflow = 2131689665;
}
