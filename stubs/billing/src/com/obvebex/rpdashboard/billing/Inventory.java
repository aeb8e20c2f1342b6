/*
 * Stand-in for the billing inventory (see IabHelper): the store describes no products and the
 * user owns none.
 */
package com.obvebex.rpdashboard.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>();
    }
}
