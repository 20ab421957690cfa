package com.google.android.providers.enhancedgooglesearch;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

/**
 * Records when the named steps of one request happened, in ms of SystemClock.uptimeMillis().
 */
public class LatencyTracker {

  private static final boolean DBG = false;

  private final String mTag;
  private final long mStartTime;
  private final HashMap<String, Long> mEvents = new HashMap<String, Long>();

  public LatencyTracker(String tag) {
    mTag = tag;
    mStartTime = SystemClock.uptimeMillis();
  }

  public void addEvent(String name) {
    long now = SystemClock.uptimeMillis();
    mEvents.put(name, now);
    if (DBG) Log.d(mTag, name + " at " + (now - mStartTime) + " ms");
  }

  /**
   * The ms from this tracker's creation to now.
   */
  public int getUserVisibleLatency() {
    return (int) (SystemClock.uptimeMillis() - mStartTime);
  }

  /**
   * The ms between "network_roundtrip_start" and "network_roundtrip_end", or
   * {@link LoggingData#NOT_SET} when either is missing.
   */
  public int getNetworkRoundtripLatency() {
    Long start = mEvents.get("network_roundtrip_start");
    Long end = mEvents.get("network_roundtrip_end");
    if (start == null || end == null) {
      return LoggingData.NOT_SET;
    }
    return (int) (end - start);
  }
}
