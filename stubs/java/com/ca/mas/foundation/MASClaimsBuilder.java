// Stand-in for the mobile API gateway SDK, written for this project (see README): claims a request is signed with.
package com.ca.mas.foundation;

import java.util.Date;

public class MASClaimsBuilder {
    private Date expirationTime;

    public MASClaimsBuilder expirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
        return this;
    }

    public MASClaims build() {
        return new MASClaims(expirationTime);
    }

    /** Signed claims: a request carrying them is refused once they have expired. */
    public static class MASClaims {
        private final Date expirationTime;

        MASClaims(Date expirationTime) {
            this.expirationTime = expirationTime;
        }

        boolean isExpired() {
            return expirationTime != null && expirationTime.before(new Date());
        }
    }
}
