/*
 * Base type for every suggestion kind. Its getters supply defaults that subclasses override, and
 * its static factories choose the subclass from the entry's type field. getIntentExtraData packs
 * the log data, plus the raw entry for kinds that need it, into a JSON string carried in the
 * search intent. fromIntent and fromExtraData read that string back into a suggestion. An entry
 * only survives this round trip when needsExtraInfo was true; for other kinds the rebuilt object
 * is this base class, holding just the log data.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GenieSuggestion {
    private static final String TAG = "EGS:GenieSuggestion";
    private static final String EXTRA_INFO_KEY = "info";
    private static final String LOGGING_DATA_KEY = "log";

    protected JSONArray mEntry;
    protected Context mContext;
    protected LoggingData mLogData;

    /**
     * The getClickType call runs a subclass override before that subclass's own fields are
     * assigned, so overrides must not depend on those fields.
     */
    public GenieSuggestion(Context context, JSONArray entry, LoggingData loggingData) {
        mContext = context;
        mEntry = entry;

        mLogData = loggingData;
        if (mLogData != null) {
            int clickType = getClickType(null);
            // An existing click type in the shared log data is kept; only an unset one receives
            // this kind's type.
            mLogData.putClickTypeIfNotSet(clickType);
        }
    }

    /**
     * Defaults to an empty title and no second line; subclasses override what they show.
     */
    public String getText1() {
        return "";
    }

    public String getText2() {
        return null;
    }

    public int getIcon1() {
        return R.drawable.magnifying_glass;
    }

    public String getIntentAction() {
        return Intent.ACTION_VIEW;
    }

    public String getIntentData() {
        return "";
    }

    /**
     * Builds an object holding the raw entry under "info" (only when needsExtraInfo is true) and
     * the log data under "log". fromExtraData reads these same keys back.
     */
    public String getIntentExtraData() {
        JSONObject extra = null;
        if (mEntry != null && needsExtraInfo()) {
            extra = (extra == null) ? new JSONObject() : extra;
            try {
                extra.put(EXTRA_INFO_KEY, mEntry);
            } catch (JSONException e) {
                Log.w(TAG, "Error adding extra info: " + e);
            }
        }
        if (mLogData != null) {
            extra = (extra == null) ? new JSONObject() : extra;
            try {
                extra.put(LOGGING_DATA_KEY, mLogData.toJson());
            } catch (JSONException e) {
                Log.w(TAG, "Error adding log data: " + e);
            }
        }
        // Null when neither part applies, so no extra data is sent with the intent.
        return (extra == null) ? null : extra.toString();
    }

    public String getIntentQuery() {
        return null;
    }

    public boolean isHtml() {
        return false; 
    }

    public String getActionMsgCall() {
        return null;
    }

    public String getShortcutId() {
        return null;
    }

    public boolean getPinToBottom() {
        return false;
    }

    public boolean getSpinnerWhileRefreshing() {
        return false;
    }

    protected boolean needsExtraInfo() {
        return false;
    }

    public boolean isFromHistory() {
        return false;
    }

    public LoggingData getLogData() {
        return mLogData;
    }

    /**
     * Base suggestions report NOT_SET, so putClickTypeIfNotSet gives them no click type.
     */
    public int getClickType(String actionMsgCall) {
        return LoggingData.NOT_SET;
    }

    /**
     * Chooses the subclass from the integer at IDX_TYPE. A null entry or an unknown type gives
     * null; a malformed entry throws JSONException from getInt or from the subclass constructor.
     */
    public static GenieSuggestion fromJson(Context context, JSONArray entry,
            LoggingData loggingData, Location location, boolean fresh) throws JSONException {
        if (entry == null) {
            return null;
        }

        GenieSuggestion suggestion;
        int kind = entry.getInt(GenieConstants.IDX_TYPE);
        switch (kind) {
            case GenieConstants.GENIE_ENTRY_TYPE_NAV_SUGGESTION:
                suggestion = new GenieNavSuggestion(context, entry, loggingData);
                break;

            case GenieConstants.GENIE_ENTRY_TYPE_ONEBOX:
                suggestion = new GenieOnebox(context, entry, loggingData, fresh);
                break;

            case GenieConstants.GENIE_ENTRY_TYPE_QUERY_SUGGESTION:
                suggestion = new GenieQuerySuggestion(context, entry, loggingData);
                break;

            case GenieConstants.GENIE_ENTRY_TYPE_LISTING:
                suggestion = new GenieBusinessListing(context, entry, loggingData, fresh);
                break;

            case GenieConstants.GENIE_ENTRY_TYPE_REDPIN:
                suggestion = new GenieRedpin(context, entry, loggingData, location);
                break;

            case GenieConstants.GENIE_ENTRY_TYPE_SEARCH_HISTORY:
                suggestion = new GenieSearchHistory(context, entry, loggingData);
                break;

            default:
                Log.w(TAG, "Unknown entry type: " + kind);
                suggestion = null;
                break;
        }

        return suggestion;
    }

    public static GenieSuggestion fromExtraData(Context context,
            String extraData, String query, Location currentLocation, boolean createIfMissing) {
        JSONArray entry = null;
        LoggingData loggingData = null;
        try {
            // Empty or null extra data leaves both entry and log data null, which leads to a base
            // suggestion below if createIfMissing is set.
            if (!TextUtils.isEmpty(extraData)) {
                JSONObject object = new JSONObject(extraData);
                entry = object.optJSONArray(EXTRA_INFO_KEY);
                JSONArray loggingJson = object.optJSONArray(LOGGING_DATA_KEY);
                loggingData = LoggingData.fromJson(loggingJson);
                if (loggingData != null && query != null) {
                    // The query from the intent is put into the log data, since the stored log
                    // data was built when the suggestion was shown.
                    loggingData.putQuery(query);
                }
            }
            // Entries are rebuilt with fresh set to false, because they come from stored extra
            // data and not from a new server response.
            GenieSuggestion parsed =
                GenieSuggestion.fromJson(context, entry, loggingData, currentLocation,
                        false /* fresh */);
            // When the entry was absent or of unknown type, a base suggestion still carries the
            // log data forward.
            if (parsed == null && createIfMissing) {
                parsed = new GenieSuggestion(context, entry, loggingData);
            }
            return parsed;
        } catch (JSONException e) {
            // Bad JSON gives null even when createIfMissing is true.
            Log.w(TAG, "Error parsing extra data: " + e);
        }
        return null;
    }

    public static GenieSuggestion fromIntent(Context context, Intent intent) {
        String extraData =
            intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
        String query =
            intent.getStringExtra(SearchManager.USER_QUERY);
        // No location is passed, so a rebuilt suggestion gets no location.
        return fromExtraData(context,
                extraData, query, null /* currentLocation */, true /* createIfMissing */);
    }

    @Override public String toString() {
        // For example, a base suggestion prints ", null, " from its empty title, null second line
        // and empty data.
        return getText1() + ", " + getText2() + ", " + getIntentData();
    }
}
