/* Stand-in for Facebook's FacebookSdk: keeps the settings; no Facebook server is here. */
package com.facebook;

/**
 * Settings live only in memory; Facebook's SDK persists them to preferences.
 */
public class FacebookSdk {
    static boolean autoInitEnabled;
    static boolean initialized;
    static boolean advertiserIDCollectionEnabled = true;
    static boolean autoLogAppEventsEnabled = true;

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static void fullyInitialize() {
        initialized = true;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }
}
