package com.google.android.providers.enhancedgooglesearch;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Gives the language that requests name in their hl= parameter.
 */
public class Launcher {

  /**
   * The default locale's language, with "-COUNTRY" when it has a country, like "en-US".
   */
  public static String getLanguage() {
    Locale locale = Locale.getDefault();
    String country = locale.getCountry();
    return TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
  }
}
