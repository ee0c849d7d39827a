// Stand-in for Google's sign-in (play-services-auth), which needs Google Play services on a device.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's token cache, held in this process as Google Play services would hold it. A token
 * names its account and a serial that rises with every token ("tok.SERIAL.EMAIL").
 */
public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();
    private static long serial;

    private GoogleAuthUtil() {}

    /** The cached token of that account and scope, or a new one when none is held. */
    public static synchronized String getToken(Context context, Account account, String scope) {
        // The context is ignored and nothing is thrown, unlike the real getToken, which can throw
        // IOException or GoogleAuthException.
        String key = account.name + " " + scope;
        String token = tokens.get(key);
        if (token == null) {
            serial = Math.max(serial + 1, System.nanoTime());
            token = "tok." + serial + "." + account.name;
            tokens.put(key, token);
        }
        return token;
    }

    /** Drops that token, so the next getToken mints a new one. */
    public static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
