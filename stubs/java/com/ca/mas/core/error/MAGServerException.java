// Stand-in for the mobile API gateway SDK, written for this project (see README): an error answer of the gateway.
package com.ca.mas.core.error;

import com.ca.mas.foundation.MASResponse;

import org.json.JSONObject;

public class MAGServerException extends Exception {
    private final MASResponse<JSONObject> response;

    public MAGServerException(MASResponse<JSONObject> response) {
        super("HTTP " + response.getResponseCode() + " " + response.getResponseMessage());
        this.response = response;
    }

    public MASResponse<JSONObject> getResponse() {
        return response;
    }
}
