/*
 * Serves search suggestions to the system search UI as a content provider, backed by a remote
 * suggest service over HTTPS. A suggestion query becomes an HTTP GET carrying the encoded query,
 * optional location, an optional session cookie and a feed list, and each entry of the JSON array
 * reply becomes one cursor row. A shortcut refresh asks the server again for one onebox or
 * business-listing entry, and falls back to the shortcut's old extra data when no entry comes
 * back. The last location fix and the session cookie and account go through synchronized methods,
 * while the search-history flag is kept current by a preference listener registered in onCreate.
 * Inserts, updates and deletes are rejected.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.net.GoogleHttpClient;
import com.google.common.Config;
import com.google.common.android.AndroidConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Formatter;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Enhanced Google Search Provider for the Quick Search Box.
 */
public class SuggestionProvider extends ContentProvider
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String LOG_TAG = "EGS:SuggestionProvider";

  private static final boolean DBG = false;

  /**
   * Sent as the user agent by the HTTP client built in onCreate.
   */
  static final String USER_AGENT = "Android/1.0";

  /**
   * Codes returned by sUriMatcher, on which query switches; any other result is an unknown URI.
   */
  private static final int SEARCH_SUGGEST = 0;
  private static final int SEARCH_SHORTCUT = 1;

  // Timeout for HTTP requests.
  private static final String HTTP_TIMEOUT = "http.conn-manager.timeout";
  /**
   * One second, set as a long parameter on the client under the key above.
   */
  private static final int HTTP_TIMEOUT_MS = 1000;

  /**
   * Feed lists joined into the feeds parameter when the caller gives none: with permission,
   * history enabled and a cookie, the result is "qs,ns,onebox,list,rp,hist"; without permission it
   * is just "qs,ns".
   */
  private static final String ENHANCED_FEEDS = "onebox,list,rp";
  private static final String BASIC_FEEDS = "qs,ns";
  private static final String HISTORY_FEEDS = "hist";

  /**
   * Format suffixes appended in order after the base URL; the location one prints, for example,
   * latitude 1.5, longitude -2.25 and accuracy 30.7 as "&sll=1.500000,-2.250000&acc=30".
   */
  private static final String FEEDS_SUFFIX = "&feeds=%s";
  private static final String LOCATION_SUFFIX = "&sll=%f,%f&acc=%d";
  private static final String RAW_SUFFIX = "&raw=true";

  // Default value of the search history preference.
  private static final boolean ENABLE_SEARCH_HISTORY = true;

  /**
   * Shortcut queries of the form "business|<cid>" are routed to a listing refresh by comparing
   * their first '|' field with this prefix.
   */
  static final String BUSINESS_LISTING_SHORTCUT_ID_PREFIX = "business";

  /**
   * Shortcut queries of the form "onebox|<int type>|<url-encoded query>" are routed to a onebox
   * refresh.
   */
  static final String ONEBOX_SHORTCUT_ID_PREFIX = "onebox";

  // Special extensions to SearchManager suggestion columns.
  private static final String SUGGEST_COLUMN_ACTION_MSG_CALL = "suggest_action_msg_call";

  /**
   * Filled with "true" or null per row by SuggestionsCursor.addSuggestion.
   */
  private static final String SUGGEST_COLUMN_PIN_TO_BOTTOM = "suggest_pin_to_bottom";

  public static final String AUTHORITY =
      "com.google.android.providers.enhancedgooglesearch";

  /**
   * Built once at class load, so matching needs no instance state.
   */
  private static final UriMatcher sUriMatcher = buildUriMatcher();

  /**
   * Only base of every request URL; SUGGEST_SERVICE_URL fills in query, language, app name, app
   * version and platform in that order.
   */
  private static final String SUGGEST_SERVER = "https://www.google.com/m/gne/suggest";

  // Parameters: query, lang, app, version, platform
  private static final String SUGGEST_SERVICE_URL = SUGGEST_SERVER + "?q=%s&hl=%s&app=%s&appv=%s&platform=%s";

  private GenieLogger mLogger;
  private SharedPreferences mSharedPrefs;

  /**
   * Created lazily by the first getLocation call that passes the opt-in check.
   */
  private GenieLocationHelper mLocationHelper = null;
  private LocationUtils mLocationUtils;
  // Keep a reference to the last Location fix.
  private Location mLastFix = null;

  /**
   * Cookie state is read and written only inside synchronized methods; the flag starts true so the
   * first getSessionCookie call fetches a cookie.
   */
  private String mSessionCookie;
  private String mAccount;
  private boolean mNeedNewSessionCookie = true;
  /**
   * Read in onCreate, then refreshed by onSharedPreferenceChanged; it gates both the history feed
   * and the Cookie header.
   */
  private boolean mShowSearchHistory;
  private Context mContext;
  private HttpClient mHttpClient;

  @Override
  public boolean onCreate() {
    mContext = getContext();
    // DBG doubles as the client's logging switch, so client logging is off while DBG is false.
    mHttpClient = new GoogleHttpClient(getContext(), USER_AGENT, DBG /* logging */);
    mHttpClient.getParams().setLongParameter(HTTP_TIMEOUT, HTTP_TIMEOUT_MS);
    mLogger = new GenieLogger(getContext());
    // Installs a process-wide config before any helper that may depend on it is used.
    Config.setConfig(new AndroidConfig(mContext));
    mSharedPrefs = mContext.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE);

    mLocationUtils = LocationUtils.getLocationUtils(mContext);

    // Registering before reading the initial value means a change made right after this point
    // still reaches the listener.
    mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
    mShowSearchHistory = mSharedPrefs.getBoolean(Settings.SEARCH_HISTORY_PREFERENCE,
        ENABLE_SEARCH_HISTORY);
    return true;
  }

  /**
   * True when the calling process, or this one outside an IPC call, holds GLOBAL_SEARCH; only then
   * are location, the cookie and the enhanced and history feeds requested.
   */
  private boolean enhancedSuggestionsAllowed() {
    return (mContext.checkCallingOrSelfPermission("android.permission.GLOBAL_SEARCH") ==
        PackageManager.PERMISSION_GRANTED);
  }

  // Gets location and ensure listeners are registered
  private synchronized Location getLocation() {
    // Without opt-in, no helper is created and no listening starts.
    if (!mLocationUtils.userAcceptedLocationOptIn()) {
      return null;
    }

    if (mLocationHelper == null) {
      mLocationHelper = new GenieLocationHelper(mContext);
    }
    // Called on every request so listening stays active, then the helper's latest fix is cached
    // for getLastFix.
    mLocationHelper.startListening();
    mLastFix = mLocationHelper.getLastFix();
    return mLastFix;
  }

  /**
   * Returns whatever the latest getLocation call stored without touching the helper; null until
   * one has run.
   */
  private synchronized Location getLastFix() {
    return mLastFix;
  }

  /**
   * Looks up the account and fetches a cookie only if there is one. The helper is closed even when
   * a call throws, and in that case the refresh flag is left set so a later call retries.
   */
  private synchronized void updateSessionCookie() {
    GenieLoginHelper loginHelper = null;
    try {
      loginHelper = new GenieLoginHelper(mContext);
      mAccount = loginHelper.getAccount();
      mSessionCookie = mAccount == null ? null : loginHelper.getSessionCookie(mAccount);
    } finally {
      if (loginHelper != null) {
        loginHelper.close();
      }
    }
    mNeedNewSessionCookie = false;
  }

  /**
   * Lazily refreshes the cookie only when none has been fetched yet or the last one was
   * invalidated.
   */
  private synchronized String getSessionCookie() {
    if (mNeedNewSessionCookie) {
      updateSessionCookie();
    }
    return mSessionCookie;
  }

  /**
   * Does nothing when no cookie is held; otherwise it reports the cookie as invalid and marks it
   * for refetching on the next request that wants history.
   */
  private synchronized void invalidateSessionCookie() {
    if (mSessionCookie != null) {
      GenieLoginHelper loginHelper = null;
      try {
        loginHelper = new GenieLoginHelper(mContext);
        loginHelper.invalidateSessionCookie(mSessionCookie);
      } finally {
        if (loginHelper != null) {
          loginHelper.close();
        }
      }
      mNeedNewSessionCookie = true;
    }
  }

  /* Columns of the suggestions cursor. */

  private static final String[] COLUMNS = {
      "_id", // must include this column
      SearchManager.SUGGEST_COLUMN_TEXT_1,
      SearchManager.SUGGEST_COLUMN_TEXT_2,
      SearchManager.SUGGEST_COLUMN_ICON_1,
      SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
      SearchManager.SUGGEST_COLUMN_INTENT_DATA,
      SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
      SearchManager.SUGGEST_COLUMN_QUERY,
      SearchManager.SUGGEST_COLUMN_FORMAT,
      SUGGEST_COLUMN_ACTION_MSG_CALL,
      SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
      SUGGEST_COLUMN_PIN_TO_BOTTOM,
      SearchManager.SUGGEST_COLUMN_SPINNER_WHILE_REFRESHING,
  };

  /**
   * A MatrixCursor implementation which can hold onto the query term
   * for debugging.
   */
  private class SuggestionsCursor extends MatrixCursor {

    /**
     * Kept only to prefix debug log lines.
     */
    private String mQuery;

    public SuggestionsCursor(String query) {
      super(COLUMNS);
      mQuery = query;
    }

    /**
     * Closes the cursor when the caller sets the close flag in the extras; the reply is always an
     * empty bundle.
     */
    @Override
    public Bundle respond(Bundle extras) {
      if (extras.getBoolean("cursor_respond_close_cursor")) {
        close();
      }
      return Bundle.EMPTY;
    }

    public void debug(String msg) {
      Log.d(LOG_TAG, mQuery + ": " + msg);
    }

    /**
     * Values must stay in COLUMNS order. _id is the row count before the add, so rows get ids 0,
     * 1, 2 in insertion order, and flags become "html" or "true", else null.
     */
    public void addSuggestion(GenieSuggestion suggestion) {

      addRow(new Object[] {
          getCount(),
          suggestion.getText1(),
          suggestion.getText2(),
          suggestion.getIcon1(),
          suggestion.getIntentAction(),
          suggestion.getIntentData(),
          suggestion.getIntentExtraData(),
          suggestion.getIntentQuery(),
          suggestion.isHtml() ? "html" : null,
          suggestion.getActionMsgCall(),
          suggestion.getShortcutId(),
          suggestion.getPinToBottom() ? "true" : null,
          suggestion.getSpinnerWhileRefreshing() ? "true" : null,
      });
    }
  }

  @Override
  public String getType(Uri uri) {
    return SearchManager.SUGGEST_MIME_TYPE;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    LatencyTracker latencyTracker = new LatencyTracker(LOG_TAG);
    latencyTracker.addEvent("query_start");
    // Suggest URIs carry the typed text as their last path segment; shortcut URIs carry a shortcut
    // id there, plus the old extra data as a query parameter.
    int match = sUriMatcher.match(uri);
    latencyTracker.addEvent("matched_uri");

    switch (match) {
      case SEARCH_SUGGEST:
        String query = getQuery(uri);
        return querySearchSuggestions(query, latencyTracker);

      case SEARCH_SHORTCUT:
        String extraData = uri.getQueryParameter(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
        query = getQuery(uri);
        return querySearchShortcuts(query, extraData, latencyTracker);

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  /**
   * Returns the {@link NetworkInfo} for the current network, or null if
   * there is no network connection.
   */
  private NetworkInfo getConnectedNetworkInfo() {
    ConnectivityManager connManager = (ConnectivityManager)
        mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connManager == null) {
      return null;
    }
    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
    // A network that exists but is not connected counts as no network, so callers skip the request
    // entirely.
    if (networkInfo == null || !networkInfo.isConnected()) {
      Log.i(LOG_TAG, "Not connected to network.");
      return null;
    }
    return networkInfo;
  }

  private Cursor querySearchSuggestions(String query, LatencyTracker latencyTracker) {
    // An empty query does no network work: it either asks for location opt-in or warms the
    // location fix and session cookie so the first real query is faster.
    if (query.length() == 0) {
      // Show location opt-in as appropriate, otherwise grab last
      // location fix so it is ready for the first query.
      boolean show = mLocationUtils.systemHasGoogleSettingsProvider();
      // While the user has not answered the opt-in, the prompt is shown and location is not
      // touched.
      if (!mLocationUtils.userRespondedToLocationOptIn(show)) {
        mLocationUtils.showLocationOptIn(show);
        return null;
      }

      getLocation();
      updateSessionCookie(); // fetch cookie
      return null;
    }

    NetworkInfo networkInfo = getConnectedNetworkInfo();
    if (networkInfo == null) {
      return null;
    }
    latencyTracker.addEvent("got_network_info");
    // Null feeds makes the builder choose the non-raw feed set from permission, history setting
    // and cookie.
    HttpUriRequest request = createGenieSearchRequest(query, null /* get all feeds */,
        latencyTracker);
    JSONArray response = sendGenieSearchRequest(request, latencyTracker);

    // Latency is still sampled on failure, with a null response and thus no event id.
    if (response == null) {
      logLatency(query, networkInfo, latencyTracker, null);
      return null;
    }

    SuggestionsCursor cursor = new SuggestionsCursor(query);
    addSuggestions(cursor, response, networkInfo, latencyTracker);
    latencyTracker.addEvent("suggestions_built");
    logLatency(query, networkInfo, latencyTracker, response);
    return cursor;
  }

  private void logLatency(
      String query, NetworkInfo networkInfo, LatencyTracker latencyTracker, JSONArray response) {
    // Samples about one query in twenty, using LATENCY_LOG_FRACTION of 0.05.
    if (Math.random() < LATENCY_LOG_FRACTION) {
      LoggingData latencyLogData = createLoggingData(networkInfo, latencyTracker, response);
      latencyLogData.putQuery(query);
      latencyLogData.putSearchAction(GenieConstants.SEARCH_ACTION_ASSISTED_QUERY_REQUEST);
      mLogger.log(latencyLogData);
    }
  }

  private static final double LATENCY_LOG_FRACTION = 0.05;

  /**
   * Every entry of the results array is offered to addSuggestion with its index as click position,
   * and all of them share the response's event id.
   */
  private void addSuggestions(SuggestionsCursor cursor, JSONArray response,
      NetworkInfo networkInfo, LatencyTracker latencyTracker) {
    JSONArray entries;
    try {
      entries = response.getJSONArray(GenieConstants.IDX_RESULTS);
    } catch (JSONException ex) {
      Log.w(LOG_TAG, "Error getting entries: " + ex);
      return; // should never happen
    }

    JSONArray eventId = getEventId(response);
    boolean historyItemAdded = false;
    for (int i = 0, len = entries.length(); i < len; i++) {
      // A malformed entry, or one of an unknown kind, is logged and skipped, and the remaining
      // entries are still added.
      try {
        JSONArray entryArray = entries.getJSONArray(i);
        if (addSuggestion(cursor, eventId, networkInfo, latencyTracker, i, entryArray)) {
          historyItemAdded = true;
        }
      } catch (JSONException ex) {
        Log.w(LOG_TAG, "Error creating suggestion: " + ex);
      }
    }

    // The manage-history row is appended once, after all entries, so it is always the last row.
    if (historyItemAdded) {
      addManageSearchHistorySuggestion(cursor);
    }
  }

  /**
   * Null for a null response or one without an event-id array, so logging still works without one.
   */
  private JSONArray getEventId(JSONArray response) {
    try {
      return response == null ? null : response.getJSONArray(GenieConstants.IDX_EVENT_ID);
    } catch (JSONException ex) {
      Log.w(LOG_TAG, "No EventId in response.");
      return null;
    }
  }

  private LoggingData createLoggingData(NetworkInfo networkInfo, LatencyTracker latencyTracker,
      JSONArray response) {
    JSONArray eventId = getEventId(response);
    return new LoggingData(eventId, latencyTracker, networkInfo);
  }

  private Cursor querySearchShortcuts(String query, String extraData, LatencyTracker tracker) {
    // A query without '|' yields one element, so "onebox" alone fails the length check and becomes
    // null.
    String[] elements = query.split("\\|");
    String type = elements[0];
    if (ONEBOX_SHORTCUT_ID_PREFIX.equals(type)) {
      // Exactly three fields are required; for example "onebox|2|new+york" gives type 2 and, after
      // URL decoding, the query "new york".
      if (elements.length != 3) {
        return null;
      }
      int oneboxType;
      try {
        oneboxType = Integer.valueOf(elements[1]);
      } catch (NumberFormatException ex) {
        return null;
      }
      try {
        query = URLDecoder.decode(elements[2], "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        return null; // should never happen
      }
      return refreshOnebox(oneboxType, query, extraData, tracker);
    } else if (BUSINESS_LISTING_SHORTCUT_ID_PREFIX.equals(type)) {
      // Exactly two fields are required; the second is the listing id passed on unchanged.
      if (elements.length != 2) {
        return null;
      }
      String cid = elements[1];
      return refreshListing(cid, extraData, tracker);
    } else {
      return null;
    }
  }

  /**
   * Requests the onebox and query-suggestion feeds in raw form and keeps the first onebox entry
   * whose onebox subtype equals the one stored in the shortcut id.
   */
  private Cursor refreshOnebox(final int type, String query, String oldExtraData,
      LatencyTracker tracker) {
    EntryFilter filter = new EntryFilter() {
      @Override
      public boolean processEntry(JSONArray entry) throws JSONException {
        return entry.getInt(GenieConstants.IDX_TYPE) == GenieConstants.GENIE_ENTRY_TYPE_ONEBOX
            && entry.getInt(GenieConstants.IDX_ONEBOX_TYPE) == type;
      }
    };

    return refreshShortcut(query, oldExtraData, "onebox,qs", filter,
        tracker);
  }

  private Cursor refreshListing(final String cid, String oldExtraData,
      LatencyTracker tracker) {
    // An empty id would produce the query "cid:" and can never match a listing, so the refresh is
    // skipped.
    if (TextUtils.isEmpty(cid)) {
      Log.w(LOG_TAG, "No CID in listing refresh request.");
      return null;
    }

    String query = "cid:" + cid;
    EntryFilter filter = new EntryFilter() {
      @Override
      public boolean processEntry(JSONArray entry) throws JSONException {
        return entry.getInt(GenieConstants.IDX_TYPE) == GenieConstants.GENIE_ENTRY_TYPE_LISTING
            && cid.equals(entry.getString(GenieConstants.IDX_LISTING_CID));
      }
    };

    return refreshShortcut(query, oldExtraData, "list", filter, tracker);
  }

  /**
   * Tries the server first; only an empty result leads to rebuilding a suggestion from the
   * shortcut's old extra data, which yields an empty cursor when even that fails.
   */
  private SuggestionsCursor refreshShortcut(String query, String oldExtraData,
      String feeds, EntryFilter filter, LatencyTracker tracker) {
    SuggestionsCursor cursor = new SuggestionsCursor(query);
    refreshShortcutFromServer(query, feeds, filter, tracker, cursor);
    if (cursor.getCount() == 0) {
      // If no results could be fetched, set up a fall-back entry
      // using the old extra data.
      GenieSuggestion fallBackSuggestion = GenieSuggestion.fromExtraData(getContext(),
          oldExtraData, null, getLastFix(), true);
      if (fallBackSuggestion != null) {
        Log.i(LOG_TAG, "Refresh failed, using old data.");
        cursor.addSuggestion(fallBackSuggestion);
      } else {
        Log.i(LOG_TAG, "Refresh failed, and no old data available.");
      }
    }
    return cursor;
  }

  /**
   * At most one row is added, from the first entry the filter accepts. A JSON error, a missing
   * network or a failed request leaves the cursor empty so the caller falls back.
   */
  private void refreshShortcutFromServer(String query,
      String feeds, EntryFilter filter, LatencyTracker tracker, SuggestionsCursor cursor) {
    NetworkInfo networkInfo = getConnectedNetworkInfo();
    if (networkInfo != null) {
      tracker.addEvent("got_network_info");
      HttpUriRequest request = createGenieSearchRequest(query, feeds, tracker);
      JSONArray response = sendGenieSearchRequest(request, tracker);
      if (response != null) {
        try {
          JSONArray entries = response.getJSONArray(GenieConstants.IDX_RESULTS);
          LoggingData loggingData = createLoggingData(networkInfo, tracker, response);
          loggingData.putSearchAction(GenieConstants.SEARCH_ACTION_ASSISTED_SAVED_QUERY_CLICKED);
          for (int i = 0, len = entries.length(); i < len; i++) {
            JSONArray entry = entries.getJSONArray(i);
            // The shared logging data records the index of the entry being tested, so the matched
            // entry carries its own position.
            loggingData.putClickPosition(i);
            if (filter.processEntry(entry)) {
              GenieSuggestion newSuggestion = GenieSuggestion.fromJson(getContext(), entry,
                  loggingData, getLastFix(), true);
              cursor.addSuggestion(newSuggestion);
              break;
            }
          }
        } catch (JSONException ex) {
          Log.w(LOG_TAG, query + ": Error parsing JSON response: " + ex);
        }
      }
    }
  }

  /**
   * Returns null on a null request, a non-200 status, an empty body, an interrupt, or an IO or
   * JSON error; otherwise the parsed top-level array.
   */
  private JSONArray sendGenieSearchRequest(HttpUriRequest request, LatencyTracker tracker) {
    if (request == null) {
      return null;
    }
    tracker.addEvent("request_created");

    try {
      tracker.addEvent("network_roundtrip_start");
      HttpResponse response = mHttpClient.execute(request);
      tracker.addEvent("network_roundtrip_end");
      String content = getContent(response);
      if (content == null) {
        return null;
      }
      // Thread.interrupted also clears the interrupt flag; an interrupted thread gets no result
      // even though the body was read.
      if (Thread.interrupted()) {
        return null;
      }

      int parenthesisOpen = content.indexOf("/*");
      int parenthesisClose = content.lastIndexOf("*/");
      if (parenthesisOpen != -1 && parenthesisClose != -1) {
        // Strip the surrounding comment markers.
        content = content.substring(parenthesisOpen + 3, parenthesisClose - 1);
      }

      JSONArray genieResponse = new JSONArray(content);
      tracker.addEvent("json_parsed");

      // An auth error in the flags invalidates the cookie but the response is still returned and
      // used.
      if (responseContainsAuthError(genieResponse)) {
        Log.i(LOG_TAG, "Genie reported auth error, invalidating cookie.");
        invalidateSessionCookie();
        tracker.addEvent("cookie_invalidated");
      }
      return genieResponse;
    } catch (IOException ex) {
      Log.w(LOG_TAG, "HTTP request error: " + ex);
    } catch (JSONException ex) {
      Log.w(LOG_TAG, "Error parsing response: " + ex);
    }
    return null;
  }

  /**
   * A non-200 status closes the body stream before returning null so the connection is not left
   * holding unread content.
   */
  private String getContent(HttpResponse response) throws IOException {
    HttpEntity entity = response.getEntity();
    int statusCode = response.getStatusLine().getStatusCode();
    if (statusCode != HttpStatus.SC_OK) {
      if (entity != null) {
        entity.getContent().close();
      }
      return null;
    }
    return entity == null ? null : EntityUtils.toString(entity);
  }

  /**
   * The flags value is the fourth element of the top-level array; bit 0 marks a cookie error, so
   * flags 3 means an error and flags 2 does not.
   */
  private static final int FLAGS_JSON_INDEX = 3;
  private static final int FLAGS_COOKIE_ERROR_MASK = 0x1;

  private boolean responseContainsAuthError(JSONArray genieResponse) {
    // optInt gives 0 when the element is missing or not a number, so such responses count as
    // having no auth error.
    int flags = genieResponse.optInt(FLAGS_JSON_INDEX, 0);
    return (flags & FLAGS_COOKIE_ERROR_MASK) != 0;
  }

  /**
   * Location and cookie are fetched only when permission allows, and the cookie also needs history
   * enabled. Caller-given feeds are sent raw and as given; otherwise raw is off and the feed set
   * is built from those same conditions.
   */
  private HttpUriRequest createGenieSearchRequest(
      String query, String feeds, LatencyTracker latencyTracker) {
    latencyTracker.addEvent("begin_create_request");
    Location location = null;
    String sessionCookie = null;
    boolean requestEnhancedSuggestions = enhancedSuggestionsAllowed();
    if (requestEnhancedSuggestions) {
      location = getLocation();
      latencyTracker.addEvent("got_location");
      if (mShowSearchHistory) {
        sessionCookie = getSessionCookie();
        latencyTracker.addEvent("got_session_cookie");
      }
    }

    boolean raw;
    if (feeds != null) {
      raw = true;
    } else {
      raw = false;
      feeds = BASIC_FEEDS;
      if (requestEnhancedSuggestions) {
        feeds += "," + ENHANCED_FEEDS;
        if (mShowSearchHistory && sessionCookie != null) {
          feeds += "," + HISTORY_FEEDS;
        }
      }
    }

    return createGenieSearchRequest(query, latencyTracker,
        requestEnhancedSuggestions, raw, feeds, location, sessionCookie);
  }

  private HttpUriRequest createGenieSearchRequest(String query,
      LatencyTracker latencyTracker, boolean requestEnhancedSuggestions, boolean raw,
      String feeds, Location location, String sessionCookie) {
    HttpGet request = new HttpGet();
    // Fixed locale so that coordinates always use '.' as the decimal separator.
    Formatter url = new Formatter(Locale.US);

    String requestQuery;
    try {
      // URL-encodes the query as UTF-8, so "new york" is sent as "new+york".
      requestQuery = URLEncoder.encode(query, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.w(LOG_TAG, "Error encoding query: " + e);
      return null;
    }

    // The base URL comes first, then optional location, optional raw flag, and the feeds suffix
    // last.
    url.format(SUGGEST_SERVICE_URL, requestQuery, Launcher.getLanguage(),
        "iss", LoggingData.APP_VERSION, "android");
    if (requestEnhancedSuggestions) {
      if (location != null) {
        url.format(LOCATION_SUFFIX, location.getLatitude(), location.getLongitude(),
            (int) location.getAccuracy());
      }
      // The cookie goes in a header, not the URL, and only when history is on and a cookie exists.
      if (mShowSearchHistory && sessionCookie != null) {
        request.setHeader("Cookie", "SID=" + sessionCookie);
      }
    }
    if (raw) {
      url.format(RAW_SUFFIX);
    }
    url.format(FEEDS_SUFFIX, feeds);
    request.setURI(URI.create(url.toString()));
    return request;
  }

  /**
   * "search_suggest_query/pizza" gives "pizza", while a URI with just the one path segment gives
   * the empty query.
   */
  private String getQuery(Uri uri) {
    return uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Does not support inserts via the provider interface.
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    // Does not support updates via the provider interface.
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Does not support deletes via the provider interface.
    throw new UnsupportedOperationException();
  }

  /**
   * Builds a fresh LoggingData per entry with its index as click position. Returns whether the
   * added row came from history; a null suggestion adds no row and returns false. JSON errors
   * propagate to the caller's loop.
   */
  private boolean addSuggestion(SuggestionsCursor cursor, JSONArray eventId,
      NetworkInfo networkInfo, LatencyTracker tracker, int position, JSONArray entry)
      throws JSONException {
    LoggingData loggingData = new LoggingData(eventId, tracker, networkInfo);
    loggingData.putSearchAction(GenieConstants.SEARCH_ACTION_ASSISTED_QUERY_CLICKED);
    loggingData.putClickPosition(position);
    GenieSuggestion suggestion = GenieSuggestion.fromJson(getContext(), entry, loggingData,
        getLastFix(), true);
    if (suggestion == null) {
      return false;
    }
    cursor.addSuggestion(suggestion);
    return suggestion.isFromHistory();
  }

  private void addManageSearchHistorySuggestion(SuggestionsCursor cursor) {
    // mAccount is set only by updateSessionCookie, so no row is added until an account lookup has
    // found one.
    if (mAccount == null) {
      Log.w(LOG_TAG, "attempted to add manage search history suggestion with no account");
    } else {
      cursor.addSuggestion(new ManageSearchHistorySuggestion(getContext(), mAccount));
    }
  }

  private static UriMatcher buildUriMatcher() {
    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SEARCH_SHORTCUT);
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SEARCH_SHORTCUT);
    return matcher;
  }

  /**
   * Lets refreshShortcutFromServer choose the single entry to keep without knowing which kind of
   * shortcut is being refreshed.
   */
  private interface EntryFilter {
    boolean processEntry(JSONArray entry) throws JSONException;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
    if (Settings.SEARCH_HISTORY_PREFERENCE.equals(key)) {
      mShowSearchHistory = sharedPrefs.getBoolean(key, ENABLE_SEARCH_HISTORY);
    }
  }
}
