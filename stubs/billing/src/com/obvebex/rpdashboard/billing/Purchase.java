/*
 * Stand-in for a billing purchase (see IabHelper): the product bought and the developer payload
 * it was bought with.
 */
package com.obvebex.rpdashboard.billing;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
