// Stand-in for Play services' GoogleApiClient, the connection to the Play Games sign-in service.
// The service is not rebuilt: connecting is the player signing in, and it always succeeds.
package com.google.android.gms.common.api;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {

    public static final class Builder {
        private final Set<Api> mApis = new HashSet<>();

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mApis);
        }
    }

    private final Set<Api> mApis;
    private boolean mConnected;

    private GoogleApiClient(Set<Api> apis) {
        mApis = apis;
    }

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** True when connected and built for that service. */
    public boolean hasConnectedApi(Api api) {
        return mConnected && mApis.contains(api);
    }
}
