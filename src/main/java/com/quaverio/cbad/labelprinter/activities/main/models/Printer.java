package com.quaverio.cbad.labelprinter.activities.main.models;

/**
 * A discovered printer. code is the address that is saved and connected to (IP or Bluetooth MAC),
 * name is what the printer calls itself.
 */
public class Printer {

    private String code;
    private String name;

    public Printer(String code, String name) {
        this.code = code;
        this.name = name;
    }

    // Gets
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
