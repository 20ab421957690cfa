/*
 * Shows the search settings screen and keeps three stores in step: the preference XML is bound to
 * the GoogleSearchSettings shared preferences file, the show-web-suggestions flag lives in the
 * system settings table, and the use-location flag is saved by hand through updateUseLocation.
 * Turning use-location on, by click or by the SHOW_USE_LOCATION intent extra, opens a confirm
 * dialog whose OK keeps it and whose Cancel or dismissal clears it. The search history box is
 * enabled only while web suggestions are on and is unchecked when the login helper reports no
 * account. onResume refreshes both of these each time the screen returns.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

public class Settings extends PreferenceActivity
    implements Preference.OnPreferenceClickListener, DialogInterface.OnDismissListener {

  private static final boolean DBG = false;
  /**
   * Intent extra key; when true, onResume checks the use-location box and opens the confirm
   * dialog.
   */
  public static final String SHOW_USE_LOCATION = "SHOW_USE_LOCATION";
  public static final String PREFERENCES_NAME = "GoogleSearchSettings";
  public static final String USE_LOCATION_PREFERENCE = "use_location";
  public static final String SEARCH_HISTORY_PREFERENCE = "search_history";
  public static final String MANAGE_SEARCH_HISTORY_PREFERENCE = "manage_search_history";
  private static final String TAG = "EGS:Settings";
  private static final String SHOW_WEB_SUGGESTIONS_PREF = "show_web_suggestions";

  private static final int USE_LOCATION_CONFIRM_DIALOG = 0;

  private CheckBoxPreference mShowWebSuggestionsPreference;
  private CheckBoxPreference mUseLocationPreference;
  private CheckBoxPreference mSearchHistoryPreference;
  private Preference mManageSearchHistoryPreference;
  private GenieLoginHelper mLoginHelper;
  private LocationUtils mLocationUtils;
  private String mAccount;
  /**
   * Reset to false before each showDialog, set only by the positive button, and read by onDismiss
   * to decide whether to undo the checkbox.
   */
  private boolean mOkClicked;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    mLoginHelper = new GenieLoginHelper(this);
    mLocationUtils = LocationUtils.getLocationUtils(this);

    // Must come before addPreferencesFromResource so the inflated preferences read and write this
    // file rather than the default one.
    getPreferenceManager().setSharedPreferencesName(PREFERENCES_NAME);

    addPreferencesFromResource(R.xml.preferences);
    PreferenceScreen preferences = getPreferenceScreen();
    // The casts rely on the preferences XML declaring these keys as checkboxes; a missing key
    // would fail on the next line.
    mShowWebSuggestionsPreference = (CheckBoxPreference) preferences.findPreference(
        SHOW_WEB_SUGGESTIONS_PREF);
    mShowWebSuggestionsPreference.setOnPreferenceClickListener(this);

    mUseLocationPreference = (CheckBoxPreference) preferences.findPreference(USE_LOCATION_PREFERENCE);
    mUseLocationPreference.setOnPreferenceClickListener(this);
    // Its initial state is read; from now on only updateUseLocation() saves it.
    mUseLocationPreference.setPersistent(false);

    mSearchHistoryPreference = (CheckBoxPreference) preferences.findPreference(SEARCH_HISTORY_PREFERENCE);
    mSearchHistoryPreference.setOnPreferenceClickListener(this);

    mManageSearchHistoryPreference = preferences.findPreference(
        MANAGE_SEARCH_HISTORY_PREFERENCE);

    if (mLocationUtils.systemHasGoogleSettingsProvider()) {
      // hide the use location setting when the system has the Google settings provider
      preferences.removePreference(mUseLocationPreference);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // check if should display location dialog
    Intent intent = getIntent();
    if (intent.getBooleanExtra(SHOW_USE_LOCATION, false)) {
      // Checked first so that OK leaves it on, while Cancel or any other dismissal unchecks and
      // saves it.
      mUseLocationPreference.setChecked(true);
      mOkClicked = false;
      showDialog(USE_LOCATION_CONFIRM_DIALOG);
    }

    updateShowWebSuggestionsPreference();
    updateAccount();
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // The checkbox has already toggled when this runs, so isChecked is the new state; only turning
    // it on needs confirmation.
    if (preference == mUseLocationPreference) {
      if (mUseLocationPreference.isChecked()) {
        mOkClicked = false;
        showDialog(USE_LOCATION_CONFIRM_DIALOG);
      } else {
        updateUseLocation();
      }
      return true;
    } else if (preference == mShowWebSuggestionsPreference) {
      // Writes 1 or 0 to the system settings table, the same key and encoding
      // updateShowWebSuggestionsPreference reads back.
      android.provider.Settings.System.putInt(getContentResolver(),
          SHOW_WEB_SUGGESTIONS_PREF, mShowWebSuggestionsPreference.isChecked() ? 1 : 0);
      updateSearchHistoryPreference();
      return true;
    } else if (preference == mSearchHistoryPreference) {
      // The box stays checked while an account is requested; if there is still none when
      // updateAccount next runs, it is unchecked there.
      if (mSearchHistoryPreference.isChecked() && !hasAccount()) {
        mLoginHelper.requestAccount(this);
      }
    }
    return false;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog newDialog;

    // The activity creates this dialog once per id and reuses it, so the listener and dismiss
    // listener are attached only here.
    switch (id) {

      // confirm to use location;
      case USE_LOCATION_CONFIRM_DIALOG: {
        // Either button saves the current checkbox state, after Cancel has unchecked it. The
        // dismiss listener then runs and unchecks and saves the box unless OK set mOkClicked.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
              mUseLocationPreference.setChecked(false);
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
              mOkClicked = true;
            }

            updateUseLocation();
          }
        };

        newDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.use_location_title)
            .setMessage(R.string.use_location_summary)
            .setPositiveButton(R.string.agree, listener)
            .setNegativeButton(R.string.disagree, listener)
            .create();
        newDialog.setOnDismissListener(this);
        break;
      }

      default:
        Log.e(TAG, "unknown dialog " + id);
        // An unknown id yields no dialog.
        newDialog = null;
        break;
    }
    return newDialog;
  }

  private boolean hasAccount() {
    // A null or empty account both count as no account.
    return !TextUtils.isEmpty(mAccount);
  }

  private void updateAccount() {
    mAccount = mLoginHelper.getAccount();
    // This branch leaves the manage entry's summary and enabled state untouched.
    if (!hasAccount()) {
      Log.i(TAG, "No account configured. Disabling search history.");
      mSearchHistoryPreference.setChecked(false);
    } else {
      Log.i(TAG, "Using account " + mAccount);
      mSearchHistoryPreference.setSummaryOn(getResources().
          getString(R.string.search_history_summary_enabled, mAccount));
      mSearchHistoryPreference.setSummaryOff(getResources().
          getString(R.string.search_history_summary_disabled, mAccount));
      updateSearchHistoryPreference();
      mManageSearchHistoryPreference.setSummary(getResources().
          getString(R.string.manage_search_history_summary, mAccount));
      mManageSearchHistoryPreference.setEnabled(true);
    }
  }

  private void updateShowWebSuggestionsPreference() {
    int showWebSuggestions = 0;
    try {
      // getInt without a default throws when the setting is absent; the first run then writes 1,
      // so later reads find it. Any stored value other than 1 shows as unchecked.
      showWebSuggestions = android.provider.Settings.System.getInt(getContentResolver(),
          SHOW_WEB_SUGGESTIONS_PREF);
    } catch (android.provider.Settings.SettingNotFoundException e) {
      // Show web suggestions setting does not exist. Set it to 1 (enabled) by default.
      android.provider.Settings.System.putInt(getContentResolver(), SHOW_WEB_SUGGESTIONS_PREF, 1);
      showWebSuggestions = 1;
    }
    mShowWebSuggestionsPreference.setChecked(showWebSuggestions == 1);
    updateSearchHistoryPreference();
  }

  private void updateUseLocation() {
    // Needed because setPersistent(false) stops the checkbox saving itself; called after either
    // dialog button, after a dismissal without OK, and when the box is unchecked.
    boolean checked = mUseLocationPreference.isChecked();

    // Same file name the preference manager was given in onCreate.
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = prefs.edit();
    prefsEditor.putBoolean(USE_LOCATION_PREFERENCE, checked);
    prefsEditor.commit();
  }

  private void updateSearchHistoryPreference() {
    // When web suggestions are off, the history box is greyed out but keeps its checked value.
    mSearchHistoryPreference.setEnabled(mShowWebSuggestionsPreference.isChecked());
  }

  /**
   * Also covers the back key. Without OK, the box is unchecked and saved here.
   */
  public void onDismiss(DialogInterface dialog) {
    // Also runs after a button's onClick, so after Cancel this saves false a second time, while
    // after OK it does nothing.
    if (!mOkClicked) {
      mUseLocationPreference.setChecked(false);
      updateUseLocation();
    }
  }

}
