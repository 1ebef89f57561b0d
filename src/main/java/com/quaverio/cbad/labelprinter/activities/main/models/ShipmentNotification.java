package com.quaverio.cbad.labelprinter.activities.main.models;

/**
 * Holds only the notification number. getPackagesFromServer puts it into the LabelSet key.
 */
public class ShipmentNotification {

    private String ShipmentNotification;

    // Gets and Sets
    public String getShipmentNotification() {
        return ShipmentNotification;
    }

    public void setShipmentNotification(String shipmentNotification) {
        ShipmentNotification = shipmentNotification;
    }
}
