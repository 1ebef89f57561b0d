// Stand-in for the mobile API gateway SDK, written for this project (see README): a refused token request.
package com.ca.mas.core.oauth;

import com.ca.mas.core.error.MAGServerException;
import com.ca.mas.foundation.MASResponse;

import org.json.JSONObject;

public class OAuthServerException extends MAGServerException {
    public OAuthServerException(MASResponse<JSONObject> response) {
        super(response);
    }
}
