// Stand-in for the mobile API gateway SDK, written for this project (see README).
package com.ca.mas.core.auth.otp;

import com.ca.mas.core.auth.otp.model.OtpResponseHeaders.X_CA_ERROR;

public class OtpUtil {
    /** Maps an x-ca-err header value to its enum; anything unknown is UNKNOWN. */
    public static X_CA_ERROR convertOtpErrorCodeToEnum(String code) {
        for (X_CA_ERROR error : X_CA_ERROR.values()) {
            if (code != null && code.trim().equals(error.getCode())) {
                return error;
            }
        }
        return X_CA_ERROR.UNKNOWN;
    }
}
