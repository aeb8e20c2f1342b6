/*
 * Stand-in for a store product's details (see IabHelper): title, description and price.
 */
package com.obvebex.rpdashboard.billing;

public class SkuDetails {
    private final String title;
    private final String description;
    private final String price;

    public SkuDetails(String title, String description, String price) {
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
