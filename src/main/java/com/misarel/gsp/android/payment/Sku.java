/*
 * Holds one store product's listing in plain fields set and read through accessors. Nothing is
 * checked or derived, so any field may be null until it is set.
 */
package com.misarel.gsp.android.payment;

/**
 * A product as a store lists it.
 */
public class Sku {

    private String skuId;
    private String title;
    private String description;
    /**
     * The price is kept as unparsed text, next to a separate currency and a display label, so
     * callers must not assume a numeric form.
     */
    private String price;
    private String currency;
    private String priceLabel;
    private String type;
    /** The store's raw data for the product. */
    private String orgData;

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPriceLabel() {
        return priceLabel;
    }

    public void setPriceLabel(String priceLabel) {
        this.priceLabel = priceLabel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrgData() {
        return orgData;
    }

    public void setOrgData(String orgData) {
        this.orgData = orgData;
    }
}
