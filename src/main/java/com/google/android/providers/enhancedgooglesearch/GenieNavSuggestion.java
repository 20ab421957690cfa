package com.google.android.providers.enhancedgooglesearch;

import android.content.Context;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

class GenieNavSuggestion extends GenieSuggestion {
    private String mUrl;
    private String mTitle;
    private static final Pattern STRIP_URL_PATTERN = Pattern.compile("^(http://)(.*?)(/$)?");
    /**
     * This is static, so the id resolved from the first instance's theme is reused by every later
     * instance.
     */
    private static String sSearchUrlColorId = null;

    /**
     * Entry index 0 is the URL and index 1 is the title.
     */
    public GenieNavSuggestion(Context context, JSONArray entry, LoggingData loggingData)
            throws JSONException {
        super(context, entry, loggingData);
        mUrl = entry.getString(0);
        mTitle = entry.getString(1);
    }

    @Override public String getText1() {
        return mTitle;
    }

    @Override public String getText2() {
        return applySearchUrlColor(stripUrl(mUrl));
    }

    @Override public int getIcon1() {
        return R.drawable.globe;
    }

    @Override public String getIntentData() {
        return mUrl;
    }

    @Override public String getIntentQuery() {
        return mUrl;
    }

    @Override public boolean isHtml() {
        return true;
    }
    
    @Override public int getClickType(String actionMsgCall) {
        return GenieConstants.CLICK_TYPE_SUGGESTION_NAV;
    }

    private String applySearchUrlColor(String s) {
        if (sSearchUrlColorId == null) {
            // Resolve the theme's search URL color attribute once and cache its resource id.
            TypedValue colorId = new TypedValue();
            mContext.getTheme().resolveAttribute(16843367, colorId, true);
            sSearchUrlColorId = Integer.toString(colorId.resourceId);
        }
        // The result contains font markup, which is why isHtml() returns true.
        return "<font color=\"@" + sSearchUrlColorId + "\">" + s + "</font>";
    }

    private static String stripUrl(String url) {
        if (url == null) return null;

        // We're using this regex to pull out just the thing we want to
        // display, and strip off the rest.
        Matcher strippingMatcher = STRIP_URL_PATTERN.matcher(url);

        // This pattern always has 3 groups, so matches() alone decides the outcome.
        if (strippingMatcher.matches() && strippingMatcher.groupCount() == 3) {
            return strippingMatcher.group(2);
        }
        else {
            // We're having trouble stripping the URL, so we'll just return it
            // as we got it.
            return url;
        }
    }
}
