/*
 * Turns a WireGuard-style config text into lookup maps and checks it before handing it to the
 * native engine. parse trims the text, keeps only the key/value lines of the interface and peer
 * sections in insertion-ordered maps, then runs validate, which adds readable warnings. Accessors
 * read those maps case-insensitively and fall back to defaults when a value is missing or out of
 * range. isValidForEngine gates the native start. engineConfig returns the trimmed original text,
 * not text rebuilt from the maps.
 */
package ru.talvatia.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FarikAwgConfig {

    /**
     * Keys are stored with their original case, so "MTU" and "mtu" become two entries; lookups
     * through mapValue are case-insensitive and return whichever was inserted first.
     */
    public final Map<String, String> iface = new LinkedHashMap<>();
    public final Map<String, String> peer = new LinkedHashMap<>();
    /**
     * Filled only during parse, either by the empty-input branch or by validate; validationText
     * turns it into a bulleted list.
     */
    public final List<String> warnings = new ArrayList<>();

    public String rawConfig = "";
    public String vpnUrl = "";

    public static FarikAwgConfig parse(String configText, String vpnUrl) {
        FarikAwgConfig result = new FarikAwgConfig();
        result.rawConfig = configText == null ? "" : configText.trim();
        result.vpnUrl = vpnUrl == null ? "" : vpnUrl.trim();

        if (result.rawConfig.isEmpty()) {
            if (!result.vpnUrl.isEmpty()) {
                result.warnings.add("API вернул только vpn:// ссылку. Для внутреннего FARIK VPN нужен обычный .conf текст.");
            } else {
                result.warnings.add("Конфиг пустой.");
            }
            return result;
        }

        // INI-style parsing: only keys inside [Interface] and [Peer] are kept
        String section = "";
        // The optional \r lets both CRLF and LF line endings split cleanly.
        String[] lines = result.rawConfig.split("\\r?\\n");
        for (String line : lines) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                // Section names are lowercased with Locale.US, so "[Interface]" and "[PEER]" both
                // match. Any other section name drops its keys, as do keys that appear before the
                // first header.
                section = trimmed.substring(1, trimmed.length() - 1).trim().toLowerCase(Locale.US);
                continue;
            }
            int idx = trimmed.indexOf('=');
            // Lines with no '=' or starting with '=' are skipped. Splitting at the first '=' keeps
            // base64 padding, so "PublicKey = ab=" gives key "PublicKey" and value "ab=".
            if (idx <= 0) {
                continue;
            }
            String key = trimmed.substring(0, idx).trim();
            String value = trimmed.substring(idx + 1).trim();
            if ("interface".equals(section)) {
                result.iface.put(key, value);
            } else if ("peer".equals(section)) {
                result.peer.put(key, value);
            }
        }

        result.validate();
        return result;
    }

    public boolean hasConfigText() {
        return rawConfig != null && !rawConfig.trim().isEmpty();
    }

    public String interfaceValue(String key) {
        return mapValue(iface, key);
    }

    public String peerValue(String key) {
        return mapValue(peer, key);
    }

    public String address() {
        String value = interfaceValue("Address");
        if (value.isEmpty()) {
            return "";
        }
        return value.split(",")[0].trim();
    }

    public String addressIp() {
        String address = address();
        int slash = address.indexOf('/');
        return slash > 0 ? address.substring(0, slash).trim() : address.trim();
    }

    public int addressPrefix() {
        String address = address();
        int slash = address.indexOf('/');
        // An address without a prefix is treated as a single host, /32.
        if (slash <= 0) {
            return 32;
        }
        try {
            int value = Integer.parseInt(address.substring(slash + 1).trim());
            // Out-of-range prefixes fall back to 32, for example "/0" or "/64".
            return value >= 1 && value <= 32 ? value : 32;
        } catch (Exception ignored) {
            return 32;
        }
    }

    public int mtu() {
        String value = interfaceValue("MTU");
        try {
            int parsed = Integer.parseInt(value.trim());
            // A missing MTU makes parseInt throw, which yields 1280. "1420" stays 1420, and "9000"
            // falls back to 1280.
            return parsed >= 576 && parsed <= 1500 ? parsed : 1280;
        } catch (Exception ignored) {
            return 1280;
        }
    }

    public List<String> dnsServers() {
        return csv(interfaceValue("DNS"));
    }

    public List<String> allowedIps() {
        return csv(peerValue("AllowedIPs"));
    }

    public String endpoint() {
        return peerValue("Endpoint");
    }

    public boolean isValidForEngine() {
        // Checks the same fields as validate except AllowedIPs and the AmneziaWG keys, so a config
        // that has warnings can still pass here.
        return hasConfigText()
                && !addressIp().isEmpty()
                && !interfaceValue("PrivateKey").isEmpty()
                && !peerValue("PublicKey").isEmpty()
                && !endpoint().isEmpty();
    }

    public String validationText() {
        // The success text appears only when validate recorded nothing.
        if (warnings.isEmpty()) {
            return "Конфиг выглядит корректно для передачи в FARIK VPN engine.";
        }
        StringBuilder builder = new StringBuilder();
        for (String warning : warnings) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append("• ").append(warning);
        }
        return builder.toString();
    }

    public String summary() {
        StringBuilder builder = new StringBuilder();
        builder.append("Address: ").append(nonEmpty(address(), "не найден")).append("\n");
        builder.append("DNS: ").append(dnsServers().isEmpty() ? "не найден" : join(dnsServers())).append("\n");
        builder.append("MTU: ").append(mtu()).append("\n");
        builder.append("Endpoint: ").append(nonEmpty(endpoint(), "не найден")).append("\n");
        builder.append("AllowedIPs: ").append(allowedIps().isEmpty() ? "не найден" : join(allowedIps())).append("\n");
        builder.append("AmneziaWG параметры: ").append(amneziaFieldsCount()).append(" шт.");
        return builder.toString();
    }

    public String engineConfig() {
        // The engine gets the full trimmed text, including comments and keys from other sections,
        // not just the parsed maps.
        return rawConfig;
    }

    private void validate() {
        if (!hasConfigText()) {
            return;
        }
        if (iface.isEmpty()) {
            warnings.add("Не найден блок [Interface].");
        }
        if (peer.isEmpty()) {
            warnings.add("Не найден блок [Peer].");
        }
        if (addressIp().isEmpty()) {
            warnings.add("Не найден Address в [Interface].");
        }
        if (interfaceValue("PrivateKey").isEmpty()) {
            warnings.add("Не найден PrivateKey в [Interface].");
        }
        if (peerValue("PublicKey").isEmpty()) {
            warnings.add("Не найден PublicKey в [Peer].");
        }
        if (endpoint().isEmpty()) {
            warnings.add("Не найден Endpoint в [Peer].");
        }
        if (allowedIps().isEmpty()) {
            warnings.add("Не найден AllowedIPs в [Peer].");
        }
        // This warning does not affect isValidForEngine, so plain WireGuard configs can still be
        // started.
        if (amneziaFieldsCount() == 0) {
            warnings.add("Не найдены AmneziaWG параметры Jc/Jmin/Jmax/S/H/I. Возможно это обычный WireGuard-конфиг.");
        }
    }

    // Counts AmneziaWG-specific obfuscation keys present in [Interface]
    private int amneziaFieldsCount() {
        // Sixteen keys are checked, so the result ranges from 0 to 16.
        String[] keys = {"Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4", "H1", "H2", "H3", "H4", "I1", "I2", "I3", "I4", "I5"};
        int count = 0;
        for (String key : keys) {
            if (!interfaceValue(key).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    private static String mapValue(Map<String, String> map, String key) {
        if (map == null || key == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Linear scan, so the first case-insensitive match in insertion order wins.
            if (key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue() == null ? "" : entry.getValue().trim();
            }
        }
        return "";
    }

    private static List<String> csv(String value) {
        List<String> result = new ArrayList<>();
        if (value == null || value.trim().isEmpty()) {
            return result;
        }
        for (String part : value.split(",")) {
            String trimmed = part == null ? "" : part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(value);
        }
        return builder.toString();
    }

    private static String nonEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
