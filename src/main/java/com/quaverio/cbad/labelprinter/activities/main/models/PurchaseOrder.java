/*
 * Holds a purchase order's number, customer and line items; ShipmentNotification_fragment shows
 * the number as its header.
 */
package com.quaverio.cbad.labelprinter.activities.main.models;

import java.util.List;

public class PurchaseOrder {

    private String purchaseorder;
    private String customer;
    /**
     * Null until set; the getter returns the stored list itself, so changes made through it change
     * this order.
     */
    private List<PurchaseOrderLineItem> purchaseOrderLineItemSet;

    // Gets and Sets
    public String getPurchaseorder() {
        return purchaseorder;
    }

    public void setPurchaseorder(String purchaseorder) {
        this.purchaseorder = purchaseorder;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public List<PurchaseOrderLineItem> getPurchaseOrderLineItemSet() {
        return purchaseOrderLineItemSet;
    }

    public void setPurchaseOrderLineItemSet(List<PurchaseOrderLineItem> purchaseOrderLineItemSet) {
        this.purchaseOrderLineItemSet = purchaseOrderLineItemSet;
    }
}
