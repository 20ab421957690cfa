/*
 * Represents a past search read from the entry's IDX_HISTORY_QUERY position; choosing it runs a
 * web search for that text, and it always reports itself as coming from history.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

class GenieSearchHistory extends GenieSuggestion {
    private String mQuery;

    public GenieSearchHistory(Context context, JSONArray entry, LoggingData loggingData)
            throws JSONException {
        super(context, entry, loggingData);
        mQuery = entry.getString(GenieConstants.IDX_HISTORY_QUERY);
    }

    @Override public String getText1() {
        return mQuery;
    }

    @Override public String getIntentAction() {
        return Intent.ACTION_WEB_SEARCH;
    }

    @Override public String getIntentQuery() {
        return mQuery;
    }

    /**
     * Always true, so callers treat this suggestion as a history entry.
     */
    @Override public boolean isFromHistory() {
        return true;
    }
    
    @Override public int getClickType(String actionMsgCall) {
        return GenieConstants.CLICK_TYPE_SUGGESTION_HISTORY;
    }
}
