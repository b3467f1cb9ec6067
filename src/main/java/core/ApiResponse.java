package core;

/**
 * One HTTP answer of the backend API; success means a 2xx status.
 */
public final class ApiResponse {
    public final int statusCode;
    public final boolean success;
    public final String body;

    public ApiResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.success = statusCode >= 200 && statusCode < 300;
        this.body = body == null ? "" : body;
    }
}
