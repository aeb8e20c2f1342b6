/*
 * Holds one usage bucket of a subscription: its name, bucket type, allotted and used amounts,
 * expiration, recurrence and cycle. The constructor derives a category from the type, and every
 * other field is set through plain getters and setters. The TYPE_* strings are shared with other
 * code, which uses them as keys when it asks a plan for usage amounts.
 */
package com.obvebex.rpdashboard;

// This class represents one allotment element within a subscription.

public class Allotment {
    // TYPE_* describes bucket types
    public static final String TYPE_MIN = "min";
    public static final String TYPE_MB = "mb";
    public static final String TYPE_MIN_INTL = "min_intl";
    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_SMS = "sms";
    public static final String TYPE_MMS = "mms";
    public static final String TYPE_SMS_INTL = "sms_intl";

    /**
     * category is derived from type only in the constructor; a later setType leaves it unchanged
     * unless setCategory is also called.
     */
    private String name, category, type;
    private int allotAmount;
    private long usedAmount;
    private String expiration;
    private boolean recurring;
    private int cycle;

    private long id;

    /**
     * Every field is first given an empty or zero default, then name, type and amount are
     * overwritten from the arguments. So id, usedAmount, expiration, recurring and cycle always
     * start at 0, "", false or 0.
     */
    public Allotment(String name, String type, int allotAmount) {
        this.id = 0;
        this.type = "";
        this.category = "";
        this.name = "";
        this.allotAmount = 0;
        this.usedAmount = 0;
        this.expiration = "";
        this.recurring = false;
        this.cycle = 0;

        this.name = name;
        this.type = type;
        this.allotAmount = allotAmount;
        // Maps the type to a category, for example new Allotment("wifi", 30) gets
        // RpSub.CATEGORY_MINUTES. A null type makes the string switch throw a
        // NullPointerException, so callers must pass a non-null type.
        switch (type) {
            case TYPE_MIN:
                category = RpSub.CATEGORY_MINUTES;
                break;
            case TYPE_MIN_INTL:
                category = RpSub.CATEGORY_MINUTES;
                break;
            case TYPE_WIFI:
                category = RpSub.CATEGORY_MINUTES;
                break;
            case TYPE_MB:
                category = RpSub.CATEGORY_DATA;
                break;
            case TYPE_SMS:
                category = RpSub.CATEGORY_TEXTS;
                break;
            case TYPE_MMS:
                category = RpSub.CATEGORY_TEXTS;
                break;
            case TYPE_SMS_INTL:
                category = RpSub.CATEGORY_TEXTS;
                break;
            // An unknown type, including the empty string used by the no-argument constructor,
            // leaves the category empty rather than failing.
            default:
                category = "";
                break;
        }
    }

    public Allotment() {
        this("", "", 0);
    }

    /**
     * Leaves the name empty; the category still comes from the type.
     */
    public Allotment(String type, int allotAmount) {
        this("", type, allotAmount);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public void setType(String bucket) {
        this.type = bucket;
    }

    public int getAllotAmount() {
        return allotAmount;
    }

    public void setAllotAmount(int amount) {
        this.allotAmount = amount;
    }

    /**
     * Copies only the allotted amount from the other allotment; its used amount, type and other
     * fields are not taken.
     */
    public void setAllotAmount(Allotment allotment) {
        this.allotAmount = allotment.getAllotAmount();
    }

    public long getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(long amount) {
        this.usedAmount = amount;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }
}
