package com.google.android.providers.enhancedgooglesearch;

import static com.google.android.providers.enhancedgooglesearch.SuggestFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuggestionProviderTest {

  private SuggestFixture mServer;
  private Application mApp;
  private SharedPreferences mPrefs;

  @Before
  public void setUp() throws Exception {
    mServer = new SuggestFixture();
    mApp = RuntimeEnvironment.getApplication();
    mPrefs = mApp.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  @After
  public void tearDown() {
    mServer.close();
  }

  /** What the phone's search box has and the phone's account settings give. */
  private Account grantGlobalSearchWithAccount() {
    shadowOf(mApp).grantPermissions("android.permission.GLOBAL_SEARCH");
    AccountManager accountManager = AccountManager.get(mApp);
    Account account = new Account("alice@example.com", "com.google");
    shadowOf(accountManager).addAccount(account);
    shadowOf(accountManager).setFeatures(account, new String[] { "legacy_google" });
    accountManager.setAuthToken(account, "SID", "sid1");
    return account;
  }

  private void acceptLocationWithFix() {
    mPrefs.edit().putBoolean(Settings.USE_LOCATION_PREFERENCE, true).commit();
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(37.422);
    fix.setLongitude(-122.084);
    fix.setAccuracy(30.5f);
    fix.setTime(1);
    shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
  }

  private Cursor shortcut(String id, String extraData) {
    Uri.Builder uri = Uri.parse("content://" + SuggestionProvider.AUTHORITY).buildUpon()
        .appendPath(SearchManager.SUGGEST_URI_PATH_SHORTCUT).appendPath(id);
    if (extraData != null) {
      uri.appendQueryParameter(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, extraData);
    }
    return query(mApp, uri.build());
  }

  private static void assertRow(Cursor cursor, int position, String text1, int icon, String action,
      String data, String format, String shortcutId, String spinner) {
    cursor.moveToPosition(position);
    assertEquals(text1, column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
    assertEquals(icon, cursor.getInt(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
    assertEquals(action, column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
    assertEquals(data, column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA));
    assertEquals(format, column(cursor, SearchManager.SUGGEST_COLUMN_FORMAT));
    assertEquals(shortcutId, column(cursor, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID));
    assertEquals(spinner,
        column(cursor, SearchManager.SUGGEST_COLUMN_SPINNER_WHILE_REFRESHING));
  }

  @Test
  public void suggestionsOfEveryKindWithHistoryAndLocation() throws Exception {
    grantGlobalSearchWithAccount();
    acceptLocationWithFix();
    mServer.mBody = response(0, QS, NS, ONEBOX, LISTING, RP, HIST);
    Cursor cursor = query(mApp, "pizza");

    String[] request = mServer.request("/m/gne/suggest?");
    assertTrue(request[0], request[0].startsWith("/m/gne/suggest?q=pizza&hl="));
    assertTrue(request[0],
        request[0].endsWith("&sll=37.422000,-122.084000&acc=30&feeds=qs,ns,onebox,list,rp,hist"));
    assertEquals("SID=sid1", request[1]);

    assertEquals(7, cursor.getCount());
    String view = Intent.ACTION_VIEW;
    String search = Intent.ACTION_WEB_SEARCH;
    assertRow(cursor, 0, "pizza hut", R.drawable.magnifying_glass, search, "", null, null, null);
    assertRow(cursor, 1, "Pizza", R.drawable.globe, view, "http://www.pizza.com/", "html", null,
        null);
    assertRow(cursor, 2, "Weather 20C", R.drawable.weather_sunny, view,
        "http://www.google.com/search?q=weather", "html", "onebox|3|weather+nyc", "true");
    assertRow(cursor, 3, "Joe's Pizza", R.drawable.business_listing, view,
        "content://" + SuggestionProvider.AUTHORITY + "/business/1a2b", "html", "business|1a2b",
        "true");
    assertEquals("(0.5 mi) 7 Carmine St", column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_2));
    assertRow(cursor, 4, mApp.getString(R.string.map_search_title), R.drawable.maps_icon, view,
        "geo:37.422,-122.084?q=pizza", null, null, null);
    assertRow(cursor, 5, "pizza near me", R.drawable.magnifying_glass, search, "", null, null,
        null);
    assertRow(cursor, 6, mApp.getString(R.string.manage_search_history_suggestion_title),
        R.drawable.manage_search_history, view, mApp.getString(R.string.manage_search_history_url),
        "html", SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT, null);
    assertTrue(column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_2).contains("alice@example.com"));
  }

  @Test
  public void warmUpShowsTheLocationOptInUntilItIsAnswered() {
    assertNull(query(mApp, QUERY_URI));
    Intent started = shadowOf(mApp).getNextStartedActivity();
    assertEquals(Settings.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getBooleanExtra(Settings.SHOW_USE_LOCATION, false));

    mPrefs.edit().putBoolean(Settings.USE_LOCATION_PREFERENCE, false).commit();
    assertNull(query(mApp, QUERY_URI));
    assertNull(shadowOf(mApp).getNextStartedActivity());
  }

  @Test
  public void shortcutRefreshGivesTheFreshRowElseTheOldOne() throws Exception {
    mServer.mBody = response(0, QS, ONEBOX);
    Cursor cursor = shortcut("onebox|3|weather+nyc", null);
    String request = mServer.request("/m/gne/suggest?")[0];
    assertTrue(request, request.startsWith("/m/gne/suggest?q=weather+nyc&"));
    assertTrue(request, request.endsWith("&raw=true&feeds=onebox,qs"));
    assertEquals(1, cursor.getCount());
    assertRow(cursor, 0, "Weather 20C", R.drawable.weather_sunny, Intent.ACTION_VIEW,
        "http://www.google.com/search?q=weather", "html", "onebox|3|weather+nyc", "true");

    mServer.mBody = response(0, QS, LISTING);
    cursor = shortcut("business|1a2b", null);
    request = mServer.request("/m/gne/suggest?")[0];
    assertTrue(request, request.startsWith("/m/gne/suggest?q=cid%3A1a2b&"));
    assertTrue(request, request.endsWith("&raw=true&feeds=list"));
    assertEquals(1, cursor.getCount());
    cursor.moveToFirst();
    assertEquals("Joe's Pizza", column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));

    // The server fails: the old extra data gives the row, no longer fresh.
    mServer.mStatus = 500;
    cursor = shortcut("business|1a2b", "{\"info\":" + LISTING + "}");
    assertEquals(1, cursor.getCount());
    cursor.moveToFirst();
    assertEquals("7 Carmine St", column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_2));
  }

  @Test
  public void shortcutIdsOfTheWrongShapeGiveNull() {
    assertNull(shortcut("onebox|3", null));
    assertNull(shortcut("business|", null));
    assertNull(shortcut("onebox|x|pizza", null));
    assertNull(shortcut("other|1a2b", null));
  }

  @Test
  public void withoutGlobalSearchOnlyBasicFeedsWithoutCookieOrLocation() throws Exception {
    grantGlobalSearchWithAccount();
    shadowOf(mApp).denyPermissions("android.permission.GLOBAL_SEARCH");
    acceptLocationWithFix();
    query(mApp, "pizza");
    String[] request = mServer.request("/m/gne/suggest?");
    assertTrue(request[0], request[0].endsWith("&appv=" + LoggingData.APP_VERSION
        + "&platform=android&feeds=qs,ns"));
    assertNull(request[1]);
  }

  @Test
  public void turningHistoryOffStopsTheCookieAtOnce() throws Exception {
    grantGlobalSearchWithAccount();
    query(mApp, "pizza");
    assertEquals("SID=sid1", mServer.request("/m/gne/suggest?")[1]);

    mPrefs.edit().putBoolean(Settings.SEARCH_HISTORY_PREFERENCE, false).commit();
    query(mApp, "pizza");
    String[] request = mServer.request("/m/gne/suggest?");
    assertTrue(request[0], request[0].endsWith("&feeds=qs,ns,onebox,list,rp"));
    assertNull(request[1]);
  }

  @Test
  public void authErrorInvalidatesTheCookieSoTheNextQueryFetchesANewOne() throws Exception {
    Account account = grantGlobalSearchWithAccount();
    AccountManager accountManager = AccountManager.get(mApp);
    mServer.mBody = response(1, QS);
    assertEquals(1, query(mApp, "pizza").getCount());
    assertEquals("SID=sid1", mServer.request("/m/gne/suggest?")[1]);
    assertNull(accountManager.peekAuthToken(account, "SID"));

    accountManager.setAuthToken(account, "SID", "sid2");
    query(mApp, "pizza");
    assertEquals("SID=sid2", mServer.request("/m/gne/suggest?")[1]);
  }

  @Test
  public void noAnswerOrNoNetworkGivesNull() {
    mServer.mStatus = 500;
    assertNull(query(mApp, "pizza"));
    mServer.mStatus = 200;
    shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    assertNull(query(mApp, "pizza"));
  }

  @Test
  public void wrappedBodyIsReadAndMalformedOrUnknownEntriesAreSkipped() {
    mServer.mBody = "/* " + response(0, QS, "[\"no kind\"]", "\"not an entry\"",
        "[\"ad\",\"\",12]", NS) + " */";
    Cursor cursor = query(mApp, "pizza");
    assertEquals(2, cursor.getCount());
    cursor.moveToLast();
    assertEquals("Pizza", column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
  }

  @Test
  public void unknownUrisThrowAndWritesAreRefused() {
    ContentResolver resolver = mApp.getContentResolver();
    Uri other = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/other");
    assertThrows(IllegalArgumentException.class, () -> query(mApp, other));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.insert(QUERY_URI, new ContentValues()));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.update(QUERY_URI, new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(QUERY_URI, null, null));
    assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(QUERY_URI));
  }
}
