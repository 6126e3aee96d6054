/*
 * Holds an expiry time in milliseconds and an auth-mode code. GIABService uses expiry 0 for owned
 * subscriptions and now plus one day for new purchases.
 */
package com.mitavio.payment.google;

public class Validity {
    long expiryInMillis;
    int authMode;


    public Validity(long expiryInMillis, int authMode) {
        this.expiryInMillis = expiryInMillis;
        this.authMode = authMode;
    }

    public long getExpiryInMillis() {
        return expiryInMillis;
    }

    public void setExpiryInMillis(long expiryInMillis) {
        this.expiryInMillis = expiryInMillis;
    }

    public int getAuthMode() {
        return authMode;
    }

    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }
}
