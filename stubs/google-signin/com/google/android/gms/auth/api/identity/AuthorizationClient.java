// Stand-in for Google's sign-in (play-services-auth), which needs Google Play services on a device.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

/**
 * Grants tokens to accounts that have consented. An account that has not gets a consent screen
 * first: an intent that carries the account and scope, and that the screen hands back when the
 * user allows.
 */
public final class AuthorizationClient {
    private static final Set<String> consented = new HashSet<>();

    private final Context context;

    AuthorizationClient(Context context) { this.context = context; }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        String account = request.account.name;
        StringBuilder scope = new StringBuilder("oauth2:");
        for (Scope s : request.scopes) scope.append(' ').append(s.getScopeUri());
        synchronized (consented) {
            // Consent is held per account, and only in this process, so once an account has
            // consented, every scope it later asks for is granted. The real service records
            // consent for each scope.
            if (consented.contains(account)) return Tasks.forResult(granted(account, scope.toString()));
        }
        Intent consent = new Intent("com.google.android.gms.auth.CONSENT")
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account)
                .putExtra("scope", scope.toString());
        return Tasks.forResult(new AuthorizationResult(null, PendingIntent.getActivity(context, 0,
                consent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
    }

    /** Reads the consent screen's answer, records the consent, and grants a token. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        String account = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (account == null) throw new ApiException(Status.RESULT_CANCELED);
        synchronized (consented) { consented.add(account); }
        return granted(account, data.getStringExtra("scope"));
    }

    private AuthorizationResult granted(String account, String scope) {
        return new AuthorizationResult(
                GoogleAuthUtil.getToken(context, new Account(account, "com.google"), scope), null);
    }
}
