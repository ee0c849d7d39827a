// Stand-in for Google's sign-in (play-services-auth), which needs Google Play services on a device.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/** Either a token, or a consent screen to show first. */
public final class AuthorizationResult {
    private final String accessToken;
    private final PendingIntent pendingIntent;

    AuthorizationResult(String accessToken, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.pendingIntent = pendingIntent;
    }

    public boolean hasResolution() { return pendingIntent != null; }
    public String getAccessToken() { return accessToken; }
    public PendingIntent getPendingIntent() { return pendingIntent; }
}
