// Stand-in for the mobile API gateway SDK, written for this project (see README): x-ca-err codes of the gateway.
package com.ca.mas.core.auth.otp.model;

public class OtpResponseHeaders {
    public enum X_CA_ERROR {
        INVALID_CLIENT_CREDENTIALS("3003201"),
        INVALID_USER_CREDENTIALS("3003202"),
        UNKNOWN(null);

        private final String code;

        X_CA_ERROR(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
