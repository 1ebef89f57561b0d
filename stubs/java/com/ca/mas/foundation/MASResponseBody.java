// Stand-in for the mobile API gateway SDK, written for this project (see README): a response body.
package com.ca.mas.foundation;

public class MASResponseBody<T> {
    private final String contentType;
    private final byte[] rawContent;
    private final T content;

    MASResponseBody(String contentType, byte[] rawContent, T content) {
        this.contentType = contentType;
        this.rawContent = rawContent;
        this.content = content;
    }

    /** The parsed JSON object when the content type says JSON, else null. */
    public T getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getRawContent() {
        return rawContent;
    }
}
