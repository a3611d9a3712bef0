package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import org.json.JSONObject;

/**
 * A work application (product and vendor). The productID is the product-vendor relation ID, null
 * until the product is stored. Jackson reads and writes the POST body of dlp/corpboundary/products
 * wrapped as {"products": {...}}; unknown properties are dropped.
 */
@JsonTypeName("products")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductBean {

    /**
     * Boxed so that a product that is not stored yet carries null.
     */
    private Long productID;
    private String productName;
    private String vendorName;

    /**
     * Jackson needs this constructor for the wrapped POST body; the three-argument constructor has
     * no creator annotation.
     */
    public ProductBean() {
    }

    public ProductBean(Long productID, String productName, String vendorName) {
        this.productID = productID;
        this.productName = productName;
        this.vendorName = vendorName;
    }

    /**
     * The product as the host's product-vendor API takes it: "productName" and "vendorName".
     * org.json drops a key whose value is null.
     */
    public JSONObject fetchAsJSON() {
        // productID is not sent, so this JSON describes the product only by its names, whether or
        // not it is stored.
        JSONObject productJSON = new JSONObject();
        productJSON.put("productName", this.productName);
        productJSON.put("vendorName", this.vendorName);
        return productJSON;
    }

    public Long getProductID() {
        return productID;
    }

    public void setProductID(Long productID) {
        this.productID = productID;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }
}
