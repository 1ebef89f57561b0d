// Stand-in for the mobile API gateway SDK, written for this project (see README): sends the app's requests over
// HTTP to the gateway named in assets/msso_config.json and hands the answers to the callbacks.
package com.ca.mas.foundation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ca.mas.core.auth.AuthenticationException;
import com.ca.mas.core.conf.ConfigurationManager;
import com.ca.mas.core.conf.ConfigurationProvider;
import com.ca.mas.core.error.MAGException;
import com.ca.mas.core.error.TargetApiException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MAS {
    public static String APP_ID;
    public static String OTP;
    public static String OTP_AUTHTOKEN;
    public static String USER_NAME;

    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "MAS");
        thread.setDaemon(true);
        return thread;
    });
    /** Callbacks of requests made before the last cancelAllRequests are dropped. */
    private static final AtomicInteger generation = new AtomicInteger();
    private static int grantFlow = 2;

    public static void start(Context context, boolean shouldUseDefault) throws Exception {
        ConfigurationManager.getInstance().load(context);
    }

    /** 1 asks tokens for the client alone, 2 (the default) for the user by password. */
    public static void setGrantFlow(int flow) {
        grantFlow = flow;
    }

    static String grantType() {
        return grantFlow == 1 ? "client_credentials" : "password";
    }

    public static void cancelAllRequests() {
        generation.incrementAndGet();
    }

    /**
     * Sends the request, with the signed-in user's access token unless it is public. A 2xx answer
     * reaches onSuccess; any other reaches onError with a TargetApiException cause
     * (AuthenticationException for 401), a failure to connect with the IOException as cause.
     */
    @SuppressWarnings("unchecked")
    public static <T> void invoke(final MASRequest request, final MASCallback<MASResponse<T>> callback) {
        run(callback, () -> {
            if (request.claims != null && request.claims.isExpired()) {
                throw new MAGException("The request's signed claims have expired");
            }
            MASUser user = MASUser.getCurrentUser();
            String token = request.isPublic || user == null ? null : user.getAccessToken();
            MASResponse<JSONObject> response = requireSuccess(send(request.uri.toString(), request.headers, request.body, token));
            return (MASResponse<T>) (MASResponse<?>) response;
        });
    }

    /** A 2xx answer as it is; any other as TargetApiException (AuthenticationException for 401). */
    static MASResponse<JSONObject> requireSuccess(MASResponse<JSONObject> response) throws TargetApiException {
        int code = response.getResponseCode();
        if (code == 401) throw new AuthenticationException(response);
        if (code < 200 || code > 299) throw new TargetApiException(response);
        return response;
    }

    /** Runs work off the main thread and delivers its result or failure through the callback. */
    static <T> void run(final MASCallback<T> callback, final Callable<T> work) {
        final int requestGeneration = generation.get();
        executor.execute(() -> {
            try {
                T result = work.call();
                deliver(callback, requestGeneration, () -> callback.onSuccess(result));
            } catch (Exception e) {
                deliver(callback, requestGeneration, () -> callback.onError(new Exception(e.getMessage(), e)));
            }
        });
    }

    private static void deliver(MASCallback<?> callback, final int requestGeneration, final Runnable result) {
        Handler handler = callback.getHandler();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(() -> {
            if (requestGeneration == generation.get()) {
                result.run();
            }
        });
    }

    /** The gateway that start read from the settings file. */
    static ConfigurationProvider gateway() throws MAGException {
        ConfigurationProvider gateway = ConfigurationManager.getInstance().getConnectedGatewayConfigurationProvider();
        if (gateway == null) {
            throw new MAGException("MAS is not started");
        }
        return gateway;
    }

    /** One HTTP exchange with the gateway: POST when there is a body, else GET. */
    static MASResponse<JSONObject> send(String path, Map<String, String> headers, MASRequestBody body, String token) throws MAGException, IOException {
        ConfigurationProvider gateway = gateway();
        HttpURLConnection connection = (HttpURLConnection) new URL("http", gateway.getHostname(), gateway.getPort(), path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.content);
                }
            }
            int code = connection.getResponseCode();
            Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), header.getValue());
                }
            }
            byte[] raw = readAll(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            String contentType = connection.getContentType() == null ? "" : connection.getContentType();
            JSONObject content = null;
            if (contentType.contains("json") && raw.length > 0) {
                try {
                    content = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    content = null;
                }
            }
            return new MASResponse<>(code, connection.getResponseMessage(), responseHeaders, new MASResponseBody<>(contentType, raw, content));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
