/*
 * Represents a query suggestion whose text is at index 0 of the entry; overriding the intent
 * action to a web search makes choosing it search for that text rather than open a URL.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

class GenieQuerySuggestion extends GenieSuggestion {
    private String mQuery;

    public GenieQuerySuggestion(Context context, JSONArray entry, LoggingData loggingData)
            throws JSONException {
        super(context, entry, loggingData);
        // Throws JSONException if index 0 is missing; fromJson passes that exception to its
        // caller.
        mQuery = entry.getString(0);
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
    
    @Override public int getClickType(String actionMsgCall) {
        return GenieConstants.CLICK_TYPE_SUGGESTION_QUERY;
    }
}
