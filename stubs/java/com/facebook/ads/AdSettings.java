// Stand-in for Facebook Audience Network: settings (test devices are ignored).
package com.facebook.ads;

public class AdSettings {
    private AdSettings() {}

    public static void addTestDevice(String deviceIdHash) {}
}
