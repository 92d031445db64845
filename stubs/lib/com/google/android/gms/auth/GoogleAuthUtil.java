package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil, not the real library: only the two calls
 * google-api-client-android's GoogleAccountCredential makes. Sign-in is not rebuilt; the token is
 * "standin." plus the account name, which the Drive stand-in server accepts.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return "standin." + accountName;
    }

    /** Tokens are not cached here, so there is nothing to clear. */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    }
}
