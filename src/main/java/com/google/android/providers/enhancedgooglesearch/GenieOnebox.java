/*
 * Builds a onebox suggestion from a server JSON array whose positions are given by the IDX_ONEBOX
 * constants. All fields are read in the constructor, so a missing or mistyped field throws
 * JSONException there rather than later. The getters turn those fields into display text, an icon
 * chosen by onebox type, and intent data. Weather oneboxes choose their icon by exact lookup of
 * the server's icon path in a static table. Because needsExtraInfo returns true, the base class
 * puts the whole raw entry into the intent extra data, which lets fromExtraData rebuild the onebox
 * from an intent.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

class GenieOnebox extends GenieSuggestion {
    private static final String TAG = "EGS:GenieOnebox";
    private static boolean DBG = false;

    private String mQuery;
    private String mExtra;
    private String mSnippet;
    private String mUrl;
    private String mTitle;
    private String mIconUrl;
    private int mType;
    private boolean mFresh;  // True if this was fetched fresh from the server.
    // True if this onebox was from a search suggestion that was a history entry.
    private boolean mIsHistory;

    /**
     * Built once when the class loads and shared by every instance; it is only read afterwards, in
     * getWeatherIcon.
     */
    private static final HashMap<String, Integer> sWeatherDrawables = buildWeatherDrawablesMap();

    public GenieOnebox(
            Context context, JSONArray entry, LoggingData loggingData, boolean fresh)
            throws JSONException {
        // The base constructor runs getClickType before any field below is set, which is harmless
        // here because the override returns a constant.
        super(context, entry, loggingData);
        mType = entry.getInt(GenieConstants.IDX_ONEBOX_TYPE);
        mTitle = entry.getString(GenieConstants.IDX_ONEBOX_TITLE);
        mExtra = entry.getString(GenieConstants.IDX_ONEBOX_EXTRA);
        mSnippet = entry.getString(GenieConstants.IDX_ONEBOX_HTML_SNIPPET);
        // Relative paths from the server are made absolute here, so getIntentData always gets the
        // stored, already-absolute form.
        mUrl = makeAbsoluteUrl(entry.getString(GenieConstants.IDX_ONEBOX_URL));
        mQuery = entry.getString(GenieConstants.IDX_ONEBOX_QUERY);
        // Stored as sent and not made absolute, because the weather table is keyed by relative
        // paths.
        mIconUrl = entry.getString(GenieConstants.IDX_ONEBOX_ICON_URL);
        mIsHistory = entry.getBoolean(GenieConstants.IDX_ONEBOX_IS_FROM_HISTORY);
        mFresh = fresh;
    }

    /**
     * For example, a title of "Weather" and an extra of "72F" give "Weather 72F"; a null or empty
     * extra leaves the title alone, with no trailing space.
     */
    @Override public String getText1() {
        String title = mTitle;
        if (!TextUtils.isEmpty(mExtra)) {
            title = title + " " + mExtra;
        }
        return title;
    }

    @Override public String getText2() {
        return mSnippet;
    }

    /**
     * Types not listed below, including unknown ones, keep the magnifying glass default.
     */
    @Override public int getIcon1() {
        int imageResource = R.drawable.magnifying_glass;
        switch (mType) {
            case GenieConstants.ONEBOX_TYPE_FINANCE:
                imageResource = R.drawable.onebox_finance;
                break;
            case GenieConstants.ONEBOX_TYPE_NEWS:
                imageResource = R.drawable.onebox_news;
                break;
            case GenieConstants.ONEBOX_TYPE_WEATHER:
                // Weather is the only type whose icon depends on the entry's data rather than on
                // the type alone.
                imageResource = getWeatherIcon();
                break;
            case GenieConstants.ONEBOX_TYPE_SHOWTIMES:
                imageResource = R.drawable.onebox_showtimes;
                break;
            case GenieConstants.ONEBOX_TYPE_CURRENCY:
                imageResource = R.drawable.onebox_currency;
                break;
            case GenieConstants.ONEBOX_TYPE_FLIGHT:
                imageResource = R.drawable.onebox_flight;
                break;
        }
        return imageResource;
    }

    @Override public String getIntentData() {
        return mUrl;
    }

    @Override public String getIntentQuery() {
        return mQuery;
    }

    @Override public boolean isHtml() {
        return true;
    }

    /**
     * Joins a fixed tag, the numeric type and the URL-encoded query with "|"; for example, type 2
     * and query "a b" give "onebox|2|a+b". Encoding the query keeps a literal "|" in it from
     * adding a separator.
     */
    @Override public String getShortcutId() {
        try {
            String[] parts = { "onebox", String.valueOf(mType),
                URLEncoder.encode(mQuery, "UTF-8") };
            return TextUtils.join("|", parts);
        } catch (UnsupportedEncodingException ignored) {
            return null;
        }
    }

    @Override public boolean getSpinnerWhileRefreshing() {
        return true;
    }

    /**
     * Makes the base getIntentExtraData include the raw entry under its info key.
     */
    @Override protected boolean needsExtraInfo() {
        return true;
    }

    @Override public boolean isFromHistory() {
        return mIsHistory;
    }
    
    @Override public int getClickType(String actionMsgCall) {
        return GenieConstants.CLICK_TYPE_ONEBOX;
    }

    /**
     * Make a URL absolute.  If it's already absolute, then leave it as it is.
     */
    private String makeAbsoluteUrl(String url) {
        final String GOOGLE_URL = "http://www.google.com";
        // A leading slash marks a server-relative path: "/news" becomes the host constant followed
        // by "/news". Anything else, including a full URL, is returned unchanged.
        if (url.startsWith("/")) {
            return GOOGLE_URL + url;
        }
        return url;
    }

    /**
     * Maps weather image URLs to the custom weather icons.
     */
    private static HashMap<String, Integer> buildWeatherDrawablesMap() {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        // Keys must match the onebox's icon path exactly, character for character, to be found.
        map.put("/images/weather/cloudy.gif", new Integer(R.drawable.weather_cloudy));
        map.put("/images/weather/flurries.gif", new Integer(R.drawable.weather_flurries));
        map.put("/images/weather/icy.gif", new Integer(R.drawable.weather_icy));
        map.put("/images/weather/mostly_cloudy.gif", new Integer(R.drawable.weather_mostly_cloudy));
        map.put("/images/weather/mostly_sunny.gif", new Integer(R.drawable.weather_mostly_sunny));
        map.put("/images/weather/rain.gif", new Integer(R.drawable.weather_rain));
        map.put("/images/weather/snow.gif", new Integer(R.drawable.weather_snow));
        map.put("/images/weather/storm.gif", new Integer(R.drawable.weather_storm));
        map.put("/images/weather/sunny.gif", new Integer(R.drawable.weather_sunny));
        map.put("/images/weather/thunderstorm.gif", new Integer(R.drawable.weather_thunderstorm));

        // The cn_ and jp_ variants below map to the same drawables as the unprefixed names.
        map.put("/images/weather/cn_cloudy.gif", new Integer(R.drawable.weather_cloudy));
        map.put("/images/weather/cn_flurries.gif", new Integer(R.drawable.weather_flurries));
        map.put("/images/weather/cn_icy.gif", new Integer(R.drawable.weather_icy));
        map.put("/images/weather/cn_mostly_cloudy.gif",
                new Integer(R.drawable.weather_mostly_cloudy));
        map.put("/images/weather/cn_mostly_sunny.gif",
                new Integer(R.drawable.weather_mostly_sunny));
        map.put("/images/weather/cn_rain.gif", new Integer(R.drawable.weather_rain));
        map.put("/images/weather/cn_snow.gif", new Integer(R.drawable.weather_snow));
        map.put("/images/weather/cn_storm.gif", new Integer(R.drawable.weather_storm));
        map.put("/images/weather/cn_sunny.gif", new Integer(R.drawable.weather_sunny));
        map.put("/images/weather/cn_thunderstorm.gif",
                new Integer(R.drawable.weather_thunderstorm));

        map.put("/images/weather/jp_cloudy.gif", new Integer(R.drawable.weather_cloudy));
        map.put("/images/weather/jp_flurries.gif", new Integer(R.drawable.weather_flurries));
        map.put("/images/weather/jp_icy.gif", new Integer(R.drawable.weather_icy));
        map.put("/images/weather/jp_mostly_cloudy.gif",
                new Integer(R.drawable.weather_mostly_cloudy));
        map.put("/images/weather/jp_mostly_sunny.gif",
                new Integer(R.drawable.weather_mostly_sunny));
        map.put("/images/weather/jp_rain.gif", new Integer(R.drawable.weather_rain));
        map.put("/images/weather/jp_snow.gif", new Integer(R.drawable.weather_snow));
        map.put("/images/weather/jp_storm.gif", new Integer(R.drawable.weather_storm));
        map.put("/images/weather/jp_sunny.gif", new Integer(R.drawable.weather_sunny));
        map.put("/images/weather/jp_thunderstorm.gif",
                new Integer(R.drawable.weather_thunderstorm));

        // weather images without the same name in all conditions
        map.put("/images/weather/mist.gif", new Integer(R.drawable.weather_rain));
        map.put("/images/weather/cn_mist.gif", new Integer(R.drawable.weather_rain));
        map.put("/images/weather/jp_mist.gif", new Integer(R.drawable.weather_rain));

        map.put("/images/weather/rain_snow.gif", new Integer(R.drawable.weather_rain));
        map.put("/images/weather/cn_rain_snow.gif", new Integer(R.drawable.weather_rain));
        map.put("/images/weather/jp_rain_snow.gif", new Integer(R.drawable.weather_rain));

        map.put("/images/weather/showers.gif", new Integer(R.drawable.weather_rain));
        map.put("/images/weather/cn_showers.gif", new Integer(R.drawable.weather_rain));
        map.put("/images/weather/jp_showers.gif", new Integer(R.drawable.weather_rain));

        // Sleet, in all three variants, uses the snow drawable.
        map.put("/images/weather/sleet.gif", new Integer(R.drawable.weather_snow));
        map.put("/images/weather/cn_sleet.gif", new Integer(R.drawable.weather_snow));
        map.put("/images/weather/jp_sleet.gif", new Integer(R.drawable.weather_snow));

        return map;
    }

    private int getWeatherIcon() {
        // An absolute URL, an added query string or any unlisted name misses the table and takes
        // the fallback below.
        Integer i = sWeatherDrawables.get(mIconUrl);
        if (i == null) {
            if (DBG) Log.d(TAG, "no icon found for '" + mIconUrl + "', using mostly cloudy");
            // The fallback drawable id is autoboxed to match the map's Integer values.
            i = R.drawable.weather_mostly_cloudy;
        } else {
            if (DBG) Log.d(TAG, "found icon for '" + mIconUrl + "'");
        }

        return i;
    }
}
