/*
 * Holds verified purchases keyed by sku, in insertion order. IabHelper fills it through the
 * package-private addPurchase, so code outside the package can only read it. A second purchase
 * with the same sku replaces the first but keeps its position.
 */
package com.calvotor.testidola.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The owned purchases, by sku. */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so callers can change the list without touching the map.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
