/*
 * Checks the log URL that LoggingData builds. The tests cover which fields appear and in what
 * order, that unset fields are left out and a bad event id gives no URL, and that a JSON round
 * trip keeps the fields. They also check that the default locale doesn't change the numbers and
 * how network types map to connection codes.
 */
package com.google.android.providers.enhancedgooglesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LoggingDataTest {

  /**
   * A well-formed event id. The expected URL reads it as timestamp 1, server IP, process id 2 and
   * signature.
   */
  private static final String EVENT_ID = "[1,\"127.0.0.1\",2,\"sig\"]";

  private static String connection(int type, int subtype) {
    // Builds a connected network of the given type and subtype and returns only the tail of the
    // URL from "&connection=".
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
        subtype, true, NetworkInfo.State.CONNECTED);
    String url = new LoggingData(null, new LatencyTracker("test"), info).toUrl();
    return url.substring(url.indexOf("&connection="));
  }

  @Test
  public void urlLeavesOutUnsetFieldsAndFailsOnAMalformedEventId() throws Exception {
    // Fields given as -1 are left out of the URL. The query is form-encoded, so spaces become +
    // and & becomes %26.
    LoggingData data = LoggingData.fromJson(new JSONArray("[" + EVENT_ID + ",-1,-1,9,-1,-1,-1]"));
    data.putQuery("pizza & beer");
    assertEquals("http://www.google.com/m/gne/suggestlog?q=pizza+%26+beer&app=iss&appv="
        + LoggingData.APP_VERSION + "&platform=android&dist=Web&serverip=127.0.0.1&processid=2"
        + "&timestamp=1&sig=sig&connection=9", data.toUrl());

    // An event id without its signature makes toUrl return null.
    data = LoggingData.fromJson(new JSONArray("[[1,\"127.0.0.1\",2],-1,-1,9,-1,-1,-1]"));
    assertNull(data.toUrl());
  }

  @Test
  public void jsonRoundTripKeepsTheLoggedFields() throws Exception {
    LoggingData data = new LoggingData(new JSONArray(EVENT_ID), new LatencyTracker("test"), null);
    // The second putClickTypeIfNotSet must leave the first type in place.
    data.putClickTypeIfNotSet(GenieConstants.CLICK_TYPE_ONEBOX);
    data.putClickTypeIfNotSet(GenieConstants.CLICK_TYPE_AD);
    data.putClickPosition(3);
    data.putSearchAction(GenieConstants.SEARCH_ACTION_ASSISTED_QUERY_CLICKED);
    String url = data.toUrl();
    // uvlat is 0 because Robolectric's clock does not move between the tracker's creation and
    // toUrl. With no NetworkInfo the connection is still written as 10.
    assertTrue(url, url.endsWith("&pos=3&type=10&action=2&uvlat=0&connection=10"));
    assertEquals(url, LoggingData.fromJson(data.toJson()).toUrl());
    Locale locale = Locale.getDefault();
    try {
      // Under an Arabic default locale, locale-aware number formatting can use other digits, yet
      // the URL must stay the same.
      Locale.setDefault(new Locale("ar"));
      assertEquals(url, data.toUrl());
    } finally {
      Locale.setDefault(locale);
    }

    // A response without an event id: the click is still logged.
    data = new LoggingData(null, new LatencyTracker("test"), null);
    data.putClickPosition(1);
    assertEquals(data.toUrl(), LoggingData.fromJson(data.toJson()).toUrl());

    // A four-element array instead of seven, and a null array, both give no LoggingData.
    assertNull(LoggingData.fromJson(new JSONArray("[" + EVENT_ID + ",0,0,9]")));
    assertNull(LoggingData.fromJson(null));
  }

  @Test
  public void connectionTypesMapToTheServersCodes() {
    assertEquals("&connection=9", connection(ConnectivityManager.TYPE_WIFI, 0));
    assertEquals("&connection=3",
        connection(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
    assertEquals("&connection=8",
        connection(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_1xRTT));
    assertEquals("&connection=10",
        connection(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
    // Ethernet is expected to share the LTE code.
    assertEquals("&connection=10", connection(ConnectivityManager.TYPE_ETHERNET, 0));
  }
}
