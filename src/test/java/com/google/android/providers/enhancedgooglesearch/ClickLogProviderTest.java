/*
 * Checks the click-log provider end to end. An insert of ContentValues at CLICK_LOG_URI must
 * become a request to the suggest log server, built from the clicked row's extra data plus the
 * typed query, the box position and the slots. Other URIs and operations must be refused.
 */
package com.google.android.providers.enhancedgooglesearch;

import static com.google.android.providers.enhancedgooglesearch.SuggestFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClickLogProviderTest {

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

  @Test
  public void clickReachesTheLogServer() throws Exception {
    // Two rows are served, and position 1 is the listing whose extra data carries the log fields.
    mServer.mBody = response(0, QS, LISTING);
    Cursor cursor = query(mApp, "pizza");
    cursor.moveToPosition(1);
    ContentValues values = new ContentValues();
    values.put("extra", column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
    values.put("q", "pizz");
    // These are the search box's own position and slots, expected at the end of the log as
    // qsbpos=4 and qsbslots. The log's pos=1 does not come from this value.
    values.put("pos", 4);
    values.put("slots", "web:3");
    // actionMsg "call" is expected to turn the click type into click-to-call.
    values.put("actionMsg", "call");
    mApp.getContentResolver().insert(ClickLoggerContract.CLICK_LOG_URI, values);

    // q=pizz shows the log takes the typed text from "q", not the query that was served.
    String log = mServer.request("/m/gne/suggestlog?q=pizz&")[0];
    assertTrue(log, log.contains("&serverip=127.0.0.1&processid=2&timestamp=1&sig=sig&pos=1&type="
        + GenieConstants.CLICK_TYPE_LISTING_CLICK_TO_CALL + "&action=2&"));
    assertTrue(log, log.endsWith("&qsbpos=4&qsbslots=web:3"));
  }

  @Test
  public void unknownUrisThrowAndOnlyInsertIsServed() {
    ContentResolver resolver = mApp.getContentResolver();
    Uri other = Uri.parse("content://com.android.globalsearch.log/other");
    // Paths other than clicks throw on insert. getType still answers for the clicks URI, and query
    // is unsupported.
    assertThrows(IllegalArgumentException.class, () -> resolver.insert(other, new ContentValues()));
    assertEquals("vnd.android.cursor.dir/com.android.globalsearch.log.click",
        resolver.getType(ClickLoggerContract.CLICK_LOG_URI));
    assertThrows(UnsupportedOperationException.class,
        () -> query(mApp, ClickLoggerContract.CLICK_LOG_URI));
  }
}
