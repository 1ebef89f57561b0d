// Stand-in for the mobile API gateway SDK, written for this project (see README): a request body.
package com.ca.mas.foundation;

import android.util.Pair;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class MASRequestBody {
    final String contentType;
    final byte[] content;

    private MASRequestBody(String contentType, String content) {
        this.contentType = contentType;
        this.content = content.getBytes(StandardCharsets.UTF_8);
    }

    public static MASRequestBody jsonBody(JSONObject json) {
        return new MASRequestBody("application/json; charset=utf-8", json.toString());
    }

    public static MASRequestBody urlEncodedFormBody(List<Pair<String, String>> form) {
        StringBuilder sb = new StringBuilder();
        for (Pair<String, String> pair : form) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(pair.first, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(pair.second == null ? "" : pair.second, StandardCharsets.UTF_8));
        }
        return new MASRequestBody("application/x-www-form-urlencoded", sb.toString());
    }
}
