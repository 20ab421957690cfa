/*
 * Registers a small provider under the com.google.settings authority, whose partner row the test
 * sets, and checks LocationUtils against it. LocationUtils must find the provider and read the row
 * as unanswered, declined or accepted. With no row, a suggest query must return null and open the
 * Google apps location settings.
 */
package com.google.android.providers.enhancedgooglesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

  /** The system's Google settings provider, holding at most the partner row asked for. */
  public static class PartnerSettings extends ContentProvider {
    /**
     * The row's value, where null means no row. It is static so the test can change it after the
     * provider is created.
     */
    static String sUseLocationForServices;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
      // The columns follow the caller's projection. The row is added only for the exact selection
      // LocationUtils sends, so any other query gets an empty cursor.
      MatrixCursor cursor = new MatrixCursor(projection);
      if (sUseLocationForServices != null && "name=?".equals(selection)
          && "use_location_for_services".equals(selectionArgs[0])) {
        cursor.addRow(new Object[] { sUseLocationForServices });
      }
      return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] args) { return 0; }
  }

  @Test
  public void partnerRowDecidesAcceptedAndAnswered() {
    Application app = RuntimeEnvironment.getApplication();
    ProviderInfo info = new ProviderInfo();
    info.authority = "com.google.settings";
    info.name = PartnerSettings.class.getName();
    info.packageName = app.getPackageName();
    // Registering the info lets resolveContentProvider find the authority, and building the
    // provider lets queries reach it.
    shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
    Robolectric.buildContentProvider(PartnerSettings.class).create(info);
    // systemHasGoogleSettingsProvider asks the package manager again on each call, so the instance
    // needs no refresh after setup.
    LocationUtils locationUtils = LocationUtils.getLocationUtils(app);
    assertTrue(locationUtils.systemHasGoogleSettingsProvider());

    PartnerSettings.sUseLocationForServices = null;
    // With no row there is no answer yet, so the suggest query returns null and starts the partner
    // location-settings action.
    assertFalse(locationUtils.userRespondedToLocationOptIn(true));
    assertNull(SuggestFixture.query(app, SuggestFixture.QUERY_URI));
    assertEquals("com.google.android.gsf.GOOGLE_APPS_LOCATION_SETTINGS",
        shadowOf(app).getNextStartedActivity().getAction());

    // A "0" row counts as answered but not accepted; only "1" counts as accepted.
    PartnerSettings.sUseLocationForServices = "0";
    assertTrue(locationUtils.userRespondedToLocationOptIn(true));
    assertFalse(locationUtils.userAcceptedLocationOptIn());
    PartnerSettings.sUseLocationForServices = "1";
    assertTrue(locationUtils.userAcceptedLocationOptIn());
  }
}
