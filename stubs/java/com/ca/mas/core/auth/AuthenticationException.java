// Stand-in for the mobile API gateway SDK, written for this project (see README): a 401 answer of an API.
package com.ca.mas.core.auth;

import com.ca.mas.core.error.TargetApiException;
import com.ca.mas.foundation.MASResponse;

import org.json.JSONObject;

public class AuthenticationException extends TargetApiException {
    public AuthenticationException(MASResponse<JSONObject> response) {
        super(response);
    }
}
