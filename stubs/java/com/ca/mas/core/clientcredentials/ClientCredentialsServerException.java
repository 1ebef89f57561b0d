// Stand-in for the mobile API gateway SDK, written for this project (see README): the gateway refused the client id.
package com.ca.mas.core.clientcredentials;

import com.ca.mas.core.error.MAGServerException;
import com.ca.mas.foundation.MASResponse;

import org.json.JSONObject;

public class ClientCredentialsServerException extends MAGServerException {
    public ClientCredentialsServerException(MASResponse<JSONObject> response) {
        super(response);
    }
}
