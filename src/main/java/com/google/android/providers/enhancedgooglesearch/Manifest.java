/*
 * Declares the custom enhanced-suggestions permission name as a string constant.
 */
package com.google.android.providers.enhancedgooglesearch;

public final class Manifest {
  public static final class permission {
    public static final String GET_ENHANCED_SUGGESTIONS = "com.google.android.providers.enhancedgooglesearch.GET_ENHANCED_SUGGESTIONS";
  }
}
