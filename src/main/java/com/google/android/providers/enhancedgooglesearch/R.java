package com.google.android.providers.enhancedgooglesearch;

public final class R {

  public static final class attr {
  }

  public static final class drawable {
    public static final int add_contact_icon = 0x7f020000;
    public static final int browser_icon = 0x7f020001;
    public static final int business_listing = 0x7f020002;
    public static final int call_icon = 0x7f020003;
    public static final int globe = 0x7f020004;
    public static final int google = 0x7f020005;
    public static final int ic_dialog_menu_generic = 0x7f020006;
    public static final int magnifying_glass = 0x7f020007;
    public static final int manage_search_history = 0x7f020008;
    public static final int maps_icon = 0x7f020009;
    public static final int onebox_currency = 0x7f02000a;
    public static final int onebox_finance = 0x7f02000b;
    public static final int onebox_flight = 0x7f02000c;
    public static final int onebox_news = 0x7f02000d;
    public static final int onebox_showtimes = 0x7f02000e;
    public static final int popup_bottom_bright = 0x7f02000f;
    public static final int popup_top_dark = 0x7f020010;
    public static final int stale_data = 0x7f020011;
    public static final int weather_cloudy = 0x7f020012;
    public static final int weather_flurries = 0x7f020013;
    public static final int weather_icy = 0x7f020014;
    public static final int weather_mostly_cloudy = 0x7f020015;
    public static final int weather_mostly_sunny = 0x7f020016;
    public static final int weather_rain = 0x7f020017;
    public static final int weather_snow = 0x7f020018;
    public static final int weather_storm = 0x7f020019;
    public static final int weather_sunny = 0x7f02001a;
    public static final int weather_thunderstorm = 0x7f02001b;
  }

  public static final class id {
    public static final int alertTitle = 0x7f070006;
    public static final int icon = 0x7f070000;
    public static final int list = 0x7f070007;
    public static final int parentPanel = 0x7f070003;
    public static final int subtitle = 0x7f070002;
    public static final int title = 0x7f070001;
    public static final int titlePanel = 0x7f070005;
    public static final int topPanel = 0x7f070004;
  }

  public static final class layout {
    public static final int listing_action = 0x7f030000;
    public static final int listing_launcher = 0x7f030001;
  }

  public static final class string {
    public static final int agree = 0x7f05000d;
    public static final int app_label = 0x7f050001;
    public static final int business_add_contact = 0x7f050004;
    public static final int business_call = 0x7f050003;
    public static final int business_details = 0x7f050006;
    public static final int business_map = 0x7f050005;
    public static final int disagree = 0x7f05000e;
    public static final int google_search_base = 0x7f05001b;
    public static final int google_search_settings = 0x7f050009;
    public static final int manage_search_history = 0x7f050015;
    public static final int manage_search_history_suggestion_description = 0x7f050019;
    public static final int manage_search_history_suggestion_title = 0x7f050018;
    public static final int manage_search_history_summary = 0x7f050017;
    public static final int manage_search_history_summary_no_account = 0x7f050016;
    public static final int manage_search_history_url = 0x7f05001a;
    public static final int map_search_description = 0x7f050008;
    public static final int map_search_title = 0x7f050007;
    public static final int search_hint = 0x7f050002;
    public static final int search_history = 0x7f050011;
    public static final int search_history_summary_disabled = 0x7f050014;
    public static final int search_history_summary_enabled = 0x7f050013;
    public static final int search_history_summary_no_account = 0x7f050012;
    public static final int search_label = 0x7f050000;
    public static final int show_web_suggestions = 0x7f05000a;
    public static final int show_web_suggestions_summary_disabled = 0x7f05000c;
    public static final int show_web_suggestions_summary_enabled = 0x7f05000b;
    public static final int use_location_summary = 0x7f050010;
    public static final int use_location_title = 0x7f05000f;
  }

  public static final class style {
    public static final int Theme_BusinessListingLauncher = 0x7f060000;
  }

  public static final class xml {
    public static final int preferences = 0x7f040000;
    public static final int searchable = 0x7f040001;
  }
}
