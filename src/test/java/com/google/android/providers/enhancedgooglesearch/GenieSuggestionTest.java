/*
 * Unit tests for GenieSuggestion's two factories. fromExtraData rebuilds a suggestion from the
 * JSON the search box hands back. fromJson parses one entry of a suggest response. The tests cover
 * fallbacks on empty or broken data, how site URLs are shown, onebox icons and shortcut ids, map
 * intents and listings.
 */
package com.google.android.providers.enhancedgooglesearch;

import static com.google.android.providers.enhancedgooglesearch.SuggestFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenieSuggestionTest {

  private final Context mContext = RuntimeEnvironment.getApplication();

  private GenieSuggestion fromJson(String entry) throws Exception {
    // Passes null for the query and the fourth argument, and true for the last flag.
    return GenieSuggestion.fromJson(mContext, new JSONArray(entry), null, null, true);
  }

  @Test
  public void extraDataRebuildsTheSuggestionOrFallsBack() {
    // The last argument decides what empty extra data gives: false gives null, true a plain
    // GenieSuggestion. Truncated JSON gives null either way.
    assertNull(GenieSuggestion.fromExtraData(mContext, "", null, null, false));
    assertEquals(GenieSuggestion.class,
        GenieSuggestion.fromExtraData(mContext, "", null, null, true).getClass());
    assertNull(GenieSuggestion.fromExtraData(mContext, "{\"info\":", null, null, true));

    // Log data without an entry: a plain suggestion that carries the log and the typed query.
    GenieSuggestion logOnly = GenieSuggestion.fromExtraData(mContext,
        "{\"log\":[[1,\"127.0.0.1\",2,\"sig\"],0,0,9,8,1,2]}", "piz", null, false);
    // Without the flag a log-only extra gives null. With it, the suggestion's log URL takes the
    // typed query "piz".
    assertNull(logOnly);
    logOnly = GenieSuggestion.fromExtraData(mContext,
        "{\"log\":[[1,\"127.0.0.1\",2,\"sig\"],0,0,9,8,1,2]}", "piz", null, true);
    assertTrue(logOnly.getLogData().toUrl().contains("?q=piz&"));

    GenieSuggestion listing = GenieSuggestion.fromExtraData(mContext,
        "{\"info\":" + LISTING + "}", null, null, false);
    // Rebuilt from extra data, text2 is the bare address. fromJson of the listing below prefixes
    // it with the distance.
    assertEquals("7 Carmine St", listing.getText2());
  }

  @Test
  public void siteSuggestionStripsOnlyPlainHttpUrls() throws Exception {
    // An http URL is shown in text2 without its scheme, while an https URL is kept whole.
    assertTrue(fromJson(NS).getText2().endsWith("\">www.pizza.com</font>"));
    assertTrue(fromJson("[\"https://pizza.com/menu\",\"Menu\",5]").getText2()
        .endsWith("\">https://pizza.com/menu</font>"));
  }

  @Test
  public void oneboxTitleIconAndShortcutId() throws Exception {
    GenieSuggestion onebox = fromJson("[\"http://example.com/w\",\"Weather\",14,0,3,\"\",\"Rain\","
        + "true,\"a b|c\",\"/images/weather/unknown.gif\"]");
    assertEquals("Weather", onebox.getText1());
    // An unrecognised weather image still maps to a weather drawable. The shortcut id form-encodes
    // the key, so "a b|c" becomes "a+b%7Cc".
    assertEquals(R.drawable.weather_mostly_cloudy, onebox.getIcon1());
    assertEquals("onebox|3|a+b%7Cc", onebox.getShortcutId());
    assertEquals("http://example.com/w", onebox.getIntentData());
    assertTrue(onebox.isFromHistory());
  }

  @Test
  public void mapSearchWithoutAFixAndListingWithABadCid() throws Exception {
    // With no location fix the map URI uses 0,0. The query is percent-encoded, with the space as
    // %20 and & as %26.
    assertEquals("geo:0,0?q=pizza%20%26%20beer",
        fromJson("[\"pizza & beer\",\"\",11]").getIntentData());
    // With a cid of "zz" no map intent is built, but text2 still shows the distance and the
    // address.
    GenieBusinessListing listing = (GenieBusinessListing) fromJson(LISTING.replace("1a2b", "zz"));
    assertNull(listing.getMapIntent());
    assertEquals("(0.5 mi) 7 Carmine St", listing.getText2());
  }
}
