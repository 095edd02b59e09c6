// Stand-in for the licence verification library's AESObfuscator, which hides the cached licence
// answers of ServerManagedPolicy. The licence stand-in caches nothing, so nothing is hidden.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
