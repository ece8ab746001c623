package com.talbemex.dms.resolver;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.payload.Payload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface to access the resolved content for a payload.
 *
 * @see Resolver#onPayloadResolved(ResolvedContent)
 */
public class ResolvedContent {
    private static final String Product_Data_Section = "ProductDetails";

    /**
     * Never null. The constructors only add to it, and it keeps the order of the Payoffs array.
     */
    private List<ContentItem> mContentItems = new ArrayList<>();
    private String mCorrelationKey;
    private Payload mPayload;
    private ProductDetail mProductData;
    private String mSourceJson;

    private static final String TAG = "ResolvedContent";

    /**
     * Create Resolved Content with a payload and raw json received from the
     * server.
     * @param payload A payload.
     * @param json Raw json received from the server.
     */
    public ResolvedContent(@NonNull Payload payload, @NonNull String json) throws ResolvedContentException {
        // parseJson builds mPayload from PayloadPath, and the caller's payload then replaces it.
        // The content items keep the payload built from PayloadPath.
        parseJson(json);
        mPayload = payload;
    }

    /**
     * Create item with all fields.
     *
     * @param payload           Payload.
     * @param title             The title.
     * @param subTitle          The sub title.
     * @param thumbnailUrl      Thumbnail URL.
     * @param content           URL for the content
     * @param actionToken       The action token if provided.
     * @param correlationKey    The correlation key, if provided.
     * @param synthesizedResult If the content was fabricated by SDK.
     */
    public ResolvedContent(Payload payload, String title, String subTitle, String thumbnailUrl, String content, String actionToken, String correlationKey, boolean synthesizedResult) {
        mPayload = payload;
        mCorrelationKey = correlationKey;
        ContentItem item = new ContentItem(title, subTitle, thumbnailUrl, content, actionToken, synthesizedResult, mPayload);
        mContentItems.add(item);
    }

    /**
     * Create object from raw json.
     *
     * @param json Raw json
     */
    public ResolvedContent(String json) throws ResolvedContentException {
        // The payload comes only from PayloadPath. A null json leaves no items, a null payload and
        // a null key, and throws nothing.
        parseJson(json);
    }

    /**
     * Create item that is not synthesized.
     *
     * @param payload        Payload.
     * @param title          The title.
     * @param subTitle       The sub title.
     * @param thumbnailUrl   Thumbnail URL.
     * @param content        URL for the content
     * @param actionToken    The action token if provided.
     */
    public ResolvedContent(Payload payload, String title, String subTitle, String thumbnailUrl, String content, String actionToken) {
        mPayload = payload;
        ContentItem item = new ContentItem(title, subTitle, thumbnailUrl, content, actionToken, mPayload);
        mContentItems.add(item);
    }

    /**
     * A null json is accepted without error. Malformed JSON, a missing Result or PayloadPath, or
     * an absent or empty Payoffs array throws ResolvedContentException.
     */
    private void parseJson(String json) throws ResolvedContentException {
        JSONObject resolvedData = null;
        String result = null;
        String payloadPath = null;
        if (json != null) {

            try {
                resolvedData = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ResolvedContentException("Error parsing JSON");
            }

            payloadPath = resolvedData.optString("PayloadPath", null);
            mPayload = new Payload(ResolveUtils.reformatFromResolve(payloadPath));
            result = resolvedData.optString("Result", null);
            payloadPath = resolvedData.optString("PayloadPath", null);
            mCorrelationKey = resolvedData.optString("ServiceId", null);
            if (StringUtils.isFieldEmpty(mCorrelationKey)) {
                // turn nulls into empty strings
                mCorrelationKey = "";
            }
            // Set only for non-null json, so getRawJson returns null for objects built from
            // fields.
            mSourceJson = json;

            // setup payoffs from the resolved json
            JSONArray payoffs = resolvedData.optJSONArray("Payoffs");

            // Rejects the whole response if any of these is missing. Even one payoff is enough to
            // pass.
            if (result == null || payoffs == null || payloadPath == null || payoffs.length() == 0) {
                throw new ResolvedContentException("No json or payoffs");
            } else {
                // Pull out the payoff list
                for (int i = 0; i < payoffs.length(); i++) {
                    JSONObject payoff;
                    try {
                        payoff = (JSONObject) payoffs.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw new ResolvedContentException("Error getting payoff");
                    }
                    // Every item shares mPayload. A SmartLabel item may swap in an obscured
                    // payload of its own.
                    ContentItem contentItem = new ContentItem(payoff, mPayload);
                    mContentItems.add(contentItem);
                }
            }

            // ProductDetails is optional. When it is absent, mProductData stays null and
            // isProductDetailAvailable returns false.
            try {
                JSONObject data = resolvedData.getJSONObject(Product_Data_Section);
                mProductData = new ProductDetail(data);
            } catch (JSONException ex) {
                Log.d(TAG, "No product data found");
            }
        }
    }

    /**
     * Package list of content items with the supplied category and from the json.
     *
     * @return List of content items for the category, or null if the category is empty.
     */
    @Nullable
    public List<ContentItem> getContentItemsForCategory(ContentItem.Category category) {
        // Returns null, not an empty list, when nothing matches, so callers must check for null.
        List<ContentItem> contentItemList = null;
        for (ContentItem contentItem : mContentItems) {
            if(contentItem.getCategory() == category) {

                if(contentItemList == null) {
                    contentItemList = new ArrayList<>();
                }

                contentItemList.add(contentItem);
            }
        }

        return contentItemList;
    }

    /**
     * Gets all the content items for this ResolvedContent.
     *
     * @return List of content items.
     */
    @NonNull
    public List<ContentItem> getContentItems() {
        // Returns the internal list itself, not a copy.
        return mContentItems;
    }

    /**
     * Gets the correlation key, if one was provided by the server.
     *
     * @return Correlation key.
     */
    public String getCorrelationKey() {
        // After JSON parsing this is "" when ServiceId is missing. The field constructor without a
        // key leaves it null.
        return mCorrelationKey;
    }

    /**
     * Gets the payload that was resolved to provide the resolved content.
     *
     * @return Payload.
     */
    public Payload getPayload() {
        return mPayload;
    }

    /**
     * Returns the product data contained in the resolved content. The data would
     * be present if there was a product section in the resolved data.
     * @return Product data.
     */
    public ProductDetail getProductDetail() {
        return mProductData;
    }

    /**
     * Gets the raw json. This is used for testing.
     * @return Raw json.
     */
    public String getRawJson() {
        return mSourceJson;
    }

    /**
     * Returns if the product data was contained in the resolved content.
     * @return True if product data.
     */
    public boolean isProductDetailAvailable() {
        return mProductData != null;
    }
}
