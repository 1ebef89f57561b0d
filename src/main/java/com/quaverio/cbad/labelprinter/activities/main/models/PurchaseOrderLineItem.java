/*
 * Plain mutable holder with a getter and a setter per field and no checks or conversions. Every
 * field starts null and stays null until its setter runs, so an object that was only partly filled
 * reports null for the rest.
 */
package com.quaverio.cbad.labelprinter.activities.main.models;

import java.util.List;

/**
 * Line item of a purchase order with its shipment notifications. All fields are copied as strings
 * from the stored order; the notification list is null when the order has none.
 */
public class PurchaseOrderLineItem {

    private String purchaseorderLineitem;
    private String material;
    private String materialDescription;
    /**
     * Quantity is held as text and nothing here parses it, so any arithmetic or comparison falls
     * to the caller, including handling a value that is not a number.
     */
    private String quantity;
    private String unitOfMeasurement;
    private String deliveryPriority;
    private String unloadingPoints;
    /**
     * Held by reference: the setter stores the list it is given and the getter returns that same
     * list, so a change made through either side shows in the other.
     */
    private List<ShipmentNotification> shippingNotificationSet;

    // Gets and Sets
    public String getPurchaseorderLineitem() {
        return purchaseorderLineitem;
    }

    public void setPurchaseorderLineitem(String purchaseorderLineitem) {
        this.purchaseorderLineitem = purchaseorderLineitem;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getMaterialDescription() {
        return materialDescription;
    }

    public void setMaterialDescription(String materialDescription) {
        this.materialDescription = materialDescription;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getUnitOfMeasurement() {
        return unitOfMeasurement;
    }

    public void setUnitOfMeasurement(String unitOfMeasurement) {
        this.unitOfMeasurement = unitOfMeasurement;
    }

    public String getDeliveryPriority() {
        return deliveryPriority;
    }

    public void setDeliveryPriority(String deliveryPriority) {
        this.deliveryPriority = deliveryPriority;
    }

    public String getUnloadingPoints() {
        return unloadingPoints;
    }

    public void setUnloadingPoints(String unloadingPoints) {
        this.unloadingPoints = unloadingPoints;
    }

    /**
     * Callers must check for null before iterating, because this class never substitutes an empty
     * list.
     */
    public List<ShipmentNotification> getShippingNotificationSet() {
        return shippingNotificationSet;
    }

    public void setShippingNotificationSet(List<ShipmentNotification> shippingNotificationSet) {
        this.shippingNotificationSet = shippingNotificationSet;
    }
}
