// Stand-in for the mobile API gateway SDK, written for this project (see README): a request the SDK could not make.
package com.ca.mas.core.error;

public class MAGException extends Exception {
    public MAGException(String message) {
        super(message);
    }
}
