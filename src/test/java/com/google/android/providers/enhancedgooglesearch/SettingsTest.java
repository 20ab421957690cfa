/*
 * Drives the Settings preference activity under Robolectric. The tests cover the web-suggestions
 * box and its system setting, and the use-location box with its confirmation dialog and saved
 * answer. They also cover the opt-in entry that pre-checks that box, and search history, which
 * asks for an account and names it once one exists. Preferences are read from the screen that
 * open() builds. Dialogs are answered through the latest AlertDialog, followed by an idle main
 * looper.
 */
package com.google.android.providers.enhancedgooglesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  private Application mApp;
  private SharedPreferences mPrefs;
  private Settings mSettings;

  @Before
  public void setUp() {
    mApp = RuntimeEnvironment.getApplication();
    // The same preferences file LocationUtils reads when the system has no Google settings
    // provider.
    mPrefs = mApp.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  private void open() {
    // Each call builds a new activity through resume, so reopening reads the saved state again.
    mSettings = Robolectric.buildActivity(Settings.class).setup().get();
  }

  private <T extends Preference> T preference(String key) {
    // Unchecked cast: the caller picks the preference type, and a wrong pick fails with
    // ClassCastException where the result is used.
    return (T) mSettings.getPreferenceScreen().findPreference(key);
  }

  /** A tap on the preference, as its list row gives it. */
  private void click(String key) {
    preference(key).performClick(mSettings.getPreferenceScreen());
  }

  private void answer(int button) {
    // The latest dialog must be showing, so an answer never goes to a dialog that is already
    // closed.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(button).performClick();
    // Idling runs the click's posted handlers before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void webSuggestionsBoxWritesTheSystemSettingAndEnablesHistory() throws Exception {
    open();
    // The system setting starts at 1, with history enabled.
    assertEquals(1, android.provider.Settings.System.getInt(mApp.getContentResolver(),
        "show_web_suggestions"));
    assertTrue(preference(Settings.SEARCH_HISTORY_PREFERENCE).isEnabled());

    click("show_web_suggestions");
    // Tapping the box writes 0 to the system setting and disables search history.
    assertEquals(0, android.provider.Settings.System.getInt(mApp.getContentResolver(),
        "show_web_suggestions"));
    assertFalse(preference(Settings.SEARCH_HISTORY_PREFERENCE).isEnabled());
  }

  @Test
  public void useLocationAsksAndSavesTheAnswer() {
    open();
    CheckBoxPreference useLocation = preference(Settings.USE_LOCATION_PREFERENCE);
    click(Settings.USE_LOCATION_PREFERENCE);
    // The tap only opens the confirmation; nothing is saved until it is answered.
    assertFalse(mPrefs.contains(Settings.USE_LOCATION_PREFERENCE));
    answer(AlertDialog.BUTTON_POSITIVE);
    assertTrue(useLocation.isChecked());
    assertTrue(mPrefs.getBoolean(Settings.USE_LOCATION_PREFERENCE, false));

    click(Settings.USE_LOCATION_PREFERENCE);
    // Unchecking saves false at once, with no dialog. A default of true makes the assertion prove
    // that false was written.
    assertFalse(mPrefs.getBoolean(Settings.USE_LOCATION_PREFERENCE, true));
    click(Settings.USE_LOCATION_PREFERENCE);
    // Checking again asks again; the negative button leaves the box unchecked and saves false.
    answer(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(useLocation.isChecked());
    assertFalse(mPrefs.getBoolean(Settings.USE_LOCATION_PREFERENCE, true));
  }

  @Test
  public void optInChecksTheBoxButSavesOnlyTheAnswer() {
    Intent optIn = new Intent(mApp, Settings.class).putExtra(Settings.SHOW_USE_LOCATION, true);
    mSettings = Robolectric.buildActivity(Settings.class, optIn).setup().get();
    // The opt-in intent shows the box checked while the key is still absent from the preferences.
    assertTrue(this.<CheckBoxPreference>preference(Settings.USE_LOCATION_PREFERENCE).isChecked());
    assertFalse(mPrefs.contains(Settings.USE_LOCATION_PREFERENCE));
    answer(AlertDialog.BUTTON_POSITIVE);
    assertTrue(mPrefs.getBoolean(Settings.USE_LOCATION_PREFERENCE, false));

    // Asked again, the back key unchecks the box and saves that.
    mSettings = Robolectric.buildActivity(Settings.class, optIn).setup().get();
    // Cancelling, as the back key does, unchecks the box and saves false.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(mPrefs.getBoolean(Settings.USE_LOCATION_PREFERENCE, true));
  }

  @Test
  public void historyNeedsAnAccountAndTheSummariesNameIt() {
    AccountManager accountManager = AccountManager.get(mApp);
    open();
    CheckBoxPreference history = preference(Settings.SEARCH_HISTORY_PREFERENCE);
    assertFalse(history.isChecked());
    // With no account, tapping history asks AccountManager to add one. The shadow's list of
    // add-account requests is read by reflection.
    click(Settings.SEARCH_HISTORY_PREFERENCE);
    List<?> accountRequests =
        ReflectionHelpers.getField(shadowOf(accountManager), "addAccountOptionsList");
    assertEquals(1, accountRequests.size());

    Account account = new Account("alice@example.com", "com.google");
    // An account with the legacy_google feature makes history checked on reopening, with the
    // account name in both summaries.
    shadowOf(accountManager).addAccount(account);
    shadowOf(accountManager).setFeatures(account, new String[] { "legacy_google" });
    open();
    history = preference(Settings.SEARCH_HISTORY_PREFERENCE);
    assertTrue(history.isChecked());
    assertTrue(history.getSummaryOn().toString().contains("alice@example.com"));
    assertTrue(history.getSummaryOff().toString().contains("alice@example.com"));
    Preference manage = preference(Settings.MANAGE_SEARCH_HISTORY_PREFERENCE);
    assertTrue(manage.isEnabled());
    assertTrue(manage.getSummary().toString().contains("alice@example.com"));
    // The manage entry opens the URL from the manage_search_history_url resource.
    assertEquals(mApp.getString(R.string.manage_search_history_url),
        manage.getIntent().getDataString());
  }
}
