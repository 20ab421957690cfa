package com.google.android.providers.enhancedgooglesearch;

import android.net.Uri;

/**
 * The commands of {@link ClickLogProvider}: insert a click into {@link #CLICK_LOG_URI} with the
 * values "extra", "q", "pos", "slots" and "actionMsg".
 */
public final class ClickLoggerContract {

  public static final Uri CLICK_LOG_URI = Uri.parse("content://com.android.globalsearch.log/clicks");
}
