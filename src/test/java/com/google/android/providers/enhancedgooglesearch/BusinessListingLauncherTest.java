/*
 * Drives BusinessListingLauncher under Robolectric with intents built from a real suggestion row
 * that SuggestFixture serves. The tests check the choice dialog, the activity each choice starts,
 * the click it logs, and the intents that make the activity finish without a dialog. Each test
 * gets a fresh fixture, closed after it.
 */
package com.google.android.providers.enhancedgooglesearch;

import static com.google.android.providers.enhancedgooglesearch.SuggestFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessListingLauncherTest {

  private SuggestFixture mServer;
  private Application mApp;

  @Before
  public void setUp() throws Exception {
    mServer = new SuggestFixture();
    mApp = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    mServer.close();
  }

  /** The intent the search box fires for the listing row, as the app's own activity gets it. */
  private Intent listingIntent() {
    // One listing is served, so the first row of the "pizza" query is that listing.
    mServer.mBody = response(0, LISTING);
    Cursor cursor = query(mApp, "pizza");
    cursor.moveToFirst();
    // The data URI is typed through the content resolver so the intent carries the data, type and
    // extras a tap on the row sends. The assertion below fails if that intent no longer resolves
    // to BusinessListingLauncher.
    Uri data = Uri.parse(column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA));
    Intent intent = new Intent(column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_ACTION))
        .setDataAndType(data, mApp.getContentResolver().getType(data))
        .putExtra(SearchManager.EXTRA_DATA_KEY,
            column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))
        .putExtra(SearchManager.USER_QUERY, "pizza");
    assertEquals(BusinessListingLauncher.class.getName(),
        mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    return intent;
  }

  private static BusinessListingLauncher launch(Intent intent) {
    // setup() runs create, start and resume, so the dialog exists before the test looks for its
    // views.
    return Robolectric.buildActivity(BusinessListingLauncher.class, intent).setup().get();
  }

  @Test
  public void dialogOffersTheListingsChoicesAndStartsThePickedOne() throws Exception {
    BusinessListingLauncher launcher = launch(listingIntent());
    assertEquals("Joe's Pizza", ((TextView) launcher.findViewById(R.id.alertTitle)).getText());
    ListView list = launcher.findViewById(R.id.list);
    String[] choices = { "Call", "Map", "Details", "Add to contacts" };
    assertEquals(choices.length, list.getAdapter().getCount());
    for (int i = 0; i < choices.length; i++) {
      TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
      assertEquals(choices[i], title.getText());
    }

    // Position 1 is "Map" in the list just checked. In the expected URI, string concatenation
    // writes 0x1a2b in decimal, 6699.
    list.performItemClick(null, 1, 1);
    Intent started = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("geo:0,0?q=Joe's%20Pizza%20cid%3a" + 0x1a2b, started.getDataString());
    assertTrue(launcher.isFinishing());
    // The map choice is expected to be logged with the map click type.
    String log = mServer.request("/m/gne/suggestlog?q=&")[0];
    assertTrue(log, log.contains("&type=" + GenieConstants.CLICK_TYPE_LISTING_MAP + "&"));
  }

  @Test
  public void callMessageDialsAtOnceAndOtherIntentsFinish() {
    // With action_msg "call" the launcher dials at once, with no dialog, and finishes.
    BusinessListingLauncher launcher = launch(listingIntent().putExtra("action_msg", "call"));
    Intent started = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, started.getAction());
    assertEquals("tel:555-1234", started.getDataString());
    assertTrue(launcher.isFinishing());

    // An intent without extra data finishes and starts nothing.
    launcher = launch(new Intent(Intent.ACTION_MAIN));
    assertTrue(launcher.isFinishing());
    assertNull(shadowOf(launcher).getNextStartedActivity());
    // Extra data whose info holds a non-listing entry (QS) also finishes, and the list is never
    // built.
    launcher = launch(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY,
        "{\"info\":" + QS + "}"));
    assertTrue(launcher.isFinishing());
    assertNull(launcher.findViewById(R.id.list));
  }
}
