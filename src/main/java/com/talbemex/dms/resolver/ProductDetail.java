package com.talbemex.dms.resolver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product data read from the ProductDetails section. Missing fields become null instead of failing
 * the whole parse; only a null object throws.
 */
public class ProductDetail {
    private boolean mIsCertified;
    private String mBrand;
    private String mBrandOwner;
    private String mProductName;
    private String mSubBrand;
    private String mDescription;
    private String mColor;
    private String mFlavor;
    private String mScent;
    private String mSize;
    private String mImageUrl;
    private List<ProductQuantity> mQuantityList = new ArrayList<>();

    ProductDetail(@NonNull JSONObject product) throws ResolvedContentException {
        // Checked even though the parameter is @NonNull, because the annotation is not enforced at
        // runtime.
        if (product == null) {
            throw new ResolvedContentException("Error parsing product data");
        }

        // A missing or non-boolean IsCertified means not certified. Android's getBoolean also
        // accepts the strings "true" and "false".
        try {
            mIsCertified = product.getBoolean("IsCertified");
        } catch (JSONException e) {
            mIsCertified = false;
        }

        mBrand = getFieldString(product, "Brand");
        mBrandOwner = getFieldString(product, "BrandOwner");
        mProductName = getFieldString(product, "ProductName");
        mSubBrand = getFieldString(product, "SubBrand");
        mDescription = getFieldString(product, "Description");
        mColor = getFieldString(product, "Color");
        mFlavor = getFieldString(product, "Flavor");
        mScent = getFieldString(product, "Scent");
        mSize = getFieldString(product, "Size");
        mImageUrl = getFieldString(product, "ImageUrl");

        // Quantities is optional. A missing value, or one that is not an array, leaves the list
        // empty. Bad entries are dropped one at a time so the rest still load: with three entries
        // where the second has no Unit, two are kept.
        try {
            JSONArray quantities = product.getJSONArray("Quantities");
            for (int i = 0; i < quantities.length(); ++i) {
                ProductQuantity quantity = null;
                try {
                    quantity = new ProductQuantity(quantities.getJSONObject(i));
                } catch (JSONException e) {
                    // Skip this field.
                }
                if (quantity != null) {
                    mQuantityList.add(quantity);
                }
            }
        } catch (JSONException e) {
            // No quantities field
        }
    }

    /**
     * Returns null when the field is absent, which the nullable getters below rely on.
     */
    private String getFieldString(JSONObject product, String fieldName) {
        String result = null;
        try {
            result = product.getString(fieldName);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Returns the brand of the product.
     * @return Brand if found, null if not.
     */
    @Nullable
    public String getBrand() {
        return mBrand;
    }

    /**
     * Returns the brand owner of the product.
     * @return Brand owner if found, null if not.
     */
    @Nullable
    public String getBrandOwner() {
        return mBrandOwner;
    }

    /**
     * Returns the color of the product.
     * @return Color if found, null if not.
     */
    @Nullable
    public String getColor() {
        return mColor;
    }

    /**
     * Returns the description of the product.
     * @return Product description if found, null if not.
     */
    @Nullable
    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns the flavor of the product.
     * @return Flavor if found, null if not.
     */
    @Nullable
    public String getFlavor() {
        return mFlavor;
    }

    /**
     * Returns the url for an image of the product.
     * @return Product image url if found, null if not.
     */
    @Nullable
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Returns the human readable name of the product.
     * @return Product name if found, null if not.
     */
    @Nullable
    public String getProductName() {
        return mProductName;
    }

    /**
     * Returns a list of product quantities, ie. product weight or contents of the product.
     * @return List of product quantities or empty list if none exist.
     */
    @NonNull
    public List<ProductQuantity> getQuantityList() {
        // Returns the internal list itself, so changes made by the caller change this object.
        return mQuantityList;
    }

    /**
     * Returns the scent of the product.
     * @return Scent if found, null if not.
     */
    @Nullable
    public String getScent() {
        return mScent;
    }

    /**
     * Returns the product size if available.
     * @return Product size if found, null if not.
     */
    @Nullable
    public String getSize() {
        return mSize;
    }

    /**
     * Return the sub brand of the product.
     * @return Sub brand if found, null if not.
     */
    @Nullable
    public String getSubBrand() {
        return mSubBrand;
    }

    /**
     * Returns if the product is certified by the brand owner.
     * @return True if certified, false if not.
     */
    public boolean isCertified() {
        return mIsCertified;
    }

    /**
     * Class used to describe the quantity of the product.
     * This can be a weight, or contents of a product.
     */
    public class ProductQuantity {
        public String mValue;
        public String mUnit;

        public ProductQuantity(String value, String unit) {
            mValue = value;
            mUnit = unit;
        }

        /**
         * Throws when Value or Unit is absent; the constructor above catches this and skips the
         * entry.
         */
        ProductQuantity(JSONObject json) throws JSONException {
            mValue = json.getString("Value");
            mUnit = json.getString("Unit");
        }
    }
}
