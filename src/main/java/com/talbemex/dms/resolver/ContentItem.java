package com.talbemex.dms.resolver;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.payload.Payload;

import org.json.JSONObject;

/**
 * Interface to access the resolved content for a payoff.
 *
 */
public class ContentItem {
    /**
     * The category is derived from mTitle once, in each constructor, and nothing here changes
     * mTitle afterwards, so getCategory and getTitle stay consistent.
     */
    private String mTitle;
    private String mSubTitle;
    private String mThumbnailUrl;
    private String mContent;
    private String mActionToken;
    private boolean mSynthesizedContent;
    private Category mCategory;
    private Payload mPayload;

    public enum Category {
        Default,
        SmartLabel,
    }

    private static final String INACTIVE_PAYLOAD_URL = "http://www.sdk-vendor.example/m/inactive-watermark";

    private static final String Json_Field_Content = "Content";
    private static final String Json_Field_ActionToken = "ActionToken";
    private static final String Json_Field_Description = "Description";
    private static final String Json_Field_Title = "Title";
    private static final String Json_Field_Subtitle = "Subtitle";
    private static final String Json_Field_Image = "Image";

    private static final String SMART_LABEL_TITLE = "SmartLabel";

    /**
     * determineCategory reads mTitle, so it has to run after mTitle is assigned.
     */
    public ContentItem(String title, String subTitle, String thumbnailUrl, String content, String actionToken, boolean synthesizedContent, Payload payload) {
        mTitle = title;
        mSubTitle = subTitle;
        mThumbnailUrl = thumbnailUrl;
        mContent = content;
        mActionToken = actionToken;
        mSynthesizedContent = synthesizedContent;
        mPayload = payload;
        mCategory = determineCategory();
    }

    /**
     * Same as the full constructor, with mSynthesizedContent always false.
     */
    public ContentItem(String title, String subTitle, String thumbnailUrl, String content, String actionToken, Payload payload) {
        mTitle = title;
        mSubTitle = subTitle;
        mThumbnailUrl = thumbnailUrl;
        mContent = content;
        mActionToken = actionToken;
        mSynthesizedContent = false;
        mPayload = payload;
        mCategory = determineCategory();
    }

    /**
     * A missing or empty Title falls back to Description. Subtitle and thumbnail become "" when
     * empty, so their getters never return null. Content and ActionToken stay null when absent.
     */
    ContentItem(@NonNull JSONObject json, @NonNull Payload payload) {
        String description = json.optString(Json_Field_Description, null);
        String title = json.optString(Json_Field_Title);
        if (StringUtils.isFieldEmpty(title)) {
            title = description;
        }
        String subTitle = json.optString(Json_Field_Subtitle);
        String thumbnailUrl = json.optString(Json_Field_Image);

        mTitle = title;
        mContent = json.optString(Json_Field_Content, null);
        mActionToken = json.optString(Json_Field_ActionToken, null);
        mSubTitle = StringUtils.isFieldEmpty(subTitle) ? "" : subTitle;
        mThumbnailUrl = StringUtils.isFieldEmpty(thumbnailUrl) ? "" : thumbnailUrl;
        mSynthesizedContent = false;
        mPayload = payload;

        // This compares mTitle after the Description fallback, so a payoff whose Description is
        // "SmartLabel" also matches. The given payload is replaced with one built from
        // getObscuredCpmPath(true), unless CpmBase reports it as already obscured.
        CpmBase cpmBase = new CpmBase(payload.getPayloadString());
        if(SMART_LABEL_TITLE.equals(mTitle) && cpmBase.isObscured() == false) {
            String cpmObscuredPath = cpmBase.getObscuredCpmPath(true);
            mPayload = new Payload(cpmObscuredPath);
        }

        mCategory = determineCategory();
    }

    /**
     * Only an exact, case-sensitive "SmartLabel" gives SmartLabel. A null title or any other title
     * gives Default.
     */
    private Category determineCategory() {
        Category category = Category.Default;
        if(mTitle != null) {
            if(mTitle.equals(SMART_LABEL_TITLE)) {
                category = Category.SmartLabel;
            }
        }
        return category;
    }

    /**
     * Gets the action token that can be present in the resolved content. Can be used to
     * report an action.
     *
     * @return Action token or null if not provided.
     */
    @Nullable
    public String getActionToken() {
        return mActionToken;
    }

    /**
     * Gets the content item category
     *
     * @return category.
     */
    public Category getCategory() {
        return mCategory;
    }

    /**
     * Gets the resolved content for the payoff
     *
     * @return URL content.
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Gets the sub title of the resolved content
     *
     * @return Sub title
     */
    @NonNull
    public String getSubTitle() {
        return mSubTitle;
    }

    /**
     * Gets the title of the resolved content
     *
     * @return Title
     */
    public String getTitle() {
        // The "SmartLabel" marker is never returned as is. It is swapped for a localized resource
        // string, which needs SdkInitProvider to supply an app context.
        if(mTitle != null) {
            if(mTitle.equals(SMART_LABEL_TITLE)) {
                Context appContext = SdkInitProvider.getAppContext();
                return appContext.getResources().getString(R.string.title_smart_label);
            }
        }
        return mTitle;
    }

    /**
     * Gets the Payload string for the resolved content
     *
     * @return Payload to string
     */
    public String getPayload() {
        // Null only when a public constructor was given a null payload.
        if(mPayload != null) {
            return mPayload.getPayloadString();
        }

        return null;
    }

    /**
     * Gets the thumbnail URL for the resolved content
     *
     * @return Thumbnail URL.
     */
    @NonNull
    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /**
     * Gets if the resolved content has inactive marker
     *
     * @return True if inactive marker is found in resolved content.
     */
    public boolean isInactiveContent() {
        // Needs an exact, case-sensitive match with INACTIVE_PAYLOAD_URL. Null content counts as
        // active.
        return mContent != null && mContent.compareTo(INACTIVE_PAYLOAD_URL) == 0;
    }

    /**
     * Gets if the resolved content is synthesized by the SDK.
     *
     * @return True if the content is synthesized by the SDK.
     */
    public boolean isSynthesizedContent() {
        return mSynthesizedContent;
    }

}
