package com.google.android.providers.enhancedgooglesearch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider for the click log.
 * <p>
 * This is the "write-only" public interface to the click log.  It allows
 * the caller to create a click log entry by using q, pos and slots.  If only extra
 * is provided, q, pos and slot will not be logged.
 * The available commands are described by 
 * {@link ClickLoggerContract}.
 *
 */
public class ClickLogProvider extends ContentProvider {
    private static final String TAG = "EGS:ClickLogProvider";
    private static final boolean DBG = false;

    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private static final int CLICKS = 0;
    private static final String CLICKS_CONTENT_ITEM_TYPE =
            "vnd.android.cursor.dir/com.android.globalsearch.log.click";

    private GenieLogger mLogger;

    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CLICKS: return CLICKS_CONTENT_ITEM_TYPE;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Construct and return the UriMatcher.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("com.android.globalsearch.log", "clicks", CLICKS);
        return matcher;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CLICKS:
                insertClick(values);
                return null;
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    }
    
    private void insertClick(ContentValues values) {
        LoggingData logRecord = createLogRecord(values);
        mLogger.log(logRecord);
    }

    /**
     * Creates a LoggingData object from values.
     * @param values We use the values for "extra", "q", "pos", "slots" and "actionMsg"
     * @return either a LoggingData object or null
     */
    private LoggingData createLogRecord(ContentValues values) {
        LoggingData logRecord = null;
        
        final String extra = values.getAsString("extra");
        
        final String query = values.getAsString("q");

        final GenieSuggestion suggestion = GenieSuggestion.fromExtraData(getContext(), extra, query, null, true);
        
        if (suggestion != null) {
            logRecord = suggestion.getLogData();
            
            if (logRecord != null) {
                Integer pos = values.getAsInteger("pos");
                if (pos != null) {
                    logRecord.putQsbPos(pos);
                }
                
                String slots = values.getAsString("slots");
                if (!TextUtils.isEmpty(slots)) {
                    logRecord.putQsbSlots(slots);
                }
                
                String actionMsg = values.getAsString("actionMsg");
                if (!TextUtils.isEmpty(actionMsg)) {
                    logRecord.putClickType(suggestion.getClickType(actionMsg));
                }
            }
        }
        return logRecord;
    }
    
    /**
     * Insert a new item into the click log.
     * 
     * @param context The context
     * @param extra The extra data from a suggestion, suitable for
     *            {@link GenieSuggestion#fromExtraData}.
     * @param query The query to associate with the saved clicks.
     */
    public static void logClick(Context context, String extra, String query) {
        if (!TextUtils.isEmpty(extra)) {
            final ContentValues values = new ContentValues();
            values.put("extra", extra);
            if (query != null) {
                values.put("q", query);
            }
            context.getContentResolver().insert(ClickLoggerContract.CLICK_LOG_URI, values);
        }
    }

    @Override
    public boolean onCreate() {
        mLogger = new GenieLogger(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
