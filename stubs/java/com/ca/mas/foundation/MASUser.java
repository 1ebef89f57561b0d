// Stand-in for the mobile API gateway SDK, written for this project (see README): the signed-in user and the
// access token the gateway gave it.
package com.ca.mas.foundation;

import android.util.Pair;

import com.ca.mas.core.clientcredentials.ClientCredentialsServerException;
import com.ca.mas.core.oauth.OAuthServerException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MASUser {
    private static volatile MASUser currentUser;
    private final String accessToken;

    private MASUser(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Null until a login succeeds, and again after logout. */
    public static MASUser getCurrentUser() {
        return currentUser;
    }

    String getAccessToken() {
        return accessToken;
    }

    /** Asks the gateway's token endpoint for an access token with the user's password. */
    public static void login(final String username, final char[] password, final MASCallback<MASUser> callback) {
        MAS.run(callback, () -> {
            String clientId = MAS.gateway().getClientId();
            List<Pair<String, String>> form = new ArrayList<>();
            form.add(new Pair<>("grant_type", MAS.grantType()));
            form.add(new Pair<>("username", username));
            form.add(new Pair<>("password", new String(password)));
            form.add(new Pair<>("client_id", clientId));
            MASResponse<JSONObject> response = MAS.send("/auth/oauth/v2/token", new TreeMap<String, String>(), MASRequestBody.urlEncodedFormBody(form), null);
            JSONObject content = response.getBody().getContent();
            if (response.getResponseCode() == 200 && content != null && content.has("access_token")) {
                currentUser = new MASUser(content.getString("access_token"));
                return currentUser;
            }
            if (content != null && "invalid_client".equals(content.optString("error"))) {
                throw new ClientCredentialsServerException(response);
            }
            throw new OAuthServerException(response);
        });
    }

    /** Ends the session on the gateway; the token is dropped locally only when that succeeds. */
    public void logout(final MASCallback<Void> callback) {
        MAS.run(callback, () -> {
            Map<String, String> headers = new TreeMap<>();
            MAS.requireSuccess(MAS.send("/connect/session/logout", headers, MASRequestBody.jsonBody(new JSONObject()), accessToken));
            if (currentUser == this) {
                currentUser = null;
            }
            return null;
        });
    }
}
