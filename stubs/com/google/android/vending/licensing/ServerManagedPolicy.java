// Stand-in for the licence verification library's ServerManagedPolicy, which caches the licensing
// server's answers. The licence stand-in never allows, so there is nothing to cache.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
