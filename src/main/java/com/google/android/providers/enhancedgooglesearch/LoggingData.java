/*
 * Collects one suggestion-click log event and turns it into a GET URL for the suggest-log
 * endpoint, or into a seven-element JSONArray for storage. A caller builds it from a server event
 * id, a LatencyTracker and the current NetworkInfo, which fix the latencies and connection type at
 * construction. The caller then fills click type, position, search action, query and the QSB
 * fields through the put methods before calling toUrl. fromJson rebuilds an instance from toJson
 * output, and every int field uses NOT_SET to mean absent.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class LoggingData {

  private static final String LOG_TAG = "EGS:LoggingData";

  /**
   * Base URL: q is the URL-encoded query, and the other four slots take APP_NAME, APP_VERSION,
   * PLATFORM_ID and DISTRIBUTION_CHANNEL, in that order.
   */
  private static final String URL_PATTERN =
      "http://www.google.com/m/gne/suggestlog?q=%s&app=%s&appv=%s&platform=%s&dist=%s";

  /**
   * Appended only when an event id is present; its four values are read from the event id array at
   * the GenieConstants IDX_EVENT_ID_* indices.
   */
  private static final String EVENT_ID_PATTERN =
      "&serverip=%s&processid=%s&timestamp=%s&sig=%s";

  private static final String POS_PATTERN = "&pos=%d";
  private static final String TYPE_PATTERN = "&type=%d";
  private static final String ACTION_PATTERN = "&action=%d";

  private static final String USER_VISIBLE_LATENCY_PATTERN = "&uvlat=%d";
  private static final String NETWORK_LATENCY_PATTERN = "&nlat=%d";
  private static final String CONNECTION_TYPE_PATTERN = "&connection=%d";

  /**
   * QSB-specific log field patterns.
   */
  private static final String QSB_POS_PATTERN = "&qsbpos=%d";
  private static final String QSB_SLOTS_PATTERN = "&qsbslots=%s";

  static final String APP_NAME = "iss";
  /**
   * Taken from the device's platform release string when the class loads, not from this app's own
   * version.
   */
  static final String APP_VERSION = Build.VERSION.RELEASE;
  static final String PLATFORM_ID = "android";
  static final String DISTRIBUTION_CHANNEL = "Web";

  /**
   * Sentinel for every optional int field; a field equal to it is left out of the URL, so a real
   * value of -1 can never be logged.
   */
  public static final int NOT_SET = -1;

  /**
   * Event id array as received; may be null, in which case the URL carries no serverip, processid,
   * timestamp or sig parameters.
   */
  private final JSONArray mEventId;
  private int mClickType = NOT_SET;
  private int mClickPosition = NOT_SET;
  private int mSearchAction = NOT_SET;
  private String mQuery = null;

  // QSB-specific log fields.
  private int mQsbPos = NOT_SET;
  private String mQsbSlots = null;

  /**
   * Fixed at construction, unlike the click fields, which stay changeable through the put methods
   * until the URL is built.
   */
  private final int mUserVisibleLatency;
  private final int mNetworkRoundtripLatency;
  private final int mConnectionType;

  private LoggingData(JSONArray eventId, int userVisibleLatency,
      int networkRoundtripLatency, int connectionType) {
    mEventId = eventId;
    mUserVisibleLatency = userVisibleLatency;
    mNetworkRoundtripLatency = networkRoundtripLatency;
    mConnectionType = connectionType;
  }

  /**
   * Reads both latencies from the tracker once, here, so later changes in the tracker do not reach
   * this object; a null NetworkInfo gives CONNECTION_TYPE_UNKNOWN.
   */
  public LoggingData(JSONArray eventId, LatencyTracker latencies, NetworkInfo info) {
    this(eventId, latencies.getUserVisibleLatency(),
        latencies.getNetworkRoundtripLatency(),
        getConnectionType(info));
  }

  public void putClickType(int clickType) {
    mClickType = clickType;
  }

  /**
   * Lets the first of several callers choose the click type; a later putClickType still overwrites
   * it.
   */
  public void putClickTypeIfNotSet(int clickType) {
    if (mClickType == NOT_SET) {
      mClickType = clickType;
    }
  }

  public void putClickPosition(int clickPosition) {
    mClickPosition = clickPosition;
  }

  public void putSearchAction(int searchAction) {
    mSearchAction = searchAction;
  }

  public void putQuery(String query) {
    mQuery = query;
  }

  /**
   * Stores the QSB position, logged as the {@code qsbpos} field.
   *
   * @param pos The QSB position.
   */
  public void putQsbPos(int pos) {
    mQsbPos = pos;
  }

  /**
   * Stores the QSB slots string, logged as the {@code qsbslots} field.
   *
   * @param slots The QSB slots string.
   */
  public void putQsbSlots(String slots) {
    mQsbSlots = slots;
  }

  public String toUrl() {
    // Fixed locale so that numbers always use ASCII digits.
    Formatter formatter = new Formatter(Locale.US);
    try {
      // A null query is sent as an empty q parameter rather than as the text null.
      String encodedQ = mQuery == null ? "" : URLEncoder.encode(mQuery, "UTF-8");

      formatter.format(URL_PATTERN, encodedQ, APP_NAME, APP_VERSION, PLATFORM_ID,
          DISTRIBUTION_CHANNEL);
      if (mEventId != null) {
        // Any missing or unreadable event id element makes the whole result null, not a URL
        // without the event id.
        try {
          String serverIp = mEventId.get(GenieConstants.IDX_EVENT_ID_IP).toString();
          String processId = mEventId.get(GenieConstants.IDX_EVENT_ID_PID).toString();
          String timeStamp = mEventId.get(GenieConstants.IDX_EVENT_ID_TIME).toString();
          formatter.format(EVENT_ID_PATTERN, serverIp, processId, timeStamp,
              mEventId.getString(GenieConstants.IDX_EVENT_ID_SIG));
        } catch (JSONException e) {
          Log.w(LOG_TAG, "Malformed EventId in log message.");
          return null;
        }
      }
    } catch (UnsupportedEncodingException e) {
      Log.w(LOG_TAG, "Unable to UTF-8 encode query:" + e);
      return null;
    }
    // Optional parameters follow in this fixed order; e.g. position 3, type unset and action 2
    // append &pos=3&action=2.
    if (mClickPosition != NOT_SET) {
      formatter.format(POS_PATTERN, mClickPosition);
    }
    if (mClickType != NOT_SET) {
      formatter.format(TYPE_PATTERN, mClickType);
    }
    if (mSearchAction != NOT_SET) {
      formatter.format(ACTION_PATTERN, mSearchAction);
    }
    if (mUserVisibleLatency != NOT_SET) {
      formatter.format(USER_VISIBLE_LATENCY_PATTERN, mUserVisibleLatency);
    }
    if (mNetworkRoundtripLatency != NOT_SET) {
      formatter.format(NETWORK_LATENCY_PATTERN, mNetworkRoundtripLatency);
    }
    if (mConnectionType != NOT_SET) {
      formatter.format(CONNECTION_TYPE_PATTERN, mConnectionType);
    }
    if (mQsbPos != NOT_SET) {
      formatter.format(QSB_POS_PATTERN, mQsbPos);
    }
    if (mQsbSlots != null) {
      formatter.format(QSB_SLOTS_PATTERN, mQsbSlots);
    }
    return formatter.toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    if (mEventId != null) {
      sb.append("relatedEventId=" + mEventId.toString());
    }
    sb.append(", userVisibleLatency=" + mUserVisibleLatency);
    sb.append(", networkRoundtripLatency=" + mNetworkRoundtripLatency);
    sb.append(", connectionType=" + mConnectionType);
    sb.append(", clickType=" + mClickType);
    sb.append(", clickPos=" + mClickPosition);
    sb.append(", searchAction=" + mSearchAction);
    sb.append(", q=" + mQuery);
    sb.append(", qsbPos=" + mQsbPos);
    sb.append(", qsbSlots=" + mQsbSlots);
    sb.append("}");
    return sb.toString();
  }

  /**
   * Index 0 holds the event id and indices 1 to 6 hold user-visible latency, network latency,
   * connection type, click type, click position and search action; query and QSB fields are not
   * written, so fromJson cannot restore them.
   */
  public JSONArray toJson() {
    JSONArray json = new JSONArray();
    json.put(mEventId);
    json.put(mUserVisibleLatency);
    json.put(mNetworkRoundtripLatency);
    json.put(mConnectionType);
    json.put(mClickType);
    json.put(mClickPosition);
    json.put(mSearchAction);
    return json;
  }

  /**
   * Reads indices 0 to 6 in toJson order. A null event id stays null. Null input, or any other
   * missing or mistyped element, returns null.
   */
  public static LoggingData fromJson(JSONArray json) {
    if (json == null) {
      return null;
    }
    try {
      JSONArray eventId = json.optJSONArray(0);
      int userVisibleLatency = json.getInt(1);
      int networkLatency = json.getInt(2);
      int connectionType = json.getInt(3);
      int clickType = json.getInt(4);
      int clickPosition = json.getInt(5);
      int searchAction = json.getInt(6);
      // Uses the private constructor so the saved latencies and connection type are restored as
      // stored instead of being read again from a tracker and NetworkInfo.
      LoggingData data = new LoggingData(eventId, userVisibleLatency,
          networkLatency, connectionType);
      data.putClickType(clickType);
      data.putClickPosition(clickPosition);
      data.putSearchAction(searchAction);
      return data;
    } catch (JSONException ex) {
      Log.w(LOG_TAG, "Error parsing log data: " + ex);
      return null;
    }
  }

  /**
   * Only Wi-Fi and the listed mobile subtypes get a specific code; a null info, any other network
   * type and any unlisted mobile subtype all return CONNECTION_TYPE_UNKNOWN.
   */
  private static int getConnectionType(NetworkInfo info) {
    // Map ConnectivityManager connection type codes to server-known connection types.
    if (info == null) {
      return GenieConstants.CONNECTION_TYPE_UNKNOWN;
    }

    switch (info.getType()) {
    case ConnectivityManager.TYPE_WIFI:
      return GenieConstants.CONNECTION_TYPE_WIFI;
    case ConnectivityManager.TYPE_MOBILE:
      // For mobile networks the radio subtype picks the code; e.g. an EDGE subtype returns
      // CONNECTION_TYPE_EDGE.
      switch (info.getSubtype()) {
      case TelephonyManager.NETWORK_TYPE_UNKNOWN:
        return GenieConstants.CONNECTION_TYPE_UNKNOWN;
      case TelephonyManager.NETWORK_TYPE_GPRS:
        return GenieConstants.CONNECTION_TYPE_GPRS;
      case TelephonyManager.NETWORK_TYPE_EDGE:
        return GenieConstants.CONNECTION_TYPE_EDGE;
      case TelephonyManager.NETWORK_TYPE_UMTS:
        return GenieConstants.CONNECTION_TYPE_UMTS;
      case TelephonyManager.NETWORK_TYPE_CDMA:
        return GenieConstants.CONNECTION_TYPE_CDMA;
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
        return GenieConstants.CONNECTION_TYPE_EVDO0;
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
        return GenieConstants.CONNECTION_TYPE_EVDOA;
      case TelephonyManager.NETWORK_TYPE_1xRTT:
        return GenieConstants.CONNECTION_TYPE_CDMA_1_XRTT;
      default:
        return GenieConstants.CONNECTION_TYPE_UNKNOWN;
      }
    default:
      return GenieConstants.CONNECTION_TYPE_UNKNOWN;
    }
  }
}
