/*
 * Supplies a fixed suggestion whose title, account-specific description and target URL all come
 * from string resources, pinned to the bottom and marked as HTML.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.app.SearchManager;
import android.content.Context;

/**
 * Custom suggestion to display as the last item and allow the user to manage their
 * search history.
 */
class ManageSearchHistorySuggestion extends GenieSuggestion {

  private String mAccount;

  public ManageSearchHistorySuggestion(Context context, String account) {
    super(context, null, null);
    mAccount = account;
  }

  @Override
  public String getText1() {
    return mContext.getString(R.string.manage_search_history_suggestion_title);
  }

  @Override
  public String getText2() {
    // The account is substituted into the description's format string, so a null account is
    // formatted as given.
    return mContext.getString(R.string.manage_search_history_suggestion_description, mAccount);
  }

  @Override
  public int getIcon1() {
    return R.drawable.manage_search_history;
  }

  @Override
  public String getIntentData() {
    return mContext.getString(R.string.manage_search_history_url);
  }

  @Override
  public boolean getPinToBottom() {
    return true;
  }

  @Override
  public boolean isHtml() {
    return true;
  }

  @Override
  public String getShortcutId() {
    // Using this constant as the shortcut id asks the search framework never to keep this entry as
    // a shortcut.
    return SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT + "";
  }

}
