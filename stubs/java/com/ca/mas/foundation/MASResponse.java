// Stand-in for the mobile API gateway SDK, written for this project (see README): a response from the gateway.
package com.ca.mas.foundation;

import java.util.List;
import java.util.Map;

public class MASResponse<T> {
    private final int responseCode;
    private final String responseMessage;
    private final Map<String, List<String>> headers;
    private final MASResponseBody<T> body;

    MASResponse(int responseCode, String responseMessage, Map<String, List<String>> headers, MASResponseBody<T> body) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.headers = headers;
        this.body = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /** Header names are matched without regard to case. */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public MASResponseBody<T> getBody() {
        return body;
    }
}
