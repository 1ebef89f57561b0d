// Stand-in for the mobile API gateway SDK, written for this project (see README): a request to the gateway.
package com.ca.mas.foundation;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

public class MASRequest {
    final Uri uri;
    final Map<String, String> headers;
    final MASRequestBody body;
    final boolean isPublic;
    final MASClaimsBuilder.MASClaims claims;

    private MASRequest(MASRequestBuilder builder) {
        uri = builder.uri;
        headers = builder.headers;
        body = builder.body;
        isPublic = builder.isPublic;
        claims = builder.claims;
    }

    public static class MASRequestBuilder {
        private final Uri uri;
        // A later header of the same name, in any case, replaces the earlier one.
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private MASRequestBody body;
        private boolean isPublic;
        private MASClaimsBuilder.MASClaims claims;

        public MASRequestBuilder(Uri uri) {
            this.uri = uri;
        }

        public MASRequestBuilder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public MASRequestBuilder post(MASRequestBody body) {
            this.body = body;
            return this;
        }

        /** The request goes without the user's access token. */
        public MASRequestBuilder setPublic() {
            isPublic = true;
            return this;
        }

        public MASRequestBuilder sign(MASClaimsBuilder.MASClaims claims) {
            this.claims = claims;
            return this;
        }

        public MASRequest build() {
            return new MASRequest(this);
        }
    }
}
