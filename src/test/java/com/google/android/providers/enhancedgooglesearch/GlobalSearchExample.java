/*
 * Plays the search box against the app and prints what it sees rather than asserting. It first
 * fakes the phone's state from the properties: the permission, an account and a location fix. Then
 * it opens the box with an empty query, optionally shows settings, runs the query and prints every
 * row. The cursor stays on the clicked row for clickRow, which logs the click and either starts
 * the row's intent or builds the listing dialog and picks a choice. refreshShortcut then
 * re-queries a shortcut by id, and background loopers are idled last so queued log requests go
 * out.
 */
package com.google.android.providers.enhancedgooglesearch;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the phone's global search box against the app, as the README's start command shows. Run
 * by name with the suggest server named through -Degs.server; the properties -Dquery, -Daccount,
 * -Dlocation, -Dsettings, -Dclick, -Dchoice and -Dshortcut say what the box and its user do.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchExample {

  /**
   * The bare query URI; a typed query is appended to it as one more path segment.
   */
  private static final Uri QUERY_URI = Uri.parse(
      "content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

  private Application mApp;
  private ContentResolver mResolver;

  @Test
  public void search() throws Exception {
    mApp = RuntimeEnvironment.getApplication();
    mResolver = mApp.getContentResolver();
    // The search box holds GLOBAL_SEARCH.
    shadowOf(mApp).grantPermissions("android.permission.GLOBAL_SEARCH");
    // -Daccount adds a com.google account with the legacy_google feature and an SID token of
    // "sid-" plus the name. SettingsTest shows such an account is what makes history available.
    String accountName = System.getProperty("account");
    if (accountName != null) {
      AccountManager accountManager = AccountManager.get(mApp);
      Account account = new Account(accountName, "com.google");
      shadowOf(accountManager).addAccount(account);
      shadowOf(accountManager).setFeatures(account, new String[] { "legacy_google" });
      accountManager.setAuthToken(account, "SID", "sid-" + accountName);
    }
    String location = System.getProperty("location");
    if (location != null) {
      // -Dlocation is "lat,lng", for example 40.7,-74.0. A value without a comma throws
      // ArrayIndexOutOfBoundsException at the longitude.
      String[] latLng = location.split(",");
      Location fix = new Location(LocationManager.NETWORK_PROVIDER);
      fix.setLatitude(Double.parseDouble(latLng[0]));
      fix.setLongitude(Double.parseDouble(latLng[1]));
      fix.setAccuracy(30);
      // The fix is stamped with the current time and a 30 m accuracy, so it is a recent network
      // fix.
      fix.setTime(System.currentTimeMillis());
      shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
          .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    System.out.println("== search box opened: " + QUERY_URI);
    // A query with no text, as when the box opens. LocationUtilsTest shows such a query can start
    // the location opt-in, so the started activities are printed next.
    Cursor warmUp = mResolver.query(QUERY_URI, null, null, null, null);
    System.out.println(warmUp == null ? "no rows" : warmUp.getCount() + " rows");
    printStartedActivities();

    String settings = System.getProperty("settings");
    if (settings != null) {
      // -Dsettings=optin opens settings with the use-location prompt and agrees to it; any other
      // value only lists the preferences.
      showSettings("optin".equals(settings));
    }

    // Defaults to "pizza". appendPath encodes the text as a single path segment.
    String query = System.getProperty("query", "pizza");
    Uri queryUri = QUERY_URI.buildUpon().appendPath(query).build();
    System.out.println("== query: " + queryUri);
    Cursor cursor = mResolver.query(queryUri, null, null, null, null);
    if (cursor == null) {
      System.out.println("no answer");
      return;
    }
    while (cursor.moveToNext()) {
      printRow(cursor);
    }

    String click = System.getProperty("click");
    // -Dclick is a row index. moveToPosition returns false past the last row, so an out-of-range
    // index clicks nothing, and a non-number throws NumberFormatException.
    if (click != null && cursor.moveToPosition(Integer.parseInt(click))) {
      clickRow(cursor, query);
    }
    // -Dshortcut is a shortcut id, taken from a printed row's shortcut column.
    String shortcut = System.getProperty("shortcut");
    if (shortcut != null) {
      refreshShortcut(cursor, shortcut);
    }
    // Lets the logging threads send what they hold before the run ends.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // The main looper is left alone; each other looper runs the work queued on it.
      if (looper != Looper.getMainLooper()) {
        shadowOf(looper).idle();
      }
    }
  }

  /**
   * Replays a tap on the cursor's current row: the click-log insert comes first, then the row's
   * intent.
   */
  private void clickRow(Cursor cursor, String query) {
    int position = cursor.getPosition();
    String extra = column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
    System.out.println("== click on row " + position);
    ContentValues values = new ContentValues();
    values.put("extra", extra);
    values.put("q", query);
    values.put("pos", position);
    mResolver.insert(ClickLoggerContract.CLICK_LOG_URI, values);

    Intent intent = new Intent(column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
    String data = column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA);
    // A row without intent data gets an intent with only its action and extras.
    if (data != null) {
      Uri uri = Uri.parse(data);
      intent.setDataAndType(uri, mResolver.getType(uri));
    }
    intent.putExtra(SearchManager.EXTRA_DATA_KEY, extra);
    intent.putExtra(SearchManager.USER_QUERY, query);
    intent.putExtra(SearchManager.QUERY, column(cursor, SearchManager.SUGGEST_COLUMN_QUERY));
    ResolveInfo target = mApp.getPackageManager().resolveActivity(intent, 0);
    // Only BusinessListingLauncher is built here. Any other target, or none, is started from the
    // application context, which needs FLAG_ACTIVITY_NEW_TASK, and Robolectric records the intent
    // for printing.
    if (target == null || !BusinessListingLauncher.class.getName().equals(target.activityInfo.name)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mApp.startActivity(intent);
      printStartedActivities();
      return;
    }
    BusinessListingLauncher launcher =
        Robolectric.buildActivity(BusinessListingLauncher.class, intent).setup().get();
    TextView title = launcher.findViewById(R.id.alertTitle);
    ListView list = launcher.findViewById(R.id.list);
    // No title means the launcher finished without its dialog, as it does when the action message
    // asks for a call.
    if (title == null) {
      System.out.println("no dialog");
      printStartedActivities();
      return;
    }
    System.out.println("dialog: " + title.getText());
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      TextView subtitle = row.findViewById(R.id.subtitle);
      // The subtitle is printed only when the row shows it.
      System.out.println("  " + i + ": " + ((TextView) row.findViewById(R.id.title)).getText()
          + (subtitle.getVisibility() == View.VISIBLE ? " (" + subtitle.getText() + ")" : ""));
    }
    String choice = System.getProperty("choice");
    if (choice != null) {
      int m = Integer.parseInt(choice);
      System.out.println("== choice " + m);
      // -Dchoice is a list index. The row view, the position and an id of m are passed as a tap on
      // that row would pass them.
      list.performItemClick(list.getAdapter().getView(m, null, list), m, m);
      printStartedActivities();
    }
  }

  /**
   * Refreshes a shortcut through the provider, passing the extra data of the row with that id when
   * the result holds one. The scan does not stop at a match, so with duplicate ids the last row
   * wins.
   */
  private void refreshShortcut(Cursor cursor, String shortcutId) {
    String extra = null;
    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
      if (shortcutId.equals(column(cursor, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID))) {
        extra = column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
      }
    }
    Uri.Builder uri = Uri.parse("content://" + SuggestionProvider.AUTHORITY).buildUpon()
        .appendPath(SearchManager.SUGGEST_URI_PATH_SHORTCUT).appendPath(shortcutId);
    if (extra != null) {
      uri.appendQueryParameter(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, extra);
    }
    System.out.println("== shortcut: " + shortcutId);
    Cursor refreshed = mResolver.query(uri.build(), null, null, null, null);
    // A null cursor and an empty one both print "no row".
    if (refreshed == null || !refreshed.moveToFirst()) {
      System.out.println("no row");
    } else {
      printRow(refreshed);
    }
  }

  /**
   * Opens Settings and prints each preference's title, shown summary, checked state and enabled
   * flag, then the dialog if one is showing. With optIn it presses the positive button.
   */
  @SuppressWarnings("deprecation")
  private void showSettings(boolean optIn) {
    Intent intent = new Intent(mApp, Settings.class).putExtra(Settings.SHOW_USE_LOCATION, optIn);
    System.out.println("== settings" + (optIn ? " with " + Settings.SHOW_USE_LOCATION : ""));
    Settings activity = Robolectric.buildActivity(Settings.class, intent).setup().get();
    PreferenceScreen screen = activity.getPreferenceScreen();
    for (int i = 0; i < screen.getPreferenceCount(); i++) {
      Preference preference = screen.getPreference(i);
      CharSequence summary = preference.getSummary();
      String checked = "";
      if (preference instanceof TwoStatePreference) {
        // A checkbox shows its summaryOn or summaryOff where it has one.
        TwoStatePreference box = (TwoStatePreference) preference;
        CharSequence shown = box.isChecked() ? box.getSummaryOn() : box.getSummaryOff();
        summary = shown != null ? shown : summary;
        checked = ", checked " + box.isChecked();
      }
      System.out.println("  " + preference.getTitle() + ": " + summary + checked
          + ", enabled " + preference.isEnabled());
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The latest dialog may be one left from earlier, so it must also be showing.
    if (dialog != null && dialog.isShowing()) {
      System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": "
          + shadowOf(dialog).getMessage() + " ["
          + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
          + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
      if (optIn) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's posted handlers run before the run goes on.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  agreed");
      }
    }
  }

  /**
   * Drains Robolectric's queue of activities the application started, printing each one as an
   * intent URI.
   */
  private void printStartedActivities() {
    Intent started;
    while ((started = shadowOf(mApp).getNextStartedActivity()) != null) {
      System.out.println("started: " + started.toUri(0));
    }
  }

  /**
   * Prints every column as a string, so a null value prints as "null".
   */
  private static void printRow(Cursor cursor) {
    StringBuilder row = new StringBuilder("row " + cursor.getPosition() + ":");
    for (int i = 0; i < cursor.getColumnCount(); i++) {
      row.append("\n  ").append(cursor.getColumnName(i)).append(" = ").append(cursor.getString(i));
    }
    System.out.println(row);
  }

  private static String column(Cursor cursor, String name) {
    // Throws IllegalArgumentException when the cursor has no column by that name.
    return cursor.getString(cursor.getColumnIndexOrThrow(name));
  }
}
