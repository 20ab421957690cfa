/*
 * Turns a VIEW intent that describes a business listing into either a direct dial or a short list
 * of actions for that listing: call, map, details page and add to contacts. onCreate and
 * onNewIntent both pass their intent to handleIntent. An intent that is not VIEW, or that does not
 * yield a listing, just finishes the activity. The inner adapter builds the action list and leaves
 * out any action whose intent is null. A click logs its click type through ClickLogProvider and
 * then launches that intent. launchIntent finishes the activity after every launch attempt, so the
 * chooser is shown for a single decision.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Launches the correct Intents for a genie business listing.
 */
public class BusinessListingLauncher extends Activity implements
        AdapterView.OnItemClickListener {

    private static final String TAG = "EGS:BusinessListingLauncher";
    
    /**
     * Gates the debug log calls; while false the log strings are never built.
     */
    private static boolean DBG = false;


    private ListView mChoicesView;
    private TextView mTitleView;
    private GenieActivityAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (DBG) Log.d(TAG, "onCreate(), intent=" + intent);
        // Uses the same intent as the local above, which is kept only for the debug log.
        handleIntent(getIntent());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        if (DBG) Log.d(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        // getIntent() is not updated with the new intent here, so the new intent is passed on
        // directly and replaces the listing on screen.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (DBG) Log.d(TAG, "handleIntent(" + intent + ")");

        // Only VIEW intents carrying a business listing are handled here.
        String action = intent.getAction();
        // Calling equals on the constant also copes with an intent that has a null action.
        if (Intent.ACTION_VIEW.equals(action)) {
            handleViewIntent(intent);
        } else {
            Log.w(TAG, "Unhandled intent: " + intent);
            finish();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // The search key closes the chooser, and returning false means no search is started from
        // here.
        finish();
        return false;
    }
    
    /**
     * Writes the click type into the listing's log data when it has any. It then sends the
     * listing's extra data string to ClickLogProvider.logClick with no query, and logClick inserts
     * nothing when that string is empty.
     */
    private void logGenieEvent(GenieBusinessListing listing, int clickType) {
        LoggingData logData = listing.getLogData();
        if (logData != null) {
            logData.putClickType(clickType);
        }
        final String intentExtraData = listing.getIntentExtraData();
        ClickLogProvider.logClick(this, intentExtraData, null);
    }

    private void handleViewIntent(Intent intent) {
        // fromIntent gives null when the intent's suggestion is not a business listing, for
        // example a plain query suggestion.
        final GenieBusinessListing listing = GenieBusinessListing.fromIntent(this, intent);
        if (listing == null) {
            Log.e(TAG, "Not a business listing " + intent);
            finish();
            return;
        }

        // When action_msg is "call" and the listing has a phone number, ACTION_DIAL opens the
        // dialer prefilled with the tel: URI taken from the ACTION_CALL intent, instead of placing
        // the call. canCall guarantees that getCallIntent is non-null here. No click is logged on
        // this path.
        String actionMsg = intent.getStringExtra("action_msg");
        // special handling for call action
        if (GenieBusinessListing.ACTION_MSG_CALL.equals(actionMsg) && listing.canCall()) {
            // open the dialer directly with the listing's number
            launchIntent(new Intent(Intent.ACTION_DIAL, listing.getCallIntent().getData()));
        } else {
            showBusinessListingChoices(listing);
        }
    }

    /**
     * Launch an intent.
     * @param intent The intent to launch.
     */
    private void launchIntent(Intent intent) {
        // Whether startActivity succeeds or throws ActivityNotFoundException, execution reaches
        // finish() below, so the chooser always closes.
        try {
            if (DBG) Log.d(TAG, "Launching intent: " + intent.toURI());
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity found to handle: " + intent);
        }
        finish();
    }

    private void showBusinessListingChoices(GenieBusinessListing listing) {
        // A null title view means the layout has not been set yet. requestFeature must come before
        // setContentView, so this block runs only on the first show. A later listing arriving
        // through onNewIntent reuses the views and only swaps the title and adapter.
        if (mTitleView == null) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.listing_launcher);

            mTitleView = findViewById(R.id.alertTitle);
            mChoicesView = findViewById(R.id.list);
            mChoicesView.setOnItemClickListener(this);
        }

        mAdapter = new GenieActivityAdapter(listing, this);
        mTitleView.setText(listing.mName);
        mChoicesView.setAdapter(mAdapter);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index the adapter's filtered list, not the four fixed actions. The click is
        // logged before launchIntent because launchIntent finishes the activity.
        final Intent intent = mAdapter.intentForPosition(position);
        if (intent != null) {
            mAdapter.logClickOnPosition(position);
            launchIntent(intent);
        }
    }

    /**
     * Holds the listing's available actions in display order and maps each list position to its
     * intent and click type.
     */
    private final class GenieActivityAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final GenieBusinessListing mListing;
        private final ArrayList<GenieChoice> mList;

        private final class GenieChoice {
            public final int mIcon;
            public final String mTitle;
            public final String mSubtitle;
            public final Intent mIntent;
            public final int mClickType;

            GenieChoice(int icon, String title, String subtitle, Intent intent, int clickType) {
                this.mIcon = icon;
                this.mTitle = title;
                this.mSubtitle = subtitle;
                this.mIntent = intent;
                this.mClickType = clickType;
            }
        }

        public GenieActivityAdapter(GenieBusinessListing listing, Context context) {
            this.mListing = listing;
            this.mContext = context;

            mInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // The capacity matches the most choices that can be added.
            mList = new ArrayList<GenieChoice>(4);
            // order is important!  It is the same as the order of the options in the dialog box
            addChoice(R.drawable.call_icon,
                      mContext.getString(R.string.business_call),
                      mListing.mPhone,
                      mListing.getCallIntent(),
                      GenieConstants.CLICK_TYPE_LISTING_CLICK_TO_CALL);
            // Example: a listing with no phone gets a null call intent, so Call is skipped and Map
            // becomes position 0.
            addChoice(R.drawable.maps_icon,
                      mContext.getString(R.string.business_map),
                      null,
                      mListing.getMapIntent(),
                      GenieConstants.CLICK_TYPE_LISTING_MAP);
            addChoice(R.drawable.browser_icon,
                      mContext.getString(R.string.business_details),
                      null,
                      mListing.getDetailsIntent(),
                      GenieConstants.CLICK_TYPE_LISTING);
            // getAddContactIntent never returns null, so this choice is always present. Its
            // subtitle is the phone, which may be null.
            addChoice(R.drawable.add_contact_icon,
                      mContext.getString(R.string.business_add_contact),
                      mListing.mPhone,
                      mListing.getAddContactIntent(),
                      GenieConstants.CLICK_TYPE_LISTING_ADD_TO_CONTACTS);
        }

        private void addChoice(int icon, String title, String subtitle, Intent intent,
                int clickType) {
            // don't add choices with null intents
            if (intent != null) {
                mList.add(new GenieChoice(icon, title, subtitle, intent, clickType));
            }
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            // Returns the position itself rather than the choice; callers use intentForPosition
            // and logClickOnPosition instead.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Looks up the click type at this position and hands it to the activity's logGenieEvent
         * together with the listing.
         */
        public void logClickOnPosition(int position) {
            BusinessListingLauncher.this.logGenieEvent(
                    mListing, mList.get(position).mClickType);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row;

            // Reuses a recycled row when one is given; bindView then overwrites every field, so no
            // old content remains.
            if (convertView == null) {
                row = mInflater.inflate(R.layout.listing_action, parent, false);
            } else {
                row = convertView;
            }

            bindView(row, mList.get(position));
            return row;
        }

        public Intent intentForPosition(int position) {
            // A position at or past the count yields null, which onItemClick treats as nothing to
            // do.
            return (mList != null && position < mList.size())
                    ? mList.get(position).mIntent
                    : null;
        }

        private final void bindView(View row, GenieChoice choice) {
            final TextView title = row.findViewById(R.id.title);
            final TextView subtitle = row.findViewById(R.id.subtitle);
            final ImageView icon = row.findViewById(R.id.icon);

            title.setText(choice.mTitle);
            icon.setImageDrawable(mContext.getResources().getDrawable(choice.mIcon));
            // Both branches set the visibility, because a recycled row keeps whatever visibility
            // its earlier choice left.
            if (choice.mSubtitle != null) {
                subtitle.setText(choice.mSubtitle);
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }
        }
    }
}
