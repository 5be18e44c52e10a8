package com.pelvotix.androidstore.uitils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The products that a query found, in the store's order, and the purchases the user owns.
 */
public class Inventory {

    final Map<String, SkuDetails> skuMap = new LinkedHashMap<>();
    final Map<String, Purchase> purchaseMap = new LinkedHashMap<>();

    public Set<String> getSkus() {
        return skuMap.keySet();
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }
}
