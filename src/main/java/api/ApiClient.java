/*
 * Sends GET and POST requests to the configured base URL plus a path, and returns the status and
 * body as an ApiResponse. Both public methods call request. It opens one HttpURLConnection per
 * call, sets the timeouts, adds the bearer header only for a non-empty token, writes a UTF-8 body
 * when one is given, and reads the answer through read. The connection is disconnected in a
 * finally block, whether the exchange returns or throws.
 */
package api;

import core.ApiConfig;
import core.ApiResponse;
import core.PinningDiagnostics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client of the backend API. A given token goes as a bearer token; a network failure is
 * thrown as IOException.
 */
public final class ApiClient {
    /**
     * The same limit in milliseconds applies separately to connecting and to each blocking read.
     */
    private static final int TIMEOUT_MS = 15_000;
    private final ApiConfig config;

    public ApiClient(ApiConfig config, PinningDiagnostics diagnostics) {
        this.config = config;
    }

    public ApiResponse get(String path, String token) throws IOException {
        // A GET never sends a body, so no Content-Type header is set and the json flag has no
        // effect.
        return request("GET", path, token, null, false);
    }

    public ApiResponse post(String path, String token, String body, boolean json) throws IOException {
        return request("POST", path, token, body, json);
    }

    private ApiResponse request(String method, String path, String token, String body, boolean json) throws IOException {
        // An empty base URL fails here, before any connection is made, as an IOException rather
        // than a malformed-URL error.
        if (config.baseUrl.isEmpty()) throw new IOException("Адрес API не задан");
        HttpURLConnection connection = (HttpURLConnection) new URL(config.baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Asking for the status code is what sends the request and waits for the answer.
            int status = connection.getResponseCode();
            // For 4xx and 5xx answers getInputStream would throw, so the error stream is read
            // instead; it can be null, which read turns into an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new ApiResponse(status, read(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // No stream at all yields an empty body rather than an error.
        if (in == null) return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
            // The body is decoded only after every byte is collected, so a multibyte character
            // split across two 8192-byte reads is not broken.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
