// Stand-in for the mobile API gateway SDK, written for this project (see README): a non-2xx answer of an API.
package com.ca.mas.core.error;

import com.ca.mas.foundation.MASResponse;

import org.json.JSONObject;

public class TargetApiException extends MAGServerException {
    public TargetApiException(MASResponse<JSONObject> response) {
        super(response);
    }
}
