/*
 * Models a business result read from a JSON array at fixed indices defined in GenieConstants. It
 * exposes display text, plus a content URI and a shortcut id that are both keyed by the CID, and
 * intents to call, map, open the listing URL or add a contact. The phone is the first entry of a
 * nested array; when that array is empty the phone stays null. A null phone makes canCall false,
 * and then getCallIntent and getActionMsgCall both return null. BusinessListingLauncher drops any
 * action whose intent is null, so missing data removes that action from its chooser.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Info about a business result.
 */
class GenieBusinessListing extends GenieSuggestion {

    public static final String URI_PATH = "business";

    private static final String TAG = "EGS:GenieBusinessListing";

    // Listing data.
    public String mName;
    public String mAddress;
    public String mCid;
    public String mUrl;
    public String mDistance;
    public String mPhone;
    /**
     * When false, getText2 leaves out the distance.
     */
    private boolean mFresh;

    /**
     * getString and getJSONArray throw JSONException when an index is missing or the phone slot is
     * not an array, so construction fails instead of leaving fields unset.
     */
    public GenieBusinessListing(Context context, JSONArray data, LoggingData logRecord, boolean fresh)
            throws JSONException {
        super(context, data, logRecord);

        mName = data.getString(GenieConstants.IDX_LISTING_NAME);
        mAddress = data.getString(GenieConstants.IDX_LISTING_ADDRESS);
        mCid = data.getString(GenieConstants.IDX_LISTING_CID);
        mUrl = data.getString(GenieConstants.IDX_LISTING_URL);
        mDistance = data.getString(GenieConstants.IDX_LISTING_DISTANCE_STRING);
        JSONArray phoneData = data.getJSONArray(GenieConstants.IDX_LISTING_PHONE);
        if (phoneData.length() > 0) {
            mPhone = phoneData.getString(0);
        }
        mFresh = fresh;
    }

    @Override
    protected boolean needsExtraInfo() {
        return true;
    }

    @Override
    public String getActionMsgCall() {
        return canCall() ? ACTION_MSG_CALL : null;
    }

    @Override
    public String getText1() {
        return mName;
    }

    @Override
    public String getText2() {
        final StringBuilder address = new StringBuilder();
        // Example: distance "1.2 mi", fresh, address "1 Main St" gives "(1.2 mi) 1 Main St"; when
        // not fresh it gives just "1 Main St".
        if ((mDistance != null) && (mFresh == true)) {
            address.append("(" + mDistance + ") ");
        }
        address.append(mAddress);

        return address.toString();
    }

    @Override
    public int getIcon1() {
        return R.drawable.business_listing;
    }

    @Override
    public String getIntentData() {
        return "content://com.google.android.providers.enhancedgooglesearch/"
                + GenieBusinessListing.URI_PATH + "/" + mCid;
    }

    @Override
    public String getIntentQuery() {
        return mName;
    }

    @Override
    public boolean isHtml() {
        return true;
    }

    @Override
    public String getShortcutId() {
        // Example: CID "a1f" gives the id "business|a1f".
        return "business" +"|" + mCid;
    }

    @Override
    public boolean getSpinnerWhileRefreshing() {
        return true;
    }

    @Override
    public int getClickType(String actionMsg) {
        // "call" maps to CLICK_TYPE_LISTING_CLICK_TO_CALL (6); any other value, null included,
        // maps to CLICK_TYPE_INTERSTITIAL (11).
        return ACTION_MSG_CALL.equals(actionMsg) ? GenieConstants.CLICK_TYPE_LISTING_CLICK_TO_CALL
                : GenieConstants.CLICK_TYPE_INTERSTITIAL;
    }

    public boolean canCall() {
        // TextUtils.isEmpty is true for both null and "", so a blank phone also counts as not
        // callable.
        return !TextUtils.isEmpty(mPhone);
    }

    /**
     * Get the {@link Intent} to call this business
     * @return an {@link Intent} to call the business, or <code>null</code> if there is no phone number associated
     * with this business listing.
     */
    public Intent getCallIntent() {
        // TODO: check if this device is actually capable of making phone calls before returning the
        // call intent.
        return !canCall()
                ? null
                : new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone));
    }

    public Intent getAddContactIntent() {
        // Opens the contact editor prefilled with this listing. The name fills both the name and
        // the company, and the address and phone are tagged as work entries. The intent is
        // returned even when the phone is null.
        final Intent addContact = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        addContact.putExtra(ContactsContract.Intents.Insert.NAME, mName);
        addContact.putExtra(ContactsContract.Intents.Insert.COMPANY, mName);
        addContact.putExtra(ContactsContract.Intents.Insert.POSTAL, mAddress);
        addContact.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        addContact.putExtra(ContactsContract.Intents.Insert.PHONE, mPhone);
        addContact.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        addContact.putExtra(ContactsContract.Intents.Insert.PHONE_ISPRIMARY, true);
                
        return addContact;
    }
    
    public Intent getMapIntent() {
        Intent mapIntent = null;
        // The map query is built from the CID, so without one no map intent is returned.
        if (!TextUtils.isEmpty(mCid)) {
            // Place label and place id
            final String sanitizedName = TextUtils.isEmpty(mName) ? "" : Uri.encode(mName) + "%20";
            String geoString = "";
            try {
                // The CID is read as hexadecimal, and longValue keeps only its low 64 bits.
                // Example: CID "1f" and name "Cafe Roma" give "geo:0,0?q=Cafe%20Roma%20cid%3a31",
                // where %3a is an encoded colon. A non-hex CID throws, the intent stays null, and
                // the Map choice is dropped.
                final long cid = new BigInteger(mCid, 16).longValue();
                geoString = "geo:0,0?q=" + sanitizedName + "cid%3a" + cid;
                mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoString));
            } catch (NumberFormatException e) {
                Log.w(TAG, "Couldn't parse CID as a 64-bit hex integer: " + mCid);
            }
        }
        return mapIntent;
    }
    
    public Intent getDetailsIntent() {
        // With no URL there is no Details choice in the launcher.
        return TextUtils.isEmpty(mUrl) ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
    }
    
    /**
     * Create a GenieBusinessListing from an {@link Intent}
     * @param context the current Context
     * @param intent the intent to read the listing from
     * @return <code>null</code> if we couldn't create a listing from this
     * intent
     */
    public static GenieBusinessListing fromIntent(Context context, Intent intent) {
        // TODO: validate the intent
        final GenieSuggestion s = GenieSuggestion.fromIntent(context, intent);
        // instanceof is also false for a null suggestion, so both cases return null.
        return (s instanceof GenieBusinessListing) ? (GenieBusinessListing) s : null;
    }
    
    /**
     * Compared with the "action_msg" extra in BusinessListingLauncher and with the action message
     * passed to getClickType.
     */
    public static final String ACTION_MSG_CALL = "call";
}
