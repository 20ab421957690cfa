/*
 * Represents a map search for the query at index 0 of the entry. The texts come from string
 * resources, with the query filled into the second one, and the intent data is a geo URI built
 * from the current location passed in by the caller.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;

class GenieRedpin extends GenieSuggestion {
    private String mQuery;
    private Location mLocation;

    public GenieRedpin(Context context, JSONArray entry, LoggingData loggingData, Location location)
            throws JSONException {
        super(context, entry, loggingData);
        mQuery = entry.getString(0);
        mLocation = location;
    }

    @Override public String getText1() {
        return mContext.getString(R.string.map_search_title);
    }

    @Override public String getText2() {
        return mContext.getString(R.string.map_search_description, mQuery);
    }

    @Override public int getIcon1() {
        return R.drawable.maps_icon;
    }

    @Override public String getIntentData() {
        // Used when no location was given, so the geo URI is still well formed.
        String latLng = "0,0";  // works, but useless

        if (mLocation != null) {
            latLng = mLocation.getLatitude() + "," + mLocation.getLongitude();
        }

        // For example, latitude 37.4, longitude -122.1 and query "pizza place" give
        // "geo:37.4,-122.1?q=pizza%20place", since Uri.encode turns spaces into %20.
        return "geo:" + latLng + "?q=" + Uri.encode(mQuery);
    }

    @Override public String getIntentQuery() {
        return mQuery;
    }
    
    @Override public int getClickType(String actionMsgCall) {
        return GenieConstants.CLICK_TYPE_RED_PIN;
    }
}
