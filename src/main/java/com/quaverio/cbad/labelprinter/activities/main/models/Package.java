/*
 * Holds one package number with its shipment notification and a checked flag that starts false.
 * toJSON writes the number and notification, but not the flag.
 */
package com.quaverio.cbad.labelprinter.activities.main.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Package {

    private String packageNumber;
    private String shipmentNotification;
    /**
     * Boxed Boolean, so setChecked(null) makes isChecked return null.
     */
    private Boolean checked = false;

    // gets and sets
    public String getPackageNumber() {
        return packageNumber;
    }

    public void setPackageNumber(String packageNumber) {
        this.packageNumber = packageNumber;
    }

    public void setShipmentNotification(String shipmentNotification) {
        this.shipmentNotification = shipmentNotification;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }
    public Boolean isChecked() {
        return checked;
    }


    // Method
    public JSONObject toJSON(){

        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so an unset field is left out of
            // the output.
            json.put("PackageNumber",this.packageNumber);
            json.put("ShipmentNotification",this.shipmentNotification);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
