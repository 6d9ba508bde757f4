/*
 * Holds purchases and product details keyed by product id, so a later entry with the same id
 * replaces the earlier one.
 */
package com.galnovio.wonderfie.payment.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	
    Map<String, SkuDetails> skuDetailsById = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchasesById = new HashMap<String, Purchase>();

    Inventory() { }

    /** Returns the purchase of an in-app product, or null if there is none. */
    public Purchase getPurchase(String productId) {
        return purchasesById.get(productId);
    }

    void addPurchase(Purchase purchase) {
        purchasesById.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsById.put(d.getProductId(), d);
    }

    /**
     * Collects the ids of purchases whose item type equals the argument exactly. The order follows
     * HashMap iteration and is not fixed, and no match gives an empty list.
     */
    List<String> getPurchasedProductIds(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p: purchasesById.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }
}
