package core;

/**
 * Where the backend API lives. The base URL is one setting, the system property
 * "farik.api.baseUrl"; a run points it at its server. Without it every call fails as unreachable.
 */
public final class ApiConfig {
    public final String baseUrl;

    private ApiConfig(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static ApiConfig current() {
        String value = System.getProperty("farik.api.baseUrl", "").trim();
        return new ApiConfig(value.endsWith("/") ? value.substring(0, value.length() - 1) : value);
    }
}
