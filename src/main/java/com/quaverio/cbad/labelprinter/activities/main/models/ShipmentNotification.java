/*
 * Holds a single shipment-notification number, which ShipmentNotification_fragment lists and uses
 * as the key when requesting packages.
 */
package com.quaverio.cbad.labelprinter.activities.main.models;

public class ShipmentNotification {

    private String shipmentNotification;

    // Gets and Sets
    public String getShipmentNotification() {
        return shipmentNotification;
    }

    public void setShipmentNotification(String shipmentNotification) {
        this.shipmentNotification = shipmentNotification;
    }
}
