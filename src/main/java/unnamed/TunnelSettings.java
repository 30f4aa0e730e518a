/*
 * Reads the connection settings from the default SharedPreferences, where numbers are kept as
 * text. getInt parses them and falls back to a default when a value is empty or missing. One
 * instance is shared through getInstance, and every getter reads the preferences again. proxyPort,
 * however, is static and set only when an instance is built.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// The settings screen's values, read anew on each call
public class TunnelSettings {
    public static int proxyPort;
    private static TunnelSettings instance;
    private final Context context;

    public TunnelSettings(Context context) {
        this.context = context;
        // proxyPort is fixed here, so a later edit of proxy_port is seen only when a new
        // TunnelSettings is constructed.
        proxyPort = getInt("proxy_port", 8080);
    }

    /**
     * synchronized so that two first calls at once still build a single instance.
     */
    public static synchronized TunnelSettings getInstance(Context context) {
        if (instance == null) instance = new TunnelSettings(context);
        return instance;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private int getInt(String key, int fallback) {
        String value = prefs().getString(key, "");
        // A missing key reads as "" and takes the fallback, surrounding spaces are trimmed, and
        // any other non-numeric text throws NumberFormatException.
        return value.isEmpty() ? fallback : Integer.parseInt(value.trim());
    }

    public String getServerHost() {
        return prefs().getString("server_host", "");
    }

    public int getServerPort() {
        return getInt("server_port", 22);
    }

    public int getAlternatePort() {
        return getInt("alternate_port", 22);
    }

    public String getUsername() {
        return prefs().getString("username", "");
    }

    public String getPassword() {
        return prefs().getString("password", "");
    }

    public int getTunnelType() {
        return getInt("tunnel_type", 0);
    }

    public boolean isHostPrefixEnabled() {
        return prefs().getBoolean("host_prefix_enabled", false);
    }

    public String getHostPrefix() {
        return prefs().getString("host_prefix", "");
    }

    // keeps the first character and masks the rest
    public static String formatForLog(String value) {
        // (?s) lets the dot match line breaks too, so every character after the first becomes a
        // star: "secret" gives "s*****". An empty value is returned as is, because charAt(0) would
        // throw on it.
        return value.isEmpty() ? value : value.charAt(0) + value.substring(1).replaceAll("(?s).", "*");
    }
}
