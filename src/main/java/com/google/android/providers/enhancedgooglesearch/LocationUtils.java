package com.google.android.providers.enhancedgooglesearch;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * Where the user's answer to the location opt-in lives: the "use_location_for_services" row of the
 * Google settings provider when the system has one, else the "use_location" preference that
 * {@link Settings} writes.
 */
public class LocationUtils {

  private static final String GOOGLE_SETTINGS_AUTHORITY = "com.google.settings";
  private static final Uri GOOGLE_SETTINGS_PARTNER_URI =
      Uri.parse("content://" + GOOGLE_SETTINGS_AUTHORITY + "/partner");
  private static final String USE_LOCATION_FOR_SERVICES = "use_location_for_services";
  private static final String GOOGLE_APPS_LOCATION_SETTINGS =
      "com.google.android.gsf.GOOGLE_APPS_LOCATION_SETTINGS";

  private static LocationUtils sLocationUtils;

  private final Context mContext;

  private LocationUtils(Context context) {
    mContext = context;
  }

  /**
   * One instance for the application; a new application (as each test has) gets a new one.
   */
  public static synchronized LocationUtils getLocationUtils(Context context) {
    Context appContext = context.getApplicationContext();
    if (sLocationUtils == null || sLocationUtils.mContext != appContext) {
      sLocationUtils = new LocationUtils(appContext);
    }
    return sLocationUtils;
  }

  public boolean systemHasGoogleSettingsProvider() {
    return mContext.getPackageManager().resolveContentProvider(GOOGLE_SETTINGS_AUTHORITY, 0) != null;
  }

  public boolean userAcceptedLocationOptIn() {
    if (systemHasGoogleSettingsProvider()) {
      return "1".equals(getUseLocationForServices());
    }
    return mContext.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE)
        .getBoolean(Settings.USE_LOCATION_PREFERENCE, false);
  }

  /**
   * @param hasGoogleSettingsProvider what {@link #systemHasGoogleSettingsProvider()} answered.
   */
  public boolean userRespondedToLocationOptIn(boolean hasGoogleSettingsProvider) {
    if (hasGoogleSettingsProvider) {
      return getUseLocationForServices() != null;
    }
    return mContext.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE)
        .contains(Settings.USE_LOCATION_PREFERENCE);
  }

  /**
   * Started from a provider, so each activity gets a task of its own.
   */
  public void showLocationOptIn(boolean hasGoogleSettingsProvider) {
    Intent intent;
    if (hasGoogleSettingsProvider) {
      intent = new Intent(GOOGLE_APPS_LOCATION_SETTINGS);
    } else {
      intent = new Intent(mContext, Settings.class);
      intent.putExtra(Settings.SHOW_USE_LOCATION, true);
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
  }

  /**
   * The partner row's value, "1" or "0", or null when there is no row.
   */
  private String getUseLocationForServices() {
    Cursor cursor = null;
    try {
      cursor = mContext.getContentResolver().query(GOOGLE_SETTINGS_PARTNER_URI,
          new String[] { "value" }, "name=?", new String[] { USE_LOCATION_FOR_SERVICES }, null);
      return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
}
