/*
 * Parses one product-details JSON string into fields and keeps the raw text for toString; invalid
 * JSON makes the constructor throw JSONException.
 */
package com.galnovio.wonderfie.payment.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemType;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        // optString yields an empty string for a missing key, so absent fields become empty rather
        // than null.
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() { return productId; }
    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
