package com.quaverio.cbad.labelprinter.activities.main.models;

/**
 * One message shown to the user: code (may be null or empty), severity ("error", "warning",
 * "information", "success" or "abort") and text.
 */
public class Message {

    private String code;
    private String severity;
    private String message;

    public Message(String code, String severity, String message) {
        this.code = code;
        this.severity = severity;
        this.message = message;
    }

    // Gets
    public String getCode() {
        return code;
    }

    public String getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }
}
